/*
 * Lazily builds one shared Gson with double-checked locking, so the first caller creates it and
 * later callers reuse it.
 */
package com.cyvonex.app_school.ad;

import com.google.gson.Gson;

public class GsonHolder {
    private static Gson gson;

    public static Gson getGson(){
        if(gson==null) {
            synchronized (GsonHolder.class) {
                if(gson==null)
                    gson = new Gson();
            }
        }
        return gson;
    }
}
