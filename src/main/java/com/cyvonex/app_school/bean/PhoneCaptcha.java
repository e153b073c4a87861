package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * Answer to an SMS code request; code is filled when the server returns it.
 */
public class PhoneCaptcha implements NoProguard {

    private String code;

    public String getCode() {
        return code;
    }
}
