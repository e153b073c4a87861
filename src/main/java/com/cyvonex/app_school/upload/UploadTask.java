/*
 * Describes one upload: where the data comes from, the storage key and upload token, and the zone.
 * It also holds the status, retry count and cancel flag that UploadRunnable reads and updates
 * while it works.
 */
package com.cyvonex.app_school.upload;

import java.io.File;

/**
 * desc :  上传任务
 */
public class UploadTask {

    /**
     * 0 before any attempt; UploadRunnable then sets it to 1 while uploading, 2 on success and 3
     * on failure.
     */
    public int status = 0;
    private String key;
    private String token;
    //是否取消
    private boolean cancelled = false;
    //最大重试次数
    private int maxRetryTimes = 3;
    //已重试次数
    private int retryTimes = 0;
    //区域
    private String zone;
    //上传数据来源
    private UploadSource source;
    private File file;
    private String filePath;
    private byte[] bytes;


    public UploadTask() {
    }


    /**
     * @param file  文件
     * @param key   上传key
     * @param token 上传凭证
     */
    public UploadTask(File file, String key, String token) {
        // Each constructor fixes the source, which decides which put call UploadRunnable makes.
        source = UploadSource.FILE;
        this.file = file;
        this.key = key;
        this.token = token;
    }

    /**
     * @param filePath 文件
     * @param key      上传key
     * @param token    上传凭证
     */
    public UploadTask(String filePath, String key, String token) {
        source = UploadSource.FILE_PATH;
        this.filePath = filePath;
        this.key = key;
        this.token = token;
    }


    public UploadSource getSource() {
        return source;
    }

    public File getFile() {
        return file;
    }

    public String getFilePath() {
        return filePath;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getKey() {
        return key;
    }

    public String getToken() {
        return token;
    }

    public boolean isCancelled() {
        return cancelled;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    /**
     * Retries already made; UploadRunnable retries while this is below getMaxRetryTimes, which is
     * 3.
     */
    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * UploadHelper reads null as "-1", which selects automatic zone detection.
     */
    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public enum UploadSource {
        BYTES, FILE_PATH, FILE
    }


}
