/*
 * Drives GroupDetailActivity in Robolectric, with groups and members put straight into the SDK
 * client's group manager. The screen reads a group_id extra and finishes with a toast when the
 * group is unknown. The fourth GroupInfo argument selects the flow: with 1 a reason must be typed
 * before applying, with 2 the user joins at once behind a progress dialog. A direct join that
 * times out rechecks membership three seconds later, and a successful join opens the chat 500 ms
 * after its toast. The main looper is advanced by hand, so delays only pass when idle is given a
 * time.
 */
package io.openim.android.ouigroup.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import io.openim.android.ouicore.data.LoginManager
import io.openim.android.ouicore.entity.LoginCertificate
import io.openim.android.ouigroup.R
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** GroupDetailActivity through ShyBaseActivity, GroupVM, SafeOnBase and the IM stand-in. */
@RunWith(RobolectricTestRunner::class)
class GroupDetailActivityTest {
    private val im = OpenIMClient.getInstance()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Logs u1 in to the SDK client and drains the looper, so every test starts signed in.
        LoginManager.instance = LoginManager(LoginCertificate("u1", "t", "c"))
        im.login(object : OnBase<String> {
            override fun onError(code: Int, error: String?) {}
            override fun onSuccess(data: String?) {}
        }, "u1", "t")
        idle()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Registers the group and its member ids before launching, then drains posted work; a null
     * group launches with the id nope, which is never registered.
     */
    private fun open(group: GroupInfo?, vararg memberIds: String): GroupDetailActivity {
        group?.let {
            im.groupManager.groups[it.groupID] = it
            im.groupManager.members[it.groupID] = memberIds.map { id -> GroupMembersInfo(it.groupID, id) }
        }
        val intent = Intent(app, GroupDetailActivity::class.java).putExtra("group_id", group?.groupID ?: "nope")
        return Robolectric.buildActivity(GroupDetailActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Reads the next started activity, so each call consumes one start.
     */
    private fun assertChatOpened(name: String) {
        val started = shadowOf(app).nextStartedActivity
        assertEquals("/conversation/ChatActivity", started.action)
        assertEquals(name, started.getStringExtra("name"))
        assertEquals("g1", started.getStringExtra("group_id"))
    }

    @Test
    fun memberStartsChat() {
        // Group gf_1 with u1 as member shows the join-request title, the official avatar and a
        // start chat button, and the click opens the chat and finishes.
        val act = open(GroupInfo("gf_1", "Official", "", 0), "u1")
        val b = act.binding
        assertEquals(str(R.string.group_join_request_title), b.immersiveTitle.tvTitleBarTitle.text)
        assertEquals("Official", b.tvName.text)
        assertEquals(io.openim.android.ouicore.R.drawable.ic_avatar_official, shadowOf(b.avatarView.drawable).createdFromResId)
        assertEquals(str(io.openim.android.ouicore.R.string.start_chat), b.joinGroup.text)
        b.joinGroup.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals("/conversation/ChatActivity", started.action)
        assertEquals("gf_1", started.getStringExtra("group_id"))
        assertTrue(act.isFinishing)
    }

    @Test
    fun unknownGroupToastsAndBackCloses() {
        // A missing group finishes during setup and toasts the not-found text.
        assertTrue(open(null).isFinishing)
        assertEquals(str(R.string.group_detail_not_found), ShadowToast.getTextOfLatestToast())
        val act = open(GroupInfo("g1", "G", "", 0))
        // Group g1 gets the default group avatar, unlike gf_1.
        assertEquals(io.openim.android.ouicore.R.drawable.icon_group_default, shadowOf(act.binding.avatarView.drawable).createdFromResId)
        act.binding.immersiveTitle.ivTitleBarLeft.performClick()
        assertTrue(act.isFinishing)
    }

    @Test
    fun applicationNeedsReasonAndSendsIt() {
        val act = open(GroupInfo("g1", "G", "", 1))
        val b = act.binding
        assertEquals(View.VISIBLE, b.tvTip.visibility)
        assertEquals(View.VISIBLE, b.etContent.visibility)
        assertEquals(str(io.openim.android.ouicore.R.string.apply_join), b.joinGroup.text)
        // The apply button stays disabled until the reason field has text.
        assertFalse(b.joinGroup.isEnabled)
        b.etContent.setText("hi")
        assertTrue(b.joinGroup.isEnabled)
        // The failure toast shows the message, then the code in brackets, and the screen stays
        // open for another try.
        im.failNext(500, "refused")
        b.joinGroup.performClick()
        idle()
        assertEquals("refused (500)", ShadowToast.getTextOfLatestToast())
        assertFalse(act.isFinishing)
        b.joinGroup.performClick()
        idle()
        // The typed reason is what reaches the group's application list.
        assertEquals(listOf("hi"), im.groupManager.applications["g1"])
        assertEquals(str(R.string.group_apply_success), ShadowToast.getTextOfLatestToast())
        assertTrue(act.isFinishing)
    }

    @Test
    fun directJoinWaitsThenOpensChat() {
        val act = open(GroupInfo("g1", "G", "", 2))
        val b = act.binding
        assertEquals(str(R.string.group_btn_start_chat), b.joinGroup.text)
        assertTrue(b.joinGroup.isEnabled)
        // INVISIBLE hides the reason field but, unlike GONE, keeps its space in the layout.
        assertEquals(View.INVISIBLE, b.etContent.visibility)
        b.joinGroup.performClick()
        // The progress dialog shows until the join answers.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(str(R.string.group_join_success), ShadowToast.getTextOfLatestToast())
        // The chat is not opened at once; it follows 500 ms after the success toast.
        assertNull(shadowOf(app).nextStartedActivity)
        idle(500)
        assertChatOpened("G")
        assertTrue(act.isFinishing)
    }

    @Test
    fun directJoinTimeoutChecksMembershipAfterThreeSeconds() {
        val act = open(GroupInfo("g1", "G", "", 2))
        val join = act.binding.joinGroup
        // A deadline exceeded error is handled like a timeout: the dialog stays up, membership is
        // checked at 3000 ms, and since u1 is not a member the server-busy toast shows.
        im.failNext(500, "deadline exceeded")
        join.performClick()
        idle(2900)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        idle(100)
        assertEquals(str(R.string.group_join_server_busy), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        im.failNext(500, "timeout")
        join.performClick()
        idle()
        // This time the membership check itself fails with code 7, which appears in the
        // check-failed text.
        im.failNext(7, "down")
        idle(3000)
        assertEquals(str(R.string.group_join_check_fail_fmt, "down (7)"), ShadowToast.getTextOfLatestToast())

        im.failNext(500, "timeout")
        join.performClick()
        idle()
        // Adding u1 as a member before the check turns the timeout into a successful join, and the
        // chat opens 500 ms later.
        im.groupManager.members["g1"] = listOf(GroupMembersInfo("g1", "u1"))
        idle(3000)
        assertEquals(str(R.string.group_join_success), ShadowToast.getTextOfLatestToast())
        idle(500)
        assertChatOpened("G")
    }

    @Test
    fun directJoinErrors() {
        val act = open(GroupInfo("g1", "G", "", 2))
        // A plain error with code 9 gives the join-failed text and opens no chat.
        im.failNext(9, "nope")
        act.binding.joinGroup.performClick()
        idle(600)
        assertEquals(str(R.string.group_join_fail_fmt, "nope (9)"), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(act.isFinishing)
        // Clears earlier toasts, so the next assertNull checks that no new one appears.
        ShadowToast.reset()
        // Error 1001 with already joined counts as success: no toast, and the chat opens within
        // 500 ms.
        im.failNext(1001, "already joined")
        act.binding.joinGroup.performClick()
        idle(500)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertChatOpened("G")
    }
}
