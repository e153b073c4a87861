/*
 * Holds a page id, a student audio file id and an assessment as three strings, with plain
 * accessors and no checks.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

public class AudioRecordResult implements NoProguard{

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
     * The accessors are named assessment_detail but read and write the field named assessment, so
     * code that matches by field name sees assessment.
     */
    public String getAssessment_detail() {
        return assessment;
    }

    public void setAssessment_detail(String assessment) {
        this.assessment = assessment;
    }
}
