package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * An image captcha: the picture, and the secret that goes back with the typed answer.
 */
public class ImageCaptcha implements NoProguard {

    private byte[] data;
    private String secretKey;

    public byte[] getData() {
        return data;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
