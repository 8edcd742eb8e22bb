/*
 * Thin wrapper over android.util.Log. d is gated by isDebug, which BaseApp sets from the
 * debuggable flag; i, w and e always print.
 */
package io.openim.android.ouicore.utils

import android.util.Log

/** 日志：debug 级别只在 [isDebug] 时输出。 */
object XLog {
    private const val DEFAULT_TAG = "XLog"

    @JvmStatic
    var isDebug = false

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (isDebug) Log.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }

    @JvmStatic
    fun e(msg: String?) {
        // A null message is logged as an empty string.
        Log.e(DEFAULT_TAG, msg.orEmpty())
    }

    /** 需要上报的错误：按分区（partition）标记后输出到错误日志。 */
    @JvmStatic
    fun reportE(tag: String, msg: String, t: Throwable?, partition: String) {
        // For example, partition im_db_corrupt gives "[report:im_db_corrupt] msg".
        Log.e(tag, "[report:$partition] $msg", t)
    }
}
