/*
 * Runs an SDK login and recovers from three kinds of failure by calling loginInternal again:
 * another login already running, a not-ready resource error, and a local database that cannot be
 * opened. The resource wait and the database repair each run at most once per call chain. The busy
 * retry flag resets to false on those two retries. Database repair checks the error text, makes
 * the per-user db files writable, deletes them from the database and storage directories, then
 * logs in again. Concurrent callers share the loginInProgress flag, which is set under loginLock
 * and cleared in both SDK callbacks.
 */
package io.openim.android.ouicore.im

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import io.openim.android.ouicore.utils.XLog
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import java.util.Locale

object ImLoginHelper {
  private const val TAG = "ImLoginHelper"
  private const val DB_NAME_PREFIX = "OpenIM_v3_"
  private const val RESOURCE_NOT_READY = 10004
  private const val RESOURCE_RETRY_MS = 250L
  private const val LOGIN_BUSY_RETRY_MS = 300L
  /**
   * Retries are posted to the main looper, so a delayed call to loginInternal runs on the main
   * thread.
   */
  private val MAIN_HANDLER = Handler(Looper.getMainLooper())
  private val loginLock = Any()
  /**
   * True from the moment a login goes to the SDK until either of its callbacks fires.
   */
  @Volatile private var loginInProgress = false

  /**
   * Starts with all three retry flags false.
   */
  fun login(callback: OnBase<String>, userID: String, imToken: String) {
    loginInternal(
      callback,
      userID,
      imToken,
      retriedAfterDbRepair = false,
      retriedResourceWait = false,
      retriedLoginBusy = false
    )
  }

  private fun loginInternal(
    callback: OnBase<String>,
    userID: String,
    imToken: String,
    retriedAfterDbRepair: Boolean,
    retriedResourceWait: Boolean,
    retriedLoginBusy: Boolean
  ) {
    // Results reach the caller only through this weak reference, so a callback that has been
    // collected gets neither success nor error.
    val ref = WeakReference(callback)
    // Status value 3 returns success with an empty string without calling the SDK.
    if (OpenIMClient.getInstance().getLoginStatus() == 3) {
      ref.get()?.onSuccess("")
      return
    }
    // The check and the set happen together under loginLock, so a second caller sees the flag as
    // soon as the first has set it.
    synchronized(loginLock) {
      if (loginInProgress) {
        // The first busy hit tries again after 300 ms and keeps the other two flags. A second busy
        // hit fails with RESOURCE_NOT_READY.
        if (!retriedLoginBusy) {
          XLog.w(TAG, "login busy, retry once userID=$userID")
          MAIN_HANDLER.postDelayed(
            {
              loginInternal(
                callback,
                userID,
                imToken,
                retriedAfterDbRepair,
                retriedResourceWait,
                retriedLoginBusy = true
              )
            },
            LOGIN_BUSY_RETRY_MS
          )
          return
        }
        XLog.e(TAG, "login still busy after retry userID=$userID")
        ref.get()?.onError(RESOURCE_NOT_READY, "login in progress")
        return
      }
      loginInProgress = true
    }
    OpenIMClient.getInstance()
      .login(
        SafeOnBase.bindGlobal(
          {
            // Cleared before the caller is notified, so a callback that starts another login is
            // not rejected as busy.
            loginInProgress = false
            ref.get()?.onSuccess(it)
          },
          { code, err ->
            loginInProgress = false
            // 10102 按登录成功处理
            if (code == 10102) {
              ref.get()?.onSuccess("")
              return@bindGlobal
            }
            // The flag was already cleared above, so the retry 250 ms later is not seen as busy.
            // It also starts with retriedLoginBusy false.
            if (code == RESOURCE_NOT_READY && !retriedResourceWait) {
              XLog.w(TAG, "login hit $RESOURCE_NOT_READY, wait for init then retry userID=$userID")
              ImSdkReadiness.ensureSessionBootstrap()
              MAIN_HANDLER.postDelayed(
                {
                  loginInternal(
                    callback,
                    userID,
                    imToken,
                    retriedAfterDbRepair,
                    retriedResourceWait = true,
                    retriedLoginBusy = false
                  )
                },
                RESOURCE_RETRY_MS
              )
              return@bindGlobal
            }
            // The retry passes retriedAfterDbRepair = true, so a second unusable-database error
            // falls through to onError.
            if (!retriedAfterDbRepair && isLocalDbUnusableError(code, err)) {
              ImConnBuglyReporter.reportDbCorrupt(userID, code, err)
              setLocalDatabaseWritable(userID, true)
              if (deleteLocalDatabase(userID)) {
                XLog.w(TAG, "unusable IM db removed, retry login userID=$userID")
                // Runs at once on the callback's thread instead of being posted, and keeps the
                // current retriedResourceWait.
                loginInternal(
                  callback,
                  userID,
                  imToken,
                  retriedAfterDbRepair = true,
                  retriedResourceWait = retriedResourceWait,
                  retriedLoginBusy = false
                )
                return@bindGlobal
              }
              // A failed delete falls through to report the original code and error.
              XLog.e(TAG, "unusable IM db detected but delete failed userID=$userID")
            }
            ref.get()?.onError(code, err)
          }
        ),
        userID,
        imToken
      )
  }

