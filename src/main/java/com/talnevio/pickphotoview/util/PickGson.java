/*
 * Shares one Gson instance behind synchronized static methods that convert objects to and from
 * JSON.
 */
package com.talnevio.pickphotoview.util;

import android.text.TextUtils;

import com.google.gson.Gson;

public class PickGson {

    private static Gson gson = new Gson();

    public static synchronized String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * Returns null for null or empty json, or when parsing throws, after printing the stack trace.
     */
    public static synchronized <T> T fromJson(Class<T> classOfT, String json) {
        T t = null;
        if (! TextUtils.isEmpty(json)) {
            try {
                t = gson.fromJson(json, classOfT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return t;
    }


}
