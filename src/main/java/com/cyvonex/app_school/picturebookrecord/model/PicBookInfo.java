/*
 * Holds a picture book's id, name, cover, a flag for whether recording is allowed, the scoring
 * mode and an ordered list of page materials. Each page material carries its image and audio URLs,
 * text, an image-loaded flag and a lazily created record holder. That holder collects the page's
 * recording result: the lanvatia RecordFile, token data, hash, URL, local audio file, detail text
 * and score. The book-level fields have getters only, while the page-level pieces can be changed.
 */
package com.cyvonex.app_school.picturebookrecord.model;

import com.lanvatia.cube.output.RecordFile;
import com.cyvonex.app_school.proguard.NoProguard;

import java.io.File;
import java.util.ArrayList;

public class PicBookInfo implements NoProguard {
    private String id;
    private String name;
    private String description;
    private ArrayList<PicBookMaterials> materials;
    private String cover_url;
    private boolean can_record;//是否可录音
    private Recorder recorder;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }


    public ArrayList<PicBookMaterials> getMaterials() {
        return materials;
    }


    public Recorder getRecorder() {
        return recorder;
    }


    public String getCover_url() {
        return cover_url;
    }

    /**
     * Returns false when the value was never set, since the field is a primitive boolean.
     */
    public boolean getCan_record() {
        return can_record;
    }

    public static class PicBookMaterials implements NoProguard {
        private String id;
        private String image_url;
        private String audio_url;
        /**
         * Mutable per-page flag with no link to image_url; whoever loads the image has to set it.
         */
        private boolean isImageLoaded;
        private String content;
        private PicBookRecordFile recordFile;

        public String getAudio_url() {
            return audio_url;
        }

        public String getImage_url() {
            return image_url;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String str) {
            content = str;
        }

        public String getId() {
            return id;
        }

        /**
         * Never returns null: the first call creates an empty holder, and later calls return that
         * same object, so results written through it stay with this page.
         */
        public PicBookRecordFile getPicBookRecordFile() {
            if (recordFile == null) {
                recordFile = new PicBookRecordFile();
            }
            return recordFile;
        }

        /**
         * Passing null drops the stored holder; the next getPicBookRecordFile call then creates a
         * fresh empty one.
         */
        public void setPicBookRecordFile(PicBookRecordFile picBookRecordFile) {
            recordFile = picBookRecordFile;
        }


        public boolean isImageLoaded() {
            return isImageLoaded;
        }

        public void setImageLoaded(boolean isImageLoaded) {
            this.isImageLoaded = isImageLoaded;
        }

    }

    public static class PicBookRecordFile implements NoProguard {
        /**
         * Result object from the lanvatia recorder library, stored as set by the caller.
         */
        private RecordFile recordFile;
        /**
         * Token data (id, token, key, zone, type) attached to this page's recording; all of it is
         * read-only strings.
         */
        private TokenInfo tokenInfo;
        private String hash;
        private String recordUrl;
        private File audioFile;
        private String detail;
        /**
         * Plain int score, 0 until setScrore is called.
         */
        private int scrore;

        public RecordFile getRecordFile() {
            return recordFile;
        }

        public void setRecordFile(RecordFile lanvatiaRecorderFile) {
            recordFile = lanvatiaRecorderFile;
        }

        public TokenInfo getTokenInfo() {
            return tokenInfo;
        }

        public void setTokenInfo(TokenInfo tokenInfo) {
            this.tokenInfo = tokenInfo;
        }

        public String getRecordUrl() {
            return recordUrl;
        }

        public void setRecordUrl(String recordUrl) {
            this.recordUrl = recordUrl;
        }

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public File getAudioFile() {
            return audioFile;
        }


        public void setAudioFile(File audioFile) {
            this.audioFile = audioFile;
        }

        public String getDetail() {
            return detail;
        }


        public void setDetail(String detail) {
            this.detail = detail;
        }

        public int getScrore() {
            return scrore;
        }

        public void setScrore(int scrore) {
            this.scrore = scrore;
        }
    }

    public static class TokenInfo implements NoProguard {
        /**
         * The codes are strings, so compare them with equals rather than ==.
         */
        public static final String EASE_CHAINA = "0";
        public static final String NORTH_CHAINA = "1";
        public static final String SOUTH_CHAINA = "2";
        public static final String NORTH_AMERICA = "3";

        private String id;
        private String token;
        private String key;
        private String zone;
        private String type;

        public String getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getToken() {
            return token;
        }

        public String getType() {
            return type;
        }

        public String getZone() {
            return zone;
        }

    }

    public static class Recorder implements NoProguard {
        /**
         * These match the two values listed for score_mode: "0" skips scoring and "1" scores with
         * lanvatia. Compare with equals.
         */
        public static final String MODE_SKIP = "0";
        public static final String MODE_LANVATIA = "1";
        /**
         * May be null when unset; calling equals on a constant, as in
         * MODE_LANVATIA.equals(getScore_mode()), keeps that case from throwing.
         */
        private String score_mode;   // 0: skip, 1: lanvatia

        public String getScore_mode() {
            return score_mode;
        }

    }
}
