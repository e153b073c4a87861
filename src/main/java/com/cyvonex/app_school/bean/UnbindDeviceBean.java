package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * Unbinds this device from the user on logout.
 */
public class UnbindDeviceBean implements NoProguard {

    private String user_id;
    private String device_id;

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
}
