/*
 * A single main-looper Handler for posting work to the UI thread.
 */
package io.openim.android.ouicore.utils

import android.os.Handler
import android.os.Looper

object Common {
    /** 主线程 Handler */
    @JvmField
    val UIHandler = Handler(Looper.getMainLooper())
}
