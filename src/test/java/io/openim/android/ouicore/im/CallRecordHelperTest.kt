/*
 * Exercises CallRecordHelper: room ids built from signaling info, call outcomes mapped to states
 * and display texts, custom-message JSON parsed back, and the customType 901 record sent. A
 * coroutine counts every FlowEvent.imAppEvents emission in ev, so tests can tell whether a report
 * raised an event. Each report idles the main looper so that posted sending work has finished
 * before anything is asserted.
 */
package io.openim.android.ouicore.im

import android.os.Looper.getMainLooper
import io.openim.android.ouicore.data.LoginManager
import io.openim.android.ouicore.entity.*
import io.openim.android.ouicore.event.FlowEvent
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.models.*
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

/** Call record ids, texts, parsing and the 901 report */
@RunWith(RobolectricTestRunner::class)
class CallRecordHelperTest {
    private val mm = OpenIMClient.getInstance().messageManager
    private var ev = 0
    // Unconfined starts the collector at once on the calling thread, so it is subscribed before
    // any test body runs; end cancels it.
    private val job = CoroutineScope(Dispatchers.Unconfined).launch { FlowEvent.imAppEvents.collect { ev++ } }

    @Before fun login() { LoginManager.instance = LoginManager(LoginCertificate("u1")) }

    @After fun end() = job.cancel()

    private fun sig(a: String, b: String, r: String? = null, t: Long = 0) = SignalingInfo().apply {
        invitation = InvitationInfo().apply { inviterUserID = a; inviteeUserIDList = listOf(b); roomID = r; initiateTime = t }
    }

    private fun report(s: SignalingInfo, h: CallHistory) = CallRecordHelper.reportCallRecord(s, h).also { Shadows.shadowOf(getMainLooper()).idle() }

    @Test fun reportSends901() {
        // The start time 1_500_000_000_123 ms becomes room rtc_room_1500000000 in whole seconds,
        // and 125_400 ms becomes duration 125 s, shown as 02:05.
        report(sig("u1", "u2", t = 1_500_000_000_123), CallHistory(125_400, "video", true))
        val p = CallRecordHelper.parse(mm.sentMessages.single().customElem.data)!!
        assertEquals("u2 true rtc_room_1500000000 125 video hangup Call duration 02:05 1",
            mm.sentMessages[0].run { "$recvID $isRead " } + p.run { "$roomID $duration $type $state $msg $ev" })
    }

    @Test fun reportRules() {
        // In this first report u1, the logged-in user, is the invitee rather than the inviter.
        report(sig("u2", "u1"), CallHistory())
        OpenIMClient.getInstance().failNext(1, "x")
        report(sig("u1", "u2", "rtc_room_7"), CallHistory(failedState = 1))
        report(sig("u1", "u2", "rtc_room_7"), CallHistory())
        val p = CallRecordHelper.parse(mm.localMessages.single().customElem.data)!!
        // Across the three reports nothing reaches sentMessages, exactly one message is stored
        // locally with state cancel and room rtc_room_7, and one event is raised.
        assertEquals("0 cancel rtc_room_7 1", "${mm.sentMessages.size} ${p.state} ${p.roomID} $ev")
    }

    @Test fun idsParseTexts() {
        // The signaling room id puts u1 before u2 after a 1 prefix, even though u2 is the inviter
        // here.
        assertEquals("1:u1:u2", CallRecordHelper.buildSignalingRoomId(sig("u2", "u1")))
        // The room id x is not taken as is; the time value 9 yields rtc_room_9, while a
        // millisecond time such as the one in reportSends901 is cut to seconds.
        assertEquals("rtc_room_9", CallRecordHelper.buildRecordRoomId(sig("a", "b", "x", 9)))
        // With the first argument false, codes 2 and 3 both map to reject and 0 maps to no_answer.
        assertEquals("reject reject no_answer", listOf(2, 3, 0).joinToString(" ") { CallRecordHelper.resolveState(false, it) })
        // In the nested data form a duration of 125000 comes out as 125, and a missing msg is
        // filled with the default cancel text.
        val w = CallRecordHelper.parse("""{"customType":901,"data":{"duration":125000,"state":"cancel"}}""")!!
        assertEquals("125 cancel Cancelled", "${w.duration} ${w.state} ${w.msg}")
        // The flat form reads its fields from the top level; numeric state 0 maps to hangup, and a
        // non-empty msg is used as the display text.
        val f = CallRecordHelper.parse("""{"customType":901,"duration":60,"state":0,"msg":"m"}""")!!
        assertEquals("60 hangup m m", "${f.duration} ${f.state} ${f.msg} ${CallRecordHelper.displayText(f, false)}")
        // For reject the text depends on the boolean flag, true giving the other-side wording.
        f.state = "reject"; assertEquals("Declined by the other side|Declined", CallRecordHelper.displayText(f, true) + "|" + CallRecordHelper.displayText(f, false))
        // With msg empty, a hangup shows its duration instead, 60 s becoming 01:00.
        f.state = "hangup"; f.msg = ""
        assertEquals("Call duration 01:00", CallRecordHelper.displayText(f, true))
        // A customType 20001 payload takes its text from failedState, here 4.
        assertEquals("No answer in time", CallRecordHelper.parse("""{"customType":20001,"data":{"failedState":4}}""")!!.msg)
        // Broken JSON, a 20001 payload without data, and an unknown customType all parse to null.
        listOf("{", """{"customType":20001}""", """{"customType":1}""").forEach { assertNull(CallRecordHelper.parse(it)) }
    }
}
