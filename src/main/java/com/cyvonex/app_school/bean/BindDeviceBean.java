/*
 * Request body for MainApi.bindDevice, with setters only, because the app writes it and never
 * reads it back.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * Binds this device's push token to the signed-in user.
 */
public class BindDeviceBean implements NoProguard {

    /**
     * Each field stays null until its setter is called, so every value the server needs must be
     * set before sending.
     */
    private String user_id;
    private String platform;
    private String device_id;
    private String push_token;
    private String app_version;

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setPush_token(String push_token) {
        this.push_token = push_token;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }
}
