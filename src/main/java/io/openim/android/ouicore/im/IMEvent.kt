/*
 * Lazily created singleton that holds the IM connection listener and a flag set by init. The flag
 * is volatile, so other threads see it once it is set.
 */
package io.openim.android.ouicore.im

import io.openim.android.ouicore.utils.XLog
import io.openim.android.sdk.listener.OnConnListener

/** IM SDK 事件入口：SDK 初始化成功后由 [IM.initSdk] 调用 [init]。 */
class IMEvent private constructor() {
    companion object {
        private const val TAG = "IMEvent"

        @JvmStatic
        val instance: IMEvent by lazy { IMEvent() }
    }

    @Volatile
    var isInitialized = false
        private set

    /**
     * Logs success at info level, which XLog prints even when debug is off.
     */
    val connListener: OnConnListener = object : OnConnListener {
        override fun onConnectSuccess() {
            XLog.i(TAG, "IM connect success")
        }
    }

    fun init() {
        isInitialized = true
        XLog.d(TAG, "IMEvent init")
    }
}
