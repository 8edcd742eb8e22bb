/*
 * Uses one shared Gson instance; fromJson throws on malformed JSON, which LoginCertificate.resolve
 * catches.
 */
package io.openim.android.ouicore.net.bage

import com.google.gson.Gson

object GsonHel {
    private val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)

    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)
}
