// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk.models;

public class InitConfig {
    public String apiAddr;
    public String wsAddr;
    public String dataDir;
    public String logFilePath;
    public int logLevel;
    public boolean isLogStandardOutput;

    public InitConfig(String apiAddr, String wsAddr, String dataDir) {
        this.apiAddr = apiAddr;
        this.wsAddr = wsAddr;
        this.dataDir = dataDir;
    }
}