  /**
   * Disk IO text always counts. With empty text, only code 10006 counts. Otherwise the lowercased
   * text is searched, so "Open DB Failed: x" matches "open db failed".
   */
  fun isLocalDbUnusableError(code: Int, error: String?): Boolean {
    if (isDiskIoDatabaseError(code, error)) return true
    if (TextUtils.isEmpty(error)) return code == 10006
    val msg = error!!.lowercase(Locale.ROOT)
    return msg.contains("file is not a database") ||
      msg.contains("init database") ||
      msg.contains("initdb") ||
      msg.contains("open db failed") ||
      msg.contains("unable to open database file") ||
      msg.contains("sqlite_notadb")
  }

  /** 同 isLocalDbUnusableError */
  fun isCorruptedDatabaseError(code: Int, error: String?): Boolean =
    isLocalDbUnusableError(code, error)

  /** 磁盘 IO / 只读类数据库错误 */
  fun isDiskIoDatabaseError(code: Int, error: String?): Boolean {
    // Only the text is checked, never the code, so null or empty text is never a disk IO error.
    if (TextUtils.isEmpty(error)) return false
    val msg = error!!.lowercase(Locale.ROOT)
    return msg.contains("read-only file system") ||
      msg.contains("readonly database") ||
      msg.contains("disk i/o") ||
      msg.contains("disk io") ||
      msg.contains("sqlite_ioerr") ||
      msg.contains("sqlite_readonly")
  }

  /**
   * 删除 SDK 本地库（含主 db 与 WAL/SHM/journal）。
   * 数据目录为 [IM.getDatabaseDir]。
   */
  fun deleteLocalDatabase(userID: String): Boolean {
    // Returns true only when the main .db file existed and was deleted. For userID "u1" that file
    // is OpenIM_v3_u1.db. The WAL, SHM and journal files and the storage-directory copies are
    // removed if present, but do not change the result.
    if (TextUtils.isEmpty(userID)) return false
    val dbDir = File(IM.getDatabaseDir())
    if (!dbDir.isDirectory) return false
    setLocalDatabaseWritable(userID, true)
    val name = "$DB_NAME_PREFIX$userID.db"
    val deleted = deleteIfExists(File(dbDir, name))
    deleteIfExists(File(dbDir, "$name-wal"))
    deleteIfExists(File(dbDir, "$name-shm"))
    deleteIfExists(File(dbDir, "$name-journal"))
    deleteLegacyFilesDirCopies(userID)
    return deleted
  }

