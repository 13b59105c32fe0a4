/*
 * Builds one main-page payment method from its JSON entry: its name, icon, hideable and suspended
 * flags, suspend message and ordered pay type ids. Missing keys take the org.json opt defaults of
 * an empty string, 0 or false.
 */
package cn.m4399.recharge.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the main page: a way to pay, served by one or more pay types in order.
 */
public class PaymentMethod {

    public String name;
    public String iconUrl;
    public boolean hideable;
    public List<Integer> payTypes = new ArrayList<Integer>();
    public String suspendMessage;
    private boolean suspended;

    public PaymentMethod(JSONObject json) {
        name = json.optString("name");
        iconUrl = json.optString("icon");
        hideable = json.optInt("hideable") > 0;
        suspended = json.optInt("suspended") > 0;
        suspendMessage = json.optString("suspend_msg");
        JSONArray types = json.optJSONArray("pay_types");
        // A missing or non-array pay_types leaves payTypes empty; optInt turns a non-numeric entry
        // into 0.
        for (int i = 0; types != null && i < types.length(); i++) {
            payTypes.add(types.optInt(i));
        }
    }

    public boolean isSuspended() {
        return suspended;
    }

    @Override
    public String toString() {
        return name + payTypes;
    }
}
