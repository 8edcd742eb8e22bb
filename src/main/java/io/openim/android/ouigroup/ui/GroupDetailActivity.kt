/*
 * Shows a group's name and avatar and, depending on whether the logged-in user already belongs to
 * it, offers start-chat, a direct join or a join application. onCreateAfterSuper sets the group id
 * and starts loading; each groupsInfo emission then looks up membership for the current user
 * alone, and that callback picks one of three setup methods, each of which rebinds the single
 * joinGroup button. memberCheckGeneration is shared between emissions and their asynchronous
 * callbacks so that only the newest lookup's result is acted on. SDK callbacks go through
 * SafeOnBase.bindLifecycle and reach the activity through the cast owner argument rather than a
 * captured this.
 */
package io.openim.android.ouigroup.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.launcher.ARouter
import com.telrotro.shybase.base.ShyBaseActivity
import com.telrotro.shybase.utils.invisible
import com.telrotro.shybase.utils.visible
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.im.ImErrorToast
import io.openim.android.ouicore.im.SafeOnBase
import io.openim.android.ouicore.utils.Constants
import io.openim.android.ouicore.utils.GlideAvatarUtils
import io.openim.android.ouicore.vm.GroupVM
import io.openim.android.ouicore.widget.ImmersiveTitleBarHelper
import io.openim.android.ouigroup.R
import io.openim.android.ouigroup.databinding.ActivityGroupDetailBinding
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.enums.JoinSource
import io.openim.android.sdk.models.GroupInfo
import java.util.Objects
import java.util.concurrent.atomic.AtomicInteger

class GroupDetailActivity : ShyBaseActivity<GroupVM, ActivityGroupDetailBinding>() {
    companion object {
        const val RESULT_CODE = 20000
    }

    /** getGroupMembersInfo 回调的代数，防止旧回调覆盖新状态。 */
    private val memberCheckGeneration = AtomicInteger(0)

    override fun onCreateAfterSuper(bundle: Bundle?) {
        val groupId = intent.getStringExtra("group_id")
        // The id must be set before loading, because the observer drops any emitted GroupInfo
        // whose groupID differs from viewModel.groupId.
        viewModel.setGroupId(groupId)
        viewModel.loadGroupsInfo()
    }

    override fun onInitView(binding: ActivityGroupDetailBinding) {
        // 使用沉浸式标题栏助手设置高度和背景
        ImmersiveTitleBarHelper.applyTitleBarBackgroundHeight(
            binding.immersiveTitle.root,
            50f,
            null
        )
        // Applied after the title bar height is set, so the immersion setup works on the already
        // sized title root.
        ImmersiveTitleBarHelper.applyActivityImmersionBar(this, binding.immersiveTitle.root)
        binding.immersiveTitle.ivTitleBarLeft.visible()
        binding.immersiveTitle.tvTitleBarTitle.text = getString(R.string.group_join_request_title)
        // The back arrow only finishes; no result is set here.
        binding.immersiveTitle.ivTitleBarLeft.setOnClickListener { finish() }
    }

