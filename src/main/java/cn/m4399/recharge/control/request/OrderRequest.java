package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Asks the pay server for an order; the whole reply is the data.
 */
public class OrderRequest extends HttpRequest<JSONObject> {

    public OrderRequest(RequestParams params) {
        this("https://pay.example/pay/sdk_pay_notify.php?ac=order", params);
    }

    public OrderRequest(String url, RequestParams params) {
        super(url, params);
    }

    @Override
    public JSONObject parse(JSONObject reply) {
        return reply;
    }
}
