package cn.m4399.recharge.core;

public final class ChannelIds {

    /**
     * The second SMS channel; PayFactory keys it beside the literal ids, so it must differ from them.
     */
    public static final int ALT_SMS_CHANNEL = 78;
}
