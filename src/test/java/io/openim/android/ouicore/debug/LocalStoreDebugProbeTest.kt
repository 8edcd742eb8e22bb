/*
 * Checks the text report that LocalStoreDebugProbe.dump builds about local stores: user id, IM
 * database files and legacy leftovers, Realm, MMKV, migration flags and the master key file. It
 * falls back to the cached login when none is active, and it must never print the key bytes.
 */
package io.openim.android.ouicore.debug

import io.openim.android.ouicore.data.LoginManager
import io.openim.android.ouicore.entity.LoginCertificate
import io.openim.android.ouicore.im.IM
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The local store debug report. */
@RunWith(RobolectricTestRunner::class)
class LocalStoreDebugProbeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val f = app.filesDir

    @Test
    fun dumpReportsStoresWithoutKey() {
        LoginManager.instance = LoginManager(LoginCertificate("u1"))
        val d = File(IM.getDatabaseDir(), "OpenIM_v3_u1.db").apply { writeText("abc") }
        // An empty legacy file in files/ still counts, which gives count=1 in the report.
        File(f, "OpenIM_v3_u9.db").writeText("")
        val r = LocalStoreDebugProbe.dump(app)
        val s = listOf("userId=u1", "[OpenIM SQLite]", "  $d  exists=true size=3 r=true w=true", "  $d-wal  exists=false",
            "legacy OpenIM_v3_*.db still in files/ count=1", "[Realm]", "  $f/open_im_db  exists=false", "[MMKV]",
            "mmkvRoot=$f/mmkv", "  $f/mmkv/ouicore_sharedPreference  exists=true", "[Migration flags]",
            "local_store_mmkv_ouicore_encrypted=true", "local_store_realm_encrypted=(null)",
            "[Master key blob]", "  $f/local_store/master_key_v1.bin  exists=true size=32")
        // Keeps the expected lines that occur in the report, sorted by their position there;
        // equality with s proves each line is present and in this order.
        assertEquals(s, s.sortedBy { r.indexOf(it) }.filter { it in r })
        val k = File(f, "local_store/master_key_v1.bin").readBytes().joinToString("") { "%02x".format(it) }
        // The key is searched for as hex text, ignoring letter case.
        assertFalse(r.contains(k, true))
    }

    @Test
    fun dumpFallsBackToStoredUser() {
        assertTrue("userId=(null)\n" in LocalStoreDebugProbe.dump(app))
        LoginCertificate("u2").cache(app)
        assertTrue("OpenIM_v3_u2.db-shm  exists=false" in LocalStoreDebugProbe.dump(app))
    }
}
