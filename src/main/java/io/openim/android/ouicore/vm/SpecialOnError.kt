/*
 * Casts the ViewModel to GroupVM and hands it, with the unchanged error code and message, to the
 * wrapped handler.
 */
package io.openim.android.ouicore.vm

import androidx.lifecycle.ViewModel

class SpecialOnError(private val onError: (GroupVM, Int, String?) -> Unit) :
    (ViewModel, Int, String?) -> Unit {
    override fun invoke(p1: ViewModel, p2: Int, p3: String?) {
        onError.invoke(p1 as GroupVM, p2, p3)
    }

}
