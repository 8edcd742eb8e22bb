/*
 * Builds a send-message callback from lambdas. Without a failure lambda, errors are logged and
 * toasted through ImErrorToast, which handles calls from non-main threads.
 */
package io.openim.android.ouicore.im

import io.openim.android.ouicore.utils.XLog
import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.models.Message

/** 同 [SafeOnBase.bindGlobal]：不绑定 owner 的发消息回调；无 onError 时记日志并提示。 */
object SafeOnMsgSendCallback {
    private const val TAG = "SafeOnMsgSend"

    @JvmStatic
    @JvmOverloads
    fun bindGlobal(
        success: (Message) -> Unit,
        failure: ((Int, String?) -> Unit)? = null,
    ): OnMsgSendCallback = object : OnMsgSendCallback {
        override fun onSuccess(message: Message) {
            success(message)
        }

        override fun onError(code: Int, error: String?) {
            // A failure lambda, when given, fully replaces the default log and toast.
            if (failure != null) {
                failure(code, error)
            } else {
                XLog.e(TAG, "onError:($code)$error")
                ImErrorToast.toast(null, code, error)
            }
        }
    }
}
