/*
 * Reports an unusable local IM database as an error log line in partition im_db_corrupt, carrying
 * the user ID, code and error.
 */
package io.openim.android.ouicore.im

import io.openim.android.ouicore.utils.XLog

/** IM 连接/本地库问题上报（经 XLog.reportE，无崩溃上报 SDK）。 */
object ImConnBuglyReporter {
    private const val TAG = "ImConnReport"

    fun reportDbCorrupt(userID: String, code: Int, err: String?) {
        XLog.reportE(TAG, "IM local db unusable userID=$userID code=$code err=$err", null, "im_db_corrupt")
    }
}
