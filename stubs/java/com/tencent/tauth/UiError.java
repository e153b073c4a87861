package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's error (not served): the code and message QQ answered with.
 */
public class UiError {

    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    @Override
    public String toString() {
        return "code: " + errorCode + ", msg: " + errorMessage + ", detail: " + errorDetail;
    }
}
