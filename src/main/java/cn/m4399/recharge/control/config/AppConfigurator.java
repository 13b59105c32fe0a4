/*
 * Passes settings supplied by the game into the SDK. SettingsParams is a plain bean that the game
 * fills in through its setters. applySettings first switches SDK logging on or off from that
 * bean's debug flag, then hands the bean to the RechargeSettings singleton.
 */
package cn.m4399.recharge.control.config;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.utils.common.FtnnLog;

public final class AppConfigurator {

	/**
	 * The settings argument must not be null. A null argument throws a NullPointerException at
	 * isDebugEnabled, before anything is stored in RechargeSettings.
	 */
	public void applySettings(SettingsParams settings) {
	    FtnnLog.setLogEnabled(settings.isDebugEnabled());

	    RechargeSettings.getSettings().setSettingsParams(settings); 
	}
	
    /**
     * Settings supplied by the game.
     */
    public static class SettingsParams {
        /**
         * Defaults to false, so logging stays off unless the game calls setDebugEnabled(true)
         * before applySettings.
         */
        private boolean debugEnabled = false;

        /**
         * This field, gameName, gameCurrency and gameExtra all stay null unless they are set.
         */
        private String gameUnion;

        private String gameName;

        private Currency gameCurrency;

        /**
         * Both orientation and primarySms are ints that default to 0 when no setter is called.
         */
        private int orientation = 0;

        /**
         * Defaults to false unless the game sets it.
         */
        private boolean supportExcess = false;

        private String gameExtra;
        
        private int primarySms;

        public SettingsParams() {
        }

        public boolean isDebugEnabled() {
            return debugEnabled;
        }

        public void setDebugEnabled(boolean pDebugEnabled) {
            debugEnabled = pDebugEnabled;
        }

        public String getGameUnion() {
            return gameUnion;
        }

        public void setGameUnion(String pGameUnion) {
            gameUnion = pGameUnion;
        }

        public String getGameName() {
            return gameName;
        }

        public void setGameName(String pGameName) {
            gameName = pGameName;
        }

        public Currency getGameCurrency() {
            return gameCurrency;
        }

        public void setGameCurrency(Currency pGameCurrency) {
            gameCurrency = pGameCurrency;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int pOrientation) {
            orientation = pOrientation;
        }

        public boolean isSupportExcess() {
            return supportExcess;
        }

        public void setSupportExcess(boolean pSupportExcess) {
            supportExcess = pSupportExcess;
        }

        public String getGameExtra() {
            return gameExtra;
        }

        public void setGameExtra(String pGameExtra) {
            gameExtra = pGameExtra;
        }
        
        public int getPrimarySms() {
            return primarySms;
        }
        
        public void setPrimarySms(int pSms) {
            primarySms = pSms;
        } 
    }
}
