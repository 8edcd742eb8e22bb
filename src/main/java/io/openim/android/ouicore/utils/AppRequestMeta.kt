/*
 * Holds request metadata as process-wide mutable fields; installFromApp overwrites all six at
 * once, and until it runs each field keeps its empty, zero or false default.
 */
package io.openim.android.ouicore.utils

/**
 * 业务请求元数据（appId、applicationId、版本信息），通过 [installFromApp] 写入。
 */
object AppRequestMeta {
    var apiAppId: String = ""

    var applicationId: String = ""

    var versionName: String = ""

    var versionCode: Int = 0

    /** 是否启用 chat API 加密；默认关闭 */
    var chatApiEncryptEnabled: Boolean = false

    var chatApiAesKey: String = ""

    fun installFromApp(
        apiAppId: String,
        applicationId: String,
        versionName: String,
        versionCode: Int,
        chatApiEncryptEnabled: Boolean = false,
        chatApiAesKey: String = "",
    ) {
        // The object name is needed because each parameter shadows the field of the same name, and
        // an unqualified name would refer to the read-only parameter.
        AppRequestMeta.apiAppId = apiAppId
        AppRequestMeta.applicationId = applicationId
        AppRequestMeta.versionName = versionName
        AppRequestMeta.versionCode = versionCode
        AppRequestMeta.chatApiEncryptEnabled = chatApiEncryptEnabled
        AppRequestMeta.chatApiAesKey = chatApiAesKey
    }
}
