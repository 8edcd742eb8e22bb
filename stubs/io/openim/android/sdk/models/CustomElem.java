// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk.models;

public class CustomElem {
    public String data;
    public String extension;
    public String description;

    public CustomElem() {
    }

    public CustomElem(String data, String extension, String description) {
        this.data = data;
        this.extension = extension;
        this.description = description;
    }
}
