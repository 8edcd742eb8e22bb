// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk;

import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Groups held in memory. Tests or a launcher fill {@link #groups} and {@link #members}; join
 * requests for groups that need verification land in {@link #applications}.
 */
public class GroupManager {
    /** needVerification value meaning anyone may join at once. */
    static final int DIRECT_JOIN = 2;

    /** groupID -> group. */
    public final Map<String, GroupInfo> groups = new ConcurrentHashMap<>();
    /** groupID -> members. */
    public final Map<String, List<GroupMembersInfo>> members = new ConcurrentHashMap<>();
    /** groupID -> reasons (reqMsg) of pending join applications, oldest first. */
    public final Map<String, List<String>> applications = new ConcurrentHashMap<>();

    private final OpenIMClient client;

    GroupManager(OpenIMClient client) {
        this.client = client;
    }

    /** The known groups among groupIDs, in the order asked. */
    public void getGroupsInfo(OnBase<List<GroupInfo>> cb, List<String> groupIDs) {
        if (client.answerQueuedError(cb)) return;
        List<GroupInfo> result = new ArrayList<>();
        if (groupIDs != null) {
            for (String id : groupIDs) {
                GroupInfo info = id == null ? null : groups.get(id);
                if (info != null) result.add(info);
            }
        }
        OpenIMClient.postSuccess(cb, result);
    }

    /** Members of groupID whose userID is in userIDs; empty when none or the group is unknown. */
    public void getGroupMembersInfo(OnBase<List<GroupMembersInfo>> cb, String groupID, List<String> userIDs) {
        if (client.answerQueuedError(cb)) return;
        List<GroupMembersInfo> result = new ArrayList<>();
        if (userIDs != null) {
            for (GroupMembersInfo m : membersOf(groupID)) {
                if (m != null && userIDs.contains(m.userID)) result.add(m);
            }
        }
        OpenIMClient.postSuccess(cb, result);
    }

    /**
     * needVerification == 2 joins the logged-in user at once; otherwise the request is kept as an
     * application. Both answer onSuccess("").
     */
    public synchronized void joinGroup(OnBase<String> cb, String groupID, String reqMsg, int joinSource) {
        if (client.answerQueuedError(cb)) return;
        GroupInfo group = groupID == null ? null : groups.get(groupID);
        if (group == null) {
            OpenIMClient.postError(cb, 1004, "group not found");
            return;
        }
        String userID = client.getLoginUserID();
        if (userID.isEmpty()) {
            OpenIMClient.postError(cb, 10004, "not logged in");
            return;
        }
        if (group.needVerification == DIRECT_JOIN) {
            if (!isMember(groupID, userID)) {
                List<GroupMembersInfo> updated = new ArrayList<>(membersOf(groupID));
                updated.add(new GroupMembersInfo(groupID, userID));
                members.put(groupID, updated);
            }
        } else {
            List<String> updated = new ArrayList<>();
            List<String> existing = applications.get(groupID);
            if (existing != null) updated.addAll(existing);
            updated.add(reqMsg == null ? "" : reqMsg);
            applications.put(groupID, updated);
        }
        OpenIMClient.postSuccess(cb, "");
    }

    /** Whether the logged-in user is among groupID's members (false when nobody is logged in). */
    public void isJoinGroup(String groupID, OnBase<Boolean> cb) {
        if (client.answerQueuedError(cb)) return;
        String userID = client.getLoginUserID();
        boolean joined = !userID.isEmpty() && isMember(groupID, userID);
        OpenIMClient.postSuccess(cb, joined);
    }

    void clear() {
        groups.clear();
        members.clear();
        applications.clear();
    }

    private List<GroupMembersInfo> membersOf(String groupID) {
        List<GroupMembersInfo> list = groupID == null ? null : members.get(groupID);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private boolean isMember(String groupID, String userID) {
        for (GroupMembersInfo m : membersOf(groupID)) {
            if (m != null && userID.equals(m.userID)) return true;
        }
        return false;
    }
}