  /** 当前用户 IM 本地库文件（主 db + WAL/SHM/journal） */
  fun listLocalDatabaseFiles(userID: String): List<File> {
    // Builds the four paths without checking that they exist; callers skip missing files.
    if (TextUtils.isEmpty(userID)) return emptyList()
    val dbDir = File(IM.getDatabaseDir())
    val name = "$DB_NAME_PREFIX$userID.db"
    return listOf(
      File(dbDir, name),
      File(dbDir, "$name-wal"),
      File(dbDir, "$name-shm"),
      File(dbDir, "$name-journal")
    )
  }

  /** 将 IM 本地库设为只读或恢复可写 */
  fun setLocalDatabaseWritable(userID: String, writable: Boolean): Boolean {
    // Returns true if at least one file exists, even when both setWritable and chmod fail.
    if (TextUtils.isEmpty(userID)) return false
    var changed = false
    listLocalDatabaseFiles(userID).forEach { file ->
      if (!file.exists()) return@forEach
      // With ownerOnly false the change applies to all users. If it fails, a chmod process is
      // tried.
      val ok = file.setWritable(writable, false)
      if (!ok) tryChmod(file, writable)
      XLog.w(TAG, "setLocalDatabaseWritable path=${file.absolutePath} writable=$writable canWrite=${file.canWrite()}")
      changed = true
    }
    return changed
  }

  /**
   * 测试用：在 databaseDir 下写入非数据库文件，使 OpenIM_v3_{userID}.db 无法 open。
   */
  fun corruptLocalDatabaseForTest(userID: String): Boolean {
    // Creates the directory if needed, removes the sidecar files, then overwrites the main file
    // with non-SQLite bytes so it no longer holds a valid database.
    if (TextUtils.isEmpty(userID)) return false
    val dbDir = File(IM.getDatabaseDir())
    if (!dbDir.exists() && !dbDir.mkdirs()) return false
    val name = "$DB_NAME_PREFIX$userID.db"
    deleteIfExists(File(dbDir, "$name-wal"))
    deleteIfExists(File(dbDir, "$name-shm"))
    deleteIfExists(File(dbDir, "$name-journal"))
    val main = File(dbDir, name)
    return try {
      FileOutputStream(main).use { out ->
        out.write("NOT_A_SQLITE_DATABASE".toByteArray(StandardCharsets.UTF_8))
      }
      XLog.w(TAG, "corruptLocalDatabaseForTest wrote invalid db userID=$userID")
      true
    } catch (e: IOException) {
      XLog.e(TAG, "corruptLocalDatabaseForTest failed userID=$userID", e)
      false
    }
  }

  private fun tryChmod(file: File, writable: Boolean) {
    // "u+w" gives write back to the owner only, while "a-w" takes it from everyone. waitFor blocks
    // until chmod exits, and its exit status is not checked.
    val mode = if (writable) "u+w" else "a-w"
    try {
      Runtime.getRuntime()
        .exec(arrayOf("chmod", mode, file.absolutePath))
        .waitFor()
    } catch (e: Exception) {
      XLog.w(TAG, "chmod failed path=${file.absolutePath}: ${e.message}")
    }
  }

  /** 删除存储目录下遗留的 db 副本 */
  private fun deleteLegacyFilesDirCopies(userID: String) {
    // Looks for the same four file names, but under IM.getStorageDir.
    val storageDir = File(IM.getStorageDir())
    if (!storageDir.isDirectory) return
    val name = "$DB_NAME_PREFIX$userID.db"
    deleteIfExists(File(storageDir, name))
    deleteIfExists(File(storageDir, "$name-wal"))
    deleteIfExists(File(storageDir, "$name-shm"))
    deleteIfExists(File(storageDir, "$name-journal"))
  }

  private fun deleteIfExists(file: File): Boolean {
    // A missing file returns false without logging. A failed delete logs and then returns false.
    if (!file.exists()) return false
    val ok = file.delete()
    if (!ok) XLog.e(TAG, "failed to delete ${file.absolutePath}")
    return ok
  }
}
