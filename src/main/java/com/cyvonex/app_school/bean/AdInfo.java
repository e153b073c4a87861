package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * An ad: its picture and the link a tap opens.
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
