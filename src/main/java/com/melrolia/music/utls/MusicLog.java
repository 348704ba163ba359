package com.melrolia.music.utls;

import android.util.Log;

import com.melrolia.music.BuildConfig;

/**
 * The app's log: android.util.Log, with a default tag for the one-argument forms. Debug and
 * verbose lines are kept to debug builds.
 */
public class MusicLog {

    private static final String TAG = "Music";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
