/*
 * Tests SharedPreferencesUtil, which keeps values in an encrypted MMKV file. On first use it
 * copies in the plain MMKV store of the same id and the old sharedPreference SharedPreferences,
 * then marks the move done in local_store_meta. restart clears the util's static fields so that
 * the next get builds a new instance from disk, as after a process restart.
 */
package io.openim.android.ouicore.utils

import com.tencent.mmkv.MMKV
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

/** The key-value store is encrypted on disk, kept across restarts and takes in old stores once. */
@RunWith(RobolectricTestRunner::class)
class SharedPreferencesUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    private val file = File(app.filesDir, "mmkv/ouicore_sharedPreference")
    private val sp = app.getSharedPreferences("sharedPreference", 0)
    private val meta = app.getSharedPreferences("local_store_meta", 0)

    private fun restart(): SharedPreferencesUtil {
        for (n in listOf("mmkv", "instance")) SharedPreferencesUtil::class.java.getDeclaredField(n).apply { isAccessible = true }.set(null, null)
        return SharedPreferencesUtil.get(app)
    }

    // The file must start with the encrypted header the test expects and must not contain secret
    // in plain text.
    private fun encrypted() = String(file.readBytes(), Charsets.ISO_8859_1).run { startsWith("MMKVSTUBE") && "secret" !in this }

    @Test fun valuesKeptEncrypted() {
        SharedPreferencesUtil.get(app).apply { setCache("s", "secret"); setCache("i", 7); setCache("b", true); setCache("l", 8L); setCache("f", 1.5f) }
        val u = restart()
        assertEquals("secret 7 true 8 1.5", u.run { "${getString("s")} ${getInteger("i")} ${getBoolean("b")} ${getLong("l")} ${getFloat("f")}" })
        // isEmpty is false for a stored key and true for a missing one.
        assertEquals("false true", "${u.isEmpty("s")} ${u.isEmpty("none")}")
        assertTrue(encrypted())
    }

    @Test fun oldStoresMovedInOnce() {
        // Clearing the flag and deleting the file makes the next start run the migration again.
        meta.edit().clear().commit()
        file.delete()
        MMKV.mmkvWithID("ouicore_sharedPreference").encode("old", "secret")
        sp.edit().putString("sp", "x").putInt("n", 3).commit()
        var u = restart()
        assertEquals("secret x 3", "${u.getString("old")} ${u.getString("sp")} ${u.getInteger("n")}")
        // After the move the old SharedPreferences are emptied and the migration flag is set.
        assertTrue(sp.all.isEmpty() && encrypted() && meta.getBoolean("local_store_mmkv_ouicore_encrypted", false))
        // Data written to the old SharedPreferences after the move is not copied in again, so sp2
        // stays empty.
        sp.edit().putString("sp2", "y").commit()
        u = restart()
        SharedPreferencesUtil.remove(app, "old")
        // A removed or missing key reads as an empty string.
        assertEquals("|x|", "${u.getString("old")}|${u.getString("sp")}|${u.getString("sp2")}")
        // clear empties the store, so nothing comes back after the next restart.
        SharedPreferencesUtil.clear(app)
        u = restart()
        assertEquals("|", "${u.getString("sp")}|${u.getString("sp2")}")
    }
}
