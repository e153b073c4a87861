package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * The error body the API sends with a failed request.
 */
public class ErrorMessage implements NoProguard {

    private int code;
    private String errmsg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
