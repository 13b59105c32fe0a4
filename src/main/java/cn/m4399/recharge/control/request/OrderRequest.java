package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the pay server for an order, which a reply whose stat is not "success" refuses with the
 * server's message; the whole reply is the data. Posted to another url, the whole reply is read.
 */
public class OrderRequest extends HttpRequest<JSONObject> {

    private final boolean refusable;

    public OrderRequest(RequestParams params) {
        super("https://pay.example/pay/sdk_pay_notify.php?ac=order", params);
        refusable = true;
    }

    public OrderRequest(String url, RequestParams params) {
        super(url, params);
        refusable = false;
    }

    @Override
    public JSONObject parse(JSONObject reply) throws JSONException {
        if (refusable && !"success".equals(reply.optString("stat"))) {
            throw new JSONException(reply.optString("msg"));
        }
        return reply;
    }
}
