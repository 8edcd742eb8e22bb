/*
 * Wraps IM SDK OnBase callbacks so that success and error results are delivered only while an
 * owner is still alive. Each SafeOnBase subclass supplies an isActive check, and onSuccess/onError
 * call it at delivery time, silently dropping the result when it returns false. The companion
 * factories build anonymous subclasses bound to a CancelToken, a LifecycleOwner, a ViewModel, or
 * nothing. When no error lambda is given, errors fall back to onSafeError, which logs them and
 * shows a toast.
 */
package io.openim.android.ouicore.im

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.openim.android.ouicore.utils.XLog
import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.isActive
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 有界回调（Lifecycle-bound / Owner-bound callbacks）。
 * - 有界 OnBase：owner 失效后不触发 success/error
 */
abstract class SafeOnBase<T> : OnBase<T> {

    /**
     * Every factory returns a fresh anonymous SafeOnBase, so each SDK call needs its own instance.
     */
    companion object {
        private const val TAG = "SafeOnBase"

        /** 绑定到 [CancelToken]，取消后不再回调。 */
        @JvmStatic
        @JvmOverloads
        fun <T> bindCancelable(
            token: CancelToken,
            onSuccess: (T) -> Unit,
            onError: ((Int, String) -> Unit)? = null,
        ): OnBase<T> = object : SafeOnBase<T>() {
            // The token is read when the SDK calls back, so cancelling after the request starts
            // still suppresses the result.
            override fun isActive(): Boolean = !token.isCancelled

            override fun onSafeSuccess(data: T) {
                onSuccess(data)
            }

            override fun onSafeError(code: Int, error: String) {
                if (onError != null) {
                    onError(code, error)
                } else {
                    // Without an onError lambda, errors get the default log-and-toast handling.
                    super.onSafeError(code, error)
                }
            }
        }

        /** 不绑定任何 owner，始终回调。 */
        @JvmStatic
        @JvmOverloads
        fun <T> bindGlobal(
            onSuccess: (T) -> Unit,
            onError: ((Int, String) -> Unit)? = null,
        ): OnBase<T> = object : SafeOnBase<T>() {
            // Never gated, so results arrive even after the caller's screen is gone.
            override fun isActive(): Boolean = true

            override fun onSafeSuccess(data: T) {
                onSuccess(data)
            }

            override fun onSafeError(code: Int, error: String) {
                if (onError != null) {
                    onError(code, error)
                } else {
                    super.onSafeError(code, error)
                }
            }
        }

        /**
         * Delegates directly to bindCancelable and behaves identically.
         */
        @JvmStatic
        @JvmOverloads
        fun <T> bindGlobalWithToken(
            token: CancelToken,
            onSuccess: (T) -> Unit,
            onError: ((Int, String) -> Unit)? = null,
        ): OnBase<T> = bindCancelable(token, onSuccess, onError)

        /** 仅当 owner 的生命周期不低于 [minState] 时回调。 */
        @JvmStatic
        @JvmOverloads
        fun <T> bindLifecycle(
            owner: LifecycleOwner,
            minState: Lifecycle.State = Lifecycle.State.CREATED,
            onSuccess: (LifecycleOwner, T) -> Unit,
            onError: ((LifecycleOwner, Int, String) -> Unit)? = null,
        ): OnBase<T> = object : SafeOnBase<T>() {
            // Compared at delivery time: with minState CREATED, a STARTED owner receives the
            // result, while a DESTROYED owner drops it.
            override fun isActive(): Boolean = owner.lifecycle.currentState.isAtLeast(minState)

            override fun onSafeSuccess(data: T) {
                onSuccess(owner, data)
            }

            override fun onSafeError(code: Int, error: String) {
                if (onError != null) {
                    onError(owner, code, error)
                } else {
                    super.onSafeError(code, error)
                }
            }
        }

        /** ViewModel 被清理后不再回调。 */
        @JvmStatic
        @JvmOverloads
        fun <T> bindViewModel(
            vm: ViewModel,
            onSuccess: (ViewModel, T) -> Unit,
            onError: ((ViewModel, Int, String) -> Unit)? = null,
        ): OnBase<T> = object : SafeOnBase<T>() {
            // viewModelScope is cancelled when the ViewModel is cleared, which flips this check to
            // false.
            override fun isActive(): Boolean = vm.viewModelScope.isActive

            override fun onSafeSuccess(data: T) {
                onSuccess(vm, data)
            }

            override fun onSafeError(code: Int, error: String) {
                if (onError != null) {
                    onError(vm, code, error)
                } else {
                    super.onSafeError(code, error)
                }
            }
        }

        /** [bindViewModel] 的具体 ViewModel 类型版本，回调中直接拿到 [V]。 */
        inline fun <reified V : ViewModel, T> bindVm(
            vm: V,
            noinline onSuccess: (V, T) -> Unit,
            noinline onError: ((V, Int, String) -> Unit)? = null,
        ): OnBase<T> = bindViewModel(
            vm,
            { v: ViewModel, t: T -> onSuccess(v as V, t) },
            onError?.let { err -> { v: ViewModel, code: Int, msg: String -> err(v as V, code, msg) } },
        )
    }

    /**
     * One-way flag with no reset. Once cancel() is called, every callback bound to this token
     * stays silent. AtomicBoolean makes a cancel on one thread visible to a callback arriving on
     * another.
     */
    class CancelToken {
        private val cancelled = AtomicBoolean(false)
        fun cancel() {
            cancelled.set(true)
        }

        val isCancelled: Boolean get() = cancelled.get()
    }

    /**
     * Called on every delivery, so it must be cheap and must not throw.
     */
    protected abstract fun isActive(): Boolean
    protected abstract fun onSafeSuccess(data: T)

    /**
     * Final so subclasses cannot bypass the isActive gate; they override onSafeSuccess instead.
     */
    final override fun onSuccess(data: T) {
        if (!isActive()) {
            return
        }
        onSafeSuccess(data)
    }

    /**
     * Errors pass through the same gate, so an inactive owner also sees no error toast.
     */
    final override fun onError(code: Int, error: String) {
        if (!isActive()) return
        onSafeError(code, error)
    }

    /**
     * Default error path: logs the code and message, then shows a toast. It runs only if the owner
     * is still active.
     */
    protected open fun onSafeError(code: Int, error: String) {
        XLog.e(TAG, "onError:($code)$error")
        ImErrorToast.toast(null, code, error)
    }
}
