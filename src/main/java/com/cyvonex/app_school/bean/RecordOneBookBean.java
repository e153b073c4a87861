package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * One recording of a book: its id (numeric, as text), when it was made (seconds since the epoch),
 * its likes and the link to listen to it.
 */
public class RecordOneBookBean implements NoProguard {

    private String id;
    private long create_time;
    private int likes;
    private String link;

    public String getId() {
        return id;
    }

    public long getCreate_time() {
        return create_time;
    }

    public int getLikes() {
        return likes;
    }

    public String getLink() {
        return link;
    }
}
