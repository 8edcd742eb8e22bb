/*
 * Checks that ChatSessionRegistry keeps a VM only while something else still references it, and
 * that clear empties every slot.
 */
package io.openim.android.ouiconversation.session

import io.openim.android.ouiconversation.vm.*
import org.junit.*
import org.junit.Assert.*

/** The registry holds the session VMs weakly. */
class ChatSessionRegistryTest {
    @Test fun weakAndCleared() {
        val c = ChatVM()
        ChatSessionRegistry.chatVm = c; ChatSessionRegistry.redVm = RedVM()
        // System.gc is only a hint, so up to 50 tries are made until the weak slot empties.
        repeat(50) { if (ChatSessionRegistry.redVm != null) System.gc() }
        assertSame(c, ChatSessionRegistry.chatVm)
        assertNull(ChatSessionRegistry.redVm)
        ChatSessionRegistry.clear()
        assertNull(ChatSessionRegistry.chatVm)
    }
}
