// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk.models;

import java.util.List;

public class InvitationInfo {
    public String inviterUserID;
    public List<String> inviteeUserIDList;
    public String roomID;
    public long initiateTime;
}
