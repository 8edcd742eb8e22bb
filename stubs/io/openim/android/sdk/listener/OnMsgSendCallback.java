// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.Message;

public interface OnMsgSendCallback {
    void onError(int code, String error);

    void onSuccess(Message message);
}
