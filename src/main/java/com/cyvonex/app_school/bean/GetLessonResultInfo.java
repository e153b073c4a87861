/*
 * Maps a response holding a gift image URL and two boolean flags onto fields whose Java names
 * differ from their JSON keys. Gson SerializedName ties each field to the key named in its
 * annotation. Booleans default to false when the key is absent.
 */
package com.cyvonex.app_school.bean;

import com.google.gson.annotations.SerializedName;
import com.cyvonex.app_school.proguard.NoProguard;

public class GetLessonResultInfo implements NoProguard{

    @SerializedName("gift_image_url")
    private String giftImageUrl;
    /**
     * The JSON key is_first_remind fills isFirstShow, so the getter name isFirstShow does not
     * match the name on the wire.
     */
    @SerializedName("is_first_remind")
    private boolean isFirstShow;
    /**
     * The key remind_cyvonex_registration fills shouldShow.
     */
    @SerializedName("remind_cyvonex_registration")
    private boolean shouldShow;

    public String getGiftImageUrl() {
        return giftImageUrl;
    }

    public void setGiftImageUrl(String mGiftImageUrl) {
        this.giftImageUrl = mGiftImageUrl;
    }

    public boolean isFirstShow() {
        return isFirstShow;
    }

    public void setFirstShow(boolean firstShow) {
        isFirstShow = firstShow;
    }

    public boolean isShouldShow() {
        return shouldShow;
    }

    public void setShouldShow(boolean shouldShow) {
        this.shouldShow = shouldShow;
    }
}
