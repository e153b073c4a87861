/*
 * The tokens parsed from both AccountApi sign-in calls. There are getters only, so nothing here
 * changes them.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * Tokens issued by a sign-in.
 */
public class Login implements NoProguard {

    private String access_token;
    private String refresh_token;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
