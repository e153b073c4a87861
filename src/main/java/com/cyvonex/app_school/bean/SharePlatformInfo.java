/*
 * Holds one int sns that can be set from an int or from its decimal text.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

public class SharePlatformInfo implements NoProguard{

    private int sns;

    public int getSns() {
        return sns;
    }

    /**
     * Text such as "2" stores 2; null or non-numeric text throws NumberFormatException.
     */
    public void setSns(String sns) {
        this.sns = Integer.valueOf(sns);
    }

    public void setSns(int sns) {
        this.sns = sns;
    }
}
