/*
 * Builds a plain-text report of where local stores sit on disk, then logs it once and returns it.
 * dump resolves a user id first and then appends sections in a fixed order: IM SQLite files, the
 * Realm file and its temp sibling, each entry under the MMKV root, three migration flags, and the
 * master key blob path. Every file line comes from appendFileLine, which prints the path, whether
 * it exists, its size and its read/write access. The Realm and MMKV sections catch their own
 * exceptions, so a failure in one store still leaves the rest of the report intact.
 */
package io.openim.android.ouicore.debug

import android.content.Context
import com.tencent.mmkv.MMKV
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.entity.LoginCertificate
import io.openim.android.ouicore.im.IM
import io.openim.android.ouicore.im.ImLoginHelper
import io.openim.android.ouicore.security.LocalStoreKeyManager
import io.openim.android.ouicore.utils.XLog
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File

/**
 * Debug helper: reports whether OpenIM (IM SDK), MMKV and Realm local stores
 * are readable at their expected paths. Never logs key material or credentials.
 */
object LocalStoreDebugProbe {

    private const val TAG = "LocalStoreDebug"
    private const val MMKV_OUICORE_ID = "ouicore_sharedPreference"

    fun dump(context: Context): String {
        // Falls back to the given context when applicationContext is null.
        val app = context.applicationContext ?: context
        val sb = StringBuilder()
        sb.appendLine("=== LocalStoreDebug ===")
        sb.appendLine("package=${app.packageName}")
        sb.appendLine("filesDir=${app.filesDir.absolutePath}")
        val userId = resolveUserId(app)
        sb.appendLine("userId=${userId ?: "(null)"}")

        appendOpenImSection(sb, userId)
        appendRealmSection(sb, app)
        appendMmkvSection(sb, app)
        appendMigrationFlags(sb, app)
        appendMasterKeyFile(sb, app)

        // trimEnd drops the trailing newline left by the last appendLine before the report is
        // logged and returned.
        val report = sb.toString().trimEnd()
        XLog.i(TAG, report)
        return report
    }

