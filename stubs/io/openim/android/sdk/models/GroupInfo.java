// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk.models;

public class GroupInfo {
    public String groupID;
    public String groupName;
    public String faceURL;
    /** 2 = anyone may join directly; any other value = join needs an application. */
    public int needVerification;

    public GroupInfo() {
    }

    public GroupInfo(String groupID, String groupName, String faceURL, int needVerification) {
        this.groupID = groupID;
        this.groupName = groupName;
        this.faceURL = faceURL;
        this.needVerification = needVerification;
    }
}
