/*
 * Forwards an error code and message to a GroupVM-typed handler after casting the ViewModel; any
 * other ViewModel type throws ClassCastException.
 */
package io.openim.android.ouicore.vm

import androidx.lifecycle.ViewModel

/** 同 [SetGroupMemberNicknameOnSuccess]。 */
class SetGroupMemberNicknameOnError(
    private val onError: (GroupVM, Int, String?) -> Unit
) : (ViewModel, Int, String?) -> Unit {
    override fun invoke(p1: ViewModel, p2: Int, p3: String?) {
        onError.invoke(p1 as GroupVM, p2, p3)
    }
}
