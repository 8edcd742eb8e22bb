/*
 * Sends the proceedWithSummary line for each exchange, failed ones included, to the given
 * RemoteLogService.
 */
package com.telrotro.shybase.interceptor

import com.telrotro.shybase.net.log.RemoteLogService
import okhttp3.Interceptor
import okhttp3.Response

/** 将每次 HTTP 交换的摘要交给 [RemoteLogService]。 */
class RemoteHttpLogInterceptor(private val service: RemoteLogService) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        proceedWithSummary(chain) { service.report(it) }
}
