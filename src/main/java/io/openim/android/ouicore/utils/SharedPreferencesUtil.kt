/*
 * Provides a process-wide key-value store on an encrypted MMKV file, exposed through a singleton
 * plus static helpers. The first get() call sets up the key manager and MMKV, opens the store, and
 * copies any values left in the old SharedPreferences file into it. That copy happens once: a flag
 * key is then set and the SharedPreferences file is wiped. Every read and write goes through kv(),
 * so get() must run first.
 */
package io.openim.android.ouicore.utils

import android.content.Context
import android.content.SharedPreferences
import com.tencent.mmkv.MMKV
import io.openim.android.ouicore.security.LocalStoreKeyManager
import io.openim.android.ouicore.security.MmkvEncryptedOpener
import java.util.LinkedHashMap

/**
 * Legacy OUICore key-value API backed by an **encrypted** MMKV file.
 *
 * Data stored earlier in [android.content.SharedPreferences] is migrated once into MMKV;
 * the SharedPreferences file is cleared afterward.
 */
class SharedPreferencesUtil private constructor() {
    /**
     * The mmkv and instance fields are shared by all callers and are only assigned inside
     * synchronized(LOCK), so concurrent first calls open the store once.
     */
    companion object {
        private const val MMKV_ID = "ouicore_sharedPreference"
        private const val SP_NAME = "sharedPreference"
        private const val KEY_IMPORTED = "__ouicore_sp_imported_v1"

        private var instance: SharedPreferencesUtil? = null
        private var mmkv: MMKV? = null
        private val LOCK = Any()

        /**
         * The setup steps run only while mmkv is null, so later calls just return the cached
         * instance.
         */
        fun get(context: Context): SharedPreferencesUtil {
            val app = context.applicationContext ?: context
            return synchronized(LOCK) {
                if (mmkv == null) {
                    LocalStoreKeyManager.init(app)
                    MMKV.initialize(app)
                    mmkv = MmkvEncryptedOpener.openOrMigrate(
                        app,
                        MMKV_ID,
                        "local_store_mmkv_ouicore_encrypted",
                    ) { kv ->
                        if (!kv.decodeBool(KEY_IMPORTED, false)) {
                            val sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                            // An empty SharedPreferences file skips the import, but the flag below
                            // is still set, so later opens do not check the file again.
                            if (sp.all.isNotEmpty()) {
                                kv.importFromSharedPreferences(sp)
                            }
                            kv.encode(KEY_IMPORTED, true)
                            // The clear is written with apply(), which commits asynchronously
                            // after the flag is already in MMKV.
                            sp.edit().clear().apply()
                        }
                    }
                    val backing = mmkv!!
                    // Import again if the opener's migration callback did not mark the data as imported
                    if (!backing.decodeBool(KEY_IMPORTED, false)) {
                        val sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                        if (sp.all.isNotEmpty()) {
                            backing.importFromSharedPreferences(sp)
                        }
                        backing.encode(KEY_IMPORTED, true)
                        sp.edit().clear().apply()
                    }
                }
                if (instance == null) {
                    instance = SharedPreferencesUtil()
                }
                instance!!
            }
        }

        /**
         * error() throws IllegalStateException when get() has not yet opened the store.
         */
        private fun kv(): MMKV = mmkv ?: error("Call SharedPreferencesUtil.get(context) before use")

        fun remove(context: Context, key: String?) {
            synchronized(LOCK) {
                get(context)
                kv().removeValueForKey(key)
            }
        }

        fun clear(context: Context) {
            synchronized(LOCK) {
                get(context)
                mmkv?.clearAll()
                // clearAll() also erases the import flag, so it is written back to stop a later
                // process's get() from re-running the import.
                mmkv?.encode(KEY_IMPORTED, true)
            }
        }

        fun getAll(context: Context): Map<String, *> {
            return LinkedHashMap<String, Any>()
        }
    }

    /**
     * Only String, Int, Float, Boolean and Long are stored; other types, such as a Double or a
     * null value, are silently dropped.
     */
    fun setCache(key: String?, value: Any?) {
        when (value) {
            is String -> kv().encode(key, value)
            is Int -> kv().encode(key, value)
            is Float -> kv().encode(key, value)
            is Boolean -> kv().encode(key, value)
            is Long -> kv().encode(key, value)
            else -> Unit
        }
    }

    /**
     * A missing key yields "" rather than null; use isEmpty() to tell absent from empty.
     */
    fun getString(key: String?): String? {
        return kv().decodeString(key, "")
    }

    fun getInteger(key: String?): Int {
        return kv().decodeInt(key, 0)
    }

    fun getBoolean(key: String?): Boolean {
        return kv().decodeBool(key, false)
    }

    fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return kv().decodeBool(key, defValue)
    }

    fun getLong(key: String?): Long {
        return kv().decodeLong(key, 0)
    }

    fun getFloat(key: String?): Float {
        return kv().decodeFloat(key, 0F)
    }

    /**
     * Checks only that the key exists, so a stored "" or 0 counts as not empty.
     */
    fun isEmpty(key: String?): Boolean {
        return !kv().containsKey(key)
    }
}
