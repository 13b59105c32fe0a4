package cn.m4399.recharge;

import cn.m4399.recharge.control.config.AppConfigurator.SettingsParams;
import cn.m4399.recharge.model.Currency;

/**
 * The settings the game applied through AppConfigurator, shared by the whole SDK.
 */
public final class RechargeSettings {

    private static final RechargeSettings SETTINGS = new RechargeSettings();

    private SettingsParams params = new SettingsParams();

    public static RechargeSettings getSettings() {
        return SETTINGS;
    }

    public void setSettingsParams(SettingsParams settingsParams) {
        params = settingsParams;
    }

    public String getGameUnion() {
        return params.getGameUnion();
    }

    public String getGameName() {
        return params.getGameName();
    }

    public Currency getGameCurrency() {
        return params.getGameCurrency();
    }

    public String getGameExtra() {
        return params.getGameExtra();
    }

    /**
     * Given as an ActivityInfo screen orientation: 0 landscape, 1 portrait.
     */
    public int getOrientation() {
        return params.getOrientation();
    }
}
