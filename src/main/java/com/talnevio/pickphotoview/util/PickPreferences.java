/*
 * Keeps one PickData as a JSON string under a single key in a private SharedPreferences file, and
 * gives back a default PickData when nothing usable is stored.
 */
package com.talnevio.pickphotoview.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnevio.pickphotoview.model.PickData;

public class PickPreferences {

    private static final String PREFERENCES_NAME = "pick_preferences";
    private static final String PICK_DATA = "pick_data";

    private final SharedPreferences preferences;

    private PickPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new object, but every instance reads and writes the same preferences file,
     * so nothing is lost between instances.
     */
    public static PickPreferences getInstance(Context context) {
        return new PickPreferences(context);
    }

    public void savePickData(PickData pickData) {
        preferences.edit().putString(PICK_DATA, PickGson.toJson(pickData)).apply();
    }

    public PickData getPickData() {
        PickData pickData = PickGson.fromJson(PickData.class, preferences.getString(PICK_DATA, null));
        return pickData != null ? pickData : new PickData();
    }
}
