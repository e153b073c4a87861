package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * An ad as the server hands it out: its picture and where a tap leads.
 */
public class AdInfo implements NoProguard {
    private String image_url;
    private String link_url;

    public String getImage_url() {
        return image_url;
    }

    public String getLink_url() {
        return link_url;
    }
}
