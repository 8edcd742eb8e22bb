/*
 * Tests LocalStoreKeyManager's keys and RealmEncryptedOpener.open on the Realm file in filesDir.
 * Opening creates the database encrypted or converts a plain one, and records
 * local_store_realm_encrypted in the local_store_meta preferences. An encrypted tmp copy left
 * behind is completed, an unreadable database is recreated, and when that fails too the master key
 * is reset. plainFails confirms encryption, because opening the file without a key throws.
 */
package io.openim.android.ouicore.security

import io.realm.*
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

/** The master key and the encrypted Realm open with its migration and recovery branches. */
@RunWith(RobolectricTestRunner::class)
class RealmEncryptedOpenerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val K = LocalStoreKeyManager
    private val db = File(app.filesDir, "open_im_db")
    private val tmp = File(app.filesDir, "open_im_db.encrypted.tmp")
    private val meta = app.getSharedPreferences("local_store_meta", 0)

    private fun key() = K.realmEncryptionKey(app)
    private fun flag() = meta.getBoolean("local_store_realm_encrypted", false)
    private fun open() = RealmEncryptedOpener.open(app).close()
    private fun cfg(n: String, k: ByteArray? = null) = RealmConfiguration.Builder().name(n).apply { k?.let(::encryptionKey) }.build()
    private fun plainFails() = assertThrows(Exception::class.java) { Realm.getInstance(cfg(db.name)) }

    @Test fun openCreatesEncrypted() {
        open()
        // A second open must reuse the encrypted file without error.
        assertEquals("REALMSTBE", String(db.readBytes(), 0, 9))
        assertTrue(flag())
        plainFails()
        open()
    }

    @Test fun masterKeyKeptUntilReset() {
        val f = File(app.filesDir, "local_store/master_key_v1.bin")
        val m = f.readBytes()
        val r = key()
        val k = K.mmkvCryptKey(app)
        K.init(app)
        assertArrayEquals(m, f.readBytes())
        // The master key blob is 32 bytes, the Realm key 64 bytes and the MMKV key a 16-character
        // string; init keeps all three, and resetMasterKey changes both derived keys.
        assertEquals("32 64 16", "${m.size} ${r.size} ${k.length}")
        assertArrayEquals(r, key())
        assertEquals(k, K.mmkvCryptKey(app))
        K.resetMasterKey(app)
        assertFalse(r.contentEquals(key()) || k == K.mmkvCryptKey(app))
    }

    @Test fun plainFileMovedKeepingData() {
        // A file with a plain header holding secret must come out encrypted, with no tmp file left
        // and the flag set.
        db.writeBytes("REALMSTBPsecret".toByteArray())
        open()
        val b = db.readBytes()
        assertFalse(String(b, Charsets.ISO_8859_1).contains("secret") || tmp.exists() || !flag())
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The layout read here: a 9-byte header, a 12-byte GCM nonce at offset 9, then ciphertext
        // with a 128-bit tag from offset 21; only the first 32 of the 64 key bytes serve as the
        // AES key.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(), 0, 32, "AES"), GCMParameterSpec(128, b, 9, 12))
        assertEquals("secret", String(c.doFinal(b, 21, b.size - 21)))
        plainFails()
    }

    @Test fun tmpFinishedAndEncryptedKept() {
        // An encrypted tmp file made with the derived key is promoted to become the main file.
        Realm.getInstance(cfg(tmp.name, key())).close()
        val t = tmp.readBytes()
        open()
        assertFalse(tmp.exists())
        assertTrue(flag())
        // With the flag cleared, open still recognizes the encrypted file, sets the flag again and
        // keeps its bytes.
        meta.edit().clear().commit()
        open()
        assertTrue(flag())
        assertArrayEquals(t, db.readBytes())
    }

    @Test fun unreadableRecreatedElseKeyReset() {
        meta.edit().putBoolean("local_store_realm_encrypted", true).commit()
        // The flag claims encryption, but the file was made with another 64-byte key, so the
        // opener cannot read it.
        Realm.getInstance(cfg(db.name, ByteArray(64))).close()
        val k = key()
        open()
        // Opening with the derived key proves the unreadable file was replaced by one that uses
        // it.
        Realm.getInstance(cfg(db.name, k)).close()
        db.delete()
        // A directory in place of the file makes recreation fail too; open throws, and afterwards
        // the master key has been replaced.
        File(db, "x").apply { parentFile!!.mkdirs() }.writeText("x")
        assertThrows(Exception::class.java) { open() }
        assertFalse(k.contentEquals(key()))
    }
}
