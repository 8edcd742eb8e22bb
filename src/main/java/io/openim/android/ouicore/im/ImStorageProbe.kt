/*
 * Reads free space, total space and writability for a directory, by default the IM database
 * directory, into a Snapshot. Both byte counts are -1 when StatFs throws.
 */
package io.openim.android.ouicore.im

import android.os.StatFs
import java.io.File

object ImStorageProbe {
  /** 50 MiB */
  const val LOW_STORAGE_BYTES = 50L * 1024 * 1024

  data class Snapshot(
    val path: String,
    val availableBytes: Long,
    val totalBytes: Long,
    val canWrite: Boolean
  ) {
    val isLowStorage: Boolean
      get() = availableBytes in 0 until LOW_STORAGE_BYTES
  }

  fun probe(path: String = IM.getDatabaseDir()): Snapshot {
    val dir = File(path)
    val canWrite =
      try {
        dir.exists() && dir.canWrite()
      } catch (_: Exception) {
        false
      }
    return try {
      val stat = StatFs(path)
      Snapshot(path, stat.availableBytes, stat.totalBytes, canWrite)
    } catch (_: Exception) {
      Snapshot(path, -1L, -1L, canWrite)
    }
  }
}