    override fun initObserve() {
        // Runs on every emission, so a reload repeats the whole header refresh and membership
        // lookup.
        viewModel.groupsInfo.observe(this, Observer { groupInfo ->
            if (groupInfo == null) {
                // 群信息不存在时提示并退出
                toast(getString(R.string.group_detail_not_found))
                finish()
                return@Observer
            }

            // 只处理当前 groupId 对应的群信息
            if (groupInfo.groupID != viewModel.groupId) {
                return@Observer
            }

            binding.tvName.text = groupInfo.groupName
            // 官方群使用专用图标
            val defaultIcon =
                if (Constants.isGfGroup(groupInfo.groupID)) io.openim.android.ouicore.R.drawable.ic_avatar_official
                else io.openim.android.ouicore.R.drawable.icon_group_default
            // The fallback icon is chosen per emission, so official and ordinary groups without a
            // faceURL still get distinct placeholders.
            GlideAvatarUtils.loadImg(
                binding.avatarView,
                groupInfo.faceURL,
                defaultIcon
            )

            // Only the logged-in user's id is queried, so the result answers whether that one user
            // is a member: empty means not a member, non-empty means a member.
            val memberUidList: ArrayList<String> = ArrayList()
            memberUidList.add(BaseApp.inst().loginUserId())

            // 回调通过 SafeOnBase 绑定生命周期，并以代数校验避免旧回调更新当前界面状态
            val generation = memberCheckGeneration.incrementAndGet()
            // Example: emissions one and two take generations 1 and 2; if the reply for 1 arrives
            // after the counter reads 2, it is dropped in both the success and the error path.
            viewModel.getGroupMembersInfo(
                SafeOnBase.bindLifecycle(
                    this@GroupDetailActivity,
                    onSuccess = { owner, groupMemberInfo ->
                        val act = owner as GroupDetailActivity
                        // 代数不一致说明是过时的回调，不更新界面
                        if (generation != act.memberCheckGeneration.get()) return@bindLifecycle
                        // 再次确认当前群信息仍对应本群
                        val currentInfo = act.viewModel.groupsInfo.value
                        if (currentInfo == null || currentInfo.groupID != act.viewModel.groupId) return@bindLifecycle
                        if (groupMemberInfo.isNullOrEmpty()) {
                            // An empty or null result leads to a join screen, direct when
                            // needVerification is 2 and an application form for any other value.
                            if (currentInfo.needVerification == 2) {
                                // 无需验证的群，直接加入
                                act.setupDirectJoinUI(currentInfo)
                            } else {
                                act.setupApplicationUI()
                            }
                        } else {
                            // A non-empty result means the user is already in the group, so the
                            // button opens the chat instead of joining.
                            act.setupStartChatUI()
                        }
                    }) { owner, errCode, errMsg ->
                    val act = owner as GroupDetailActivity
                    // 跳过过时失败
                    if (generation != act.memberCheckGeneration.get()) return@bindLifecycle
                    // Only a failure from the newest lookup shows a toast; the screen is left as
                    // it was before the lookup.
                    ImErrorToast.toast(act, errCode, errMsg)
                },
                memberUidList
            )
        })
    }

