/*
 * Holds one history record in final fields and turns it to and from JSON under the short keys
 * order, money, pay, code, msg and time. toJson and fromJson must use the same keys, or saved
 * records read back empty.
 */
package cn.m4399.recharge.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One finished pay, as the history page lists it.
 */
public class RecordItem {

    public final String orderId;
    public final String money;
    public final String payName;
    public final int code;
    public final String message;
    public final long time;

    public RecordItem(String orderId, String money, String payName, int code, String message, long time) {
        this.orderId = orderId;
        this.money = money;
        this.payName = payName;
        this.code = code;
        this.message = message;
        this.time = time;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("order", orderId).put("money", money).put("pay", payName)
                .put("code", code).put("msg", message).put("time", time);
    }

    /**
     * Missing keys read as empty strings or zero, so a partial entry still builds a record.
     */
    public static RecordItem fromJson(JSONObject json) {
        return new RecordItem(json.optString("order"), json.optString("money"),
                json.optString("pay"), json.optInt("code"), json.optString("msg"),
                json.optLong("time"));
    }
}
