package cn.m4399.recharge.core;

import android.util.SparseArray;

import cn.m4399.recharge.model.OrderConfig;
import cn.m4399.recharge.model.PaymentMethod;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The payment methods of the config that can take a given money.
 */
public final class PaymentRegistry {

    /**
     * Keyed by the method's id, so the grid follows the ids' order. A method is listed when one of
     * its pay types has an enabled channel for the money.
     */
    public static SparseArray<PaymentMethod> getPaymentMethods(String money) {
        SparseArray<PaymentMethod> methods = new SparseArray<PaymentMethod>();
        JSONObject config = ConfigManager.getInstance().getConfig();
        if (config == null) return methods;

        JSONArray list = config.optJSONArray("methods");
        JSONObject channels = config.optJSONObject("pay_channels");
        for (int i = 0; list != null && channels != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            PaymentMethod method = new PaymentMethod(item);
            for (int payType : method.payTypes) {
                OrderConfig channel = OrderConfig.parse(channels.optJSONObject(String.valueOf(payType)), money);
                if (channel != null && channel.enabled) {
                    methods.put(item.optInt("id"), method);
                    break;
                }
            }
        }
        return methods;
    }
}
