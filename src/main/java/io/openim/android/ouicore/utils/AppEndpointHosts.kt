/*
 * Keeps the gateway host override in shared preferences. AppEndpoints reads the effective value on
 * each use, so a change applies to the next request.
 */
package io.openim.android.ouicore.utils

import io.openim.android.ouicore.R
import io.openim.android.ouicore.base.BaseApp

/**
 * 网关域名设置：默认值来自资源 api_host，存储的覆盖值优先（如 "127.0.0.1:8080"，
 * 也可带 scheme："http://127.0.0.1:8080"）。
 */
object AppEndpointHosts {
    private const val KEY_API_HOST = "app_endpoint_api_host"

    fun getEffectiveApiHost(): String {
        val app = BaseApp.inst()
        val stored = SharedPreferencesUtil.get(app).getString(KEY_API_HOST)
        // A blank stored value counts as unset.
        return if (stored.isNullOrBlank()) app.getString(R.string.api_host) else stored
    }

    /** null 或空白时恢复默认网关。 */
    fun setApiHostOverride(host: String?) {
        val app = BaseApp.inst()
        if (host.isNullOrBlank()) SharedPreferencesUtil.remove(app, KEY_API_HOST)
        else SharedPreferencesUtil.get(app).setCache(KEY_API_HOST, host.trim())
    }
}
