/*
 * Because instance is volatile, a login or logout set on one thread is seen at once by other
 * threads.
 */
package io.openim.android.ouicore.data

import io.openim.android.ouicore.entity.LoginCertificate

/** 当前登录用户（唯一来源）；未登录时 [instance] 为 null。 */
class LoginManager(val certificate: LoginCertificate) {
    fun getChatToken(): String = certificate.chatToken

    companion object {
        @Volatile
        var instance: LoginManager? = null
    }
}
