// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk.models;

public class GroupMembersInfo {
    public String groupID;
    public String userID;

    public GroupMembersInfo() {
    }

    public GroupMembersInfo(String groupID, String userID) {
        this.groupID = groupID;
        this.userID = userID;
    }
}
