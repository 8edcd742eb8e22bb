/*
 * Shows IM errors as short toasts; formatMessage gives "Timeout (1001)", or "(1001)" for a null or
 * blank message.
 */
package io.openim.android.ouicore.im

import android.content.Context
import android.os.Looper
import android.widget.Toast
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.utils.Common

/** IM 错误提示："错误信息 (错误码)"。 */
object ImErrorToast {
    fun formatMessage(code: Int, msg: String?): String =
        if (msg.isNullOrBlank()) "($code)" else "$msg ($code)"

    /** context 为 null 时用 Application；非主线程时切到主线程。 */
    fun toast(context: Context?, code: Int, msg: String?) {
        val ctx = context ?: BaseApp.inst()
        val show = { Toast.makeText(ctx, formatMessage(code, msg), Toast.LENGTH_SHORT).show() }
        // Toasts need the main thread, so calls from other threads post the same lambda to
        // Common.UIHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) show() else Common.UIHandler.post(show)
    }
}
