package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the pay server for the player's youbi balance, given as text such as "120.00".
 */
public class InquiryHttpRequest extends HttpRequest<String> {

    public InquiryHttpRequest(RequestParams params) {
        super("https://pay.example/pay/sdk_pay_notify.php?ac=youbi", params);
    }

    @Override
    public String parse(JSONObject reply) throws JSONException {
        if (!"success".equals(reply.optString("stat"))) {
            throw new JSONException(reply.optString("msg"));
        }
        return reply.getString("youbi");
    }
}
