/*
 * Runs a pay on the pay server's web page. After the base check, requestOrder gets an order, and
 * the reply's "url" opens in a FtnnPayWebDialog with this object as its PayCallback. A direct
 * result or a cancel goes straight to handleResult. A display url is fetched, and its body goes to
 * the subclass's handleResponse as raw text and as JSON.
 */
package cn.m4399.recharge.control.payment.base;

import android.support.v4.app.FragmentActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cn.m4399.recharge.control.strategy.impl.CardStrategy;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.model.order.OrderInfo;
import cn.m4399.recharge.ui.widget.FtnnPayWebDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A pay made on the pay server's web page; the page's outcome is read back from its display url.
 */
public abstract class ResponsePay extends Pay implements PayCallback {

    public ResponsePay(FragmentActivity activity, int payId) {
        super(activity, payId);
    }

    @Override
    public boolean startPay(Order pOrder, OrderInfo pOrderInfo) {
        // A true return means the base took the pay over, as for a non-positive amount, so no
        // order is requested.
        if (super.startPay(pOrder, pOrderInfo)) {
            return true;
        }
        requestOrder(new OrderReply() {
            @Override
            public void onOrder(JSONObject reply) {
                // requestOrder has already set orderId by the time this runs. A reply without
                // "url" gives optString's empty string.
                openPayPage(reply.optString("url"));
            }
        });
        return true;
    }

    private void openPayPage(String url) {
        // The flag is true for CardStrategy and any subclass of it, whose web page cannot be
        // cancelled.
        FtnnPayWebDialog dialog = FtnnPayWebDialog.newInstance(strategy instanceof CardStrategy, url);
        dialog.setPayCallback(this);
        dialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
    }

    @Override
    public void onResult(int code, String msg) {
        handleResult(new PayResult(payId, code, msg, orderId, null));
    }

    @Override
    public void onCancel() {
        // Logs while orderId still holds this pay's order, then records the shared CANCELLED
        // result.
        onPayCancelled();
        handleResult(PayResult.CANCELLED);
    }

    @Override
    public void onDisplayUrl(String url) {
        new AsyncHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // A null body becomes "", and text that does not parse gives null JSON, so the
                // subclass always gets a string.
                String text = body == null ? "" : new String(body, StandardCharsets.UTF_8);
                JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    json = null;
                }
                handleResponse(text, json);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // A failed fetch still reaches handleResponse, with null JSON, so the subclass
                // decides the outcome in both cases.
                handleResponse(body == null ? "" : new String(body, StandardCharsets.UTF_8), null);
            }
        });
    }

    /**
     * The display url's reply, as raw text and as JSON (null when it is not JSON).
     */
    protected abstract void handleResponse(String response, JSONObject jsonedResponse);
}
