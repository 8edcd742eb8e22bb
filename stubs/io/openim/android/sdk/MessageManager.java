// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk;

import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.CustomElem;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.OfflinePushInfo;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Messages held in memory: what was sent, and what was only written to local storage. */
public class MessageManager {
    static final int CONTENT_TYPE_CUSTOM = 110;
    static final int STATUS_SENT = 2;
    static final int STATUS_FAILED = 3;

    public final List<Message> sentMessages = new CopyOnWriteArrayList<>();
    public final List<Message> localMessages = new CopyOnWriteArrayList<>();

    private final OpenIMClient client;

    MessageManager(OpenIMClient client) {
        this.client = client;
    }

    /** A new custom message from the logged-in user; nothing is sent or stored yet. */
    public Message createCustomMessage(String data, String extension, String description) {
        Message msg = new Message();
        msg.clientMsgID = UUID.randomUUID().toString();
        msg.contentType = CONTENT_TYPE_CUSTOM;
        msg.customElem = new CustomElem(data, extension, description);
        msg.sendID = client.getLoginUserID();
        msg.createTime = System.currentTimeMillis();
        return msg;
    }

    public void sendMessageNotOss(OnMsgSendCallback cb, Message message, String recvID, String groupID,
                                  OfflinePushInfo offlinePushInfo, boolean isOnlineOnly) {
        OpenIMClient.QueuedError queued = client.pollQueuedError();
        if (queued != null) {
            failSend(cb, message, queued.code, queued.message);
            return;
        }
        if (message == null) {
            failSend(cb, null, 10001, "message is null");
            return;
        }
        if (OpenIMClient.isEmpty(recvID) && OpenIMClient.isEmpty(groupID)) {
            failSend(cb, message, 10001, "recvID and groupID are both empty");
            return;
        }
        message.recvID = recvID;
        message.groupID = groupID;
        message.status = STATUS_SENT;
        sentMessages.add(message);
        // onSuccess gets the same Message object that was passed in, with no serverMsgID or
        // sendTime filled in. The SDK instead builds a new Message from the server's reply.
        if (cb != null) OpenIMClient.post(() -> cb.onSuccess(message));
    }

    public void insertSingleMessageToLocalStorage(OnBase<String> cb, Message message, String recvID, String sendID) {
        if (client.answerQueuedError(cb)) return;
        if (message == null) {
            OpenIMClient.postError(cb, 10001, "message is null");
            return;
        }
        if (OpenIMClient.isEmpty(message.clientMsgID)) {
            message.clientMsgID = UUID.randomUUID().toString();
        }
        message.recvID = recvID;
        message.sendID = sendID;
        localMessages.add(message);
        OpenIMClient.postSuccess(cb, message.clientMsgID);
    }

    void clear() {
        sentMessages.clear();
        localMessages.clear();
    }

    private static void failSend(OnMsgSendCallback cb, Message message, int code, String error) {
        if (message != null) message.status = STATUS_FAILED;
        if (cb != null) OpenIMClient.post(() -> cb.onError(code, error));
    }
}
