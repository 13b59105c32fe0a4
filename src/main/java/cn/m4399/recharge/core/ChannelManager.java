package cn.m4399.recharge.core;

import android.util.SparseArray;

import cn.m4399.recharge.model.OrderConfig;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The pay channels of the config, as they stand for the money of the current order.
 */
public final class ChannelManager {

    private static SparseArray<OrderConfig> configs = new SparseArray<OrderConfig>();

    public static void prepare(String money) {
        SparseArray<OrderConfig> prepared = new SparseArray<OrderConfig>();
        JSONObject config = ConfigManager.getInstance().getConfig();
        JSONObject channels = config == null ? null : config.optJSONObject("pay_channels");
        if (channels != null) {
            for (Iterator<String> keys = channels.keys(); keys.hasNext(); ) {
                String key = keys.next();
                prepared.put(Integer.parseInt(key), OrderConfig.parse(channels.optJSONObject(key), money));
            }
        }
        configs = prepared;
    }

    /**
     * The channel of this pay type, or null when the config has none.
     */
    public static OrderConfig getOrderConfig(int payType) {
        return configs.get(payType);
    }
}
