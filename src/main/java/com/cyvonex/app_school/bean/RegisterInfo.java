package com.cyvonex.app_school.bean;

/**
 * A new account: what a password reset sends, and the school's invitation code.
 */
public class RegisterInfo extends ResetPwdInfo {

    private String invitation_code;

    public void setInvitationCode(String invitation_code) {
        this.invitation_code = invitation_code;
    }
}
