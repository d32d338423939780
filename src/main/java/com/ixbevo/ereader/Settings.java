/*
 * Static helpers over the private "Defaults" preferences file of the application context, fetched
 * afresh on each call. While no application context exists, getPreferences returns null,
 * getPreferenceString returns null instead of defaultValue, and setUsingDip does nothing.
 */
package com.ixbevo.ereader;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    // ============================================
    // Methods
    // ============================================

    public static SharedPreferences getPreferences() {
        Context ctx = HkejApplication.getAppContext();
        if (ctx == null) return null;
        return ctx.getSharedPreferences("Defaults", Context.MODE_PRIVATE);
    }

    public static String getPreferenceString(String key, String defaultValue) {
        SharedPreferences sp = getPreferences();
        if (sp == null) return null;
        return sp.getString(key, defaultValue);
    }


    public static void setUsingDip(boolean usingDip) {
        SharedPreferences sp = getPreferences();
        if (sp == null) return;
        // The contains check is needed because getBoolean falls back to false, so a first write of
        // false would otherwise be skipped. commit writes synchronously, and only when the value
        // actually changes.
        if ((sp.getBoolean("usingDip", false) != usingDip) || (!sp.contains("usingDip"))) {
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("usingDip", usingDip);
            e.commit();
        }
    }


}
