package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * Checks an SMS code before a password reset.
 */
public class SmsCodeVerifyInfo implements NoProguard {

    private String mobile;
    private String verify_code;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setVerifyCode(String verify_code) {
        this.verify_code = verify_code;
    }
}
