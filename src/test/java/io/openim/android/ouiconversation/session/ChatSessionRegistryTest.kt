package io.openim.android.ouiconversation.session

import io.openim.android.ouiconversation.session.ChatSessionRegistry as R
import io.openim.android.ouiconversation.vm.*
import org.junit.*
import org.junit.Assert.*

/** The registry holds the session VMs weakly. */
class ChatSessionRegistryTest {
    @Test fun weakAndCleared() {
        val c = ChatVM()
        R.chatVm = c; R.redVm = RedVM()
        repeat(50) { if (R.redVm != null) System.gc() }
        assertSame(c, R.chatVm)
        assertNull(R.redVm)
        R.clear()
        assertNull(R.chatVm)
    }
}
