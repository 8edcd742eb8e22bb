/*
 * Encrypts JSON request bodies and decrypts JSON responses for API calls, unless encryption is
 * switched off or the route is exempt. The key and the on/off switch are read from providers on
 * each call, so a change takes effect on the next request without rebuilding the client. In
 * intercept, shouldSkip and shouldEncryptBody pick the request path, encryptRequest rewrites the
 * body as {"data": ciphertext}, and decryptResponseIfNeeded replaces a response whose string
 * "data" field holds ciphertext with the decrypted bytes. Encryption and decryption failures
 * surface as IOException, so callers see them as ordinary network errors.
 */
package com.telrotro.shybase.interceptor

import com.telrotro.shybase.security.ApiCrypto
import io.openim.android.ouicore.utils.AppRequestMeta
import io.openim.android.ouicore.utils.XLog
import java.io.IOException
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject

/**
 * 对 JSON 请求/响应体做加密：请求体加密后包装为 {"data": 密文}，
 * 响应中字符串类型的 data 字段解密后作为新的响应体。
 */
class ApiEncryptionInterceptor(
    private val keyProvider: () -> String = { AppRequestMeta.chatApiAesKey },
    private val enabledProvider: () -> Boolean = { AppRequestMeta.chatApiEncryptEnabled }
) : Interceptor {

    // Media type given to both rewritten request bodies and decrypted response bodies.
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    // Only these methods are checked for a body, so a GET or HEAD body is never encrypted.
    private val methodsWithBody = setOf("POST", "PUT", "PATCH", "DELETE")

    override fun intercept(chain: Interceptor.Chain): Response {
        val enabled = enabledProvider()
        var request = chain.request()
        // Skip is worked out once and applies to both directions, so an exempt route is neither
        // encrypted nor decrypted.
        val skip = shouldSkip(request)
        if (enabled && !skip && shouldEncryptBody(request)) {
            request = encryptRequest(request, keyProvider())
        }
        val response = chain.proceed(request)
        // Decryption does not depend on whether the request was encrypted: a GET with no body
        // still has its response checked for an encrypted "data" field.
        if (enabled && !skip) {
            return decryptResponseIfNeeded(response, keyProvider())
        }
        return response
    }

    // Exempt paths are OPTIONS requests, health checks, payment and payout notify routes, the
    // avatar route and image or zip uploads; these are the routes where shouldEncryptBody would
    // otherwise reject a multipart body.
    private fun shouldSkip(request: Request): Boolean {
        val path = request.url.encodedPath
        if (request.method.equals("OPTIONS", ignoreCase = true)) return true
        if (path == "/health" || path.endsWith("/health")) return true
        if (path.contains("/payment/pay/notify/")) return true
        if (path.contains("/payment/payout/notify/")) return true
        if (path.endsWith("/user/avatar")) return true
        if (path.contains("/common/upload/image")) return true
        if (path.contains("/common/upload/zip")) return true
        return false
    }

    private fun shouldEncryptBody(request: Request): Boolean {
        if (request.method.uppercase(Locale.ROOT) !in methodsWithBody) return false
        val body = request.body ?: return false
        // An unknown length (-1) is not treated as empty; encryptRequest checks the bytes it
        // actually reads instead.
        if (body.contentLength() == 0L) return false
        val ct = body.contentType()?.toString()?.lowercase(Locale.ROOT).orEmpty()
        if (ct.contains("multipart")) {
            throw IOException(
                "Chat API encryption is enabled but multipart upload is not skipped: " +
                    request.url.encodedPath + " (backend must exempt upload routes)"
            )
        }
        // A body with no content type is treated as JSON, while a known non-JSON type such as
        // text/plain aborts the call instead of going out unencrypted.
        if (ct.isNotEmpty() && !ct.contains("json")) {
            throw IOException(
                "Chat API encryption only supports JSON bodies; contentType=$ct path=${request.url.encodedPath}"
            )
        }
        return true
    }

    private fun encryptRequest(request: Request, key: String): Request {
        val body = requireNotNull(request.body)
        val buffer = Buffer()
        body.writeTo(buffer)
        val plain = buffer.readByteArray()
        // A body that wrote no bytes is sent unchanged, so an unknown-length empty body is not
        // wrapped.
        if (plain.isEmpty()) return request
        val encoded = try {
            ApiCrypto.encrypt(plain, key)
        } catch (e: Exception) {
            XLog.e(TAG, "encrypt request failed: ${e.message}")
            throw IOException("Chat API encrypt failed: ${e.message}", e)
        }
        // For example, plaintext {"a":1} goes out as {"data":"<ciphertext>"}, and the Content-Type
        // header is replaced to match.
        val jsonBody = JSONObject().put("data", encoded).toString()
        val newBody = jsonBody.toRequestBody(jsonMediaType)
        return request.newBuilder()
            .header("Content-Type", "application/json")
            .method(request.method, newBody)
            .build()
    }

    private fun decryptResponseIfNeeded(response: Response, key: String): Response {
        val body = response.body ?: return response
        val contentType = body.contentType()
        // bytes() consumes the stream, so every path below must return a response rebuilt around
        // raw, including the empty case.
        var raw = body.bytes()
        if (raw.isEmpty()) {
            return response.newBuilder().body(raw.toResponseBody(contentType)).build()
        }
        // 非 JSON 响应原样返回
        val obj = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrNull()
        val data = obj?.opt("data")
        var outType = contentType
        // Only a non-empty string "data" is decrypted; an object or array "data", or a body that
        // is not JSON, is returned byte for byte with its original content type.
        if (data is String && data.isNotEmpty()) {
            outType = jsonMediaType
            raw = try {
                ApiCrypto.decrypt(data, key)
            } catch (e: Exception) {
                XLog.e(TAG, "decrypt response failed: ${e.message}")
                throw IOException("Chat API decrypt failed: ${e.message}", e)
            }
        }
        return response.newBuilder()
            .body(raw.toResponseBody(outType))
            .build()
    }

    companion object {
        private const val TAG = "ApiEncryption"
    }
}
