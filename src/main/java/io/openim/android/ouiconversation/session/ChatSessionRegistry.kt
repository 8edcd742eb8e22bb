/*
 * Getters yield null once the target is garbage-collected or after clear(); the volatile fields
 * make each assignment visible to other threads.
 */
package io.openim.android.ouiconversation.session

import io.openim.android.ouiconversation.vm.ChatVM
import io.openim.android.ouiconversation.vm.RedVM

import java.lang.ref.WeakReference

/**
 * 以弱引用持有当前会话的 ChatVM 与 RedVM。
 */
object ChatSessionRegistry {

    @Volatile
    private var chatVmRef: WeakReference<ChatVM>? = null
    @Volatile
    private var redVmRef: WeakReference<RedVM>? = null

    var chatVm: ChatVM?
        get() = chatVmRef?.get()
        set(value) {
            // Assigning null removes the reference instead of wrapping null in a WeakReference.
            chatVmRef = value?.let { WeakReference(it) }
        }

    var redVm: RedVM?
        get() = redVmRef?.get()
        set(value) {
            redVmRef = value?.let { WeakReference(it) }
        }

    fun clear() {
        chatVm = null
        redVm = null
    }
}
