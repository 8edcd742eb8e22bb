// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk.models;

public class Message {
    public String clientMsgID;
    public String sendID;
    public String recvID;
    public String groupID;
    public int contentType;
    public int status;
    public long createTime;
    public boolean isRead;
    public CustomElem customElem;
}