    /**
     * 需要验证的群：显示申请入群界面
     */
    private fun setupApplicationUI() {
        binding.joinGroup.setText(io.openim.android.ouicore.R.string.apply_join)
        binding.tvTip.visible()
        binding.etContent.visible()
        binding.etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Whitespace counts as content here, so a reason of only spaces enables the
                // button.
                binding.joinGroup.isEnabled = s.toString().isNotEmpty()
            }
        })
        // The watcher fires only on later edits, so the initial enabled state is taken from
        // whatever text is already present.
        binding.joinGroup.isEnabled = binding.etContent.text.toString().isNotEmpty()
        // On success the screen toasts and closes; on error it only toasts and stays open for a
        // retry. requireNonNull throws if the field's text is null.
        binding.joinGroup.setOnClickListener {
            // 申请入群：回调、groupId、申请理由、入群来源
            OpenIMClient.getInstance().groupManager.joinGroup(
                SafeOnBase.bindLifecycle(
                    this@GroupDetailActivity,
                    onSuccess = { owner, _ ->
                        val act = owner as GroupDetailActivity
                        act.toast(act.getString(R.string.group_apply_success))
                        act.finish()
                    }, onError = { owner, errCode, errMsg ->
                        ImErrorToast.toast(owner as GroupDetailActivity, errCode, errMsg)
                    }),
                viewModel.groupId,
                Objects.requireNonNull(binding.etContent.text).toString(),
                4
            )
        }
    }

    /**
     * 无需验证的群：显示直接加入按钮
     */
    private fun setupDirectJoinUI(groupInfo: GroupInfo) {
        // This path joins immediately, so there is no reason field and the button is always
        // enabled.
        binding.joinGroup.text = getString(R.string.group_btn_start_chat)
        binding.joinGroup.isEnabled = true
        binding.tvTip.invisible()
        binding.etContent.invisible()

        binding.joinGroup.setOnClickListener {
            // The waiting indicator is cancelled at once in every branch except timeout, where it
            // stays up until the delayed isJoinGroup check answers.
            showWaiting()

            // The request reason is an empty string and the source is JoinSource.Invitation.value.
            OpenIMClient.getInstance().groupManager.joinGroup(
                SafeOnBase.bindLifecycle(this@GroupDetailActivity,
                    onSuccess = { owner, _ ->
                        val act = owner as GroupDetailActivity
                        act.cancelWaiting()
                        act.toast(act.getString(R.string.group_join_success))
                        io.openim.android.ouicore.utils.Common.UIHandler.postDelayed({
                            // The 500 ms delay can outlive the activity, so navigation is skipped
                            // once it is finishing or destroyed.
                            if (!act.isFinishing && !act.isDestroyed) {
                                act.navigateToChat(groupInfo.groupName)
                            }
                        }, 500)
                    }) { owner, errCode, errMsg ->
                    val act = owner as GroupDetailActivity
                    // 超时类错误无法判断是否已加入成功，请求可能仍在后台执行，稍后再检查
                    val isTimeout =
                        errMsg?.contains("timeout") == true
                                || errMsg?.contains("deadline exceeded") == true

                    // A timeout leaves the outcome unknown, so the indicator stays visible through
                    // the 3000 ms wait and the follow-up check.
                    if (!isTimeout) {
                        act.cancelWaiting()
                    }

                    if (isTimeout) {
                        // 超时：稍后通过 isJoinGroup 确认是否已入群
                        io.openim.android.ouicore.utils.Common.UIHandler.postDelayed({
                            // Only isJoined == true counts as joined; false or null shows the
                            // server-busy message instead.
                            OpenIMClient.getInstance().groupManager.isJoinGroup(
                                act.viewModel.groupId,
                                SafeOnBase.bindLifecycle(act, onSuccess = { checkOwner, isJoined ->
                                    val act2 = checkOwner as GroupDetailActivity
                                    act2.cancelWaiting()
                                    if (isJoined == true) {
                                        act2.toast(act2.getString(R.string.group_join_success))
                                        io.openim.android.ouicore.utils.Common.UIHandler.postDelayed({
                                            if (!act2.isFinishing && !act2.isDestroyed) {
                                                act2.navigateToChat(groupInfo.groupName)
                                            }
                                        }, 500)
                                    } else {
                                        // The activity stays open, so the user can press the
                                        // button again.
                                        act2.toast(act2.getString(R.string.group_join_server_busy))
                                    }
                                }) { checkOwner, code, msg ->
                                    val act2 = checkOwner as GroupDetailActivity
                                    // A failed membership check also ends the wait and reports the
                                    // formatted code and message.
                                    act2.cancelWaiting()
                                    act2.toast(
                                        act2.getString(
                                            R.string.group_join_check_fail_fmt,
                                            ImErrorToast.formatMessage(code, msg)
                                        )
                                    )
                                }
                            )
                        }, 3000) // deadline exceeded后等待3秒再检查
                    } else if (errCode == 1001) {
                        // Error code 1001 takes the same delayed route into the chat as a
                        // successful join, with no toast.
                        io.openim.android.ouicore.utils.Common.UIHandler.postDelayed({
                            if (!act.isFinishing && !act.isDestroyed) {
                                act.navigateToChat(groupInfo.groupName)
                            }
                        }, 500)
                    } else {
                        // Any other failure keeps the screen open and shows the formatted error,
                        // allowing another try.
                        act.toast(
                            act.getString(
                                R.string.group_join_fail_fmt,
                                ImErrorToast.formatMessage(errCode, errMsg)
                            )
                        )
                    }
                },
                viewModel.groupId,
                "",
                JoinSource.Invitation.value
            )
        }
    }

    /**
     * 已是群成员：显示“开始聊天”按钮
     */
    private fun setupStartChatUI() {
        binding.joinGroup.setText(io.openim.android.ouicore.R.string.start_chat)
        binding.joinGroup.isEnabled = true
        binding.tvTip.invisible()
        binding.etContent.invisible()
        binding.joinGroup.setOnClickListener {
            // The name is read at click time, so it reflects the latest emission; if the value is
            // null, null is passed as the name.
            val groupInfo = viewModel.groupsInfo.value
            navigateToChat(groupInfo?.groupName)
        }
    }

    /**
     * 跳转到群聊天页面
     */
    private fun navigateToChat(groupName: String?) {
        // The chat route receives the group id from the ViewModel and the given name; a null name
        // is passed through as null.
        ARouter.getInstance().build("/conversation/ChatActivity")
            .withString("group_id", viewModel.groupId)
            .withString("name", groupName)
            .navigation()
        // Finishing after starting the chat removes this detail screen from the back stack.
        finish()
    }
}
