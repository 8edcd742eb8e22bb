/*
 * Casts the callback's ViewModel to GroupVM before calling the wrapped handler; a receiver of
 * another type throws ClassCastException.
 */
package io.openim.android.ouicore.vm

import androidx.lifecycle.ViewModel

/**
 * 转让群主成功回调。
 */
class TransferGroupOwnerOnSuccess(private val onSuccess: (GroupVM, Any?) -> Unit) :
    (ViewModel, Any?) -> Unit {
    override fun invoke(p1: ViewModel, p2: Any?) {
        onSuccess.invoke(p1 as GroupVM, p2)
    }
}
