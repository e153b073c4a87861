package com.cyvonex.app_school.bean;

/**
 * Checks an SMS code and a school invitation code before registering.
 */
public class InvitationCodeVerifyInfo extends SmsCodeVerifyInfo {

    private String invitation_code;

    public void setInvitationCode(String invitation_code) {
        this.invitation_code = invitation_code;
    }
}
