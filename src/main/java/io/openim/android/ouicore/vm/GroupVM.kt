/*
 * Holds the current group ID and publishes that group's info through groupsInfo. Call setGroupId
 * first, since both loading info and member lookups read the stored ID.
 */
package io.openim.android.ouicore.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.openim.android.ouicore.im.SafeOnBase
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo

class GroupVM : ViewModel() {
    private var currentGroupId: String? = null
    val groupId: String? get() = currentGroupId

    /** 当前群信息；群不存在时为 null。 */
    val groupsInfo = MutableLiveData<GroupInfo?>()

    fun setGroupId(id: String?) {
        currentGroupId = id
    }

    fun loadGroupsInfo() {
        val id = currentGroupId
        // A null or empty ID clears groupsInfo at once without asking the SDK.
        if (id.isNullOrEmpty()) {
            groupsInfo.value = null
            return
        }
        // The callback is bound to this view model through SafeOnBase.bindVm. Only the entry whose
        // groupID matches is kept; a null list or no match gives null.
        OpenIMClient.getInstance().groupManager.getGroupsInfo(
            SafeOnBase.bindVm(this, { vm: GroupVM, list: List<GroupInfo>? ->
                vm.groupsInfo.value = list?.firstOrNull { it.groupID == id }
            }),
            listOf(id)
        )
    }

    fun getGroupMembersInfo(callback: OnBase<List<GroupMembersInfo>>, uids: List<String>) {
        OpenIMClient.getInstance().groupManager.getGroupMembersInfo(callback, currentGroupId, uids)
    }
}
