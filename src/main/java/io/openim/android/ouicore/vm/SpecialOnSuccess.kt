/*
 * Casts the ViewModel to GroupVM and hands it, with the unchanged result object, to the wrapped
 * success handler.
 */
package io.openim.android.ouicore.vm

import androidx.lifecycle.ViewModel

class SpecialOnSuccess(private val onSuccess: (GroupVM, Any?) -> Unit) :
    (ViewModel, Any?) -> Unit {
    override fun invoke(p1: ViewModel, p2: Any?) {
        onSuccess.invoke(p1 as GroupVM, p2)
    }

}
