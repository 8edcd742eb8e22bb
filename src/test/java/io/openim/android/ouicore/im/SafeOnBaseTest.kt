/*
 * Checks the SafeOnBase binders, which tie callbacks to a global scope, a cancel token, a
 * lifecycle owner or a ViewModel. Every binding is fired once while its owner is alive, then again
 * after the token is cancelled, the lifecycle destroyed and the ViewModelStore cleared.
 */
package io.openim.android.ouicore.im

import androidx.lifecycle.*
import io.openim.android.ouicore.vm.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Bound callbacks answer while their owner lives, then stay silent. */
@RunWith(RobolectricTestRunner::class)
class SafeOnBaseTest {
    @Test fun silentOnceOwnerEnds() {
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[GroupVM::class.java]
        val got = mutableListOf<String>()
        val t = SafeOnBase.CancelToken()
        // createUnsafe skips the main-thread checks, so the test can move the lifecycle state by
        // hand.
        val o = object : LifecycleOwner { override val lifecycle = LifecycleRegistry.createUnsafe(this) }
        val s = { _: Any?, d: Any? -> got += "$d" }
        val e = { _: Any?, _: Any?, m: Any? -> got += "$m" }
        val cbs = listOf(SafeOnBase.bindGlobal<String>({ got += it }, s), SafeOnBase.bindCancelable<String>(t, { got += it }, s),
            SafeOnBase.bindLifecycle<String>(o, onSuccess = s, onError = e), SafeOnBase.bindCancelable<String>(t, { got += it }),
            SafeOnBase.bindVm<GroupVM, String>(vm, SpecialOnSuccess(s), SpecialOnError(e)),
            SafeOnBase.bindViewModel<String>(vm, SpecialDefaultOnSuccess(s), SpecialDefaultOnError(e)),
            SafeOnBase.bindViewModel<String>(vm, SetGroupMemberNicknameOnSuccess(s), SetGroupMemberNicknameOnError(e)),
            SafeOnBase.bindViewModel<String>(vm, TransferGroupOwnerOnSuccess(s), TransferGroupOwnerOnError(e)))
        o.lifecycle.currentState = Lifecycle.State.CREATED
        val fire = { cbs.forEach { it.onSuccess("s"); it.onError(1, "e") } }
        fire()
        t.cancel(); o.lifecycle.currentState = Lifecycle.State.DESTROYED; store.clear()
        fire()
        // The letters cover both rounds: after shutdown only the global binding still adds s and
        // e, and one error from the first round appears as the toast e (1) instead of a letter,
        // with no second toast afterwards.
        assertEquals("seseses" + "se".repeat(5) + " e (1) 1",
            got.joinToString("") + " ${ShadowToast.getTextOfLatestToast()} ${ShadowToast.shownToastCount()}")
    }
}
