package com.cyvonex.app_school.picturebookrecord.model;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * The audio book the server made from a submitted recording: what a share shows (title,
 * description, thumbnail, link) and the page that previews it.
 */
public class AudioBookShareInfo implements NoProguard {
    private String id;
    private String title;
    private String description;
    private String thumbnail;
    private String link;
    private String preview_link;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getLink() {
        return link;
    }

    public String getPreview_link() {
        return preview_link;
    }
}
