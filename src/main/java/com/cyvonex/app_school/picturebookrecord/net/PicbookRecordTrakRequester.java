/*
 * Requester returning AudioBookShareInfo, with a nested request body that holds a uuid, an overall
 * score and one result per recorded page. Each page result links a picture-book page id to a
 * student audio id and carries an assessment string.
 */
package com.cyvonex.app_school.picturebookrecord.net;

import com.cyvonex.app_school.callback.GenericMainThreadBase;
import com.cyvonex.app_school.picturebookrecord.model.AudioBookShareInfo;
import com.cyvonex.app_school.proguard.NoProguard;

import java.util.List;

public class PicbookRecordTrakRequester extends GenericMainThreadBase<AudioBookShareInfo> {
    public static class RequestInfo implements NoProguard {
        private String uuid;
        /**
         * Plain int total; it stays 0 when setScore is never called.
         */
        private int score;

        /**
         * Stored as given; null until setPages is called.
         */
        private List<AudioRecordResult> pages;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public List<AudioRecordResult> getPages() {
            return pages;
        }

        public void setPages(List<AudioRecordResult> pages) {
            this.pages = pages;
        }
    }

    public static class AudioRecordResult implements NoProguard {
        private String picbook_page_mid;
        private String student_audio_fid;
        private String assessment;

        public String getPicbook_page_mid() {
            return picbook_page_mid;
        }

        public void setPicbook_page_mid(String picbook_page_mid) {
            this.picbook_page_mid = picbook_page_mid;
        }

        public String getStudent_audio_fid() {
            return student_audio_fid;
        }

        public void setStudent_audio_fid(String student_audio_fid) {
            this.student_audio_fid = student_audio_fid;
        }

        /**
         * The accessor names say assessment_detail but read and write the field named assessment,
         * so mapping by field and mapping by accessor see different names.
         */
        public String getAssessment_detail() {
            return assessment;
        }

        public void setAssessment_detail(String assessment_detail) {
            this.assessment = assessment_detail;
        }
    }

}
