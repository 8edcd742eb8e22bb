/*
 * Builds each URL from the current host setting on every call; nothing is cached.
 */
package io.openim.android.ouicore.utils

/** 由 [AppEndpointHosts.getEffectiveApiHost] 拼出的各服务地址。 */
object AppEndpoints {
    /** App 业务网关（Retrofit baseUrl）；设置不带 scheme 时用 https。 */
    val appAuthUrl: String
        get() {
            val host = AppEndpointHosts.getEffectiveApiHost().trimEnd('/')
            return if (host.contains("://")) "$host/" else "https://$host/"
        }

    fun getImApiUrl(): String = "https://${hostOnly()}"

    fun getImWsUrl(): String = "wss://${hostOnly()}"

    private fun hostOnly(): String =
        AppEndpointHosts.getEffectiveApiHost().substringAfter("://").trimEnd('/')
}
