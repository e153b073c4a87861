/*
 * Holds one row of a class's speaking rank: id, name, avatar link, crown status, rank and score.
 * Only crownStatus can be changed after the row is filled, through its setter.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;
import com.google.gson.annotations.SerializedName;

/**
 * One pupil's row in the class's speaking rank: the average evaluation score.
 */
public class UserOralEnglishRankInfo implements NoProguard {

    private String id;
    private String name;
    /**
     * SerializedName maps the JSON key avatar_url onto the camel-case field; the fields without it
     * use their own names as keys.
     */
    @SerializedName("avatar_url")
    private String avatarUrl;
    @SerializedName("crown_status")
    private int crownStatus;
    private int rank;
    private int score;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getCrownStatus() {
        return crownStatus;
    }

    public void setCrownStatus(int crownStatus) {
        this.crownStatus = crownStatus;
    }

    public int getRank() {
        return rank;
    }

    public int getScore() {
        return score;
    }
}
