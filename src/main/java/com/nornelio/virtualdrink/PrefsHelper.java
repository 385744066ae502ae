/*
 * Stores and reads strings in a private SharedPreferences file named "var_" plus the package name,
 * reopened on every call. Any exception is swallowed: getValue then returns an empty string, as it
 * does for a missing key, and putValue stores nothing. The context must be an Activity because of
 * the cast.
 */
package com.nornelio.virtualdrink;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    private static String prefsTag = "SFun";

    private Context context;
    public SharedPreferences prefs;
    public Activity activity;

    public PrefsHelper(Context context) {
        this.context = context;
        activity = (Activity) context;
    }

    public String getValue(String key) {
        String value = "";
        try
        {
            prefs = context.getSharedPreferences(
                    ("var_" + activity.getPackageName()), Context.MODE_PRIVATE);
            value = prefs.getString(key, "");
        }
        catch (Exception e){}
        return value;
    }

    public void putValue(String key, String value) {
        try
        {
            prefs = context.getSharedPreferences(
                    ("var_" + activity.getPackageName()), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // commit writes synchronously on the calling thread before returning.
            editor.commit();
        }
        catch (Exception e){}
    }
}
