package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * Moves the student to the school of an invitation code.
 */
public class Migration implements NoProguard {

    private String invitation_code;

    public void setInvitationCode(String invitation_code) {
        this.invitation_code = invitation_code;
    }
}
