package cn.m4399.recharge.utils.common;

import android.util.Log;

/**
 * The SDK's log, written only while the game's debug setting is on.
 */
public final class FtnnLog {

    private static boolean logEnabled = false;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void v(String tag, Object msg) {
        if (logEnabled) Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, Object msg) {
        if (logEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, Object msg) {
        if (logEnabled) Log.w(tag, String.valueOf(msg));
    }
}
