package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

import java.util.List;

/**
 * Asks the server for one upload token per file: the kind of file (e.g. "recorded_audio") and the
 * local file names, in the order the tokens come back.
 */
public class UploadFileInfo implements NoProguard {
    private String file_host_type;
    private List<String> file_names;

    public void setFileHostType(String fileHostType) {
        this.file_host_type = fileHostType;
    }

    public void setFileNames(List<String> fileNames) {
        this.file_names = fileNames;
    }
}
