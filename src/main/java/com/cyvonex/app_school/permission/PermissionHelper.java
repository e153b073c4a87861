/*
 * Checks and requests Android permissions and reports each check as 0 granted, 1 refused or -1 not
 * checked. The microphone is tested by actually starting an AudioRecord on every API level. Other
 * permissions use ContextCompat.checkSelfPermission on API 23 and above and return -1 on older
 * versions. The two public PermissionItem constants pair a number with a permission name, and
 * checkPermission reads only the name.
 */
package com.cyvonex.app_school.permission;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * @ClassName: PermissionHelper
 * @Description: 权限管理
 */
public class PermissionHelper {
    
    private static final String MICROPHONE_PERMISSION = "android.permission.RECORD_AUDIO";
    private static final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    
    public static final PermissionItem recordAudioPermission = createPermission(27, MICROPHONE_PERMISSION);
    public static final PermissionItem writeStoragePermission = createPermission(24, WRITE_STORAGE_PERMISSION);
    
    // 返回 0：已授权，1：被拒绝，-1：未检查
    public static int checkPermission(Context context, PermissionItem permission) {
        // The name comparison routes recordAudioPermission to the hardware probe instead of the
        // permission API.
        if (MICROPHONE_PERMISSION.equals(permission.name)) {
            boolean isMicAvailable = isMicrophoneAvailable();
            return isMicAvailable ? 0 : 1;
        }
        else if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= 23) {
                return checkRuntimePermission(context, permission.name);
            }
        }
        return -1;
    }
    
    private static int checkRuntimePermission(Context context, String permissionName) {
        // The granted value 0 maps to 0, and both -1 and -2 map to 1; any other value gives -1.
        int permissionState = ContextCompat.checkSelfPermission(context, permissionName);
        switch (permissionState) {
            case -1:
                return 1;
            case 0:
                return 0;
            case -2:
                return 1;
        }
        return -1;
    }
    
    public static void requestPermission(Activity activity, String permissionName) {
        // The request always uses request code 0, so the activity receives the result in
        // onRequestPermissionsResult under that code.
        ActivityCompat.requestPermissions(activity, new String[]{permissionName}, 0);
    }
    
    private static PermissionItem createPermission(int code, String name) {
        return new PermissionItem(code, name);
    }
    
    private static boolean isMicrophoneAvailable() {
        // 44100 Hz mono 16-bit PCM with the minimum buffer size is used only to open the
        // microphone, not to capture data.
        int samplingRate = 44100;
        int bufferSize = AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            audioRecord.startRecording();
        }
        catch (Exception e) {
            // A failure to start recording counts as unavailable; the recorder is released on this
            // path as on the others.
            audioRecord.release();
            return false;
        }
        
        // If the recorder is still stopped after startRecording returned, recording did not begin,
        // so false is returned.
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            audioRecord.stop();
            audioRecord.release();
            return false;
        }
        else {
            audioRecord.stop();
            audioRecord.release();
            return true;
        }
    }
    
    public static class PermissionItem {
        private int code;
        /**
         * The fields are private but still readable by PermissionHelper, since a nested class
         * shares access with its enclosing class.
         */
        private String name;
        
        public PermissionItem(int code, String name) {
            this.code = code;
            this.name = name;
        }
    }
}
