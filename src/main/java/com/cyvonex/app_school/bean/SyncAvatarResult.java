package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * The synced photo avatar: where it can be loaded from.
 */
public class SyncAvatarResult implements NoProguard {

    private String url;

    public String getUrl() {
        return url;
    }
}
