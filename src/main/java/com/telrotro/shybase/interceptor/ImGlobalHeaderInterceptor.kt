package com.telrotro.shybase.interceptor

import android.os.Build
import io.openim.android.ouicore.data.LoginManager
import io.openim.android.ouicore.utils.AppRequestMeta
import java.io.IOException
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stamps shared identity and client headers on every request; header() replaces any value a caller
 * already set.
 */
class ImGlobalHeaderInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // With no LoginManager instance or no stored token, the header is still sent, with an
        // empty value.
        val chatToken = LoginManager.instance?.getChatToken().orEmpty()
        val request = chain.request().newBuilder()
            .header("token", chatToken)
            // OkHttp rejects header values outside printable ASCII, so other characters are dropped.
            .header("model", Build.MODEL.filter { it in ' '..'~' })
            .header("os", "Android")
            .header("appid", AppRequestMeta.apiAppId)
            .header("operationID", UUID.randomUUID().toString())
            .header("version", AppRequestMeta.versionName)
            .header("package", AppRequestMeta.applicationId)
            .build()
        // A retry by an interceptor further down the chain resends this same request, so the
        // operationID stays the same across that retry.
        return chain.proceed(request)
    }
}
