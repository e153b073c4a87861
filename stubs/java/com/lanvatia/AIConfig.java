package com.lanvatia;

/**
 * Stand-in for the speech-scoring SDK's configuration (the SDK is not served): the app key and
 * secret, the user, the provision file that would license this app and where recordings go. The
 * engine's licence check (core.CoreExecutor) refuses this app whatever it holds.
 */
public class AIConfig {
    private static final AIConfig instance = new AIConfig();

    private String appKey;
    private String secretKey;
    private String userId;
    private boolean debugEnable;
    private String provisionFile;
    private String recordFilePath;

    public static AIConfig getInstance() {
        return instance;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDebugEnable(boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    public String getProvisionFile() {
        return provisionFile;
    }

    public void setProvisionFile(String provisionFile) {
        this.provisionFile = provisionFile;
    }

    public String getRecordFilePath() {
        return recordFilePath;
    }

    public void setRecordFilePath(String recordFilePath) {
        this.recordFilePath = recordFilePath;
    }
}
