/*
 * Tests IM.initSdk and ImLoginHelper against the SDK client and Robolectric's main looper and file
 * system. Initialization moves legacy database files from filesDir into the database directory and
 * rejects API URLs without a host. Login retries or answers according to the SDK error code, waits
 * once on a busy flag, and repairs an unusable local database once. Further helpers list, lock and
 * delete the per-user database files, and ImStorageProbe reports the free space of the database
 * directory. Delayed work only runs when a test advances the looper clock with ms or idle.
 */
package io.openim.android.ouicore.im

import android.os.Looper
import android.os.StatFs
import io.openim.android.ouicore.utils.AppEndpointHosts
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import io.openim.android.ouicore.im.ImStorageProbe.Snapshot

/** IM SDK start, login, local IM database files and storage. */
@RunWith(RobolectricTestRunner::class)
class ImTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = OpenIMClient.getInstance()
    private val lp = shadowOf(Looper.getMainLooper())
    private val db = File(IM.getDatabaseDir())
    /**
     * fs holds the main database file and its -wal, -shm and -journal siblings, in that order, as
     * dbFiles asserts.
     */
    private val fs = ImLoginHelper.listLocalDatabaseFiles("u1")
    private var r = ""
    /**
     * cb appends ok; or code:error; to r, so a single string records the order of every answer.
     */
    private val cb = object : OnBase<String> {
        override fun onSuccess(d: String?) { r += "ok;" }
        override fun onError(c: Int, e: String?) { r += "$c:$e;" }
    }

    private fun login() = ImLoginHelper.login(cb, "u1", "t")
    private fun ms(n: Long) = lp.idleFor(Duration.ofMillis(n))
    private fun log(tag: String) = ShadowLog.getLogsForTag(tag).joinToString { it.msg }
    private fun badHost() {
        AppEndpointHosts.setApiHostOverride("https://")
        assertFalse(IM.initSdk(app, false) || IM.isInitialized())
        AppEndpointHosts.setApiHostOverride(null)
    }

    @Test
    fun initMovesLegacyDbPerHost() {
        val f = app.filesDir
        File(f, "OpenIM_v3_u1.db").writeText("a")
        File(f, "OpenIM_v3_u1.db-wal").writeText("b")
        // fs[1] is the -wal file already in the database directory, holding c; this copy must
        // survive the move.
        fs[1].writeText("c")
        assertTrue(IM.initSdk(app, false))
        assertTrue(File(f, "OpenIM_v3_u1.db").exists())
        // With the first host the legacy file stays in filesDir; initializing for a new host is
        // what moves it.
        AppEndpointHosts.setApiHostOverride("127.0.0.1:1")
        var ok = false
        // initSdk runs on another thread and blocks there until the main looper runs work it has
        // posted; the loop waits until that work is queued or the thread has ended.
        val t = thread { ok = IM.initSdk(app, false) }
        while (lp.isIdle && t.isAlive) t.join(5)
        assertTrue(t.isAlive)
        lp.idle()
        t.join()
        assertTrue(ok && IM.isInitialized())
        // The legacy main file takes the target's place, while the existing -wal copy c is kept
        // and the legacy -wal content b does not survive.
        assertEquals("a", fs[0].readText())
        assertEquals("c", fs[1].readText())
        assertFalse(f.list()!!.any { it.startsWith("OpenIM") })
    }

    @Test
    fun initRejectsHostlessUrl() {
        // Resets the IMEvent flag by reflection, so the test can see whether the failed init sets
        // it.
        IMEvent::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.set(IMEvent.instance, false)
        badHost()
        assertTrue(log("IM").contains("initSdk aborted: invalid api url: https://"))
        assertFalse(IMEvent.instance.isInitialized)
        // Once the override is cleared, a normal init succeeds and marks IMEvent initialized.
        assertTrue(IM.initSdk(app, false) && IMEvent.instance.isInitialized)
    }

    @Test
    fun loginOpensDbThenAnswersAtOnce() {
        login()
        lp.idle()
        assertEquals("ok;", r)
        // A successful login leaves a non-empty database file.
        assertTrue(fs[0].length() > 0)
        // The queued failure never reaches cb: the second login for the same user still answers
        // ok.
        sdk.failNext(1, "x")
        login()
        lp.idle()
        assertEquals("ok;ok;", r)
    }

    @Test
    fun loginBusyWaitsOnce() {
        val busy = ImLoginHelper::class.java.getDeclaredField("loginInProgress").apply { isAccessible = true }
        // Setting loginInProgress by reflection makes login see another login already running.
        busy.set(null, true)
        login()
        // A busy login waits 300 ms before answering: nothing at 299 ms, the 10004 error at 300
        // ms.
        ms(299)
        assertEquals("", r)
        ms(1)
        assertEquals("10004:login in progress;", r)
        // This login also finds the flag set, but the flag is cleared during its 300 ms wait, so
        // its single recheck proceeds and answers ok.
        login()
        busy.set(null, false)
        ms(300)
        assertEquals("10004:login in progress;ok;", r)
    }

    @Test
    fun loginErrorCodes() {
        // Two failures are queued in order: 10102 is absorbed and the first login ends ok, while
        // 1001 reaches the second login unchanged.
        sdk.failNext(10102, "x")
        sdk.failNext(1001, "y")
        login()
        lp.idle()
        login()
        lp.idle()
        assertEquals("ok;1001:y;", r)
        // After a failed init the SDK is uninitialized; the next login initializes it again.
        badHost()
        // Error 10004 is retried after 250 ms: nothing at 249 ms, ok at 250 ms.
        sdk.failNext(10004, "x")
        login()
        lp.idle()
        assertTrue(IM.isInitialized())
        ms(249)
        assertEquals("ok;1001:y;", r)
        ms(1)
        assertEquals("ok;1001:y;ok;", r)
        sdk.reset()
        // When 10004 comes twice, only one retry is made and the second error, z, is reported.
        sdk.failNext(10004, "x")
        sdk.failNext(10004, "z")
        login()
        ms(250)
        assertEquals("ok;1001:y;ok;10004:z;", r)
    }

    @Test
    fun loginRepairsUnusableDbOnce() {
        // corruptLocalDatabaseForTest damages u1's database; login detects this, logs an
        // im_db_corrupt report, rebuilds a valid SQLite file and still answers ok.
        assertTrue(ImLoginHelper.corruptLocalDatabaseForTest("u1"))
        login()
        lp.idle()
        assertEquals("ok;", r)
        assertTrue(log("ImConnReport").contains("[report:im_db_corrupt]"))
        assertTrue(fs[0].readText().startsWith("SQLite format 3"))
        sdk.reset()
        // Of these two 10006 failures, the first leads to deleting the database and one retry, and
        // the second is reported; the file stays deleted.
        sdk.failNext(10006, "open db failed")
        sdk.failNext(10006, "open db failed 2")
        login()
        lp.idle()
        assertFalse(fs[0].exists())
        // A further 10006, even with empty text, is reported directly without another repair.
        sdk.failNext(10006, "")
        login()
        lp.idle()
        assertEquals("ok;10006:open db failed 2;10006:;", r)
    }

    @Test
    fun dbErrorRules() {
        // The Turkish locale changes case mapping of the letter i, so the matching must not depend
        // on the default locale.
        Locale.setDefault(Locale("tr"))
        // Disk I/O, read-only and SQLITE_IOERR texts count both as disk I/O and as
        // unusable-database errors, in any letter case.
        for (m in listOf("Disk I/O error", "a READONLY DATABASE", "SQLITE_IOERR"))
            assertTrue(m, ImLoginHelper.isDiskIoDatabaseError(1, m) && ImLoginHelper.isLocalDbUnusableError(1, m))
        // Not-a-database texts and InitDB count as unusable, but not as disk I/O.
        for (m in listOf("FILE IS NOT A DATABASE", "InitDB", "SQLITE_NOTADB"))
            assertTrue(m, !ImLoginHelper.isDiskIoDatabaseError(1, m) && ImLoginHelper.isLocalDbUnusableError(1, m))
        // Code 10006 with null or empty text counts as unusable, but 10006 with the text timeout
        // does not, nor does 10005 with empty text.
        assertTrue(ImLoginHelper.isLocalDbUnusableError(10006, null) && ImLoginHelper.isLocalDbUnusableError(10006, ""))
        assertFalse(ImLoginHelper.isLocalDbUnusableError(10005, "") || ImLoginHelper.isLocalDbUnusableError(10006, "timeout"))
    }

    @Test
    fun dbFiles() {
        assertEquals(listOf("", "-wal", "-shm", "-journal").map { File(db, "OpenIM_v3_u1.db$it") }, fs)
        // With no database files present, making them read-only reports false.
        assertFalse(ImLoginHelper.setLocalDatabaseWritable("u1", false))
        // w counts the write permission bits set on the main file.
        val w = { Files.getPosixFilePermissions(fs[0].toPath()).count { it.name.endsWith("WRITE") } }
        // The stale -shm file in filesDir shows that deletion also covers legacy copies.
        val old = File(app.filesDir, "OpenIM_v3_u1.db-shm")
        (fs + old).forEach { it.writeText("x") }
        assertTrue(ImLoginHelper.setLocalDatabaseWritable("u1", false))
        // Read-only clears every write bit; writable sets all three, for owner, group and others.
        assertEquals(0, w())
        assertTrue(ImLoginHelper.setLocalDatabaseWritable("u1", true))
        assertEquals(3, w())
        assertTrue(ImLoginHelper.deleteLocalDatabase("u1"))
        assertTrue((fs + old).none { it.exists() })
        fs[2].writeText("x")
        // When only the -shm file is left, deletion still removes it but returns false.
        assertFalse(ImLoginHelper.deleteLocalDatabase("u1") || fs[2].exists())
    }

    @Test
    fun probeReadsDatabaseDir() {
        // The stats register 20000 total, 13000 free and 12800 available blocks; with 4096-byte
        // blocks the snapshot holds available bytes, then total bytes.
        ShadowStatFs.registerStats(db, 20000, 13000, 12800)
        val s = ImStorageProbe.probe()
        assertEquals(Snapshot(db.path, 12800L * 4096, 20000L * 4096, true), s)
        assertFalse(s.isLowStorage)
        // One block fewer turns isLowStorage on, so 12800 × 4096 = 52,428,800 bytes (50 MiB) is
        // the smallest amount that is not low.
        ShadowStatFs.registerStats(db, 20000, 13000, 12799)
        assertTrue(ImStorageProbe.probe().isLowStorage)
    }

    @Test
    @Config(shadows = [NoStatFs::class])
    fun probeUnreadablePath() {
        // With NoStatFs every StatFs creation throws, so the probe returns -1 for both sizes,
        // false for the last field and no low-storage flag.
        val p = File(db, "x").path
        val s = ImStorageProbe.probe(p)
        assertEquals(Snapshot(p, -1, -1, false), s)
        assertFalse(s.isLowStorage)
    }
}

/**
 * Robolectric shadow whose StatFs constructor always throws IllegalArgumentException with the
 * given path.
 */
@Implements(StatFs::class)
class NoStatFs {
    @Implementation
    fun __constructor__(p: String): Unit = throw IllegalArgumentException(p)
}
