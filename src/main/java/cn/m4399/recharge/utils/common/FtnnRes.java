/*
 * Resolves resource ids by name at run time through Resources.getIdentifier, using the app context
 * from AppContextHolder. Each typed helper passes its resource type to R.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

import cn.m4399.recharge.core.AppContextHolder;

/**
 * Looks resources up by name, in the package of the app that holds the SDK.
 */
public final class FtnnRes {

    public static int R(String name, String type) {
        Context context = AppContextHolder.getAppContext();
        // getIdentifier returns 0 when no resource has that name and type, and getString in
        // RStringStr throws on that 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String RStringStr(String name) {
        return AppContextHolder.getAppContext().getString(RString(name));
    }

    public static int RString(String name) {
        return R(name, "string");
    }

    public static int RLayout(String name) {
        return R(name, "layout");
    }

    public static int RId(String name) {
        return R(name, "id");
    }

    public static int RDrawable(String name) {
        return R(name, "drawable");
    }

    public static int RStyle(String name) {
        return R(name, "style");
    }

    public static int RAnim(String name) {
        return R(name, "anim");
    }
}
