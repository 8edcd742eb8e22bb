/*
 * Fits a GroupVM-typed success handler to the ViewModel-typed callback shape; a receiver that is
 * not a GroupVM makes the cast throw.
 */
package io.openim.android.ouicore.vm

import androidx.lifecycle.ViewModel

/** 将回调收到的 ViewModel 转为 [GroupVM] 后交给 onSuccess。 */
class SetGroupMemberNicknameOnSuccess(
    private val onSuccess: (GroupVM, Any?) -> Unit
) : (ViewModel, Any?) -> Unit {
    override fun invoke(p1: ViewModel, p2: Any?) {
        onSuccess.invoke(p1 as GroupVM, p2)
    }
}
