/*
 * Integer division and remainder give the minutes and seconds, each padded to two digits.
 */
package io.openim.android.ouicore.utils

import java.util.Locale

object TimeUtil {
    /** 秒数转 "mm:ss"，分钟不封顶（3725 -> "62:05"）。 */
    fun secondsToMmSs(seconds: Long): String =
        String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
}
