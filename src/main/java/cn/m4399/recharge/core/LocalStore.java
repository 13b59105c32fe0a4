package cn.m4399.recharge.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the SDK keeps on the device between recharges.
 */
public final class LocalStore {

    private static SharedPreferences prefs() {
        return AppContextHolder.getAppContext().getSharedPreferences("m4399_rec_store",
                Context.MODE_PRIVATE);
    }

    public static String getPhone() {
        return prefs().getString("phone", "");
    }

    public static void setPhone(String phone) {
        prefs().edit().putString("phone", phone).apply();
    }

    /**
     * Hide mode keeps hideable methods out of sight; it is the config's switch as the main page
     * last saw it, so it holds while a later config is not loaded.
     */
    public static boolean isHideMode() {
        return prefs().getBoolean("hide_mode", false);
    }

    public static void onMainPageShown() {
        ConfigManager config = ConfigManager.getInstance();
        if (config.getConfig() != null) {
            prefs().edit().putBoolean("hide_mode", config.getConfig().optInt("hide_mode") > 0).apply();
        }
    }
}
