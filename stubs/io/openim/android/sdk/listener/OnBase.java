// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk.listener;

public interface OnBase<T> {
    void onError(int code, String error);

    void onSuccess(T data);
}
