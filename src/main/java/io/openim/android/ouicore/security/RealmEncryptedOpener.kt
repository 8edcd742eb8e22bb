package io.openim.android.ouicore.security

import android.content.Context
import io.openim.android.ouicore.utils.XLog
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File

/**
 * Realm 本地库加密：密钥由 [LocalStoreKeyManager] 提供，必要时将明文库迁移为加密库。
 * 失败时通过 [XLog.reportE] 上报到 "local_store_realm" 分区。
 */
object RealmEncryptedOpener {

    const val REALM_NAME = "open_im_db"
    private const val TAG = "RealmEncrypted"
    private const val TMP_ENCRYPTED_NAME = "$REALM_NAME.encrypted.tmp"

    /**
     * Any failure to open the encrypted store ends in data loss: the file is deleted, and if that
     * still fails the master key is reset too. An encrypted copy that can't be moved into place
     * is kept and the open throws.
     */
    fun open(context: Context): Realm {
        LocalStoreKeyManager.init(context)
        val key = LocalStoreKeyManager.realmEncryptionKey(context)
        migratePlainIfNeeded(context, key)
        val config = encryptedConfig(key)
        return try {
            Realm.getInstance(config)
        } catch (e: Exception) {
            XLog.reportE(TAG, "encrypted realm open failed, delete and recreate empty", e, "local_store_realm")
            try {
                Realm.deleteRealm(config)
            } catch (_: Exception) {
            }
            // The flag is set before retrying so the plaintext migration is never attempted again
            // on later launches.
            LocalStoreKeyManager.setFlag(context, "local_store_realm_encrypted")
            try {
                Realm.getInstance(config)
            } catch (e2: Exception) {
                XLog.reportE(TAG, "realm recreate with same key failed, reset master key", e2, "local_store_realm")
                // The same key failed on a fresh file, so a new key is derived; data written under
                // the old key can no longer be opened.
                LocalStoreKeyManager.resetMasterKey(context)
                Realm.getInstance(encryptedConfig(LocalStoreKeyManager.realmEncryptionKey(context)))
            }
        }
    }

    private fun encryptedConfig(key: ByteArray): RealmConfiguration =
        RealmConfiguration.Builder()
            .name(REALM_NAME)
            .encryptionKey(key)
            .build()

    private fun migratePlainIfNeeded(context: Context, key: ByteArray) {
        if (LocalStoreKeyManager.isFlag(context, "local_store_realm_encrypted")) {
            return
        }
        // Flow: recover an interrupted migration, skip if no plain file exists, detect an
        // already-encrypted file, otherwise copy encrypted to tmp, delete plain, then move tmp
        // into place.
        val plainConfig = RealmConfiguration.Builder().name(REALM_NAME).build()
        val plainFile = File(plainConfig.path)
        val tmpFile = File(plainFile.parentFile, TMP_ENCRYPTED_NAME)

        // 迁移中断时可能只留下 .encrypted.tmp（加密副本尚未改名为正式库名）
        // If the tmp copy can't be moved either way, the open fails and tmp waits for the next launch.
        if (!plainFile.exists() && tmpFile.exists() &&
            (tmpFile.renameTo(plainFile) || copyReplace(tmpFile, plainFile) ||
                throw IllegalStateException("realm tmp encrypted copy could not be moved"))
        ) {
            tmpFile.delete()
            LocalStoreKeyManager.setFlag(context, "local_store_realm_encrypted")
            if (XLog.isDebug) {
                XLog.d(TAG, "realm recovered from tmp encrypted copy")
            }
            return
        }
        if (!plainFile.exists()) {
            LocalStoreKeyManager.setFlag(context, "local_store_realm_encrypted")
            if (XLog.isDebug) {
                XLog.d(TAG, "realm no plain db; will open encrypted")
            }
            return
        }

        try {
            // An exception when opening with the key is taken to mean the file is still plaintext.
            Realm.getInstance(encryptedConfig(key)).close()
            LocalStoreKeyManager.setFlag(context, "local_store_realm_encrypted")
            if (XLog.isDebug) {
                XLog.d(TAG, "realm already encrypted; flag set")
            }
            return
        } catch (_: Exception) {
            // not encrypted yet; fall through to plain migration
        }

        try {
            // A leftover tmp from an earlier attempt is removed so the encrypted copy is written
            // to an absent path.
            if (tmpFile.exists()) {
                tmpFile.delete()
            }
            Realm.getInstance(plainConfig).use { realm ->
                realm.writeEncryptedCopyTo(tmpFile, key)
            }
            // If the process dies after this delete, the tmp recovery branch above finishes the
            // move on the next launch.
            Realm.deleteRealm(plainConfig)
            if (!tmpFile.renameTo(plainFile)) {
                check(copyReplace(tmpFile, plainFile)) { "realm tmp encrypted copy could not be moved" }
                tmpFile.delete()
            }
            LocalStoreKeyManager.setFlag(context, "local_store_realm_encrypted")
            if (XLog.isDebug) {
                XLog.d(TAG, "realm migrated plaintext -> encrypted")
            }
        } catch (e: Exception) {
            // Migration failure discards the plaintext data; the next open creates an empty
            // encrypted store.
            XLog.reportE(TAG, "realm migrate failed, delete plain and recreate encrypted", e, "local_store_realm")
            // Once the plain file is deleted, tmp holds the only copy: it is kept, the flag stays
            // unset and the open fails, so the tmp recovery branch above moves it on the next launch.
            if (!plainFile.exists() && tmpFile.exists()) throw e
            try {
                Realm.deleteRealm(plainConfig)
            } catch (_: Exception) {
            }
            tmpFile.delete()
            LocalStoreKeyManager.setFlag(context, "local_store_realm_encrypted")
        }
    }

    /**
     * Returns false instead of throwing so it can be used inside conditions.
     */
    private fun copyReplace(from: File, to: File): Boolean {
        return try {
            from.copyTo(to, overwrite = true)
            true
        } catch (_: Exception) {
            // A partial copy is removed so that it is never taken for the database.
            to.delete()
            false
        }
    }
}
