package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * Checks an SMS code and a school invitation code before registering.
 */
public class InvitationCodeVerifyInfo implements NoProguard {

    private String mobile;
    private String verify_code;
    private String invitation_code;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setVerifyCode(String verify_code) {
        this.verify_code = verify_code;
    }

    public void setInvitationCode(String invitation_code) {
        this.invitation_code = invitation_code;
    }
}
