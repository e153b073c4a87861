/*
 * Builds a request that names a picture book and a list of page entries, each pairing a page id
 * with an audio file id. Entries are added one at a time through addFiles, which creates the list
 * on first use.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

import java.util.ArrayList;
import java.util.List;

public class AudioBookCreateInfo implements NoProguard {
    
    private String picbook_id;
    private List<AudioBookFiles> pages;

    public void setPicbook_id(String picbook_id) {
        this.picbook_id = picbook_id;
    }

    public void setFiles(List<AudioBookFiles> pages) {
        this.pages = pages;
    }

    /**
     * Appends one entry, with networkResult going into the audio field and pageId into the page
     * field; swapping the arguments would quietly mix them up.
     */
    public void addFiles(String pageId, String networkResult) {

        // The list starts null and setFiles can also set it to null, so it is created here when
        // first needed.
        if (pages == null) {
            pages = new ArrayList<>();
        }

        AudioBookFiles files = new AudioBookFiles();
        files.setAudio_fid(networkResult);
        files.setPage_mid(pageId);
        pages.add(files);
    }


    /**
     * This is a non-static inner class, so each entry belongs to an enclosing AudioBookCreateInfo;
     * addFiles builds them with this as the outer instance.
     */
    public class AudioBookFiles implements NoProguard{
        private String picbook_page_mid;
        private String student_audio_fid;

        public void setPage_mid(String page_mid) {
            this.picbook_page_mid = page_mid;
        }

        public void setAudio_fid(String audio_fid) {
            this.student_audio_fid = audio_fid;
        }
    }
}