    /**
     * Prefers the runtime login id. A blank id or any exception from BaseApp falls through to the
     * stored LoginCertificate, and a blank certificate id yields null.
     */
    private fun resolveUserId(context: Context): String? {
        val fromRuntime = try {
            BaseApp.inst().loginUserId()?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
        return fromRuntime
            ?: LoginCertificate.resolve(context)?.userID?.takeIf { it.isNotBlank() }
    }

    private fun appendOpenImSection(sb: StringBuilder, userId: String?) {
        sb.appendLine()
        sb.appendLine("[OpenIM SQLite]")
        sb.appendLine("databaseDir=${IM.getDatabaseDir()}")
        sb.appendLine("filesDir(media)=${IM.getStorageDir()}")

        val dbDir = File(IM.getDatabaseDir())
        sb.appendLine("databaseDir.exists=${dbDir.exists()} isDir=${dbDir.isDirectory}")

        // With no user id, the name-pattern scan below is the only listing of database files.
        if (!userId.isNullOrBlank()) {
            val files = ImLoginHelper.listLocalDatabaseFiles(userId)
            for (f in files) {
                appendFileLine(sb, f)
            }
        } else {
            sb.appendLine("(no userId; scanning OpenIM_v3_*.db)")
        }

        // listFiles returns null when the directory is missing or unreadable, and orEmpty turns
        // that case into the "(none)" line. Sorting by name keeps the output order stable between
        // runs.
        val orphans = dbDir.listFiles { file ->
            file.isFile && file.name.startsWith("OpenIM_v3_") && file.name.endsWith(".db")
        }.orEmpty().sortedBy { it.name }
        if (orphans.isEmpty()) {
            sb.appendLine("OpenIM_v3_*.db in databases/: (none)")
        } else {
            sb.appendLine("OpenIM_v3_*.db in databases/ count=${orphans.size}")
            for (f in orphans) {
                appendFileLine(sb, f)
            }
        }

        // Scans the media storage dir for the same name pattern and prints a section only when at
        // least one match exists.
        val oldRoot = File(IM.getStorageDir())
        val oldFiles = oldRoot.listFiles { file ->
            file.isFile && file.name.startsWith("OpenIM_v3_") && file.name.endsWith(".db")
        }.orEmpty().sortedBy { it.name }
        if (oldFiles.isNotEmpty()) {
            sb.appendLine("legacy OpenIM_v3_*.db still in files/ count=${oldFiles.size}")
            for (f in oldFiles) {
                appendFileLine(sb, f)
            }
        }
    }

    private fun appendRealmSection(sb: StringBuilder, context: Context) {
        sb.appendLine()
        sb.appendLine("[Realm]")
        try {
            // The configuration is built only to read its default file path for the name
            // "open_im_db"; no Realm instance is opened here.
            Realm.init(context)
            val config = RealmConfiguration.Builder().name("open_im_db").build()
            val path = config.path
            appendFileLine(sb, File(path))
            appendFileLine(sb, File(File(path).parentFile, "open_im_db.encrypted.tmp"))
        } catch (e: Exception) {
            sb.appendLine("realm path resolve failed: ${e.message}")
        }
    }

    private fun appendMmkvSection(sb: StringBuilder, context: Context) {
        sb.appendLine()
        sb.appendLine("[MMKV]")
        try {
            // MMKV is initialized first so getRootDir can be read. When the root is a directory,
            // every entry in it is listed sorted by name; otherwise only its existence is printed.
            MMKV.initialize(context)
            val root = MMKV.getRootDir()
            sb.appendLine("mmkvRoot=$root")
            val rootDir = File(root)
            if (rootDir.isDirectory) {
                val entries = rootDir.listFiles()?.sortedBy { it.name }.orEmpty()
                if (entries.isEmpty()) {
                    sb.appendLine("(empty mmkv root)")
                } else {
                    for (f in entries) {
                        appendFileLine(sb, f)
                    }
                }
            } else {
                sb.appendLine("mmkvRoot.exists=${rootDir.exists()}")
            }
            // Only names the two store ids; no values are read from either store.
            sb.appendLine("ids: $MMKV_OUICORE_ID , defaultMMKV")
        } catch (e: Exception) {
            sb.appendLine("mmkv probe failed: ${e.message}")
        }
    }

    /**
     * Each flag is read through LocalStoreKeyManager.flagValue, and a null result prints as
     * "(null)".
     */
    private fun appendMigrationFlags(sb: StringBuilder, context: Context) {
        sb.appendLine()
        sb.appendLine("[Migration flags] (local_store_meta)")
        listOf(
            "local_store_mmkv_ouicore_encrypted",
            "local_store_mmkv_shybase_encrypted",
            "local_store_realm_encrypted",
        ).forEach { key ->
            sb.appendLine("$key=${LocalStoreKeyManager.flagValue(context, key) ?: "(null)"}")
        }
    }

    private fun appendMasterKeyFile(sb: StringBuilder, context: Context) {
        sb.appendLine()
        sb.appendLine("[Master key blob]")
        // Only the blob's path, existence, size and permissions are reported through
        // appendFileLine.
        val f = File(File(context.filesDir, "local_store"), "master_key_v1.bin")
        appendFileLine(sb, f)
        sb.appendLine("(contents never logged)")
    }

    /**
     * A missing file gets a short exists=false line without size or permissions. An existing file
     * prints a line like "  /path/x.db  exists=true size=4096 r=true w=true".
     */
    private fun appendFileLine(sb: StringBuilder, file: File) {
        if (!file.exists()) {
            sb.appendLine("  ${file.absolutePath}  exists=false")
            return
        }
        sb.appendLine(
            "  ${file.absolutePath}  exists=true " +
                "size=${file.length()} r=${file.canRead()} w=${file.canWrite()}",
        )
    }
}
