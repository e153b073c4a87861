package com.cyvonex.app_school.achievement.model;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * What the server answers to a finished task: the stars earned and its share; ShareBean is the
 * page a share of it links to.
 */
public class CommitResult implements NoProguard {

    private int stars;
    private ShareBean share;

    public int getStars() {
        return stars;
    }

    public ShareBean getShare() {
        return share;
    }

    public static class ShareBean implements NoProguard {
        private String title;
        private String description;
        private String thumbnail;
        private String link;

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
    }
}
