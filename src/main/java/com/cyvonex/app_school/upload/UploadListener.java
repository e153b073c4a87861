package com.cyvonex.app_school.upload;

import com.qiniu.android.http.ResponseInfo;

/**
 * Upload callbacks. With a handler they run on that handler's thread. Without a handler, progress
 * is never reported.
 */
public interface UploadListener {

    /**
     * 上传成功
     *
     * @param task 上传任务
     * @param hash 文件hash
     */
    void onSuccess(UploadTask task, String hash);

    /**
     * 上传进度
     *
     * @param task    上传任务
     * @param percent 进度
     */
    void onProgress(UploadTask task, double percent);

    /**
     * 上传失败
     *
     * @param task         上传任务
     * @param responseInfo 响应信息
     */
    void onFailure(UploadTask task, ResponseInfo responseInfo);

}
