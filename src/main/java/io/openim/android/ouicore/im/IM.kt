/*
 * Initialises the OpenIM SDK once per gateway host and exposes the storage and database paths it
 * uses. initSdk runs under initLock and returns early when the SDK is already initialised for the
 * current host. Otherwise it moves old database files into the databases directory, validates the
 * URLs and paths, builds an InitConfig and runs initSDK on the main thread, blocking a background
 * caller until that finishes. sdkInitialized and initializedApiHost are volatile so isInitialized
 * can be read from any thread; both are set only after a successful init, which is also when
 * IMEvent is initialised.
 */
package io.openim.android.ouicore.im

import android.app.Application
import android.os.Handler
import android.os.Looper
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.utils.AppEndpointHosts
import io.openim.android.ouicore.utils.AppEndpoints
import io.openim.android.ouicore.utils.XLog
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.models.InitConfig
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * OpenIM SDK entry
 */
object IM {
    private const val TAG = "IM"
    private const val LOG_DIR_NAME = "openim_logs"

    /**
     * Serialises initSdk so two callers cannot initialise or re-initialise the SDK at the same
     * time.
     */
    private val initLock = Any()

    /** Gateway host the SDK was initialized against, or null if never initialized. */
    @Volatile
    private var initializedApiHost: String? = null

    /**
     * Cleared before a re-initialisation, so a failed re-init leaves isInitialized returning
     * false.
     */
    @Volatile
    private var sdkInitialized = false

    fun isInitialized(): Boolean = sdkInitialized

    fun initSdk(
        app: Application,
        isDebug: Boolean,
        isLogStandardOutputEnabled: Boolean = isDebug
    ): Boolean = synchronized(initLock) {
        // The host is compared with the one recorded at the last successful init; any difference
        // forces a full re-init.
        val apiHost = AppEndpointHosts.getEffectiveApiHost()
        if (sdkInitialized) {
            if (initializedApiHost == apiHost) {
                XLog.d(TAG, "initSdk skipped: already initialized for host=$apiHost")
                return true
            }
            XLog.w(
                TAG,
                "initSdk: gateway host changed $initializedApiHost -> $apiHost, re-initializing SDK"
            )
            sdkInitialized = false
        }

        val apiUrl = AppEndpoints.getImApiUrl()
        val wsUrl = AppEndpoints.getImWsUrl()

        // Move legacy OpenIM DB files from files/ to databases/ before initSDK.
        migrateOpenImDbFromFilesDirIfNeeded(app)

        // dataDir is the same databases directory the migration just filled, so moved files sit
        // where the SDK will look.
        val dataDir = getDatabaseDir()
        val configError = validateInitConfig(apiHost, apiUrl, wsUrl, dataDir)
        // A config error returns false without calling the SDK; after a host change,
        // sdkInitialized stays false.
        if (configError != null) {
            XLog.e(TAG, "initSdk aborted: $configError")
            return false
        }

        XLog.d(
            TAG,
            "initSdk isDebug=$isDebug host=$apiHost api=$apiUrl ws=$wsUrl dataDir=$dataDir"
        )

        val config = InitConfig(apiUrl, wsUrl, dataDir)
        config.logFilePath = ensureLogDir(app).absolutePath
        if (isDebug) {
            config.logLevel = 5
        } else {
            config.logLevel = 3
        }
        // Standard output logging is on only when both isDebug and isLogStandardOutputEnabled are
        // true, so the parameter can only turn it off, and only in debug builds.
        config.isLogStandardOutput = isDebug && isLogStandardOutputEnabled

        val ok = runInitSdkOnMainThread(app, config)
        if (ok) {
            sdkInitialized = true
            initializedApiHost = apiHost
            // IMEvent is initialised only after a successful initSDK, and again after each
            // successful re-init for a new host.
            IMEvent.instance.init()
            XLog.i(TAG, "initSDK success")
        } else {
            XLog.e(TAG, "initSDK returned false")
        }
        return ok
    }

    /**
     * Gives the same path that ensureLogDir builds, but does not create the directory.
     */
    fun getLogFilePath(): String = getStorageDir() + File.separator + LOG_DIR_NAME

    fun getStorageDir(): String = BaseApp.inst().filesDir.absolutePath

