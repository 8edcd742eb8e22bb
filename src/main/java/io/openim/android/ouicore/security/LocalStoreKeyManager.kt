package io.openim.android.ouicore.security

import android.content.Context
import android.content.SharedPreferences
import io.openim.android.ouicore.utils.XLog
import java.io.File
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Master key for the local stores (Realm, MMKV) and the migration flags.
 *
 * The master key is 32 random bytes in `filesDir/local_store/master_key_v1.bin`. It is read from the
 * file on every use (no in-memory copy); store keys are derived from it with HMAC, so replacing it
 * ([resetMasterKey]) changes every derived key. Flags live in SharedPreferences `local_store_meta`.
 */
object LocalStoreKeyManager {

    private const val TAG = "LocalStoreKey"
    private const val KEY_DIR = "local_store"
    private const val KEY_FILE = "master_key_v1.bin"
    private const val META_PREFS = "local_store_meta"
    private const val KEY_SIZE = 32

    /** Creates the master key file once; an existing valid key is kept. */
    @Synchronized
    fun init(context: Context) {
        val file = keyFile(context)
        if (file.isFile && file.length() == KEY_SIZE.toLong()) {
            return
        }
        if (file.exists()) {
            // A key file of the wrong size can't be used; stores under the old key are lost.
            XLog.w(TAG, "master key file invalid, creating a new one")
        }
        writeNewKey(file)
    }

    /** 64-byte Realm encryption key: HMAC-SHA512(master, "realm"). */
    fun realmEncryptionKey(context: Context): ByteArray = hmac("HmacSHA512", masterKey(context), "realm")

    /**
     * MMKV crypt key (MMKV allows at most 16 chars): hex of the first 8 bytes of
     * HMAC-SHA256(master, "mmkv").
     */
    fun mmkvCryptKey(context: Context): String =
        hmac("HmacSHA256", masterKey(context), "mmkv").copyOf(8)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** The stored flag value as text, or null when absent. */
    fun flagValue(context: Context, key: String): String? = prefs(context).all[key]?.toString()

    /** Stores the flag as true, synchronously. */
    fun setFlag(context: Context, key: String) {
        if (!prefs(context).edit().putBoolean(key, true).commit()) {
            XLog.w(TAG, "flag commit failed: $key")
        }
    }

    fun isFlag(context: Context, key: String): Boolean = prefs(context).all[key] == true

    /** Writes a new master key; data encrypted under the old derived keys can no longer be read. */
    @Synchronized
    fun resetMasterKey(context: Context) {
        XLog.w(TAG, "master key reset")
        writeNewKey(keyFile(context))
    }

    @Synchronized
    private fun masterKey(context: Context): ByteArray {
        init(context)
        return keyFile(context).readBytes()
    }

    private fun keyFile(context: Context) = File(File(context.filesDir, KEY_DIR), KEY_FILE)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE)

    /** Temp file then rename, so a crash never leaves a half-written key. */
    private fun writeNewKey(file: File) {
        val key = ByteArray(KEY_SIZE).also { SecureRandom().nextBytes(it) }
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "$KEY_FILE.tmp")
        tmp.writeBytes(key)
        if (!tmp.renameTo(file)) {
            tmp.delete()
            error("could not write master key file")
        }
    }

    private fun hmac(algorithm: String, key: ByteArray, label: String): ByteArray {
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(key, algorithm))
        return mac.doFinal(label.toByteArray(Charsets.UTF_8))
    }
}
