package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * Tells the server that the photo avatar is uploaded: the token's id, the upload key and the hash
 * the upload answered with.
 */
public class SyncAvatarInfo implements NoProguard {

    private int id;
    private String key;
    private String hash;

    public void setId(int id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
