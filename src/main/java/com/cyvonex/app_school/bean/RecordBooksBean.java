/*
 * Holds a list of recorded picture-book albums with a total and an isHavaAddView flag. Each nested
 * AlbumsBean carries an id, name, cover URL, audiobook count and likes count. The flag is left out
 * of toString, so a logged instance shows only total and albums.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

import java.util.List;

public class RecordBooksBean implements NoProguard{

    private int total;
    /**
     * This is not derived from total or albums; it changes only through its own accessors.
     */
    private boolean isHavaAddView;
    private List<AlbumsBean> albums;

    public boolean isHavaAddView() {
        return isHavaAddView;
    }

    public void setHavaAddView(boolean havaAddView) {
        isHavaAddView = havaAddView;
    }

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
     * Prints total and then the list through the list's own toString, which uses the AlbumsBean
     * override below for each element; a null list prints as null.
     */
    @Override
    public String toString() {
        return "RecordBooksBean{" +
                "total=" + total +
                ", albums=" + albums +
                '}';
    }

    /**
     * This is static nested and is a separate type from EvaluationBooksBean.AlbumsBean despite the
     * same simple name, so imports must pick the right one.
     */
    public static class AlbumsBean implements NoProguard{

        private String picbook_name;
        /**
         * Defaults to 0 when unset, like the audiobook count.
         */
        private int audiobook_likes;
        private String picbook_cover_url;
        private int audiobook_count;
        private String picbook_id;

        public int getAudiobook_count() {
            return audiobook_count;
        }

        public void setAudiobook_count(int audiobook_count) {
            this.audiobook_count = audiobook_count;
        }

        public int getAudiobook_likes() {
            return audiobook_likes;
        }

        public void setAudiobook_likes(int audiobook_likes) {
            this.audiobook_likes = audiobook_likes;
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

        /**
         * Lists fields in a different order from their declaration and wraps strings in single
         * quotes; an unset cover prints as picbook_cover_url='null', and counts of 3 and 0 print
         * as audiobook_count=3, audiobook_likes=0.
         */
        @Override
        public String toString() {
            return "AlbumsBean{" +
                    "audiobook_count=" + audiobook_count +
                    ", audiobook_likes=" + audiobook_likes +
                    ", picbook_cover_url='" + picbook_cover_url + '\'' +
                    ", picbook_id='" + picbook_id + '\'' +
                    ", picbook_name='" + picbook_name + '\'' +
                    '}';
        }
    }
}
