/*
 * Initializes the IM SDK on demand with the app instance and the current debug flag, and returns
 * true at once if the SDK is already initialized.
 */
package io.openim.android.ouicore.im

import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.utils.XLog

object ImSdkReadiness {
    /** SDK 未初始化时补做初始化（登录遇到 10004 时调用）。 */
    fun ensureSessionBootstrap(): Boolean {
        if (IM.isInitialized()) return true
        return IM.initSdk(BaseApp.inst(), XLog.isDebug)
    }
}
