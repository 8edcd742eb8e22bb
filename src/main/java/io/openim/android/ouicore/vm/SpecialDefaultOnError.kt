/*
 * Adapts a GroupVM error handler to a ViewModel-typed callback by casting the receiver and passing
 * code and message through unchanged.
 */
package io.openim.android.ouicore.vm

import androidx.lifecycle.ViewModel

class SpecialDefaultOnError(private val onError: (GroupVM, Int, String?) -> Unit) :
    (ViewModel, Int, String?) -> Unit {
    override fun invoke(p1: ViewModel, p2: Int, p3: String?) {
        onError.invoke(p1 as GroupVM, p2, p3)
    }

}
