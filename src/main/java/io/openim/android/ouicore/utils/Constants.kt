/*
 * isGfGroup returns false for null and is case-sensitive: "gf_1" matches, "GF_1" does not.
 */
package io.openim.android.ouicore.utils

object Constants {
    /** 官方群的 groupID 前缀 */
    const val GF_GROUP_PREFIX = "gf_"

    fun isGfGroup(groupId: String?): Boolean = groupId?.startsWith(GF_GROUP_PREFIX) == true

    object MsgType {
        /** 旧版本地通话记录消息的 customType */
        const val LOCAL_CALL_HISTORY = 20001
    }
}
