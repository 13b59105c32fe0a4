package cn.m4399.recharge.core;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.request.OrderRequest;
import cn.m4399.recharge.task.HttpTask;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;

/**
 * The pay server's config for this game: its pay channels, payment methods and switches.
 */
public final class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    private JSONObject config;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the pay server for the config; it is kept once it arrives.
     */
    public void load(Context context) {
        load(context, HttpTask.SILENT_MODE, null);
    }

    /**
     * Loads the config as above; then, when given, hears the answer.
     */
    public void load(Context context, int mode, final HttpTask.HttpCallback<JSONObject> then) {
        RequestParams params = new RequestParams();
        params.put("game_union", RechargeSettings.getSettings().getGameUnion());
        new HttpTask<>(context, new OrderRequest(
                "https://m.paysdk.example/pay/sdk_pay_notify.php?ac=config", params),
                new HttpTask.HttpCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean success, int stat, String msg, JSONObject data) {
                        FtnnLog.v("ConfigManager", success + ": " + data);
                        if (success && data != null) config = data;
                        if (then != null) then.onResponse(success, stat, msg, data);
                    }
                }).start(mode, FtnnRes.RStringStr("m4399_rec_on_processing"));
    }

    public JSONObject getConfig() {
        return config;
    }

    public int getRecordEntrySwitch() {
        return config == null ? 0 : config.optInt("record_entry");
    }
}
