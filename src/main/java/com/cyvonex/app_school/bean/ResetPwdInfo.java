/*
 * Holds the phone number, SMS code and the new password twice for a reset; it has only setters, so
 * the app fills it in and reads nothing back here. RegisterInfo extends it.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * A new password for the account of a phone: phone and passwords RSA-encrypted.
 */
public class ResetPwdInfo implements NoProguard {

    private String mobile;
    private String verify_code;
    private String password;
    /**
     * Set on its own; nothing here checks that it equals password.
     */
    private String password_repeat;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setVerifyCode(String verify_code) {
        this.verify_code = verify_code;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordRepeat(String password_repeat) {
        this.password_repeat = password_repeat;
    }
}
