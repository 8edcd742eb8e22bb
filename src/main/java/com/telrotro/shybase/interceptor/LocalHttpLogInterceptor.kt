/*
 * Times each HTTP exchange and logs one summary line through XLog.d, so the line appears only when
 * XLog.isDebug is on. RemoteHttpLogInterceptor uses the same proceedWithSummary to send that line
 * elsewhere.
 */
package com.telrotro.shybase.interceptor

import io.openim.android.ouicore.utils.XLog
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/** Debug 包：通过 XLog 打印每次请求的方法、URL、响应码和耗时。 */
class LocalHttpLogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        proceedWithSummary(chain) { XLog.d("ImHttp", it) }
}

/** Proceeds and hands "METHOD url -> code (ms)" (or the failure) to [sink]. */
internal fun proceedWithSummary(chain: Interceptor.Chain, sink: (String) -> Unit): Response {
    val request = chain.request()
    val start = System.nanoTime()
    val response = try {
        chain.proceed(request)
    } catch (e: IOException) {
        sink("${request.method} ${request.url} -> ${e.javaClass.simpleName}: ${e.message} (${elapsedMs(start)} ms)")
        throw e
    }
    sink("${request.method} ${request.url} -> ${response.code} (${elapsedMs(start)} ms)")
    return response
}

/**
 * Integer division truncates: 1,999,999 ns gives 1 ms.
 */
private fun elapsedMs(startNanos: Long) = (System.nanoTime() - startNanos) / 1_000_000
