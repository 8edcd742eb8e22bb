/*
 * Each encrypt call draws a fresh 12-byte IV and puts it in front of the cipher text, and decrypt
 * splits it off again. The 128-bit tag makes a wrong key or an altered byte fail in doFinal.
 */
package com.telrotro.shybase.security

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Chat API 加解密：AES-GCM，密钥为 key 字符串的 UTF-8 字节（16/24/32 字节），
 * 密文格式为 Base64(IV + 密文)。密钥错误或数据损坏时抛异常。
 */
object ApiCrypto {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    fun encrypt(plain: ByteArray, key: String): String {
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), GCMParameterSpec(TAG_BITS, iv))
        // For example, 5 plain bytes give 12 IV bytes + 5 + 16 tag bytes = 33 bytes before Base64.
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain))
    }

    fun decrypt(encoded: String, key: String): ByteArray {
        val raw = Base64.getDecoder().decode(encoded)
        // Decoded input of 12 bytes or fewer fails here with IllegalArgumentException.
        require(raw.size > IV_BYTES) { "cipher text too short" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), GCMParameterSpec(TAG_BITS, raw, 0, IV_BYTES))
        return cipher.doFinal(raw, IV_BYTES, raw.size - IV_BYTES)
    }

    private fun secretKey(key: String): SecretKeySpec {
        val bytes = key.toByteArray(Charsets.UTF_8)
        // The length is counted in UTF-8 bytes, so a non-ASCII character adds more than one to it.
        require(bytes.size == 16 || bytes.size == 24 || bytes.size == 32) { "AES key must be 16, 24 or 32 bytes" }
        return SecretKeySpec(bytes, "AES")
    }
}
