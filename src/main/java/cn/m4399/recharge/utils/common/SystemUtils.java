/*
 * Reports whether one fixed package is installed: a successful package-manager lookup means yes,
 * and its not-found exception means no.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class SystemUtils {

    public static boolean hasWeixin(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
