/*
 * Saves the login certificate as one JSON string under a fixed preferences key and reads it back.
 * BaseApp restores the session from resolve at startup.
 */
package io.openim.android.ouicore.entity

import android.content.Context
import io.openim.android.ouicore.net.bage.GsonHel
import io.openim.android.ouicore.utils.SharedPreferencesUtil

/** 登录凭证：用户 ID、IM token 与业务（chat）token，存于 [SharedPreferencesUtil]。 */
class LoginCertificate(
    var userID: String = "",
    var imToken: String = "",
    var chatToken: String = "",
) {
    fun cache(context: Context) {
        SharedPreferencesUtil.get(context).setCache(KEY, GsonHel.toJson(this))
    }

    companion object {
        private const val KEY = "loginCertificate"

        /** 读取已存的凭证；没有或无法解析时为 null。 */
        fun resolve(context: Context): LoginCertificate? {
            val json = SharedPreferencesUtil.get(context).getString(KEY)
            if (json.isNullOrEmpty()) return null
            // runCatching turns malformed JSON into null, so a damaged entry reads as logged out.
            return runCatching { GsonHel.fromJson(json, LoginCertificate::class.java) }.getOrNull()
        }
    }
}
