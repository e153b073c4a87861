/*
 * Performs one upload for an UploadTask through the Qiniu UploadManager and reports the outcome to
 * an UploadListener. run() marks the task as uploading and dispatches on the task's source; the
 * library then calls back into onProgress and onComplete. A failure is retried by calling run()
 * again until the task's retry limit is reached. Success and failure callbacks go through the
 * handler when one is given, and otherwise run on the calling thread.
 */
package com.cyvonex.app_school.upload;

import android.os.Handler;
import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc : 文件上传
 */
public class UploadRunnable implements Runnable {

    private UploadManager uploadManager;
    private String key;
    private String token;
    private UploadTask task;
    private Handler handler;
    private UploadListener listener;

    //上传监听
    private UpCompletionHandler completionHandler = new UpCompletionHandler() {
        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            onComplete(key, info, response);
        }
    };

    //进度和取消
    private UploadOptions options = new UploadOptions(null, null, false, new UpProgressHandler() {
        @Override
        public void progress(String key, final double percent) {
            onProgress(key, percent);
        }
    }, new UpCancellationSignal() {
        // The library polls this during the upload, and once task.isCancelled() returns true the
        // upload is abandoned.
        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }
    });


    /**
     * key and token are read once here and reused for every retry.
     */
    public UploadRunnable(UploadTask task, UploadManager uploadManager, UploadListener listener, Handler handler) {
        this.listener = listener;
        this.task = task;
        this.uploadManager = uploadManager;
        this.handler = handler;

        this.key = task.getKey();
        this.token = task.getToken();


    }


    /**
     * Status 1 means an upload is in flight, so a second run on the same task returns at once. A
     * failed attempt sets status 3, which lets the retry pass this check.
     */
    @Override
    public void run() {

        //状态1表示正在上传
        if (task.getStatus() == 1) {
            return;
        }

        task.setStatus(1); //刷新状态值

        if (LogConfig.enabled) {
            Log.d("upload", "upload start   key : " + key);
        }


        if (task.getSource() == UploadTask.UploadSource.BYTES) {
            byte[] bytes = task.getBytes();
            putBytes(bytes);

        } else if (task.getSource() == UploadTask.UploadSource.FILE_PATH) {
            String filePath = task.getFilePath();
            putFilePath(filePath);

        } else if (task.getSource() == UploadTask.UploadSource.FILE) {
            File file = task.getFile();
            putFile(file);
        }

    }

    /**
     * @param bytes 二进制
     */
    private void putBytes(byte[] bytes) {
        uploadManager.put(bytes, key, token, completionHandler, options);
    }

    private void putFile(File file) {
        uploadManager.put(file, key, token, completionHandler, options);
    }

    private void putFilePath(String  filePath) {
        File file = new File(filePath);
        uploadManager.put(file, key, token, completionHandler, options);
    }


    /**
     * Success sets status 2 and reports the hash; failure sets status 3 and then either retries or
     * reports the ResponseInfo.
     */
    private void onComplete(String key, ResponseInfo info, JSONObject response) {

        if (LogConfig.enabled) {
            Log.d("upload", "response : " + response);
            Log.d("upload", "ResponseInfo : " + info);
        }


        Runnable runnable;


        if (info.isOK()) {
            task.setStatus(2);  //刷新状态值
            if (LogConfig.enabled) {
                Log.d("upload", "upload success   key : " + key);
            }

            //外部文件上传成功
            runnable = new Runnable() {
                @Override
                public void run() {
                    String hash = parseHash(response);
                    if (listener != null) {
                        listener.onSuccess(task, hash);
                    }
                }
            };


        } else {

            task.setStatus(3);  //刷新状态值
            if (LogConfig.enabled) {
                Log.d("upload", "upload fail   key : " + key);
            }


            // With maxRetryTimes 3, attempts continue until retryTimes reaches 3: the first try
            // plus three retries, four in all, before onFailure is called.
            if (task.getRetryTimes() < task.getMaxRetryTimes()) {
                if (LogConfig.enabled) {
                    Log.d("upload", "re_upload   key : " + key);
                }
                task.setRetryTimes(task.getRetryTimes() + 1);
                // Retries synchronously on the current thread rather than through the executor,
                // and returns so that no failure callback is sent for this attempt.
                run();
                return;
            }

            //外部文件上传失败
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailure(task, info);
                    }
                }
            };
        }




        //没有handler时直接在当前线程回调
        if (handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }

    }


    /**
     * Progress reaches the listener only when both a handler and a listener exist; with no
     * handler, progress is only logged when logging is on.
     */
    private void onProgress(String key, final double percent) {

        if (LogConfig.enabled) {
            Log.d("upload", "progress: key: " + key + "  percent: " + percent);
        }

        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(task, percent);
                }
            });
        }

    }


    /**
     * A response without a hash string throws JSONException, which is caught, so onSuccess
     * receives null.
     */
    private String parseHash(JSONObject response) {
        String v = null;

        if (response != null) {
            try {
                v = (String) response.getString("hash");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return v;
    }
}
