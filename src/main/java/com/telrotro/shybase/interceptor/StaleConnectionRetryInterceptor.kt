package com.telrotro.shybase.interceptor

import com.telrotro.shybase.net.classic.ImHttp
import io.openim.android.ouicore.utils.XLog
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 请求抛 IOException 且网络可用时，视为连接池里的连接已失效：清空连接池并只重试一次。
 * 重试请求带 X-Api-Stale-Retry 头，防止无限循环。
 * POST/PATCH 超时不重试：服务端可能已处理过该请求。
 */
class StaleConnectionRetryInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // 已经是重试请求，别再包重试
        if (original.header(HEADER_STALE_RETRY) != null) {
            return chain.proceed(original)
        }
        return try {
            chain.proceed(original)
        } catch (first: IOException) {
            // With no usable network the failure is treated as real and rethrown without a retry,
            // as is a timeout of a non-idempotent request, which the server may already have acted on.
            if (!ImHttp.isNetworking() ||
                (first is SocketTimeoutException && original.method in NON_IDEMPOTENT)
            ) throw first
            XLog.w(
                "ImHttp",
                "StaleConnection: ${first.javaClass.simpleName} url=${original.url} msg=${first.message}, evict pool and retry once"
            )
            // Only connections in the shared pool are evicted, so the retry opens a new one.
            ImHttp.evictIdleConnections()
            val retry = original.newBuilder()
                .header(HEADER_STALE_RETRY, "1")
                .build()
            // A second failure is passed to the caller as is. Being last in the chain, the retry
            // reuses the headers and encrypted body already built.
            chain.proceed(retry)
        }
    }

    companion object {
        private const val HEADER_STALE_RETRY = "X-Api-Stale-Retry"
        private val NON_IDEMPOTENT = setOf("POST", "PATCH")
    }
}
