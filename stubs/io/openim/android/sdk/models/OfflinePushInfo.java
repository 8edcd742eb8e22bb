// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk.models;

public class OfflinePushInfo {
    public String title;
    public String desc;
}
