package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * Asks for an upload token for one photo avatar: its file name and the kind of file host.
 */
public class AvatarUploadInfo implements NoProguard {

    private String file_name;
    private String file_host_type;

    public void setFileName(String file_name) {
        this.file_name = file_name;
    }

    public void setFileHostType(String file_host_type) {
        this.file_host_type = file_host_type;
    }
}
