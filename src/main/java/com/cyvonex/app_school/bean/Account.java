/*
 * Carries a student and a token as untyped Gson JSON trees, so their fields are read by key
 * instead of typed getters; both are null until set.
 */
package com.cyvonex.app_school.bean;

import com.google.gson.JsonObject;
import com.cyvonex.app_school.proguard.NoProguard;

public class Account implements NoProguard {

    private JsonObject student;
    private JsonObject token;

    public JsonObject getStudent() {
        return student;
    }

    public void setStudent(JsonObject student) {
        this.student = student;
    }

    public JsonObject getToken() {
        return token;
    }

    public void setToken(JsonObject token) {
        this.token = token;
    }
}
