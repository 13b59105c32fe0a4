package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * One pay channel of the config, for the money of an order.
 */
public class OrderConfig {

    /** The channel is on and takes the money. */
    public boolean enabled;
    public ChannelConfig channelConfig = new ChannelConfig();
    public Info info = new Info();
    private boolean suspended;

    public static class ChannelConfig {
        public String key;
    }

    public static class Info {
        public String title;
        public int countdownSeconds;
        public String smsHint;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Null when there is no such channel. Money outside the channel's min and max leaves it
     * disabled.
     */
    public static OrderConfig parse(JSONObject channel, String money) {
        if (channel == null) return null;
        OrderConfig config = new OrderConfig();
        double amount = StringUtils.str2Double(money, 0);
        config.enabled = channel.optInt("enabled") > 0 && amount >= channel.optDouble("min", 0)
                && amount <= channel.optDouble("max", Double.MAX_VALUE);
        config.suspended = channel.optInt("suspended") > 0;
        config.channelConfig.key = channel.optString("key");
        config.info.title = channel.optString("title");
        config.info.countdownSeconds = channel.optInt("countdown");
        config.info.smsHint = channel.optString("sms_hint");
        return config;
    }
}
