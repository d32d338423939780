/*
 * Gates Android logging behind one static switch that starts off. Until setEnabled(true) is
 * called, each logging method does nothing and returns 0 where it returns an int; once enabled, it
 * forwards to android.util.Log and returns that call's result. The format overloads build their
 * text with MessageFormat and then hand it to the plain overload of the same level, which checks
 * the switch.
 */
package com.ixbevo.util;

import java.text.MessageFormat;

public class Log {

    private static boolean enabled = false;


    public static int d(String tag, String msg) {
        if (!enabled) return 0;
        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String format, Object... args) {
        // Placeholders follow MessageFormat, e.g. format "{0} of {1}" with args 3, 7 gives "3 of
        // 7"; the text is built even while logging is off.
        return d(tag, MessageFormat.format(format, args));
    }

    public static int e(String tag, String msg) {
        if (!enabled) return 0;
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (!enabled) return 0;
        return android.util.Log.e(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        if (!enabled) return 0;
        return android.util.Log.i(tag, msg);
    }

    public static int i(String tag, String format, Object... args) {
        return i(tag, MessageFormat.format(format, args));
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (!enabled) return 0;
        return android.util.Log.i(tag, msg, tr);
    }

    public static void setEnabled(boolean enabled) {
        Log.enabled = enabled;
    }

    public static void stackTrace(String tag, String message, int maxLevels) {
        if (!enabled) return;
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        // Starts at index 3 to skip the first three frames, then prints at most maxLevels frames
        // after them: maxLevels 2 logs frames 3 and 4, and 0 or less logs none.
        for (int i = 3; i < frames.length && i < maxLevels + 3; i++) {
            android.util.Log.d(tag, message + frames[i].toString());
        }
    }

    public static int v(String tag, String msg) {
        if (!enabled) return 0;
        return android.util.Log.v(tag, msg);
    }

    public static int w(String tag, String msg) {
        if (!enabled) return 0;
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (!enabled) return 0;
        return android.util.Log.w(tag, msg, tr);
    }

    public static int wtf(String tag, String msg) {
        if (!enabled) return 0;
        return android.util.Log.wtf(tag, msg);
    }

}
