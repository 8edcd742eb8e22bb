/*
 * Rewrites each request's scheme, host and port to those of the gateway, which is read from
 * AppEndpoints on every call; path and query are kept.
 */
package com.telrotro.shybase.interceptor

import io.openim.android.ouicore.utils.AppEndpoints
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 网关请求改发到当前生效的网关（[AppEndpoints.appAuthUrl] 的 scheme、host、port），
 * 切换域名后下一个请求即生效。
 */
class DomainSwitchInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val gateway = AppEndpoints.appAuthUrl.toHttpUrl()
        val url = request.url
        if (url.scheme == gateway.scheme && url.host == gateway.host && url.port == gateway.port) {
            return chain.proceed(request)
        }
        val switched = url.newBuilder().scheme(gateway.scheme).host(gateway.host).port(gateway.port).build()
        return chain.proceed(request.newBuilder().url(switched).build())
    }
}
