/*
 * Carries a list of file entries, each holding an id, hash and key fixed at construction; the list
 * field maps to the JSON key files.
 */
package com.cyvonex.app_school.bean;

import com.google.gson.annotations.SerializedName;
import com.cyvonex.app_school.proguard.NoProguard;

import java.util.List;

public class SyncFileRequestInfo implements NoProguard{
    @SerializedName("files")
    private List<SyncFileBean> list;

    public List<SyncFileBean> getList() {
        return list;
    }

    public void setList(List<SyncFileBean> list) {
        this.list = list;
    }

    public static class SyncFileBean implements NoProguard{

        private String id;
        private String hash;
        private String key;

        /**
         * Entries have no setters, so this constructor is the only way to fill them; the arguments
         * go in the order id, hash, key.
         */
        public SyncFileBean(String id, String hash, String key) {
            this.id = id;
            this.hash = hash;
            this.key = key;
        }
    }
}
