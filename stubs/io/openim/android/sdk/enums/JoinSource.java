// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk.enums;

public enum JoinSource {
    Invitation(2);

    public final int value;

    JoinSource(int value) {
        this.value = value;
    }
}
