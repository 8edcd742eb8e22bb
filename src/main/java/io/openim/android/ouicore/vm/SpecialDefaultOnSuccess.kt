/*
 * Adapts a GroupVM success handler to a ViewModel-typed callback, casting the receiver and passing
 * the result through unchanged.
 */
package io.openim.android.ouicore.vm

import androidx.lifecycle.ViewModel

class SpecialDefaultOnSuccess(private val onSuccess: (GroupVM, Any?) -> Unit) :
    (ViewModel, Any?) -> Unit {
    override fun invoke(p1: ViewModel, p2: Any?) {
        onSuccess.invoke(p1 as GroupVM, p2)
    }

}
