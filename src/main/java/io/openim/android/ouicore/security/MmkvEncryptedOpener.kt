package io.openim.android.ouicore.security

import android.content.Context
import com.tencent.mmkv.MMKV
import io.openim.android.ouicore.utils.XLog

/**
 * Opens an MMKV store encrypted with [LocalStoreKeyManager.mmkvCryptKey], moving an old plain
 * store to encrypted the first time. `flagKey` in `local_store_meta` records that the move is done.
 */
object MmkvEncryptedOpener {

    private const val TAG = "MmkvEncrypted"

    /**
     * [onMigrate] runs once, after the store has been moved to encrypted and the flag is set.
     * Call [MMKV.initialize] first.
     */
    fun openOrMigrate(context: Context, id: String, flagKey: String, onMigrate: (MMKV) -> Unit): MMKV {
        val key = LocalStoreKeyManager.mmkvCryptKey(context)
        if (LocalStoreKeyManager.isFlag(context, flagKey)) {
            return MMKV.mmkvWithID(id, MMKV.SINGLE_PROCESS_MODE, key)
        }
        // An old plain store, or nothing yet.
        val kv = MMKV.mmkvWithID(id, MMKV.SINGLE_PROCESS_MODE, null)
        if (!kv.reKey(key)) {
            // Stays plain for now; the move is retried on the next launch.
            XLog.e(TAG, "mmkv reKey failed: $id")
            return kv
        }
        LocalStoreKeyManager.setFlag(context, flagKey)
        if (XLog.isDebug) {
            XLog.d(TAG, "mmkv store encrypted: $id")
        }
        onMigrate(kv)
        return kv
    }
}
