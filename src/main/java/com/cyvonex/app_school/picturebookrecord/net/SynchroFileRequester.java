/*
 * Requester with a string result, plus a request body of id, hash and key that is set only through
 * its constructor and has no getters.
 */
package com.cyvonex.app_school.picturebookrecord.net;

import com.cyvonex.app_school.callback.StringMainThreadBase;
import com.cyvonex.app_school.proguard.NoProguard;

public class SynchroFileRequester extends StringMainThreadBase {
    public static class SynchroFileRequestBean implements NoProguard {
        private String id;
        private String hash;
        private String key;

        public SynchroFileRequestBean(String id, String hash, String key) {
            this.id = id;
            this.hash = hash;
            this.key = key;
        }
    }

}