    fun getDatabaseDir(): String {
        val dbFile = BaseApp.inst().getDatabasePath("openim")
        // The directory is the parent of the "openim" database path. A databases folder beside
        // filesDir is used only if that path has no parent, and the directory is created when
        // missing.
        val dbDir = dbFile.parentFile ?: File(BaseApp.inst().filesDir.parentFile, "databases")
        if (!dbDir.exists()) {
            dbDir.mkdirs()
        }
        return dbDir.absolutePath
    }

    private fun ensureLogDir(app: Application): File {
        val dir = File(app.filesDir, LOG_DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Moves `OpenIM_v3_*` SQLite files from [Application.getFilesDir] into `databases/`.
     * If a file already exists at the destination, the source copy is deleted.
     */
    private fun migrateOpenImDbFromFilesDirIfNeeded(app: Application) {
        val filesDir = app.filesDir
        val dbFile = app.getDatabasePath("openim")
        // If there is no databases parent, or it cannot be created, nothing is moved.
        val databasesDir = dbFile.parentFile ?: return
        if (!databasesDir.exists() && !databasesDir.mkdirs()) {
            XLog.w(TAG, "migrateOpenImDb: cannot create databases dir=$databasesDir")
            return
        }
        // Only regular files named OpenIM_v3_* ending in .db, .db-wal, .db-shm or .db-journal are
        // moved. A null listing or no matches ends the migration.
        val sourceFiles = filesDir.listFiles { file ->
            file.isFile &&
                file.name.startsWith("OpenIM_v3_") &&
                (file.name.endsWith(".db") ||
                    file.name.endsWith(".db-wal") ||
                    file.name.endsWith(".db-shm") ||
                    file.name.endsWith(".db-journal"))
        } ?: return
        if (sourceFiles.isEmpty()) return
        for (src in sourceFiles) {
            val dest = File(databasesDir, src.name)
            try {
                when {
                    // The copy already in databases wins, and the source is simply deleted.
                    dest.exists() -> {
                        if (!src.delete()) {
                            XLog.w(TAG, "migrateOpenImDb: dest exists, delete src failed ${src.name}")
                        }
                    }
                    else -> {
                        // Rename is tried first; the file is copied and its source deleted only
                        // when the rename fails.
                        if (!src.renameTo(dest)) {
                            // A partial copy is removed, or the next start would keep it and delete src.
                            try {
                                src.copyTo(dest, overwrite = false)
                            } catch (e: Exception) {
                                dest.delete()
                                throw e
                            }
                            if (!src.delete()) {
                                XLog.w(TAG, "migrateOpenImDb: copied but delete src failed ${src.name}")
                            }
                        }
                        XLog.i(TAG, "migrateOpenImDb: ${src.name} -> databases/")
                    }
                }
            } catch (e: Exception) {
                // Each file is handled in its own try, so one failure is logged and the remaining
                // files are still migrated.
                XLog.e(TAG, "migrateOpenImDb failed name=${src.name}", e)
            }
        }
    }

    private fun validateInitConfig(
        apiHost: String,
        apiUrl: String,
        wsUrl: String,
        dataDir: String
    ): String? {
        if (apiHost.isBlank()) return "empty api host"
        if (dataDir.isBlank()) return "empty storage dir"
        if (!apiUrl.startsWith("https://", ignoreCase = true) ||
            apiUrl.removePrefix("https://").removePrefix("HTTPS://").isBlank()
        ) {
            return "invalid api url: $apiUrl"
        }
        if (!wsUrl.startsWith("wss://", ignoreCase = true) ||
            wsUrl.removePrefix("wss://").removePrefix("WSS://").isBlank()
        ) {
            return "invalid ws url: $wsUrl"
        }
        return null
    }

    private fun runInitSdkOnMainThread(app: Application, initConfig: InitConfig): Boolean {
        val init = {
            OpenIMClient.getInstance().initSDK(app, initConfig, IMEvent.instance.connListener)
        }
        // On the main thread the init runs directly, since posting and then waiting here would
        // block the looper that must run the post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return init()
        }
        val result = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        // From any other thread the call is posted to the main looper while the caller waits on
        // the latch; an exception inside is logged and counted as false.
        Handler(Looper.getMainLooper()).post {
            try {
                result.set(init())
            } catch (e: Exception) {
                XLog.e(TAG, "initSDK on main thread failed", e)
                result.set(false)
            } finally {
                latch.countDown()
            }
        }
        // If no result arrives within 60 seconds, the method returns false.
        if (!latch.await(60, TimeUnit.SECONDS)) {
            XLog.e(TAG, "initSDK main thread dispatch timed out")
            return false
        }
        return result.get()
    }
}
