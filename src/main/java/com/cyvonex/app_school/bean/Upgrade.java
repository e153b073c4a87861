/*
 * Describes the newest version the server offers: its version string, whether the update is
 * forced, a reminder count, a download link, and the title and text of the prompt, all read
 * through getters only.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * The newest app version the server offers, and how to prompt for it.
 */
public class Upgrade implements NoProguard {

    private String version_str;
    /**
     * A primitive, so it stays false unless the reply sets it.
     */
    private boolean force_update;
    private int remind_num;
    private String download_url;
    private String title;
    private String detail;

    public String getVersionStr() {
        return version_str;
    }

    public boolean isForceUpdate() {
        return force_update;
    }

    public int getRemindNum() {
        return remind_num;
    }

    public String getDownloadUrl() {
        return download_url;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
