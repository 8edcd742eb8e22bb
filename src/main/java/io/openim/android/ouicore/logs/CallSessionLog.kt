/*
 * Fixed-tag wrappers over XLog: d prints only in debug, while w and e always print.
 */
package io.openim.android.ouicore.logs

import io.openim.android.ouicore.utils.XLog

/** 通话会话日志，统一 tag。 */
object CallSessionLog {
    private const val TAG = "CallSession"

    fun d(msg: String) = XLog.d(TAG, msg)

    fun w(msg: String) = XLog.w(TAG, msg)

    fun e(msg: String, t: Throwable?) = XLog.e(TAG, msg, t)
}
