/*
 * Holds a list of picture-book albums together with a total count. Each nested AlbumsBean carries
 * an album's id, name, cover URL, audiobook count and unreviewed count. There are only plain
 * getters and setters with no checks, so albums can be null.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

import java.util.List;

public class EvaluationBooksBean  implements NoProguard{

    /**
     * This is set on its own, and nothing here keeps it in step with albums.size().
     */
    private int total;
    private List<AlbumsBean> albums;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<AlbumsBean> getAlbums() {
        return albums;
    }

    public void setAlbums(List<AlbumsBean> albums) {
        this.albums = albums;
    }

    /**
     * Static nested, so instances need no outer EvaluationBooksBean.
     */
    public static class AlbumsBean implements NoProguard {

        private String picbook_id;
        private String picbook_name;
        private String picbook_cover_url;
        /**
         * Int fields default to 0 when never set, so a missing value reads the same as a real
         * zero.
         */
        private int audiobook_count;
        private int unreviewed_count;

        public int getAudiobook_count() {
            return audiobook_count;
        }

        public void setAudiobook_count(int audiobook_count) {
            this.audiobook_count = audiobook_count;
        }

        public String getPicbook_cover_url() {
            return picbook_cover_url;
        }

        public void setPicbook_cover_url(String picbook_cover_url) {
            this.picbook_cover_url = picbook_cover_url;
        }

        public String getPicbook_id() {
            return picbook_id;
        }

        public void setPicbook_id(String picbook_id) {
            this.picbook_id = picbook_id;
        }

        public String getPicbook_name() {
            return picbook_name;
        }

        public void setPicbook_name(String picbook_name) {
            this.picbook_name = picbook_name;
        }

        public int getUnreviewed_count() {
            return unreviewed_count;
        }

        public void setUnreviewed_count(int unreviewed_count) {
            this.unreviewed_count = unreviewed_count;
        }
    }
}
