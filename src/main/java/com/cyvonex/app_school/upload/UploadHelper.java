/*
 * Uploads files to Qiniu storage through one shared helper and a pool of three threads. upload()
 * picks the storage zone from the task and rebuilds the UploadManager when that zone differs from
 * the last one. It then queues an UploadRunnable that posts listener callbacks to the main thread.
 */
package com.cyvonex.app_school.upload;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.common.AutoZone;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * desc :  外部文件上传
 */
public class UploadHelper {

    /**
     * volatile together with the double check in getInstance ensures only one helper is built and
     * that other threads see it fully constructed.
     */
    private static volatile UploadHelper instance;
    private UploadManager uploadManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Zone of the current uploadManager; it starts as "-1", which selects automatic zone
     * detection.
     */
    private String zoneCode = "-1";
    private ExecutorService executor;

    private UploadHelper() {
        initUploadManager();
        // At most three uploads run at once; further runnables wait in the pool's queue.
        executor = Executors.newFixedThreadPool(3);
    }

    public static UploadHelper getInstance() {
        if (instance == null) {
            synchronized (UploadHelper.class) {
                if (instance == null) {
                    instance = new UploadHelper();
                }
            }
        }
        return instance;
    }


    private void initUploadManager() {

        Zone zone;

        // Codes 0 to 3 select fixed zones; any other code falls through to automatic detection.
        switch (zoneCode) {

            case "0":   //'华东
                zone = FixedZone.zone0;
                break;


            case "1":   //'华北
                zone = FixedZone.zone1;
                break;

            case "2":   //'华南
                zone = FixedZone.zone2;
                break;

            case "3":   //'北美
                zone = FixedZone.zoneNa0;
                break;

            case "-1":   //自动
            default:
                zone = AutoZone.autoZone;
                break;

        }

        Configuration configuration = new Configuration.Builder()
                .connectTimeout(10)//链接超时
                .responseTimeout(30)//服务器响应
                .zone(zone)
                .build();

        uploadManager = new UploadManager(configuration);

    }


    public void enqueue(UploadRunnable runnable) {
        executor.execute(runnable);
    }

    public void upload(UploadTask task, UploadListener listener) {
        String zone = task.getZone();
        if (zone == null) {
            zone = "-1";
        }
        // Switching zones replaces uploadManager, but runnables already queued keep the manager
        // they were given. For example, after a task with zone "1", a task with a null zone
        // becomes "-1" and rebuilds the manager for automatic detection.
        if (!zoneCode.equals(zone)) {
            zoneCode = zone;
            initUploadManager();
        }

        UploadRunnable runnable = new UploadRunnable(task, uploadManager, listener, mainHandler);
        enqueue(runnable);
    }


}
