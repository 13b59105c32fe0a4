/*
 * Evaluates the server reply for direct payments and turns it into a single PayResult for the base
 * handleResult. The raw text is checked for "msg=" as an error marker, while stat and order_stat
 * are read from the parsed JSON. BankPayController inherits this logic.
 */
package cn.m4399.recharge.control.payment;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payment.base.Pay;
import cn.m4399.recharge.control.payment.base.ResponsePay;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Direct payment controller that evaluates the server response.
 * 
 */
public class DirectPayController extends ResponsePay {

    public DirectPayController(FragmentActivity hostActivity, int pPayId) {
        super(hostActivity, pPayId);
    }

    @Override
    protected void handleResponse(String pResponse, JSONObject pJsonedResponse) {
        int code = 7001;
        String msg = "";
        boolean hasError = StringUtils.hasKeyword(pResponse, "msg=");
        // Unlike CardPayController, a reply that cannot be parsed still gets the standard 7001
        // message instead of an empty one.
        if (pJsonedResponse == null) {
            msg = messageFor(code);
        } else {
            if (pJsonedResponse.optString("stat").equals("success")
                    && pJsonedResponse.optString("order_stat").equals("1") && !hasError) {
                code = 9000;
                msg = messageFor(code);
            } else if (hasError) {
                if (pJsonedResponse.has("msg") && !pJsonedResponse.isNull("msg")) {
                    msg = pJsonedResponse.optString("msg");
                } else {
                    msg = messageFor(7001);
                }
            } else {
                // A reply that is neither a success nor an error gives code 0 with an empty
                // message.
                code = 0;
            }
        }

        handleResult(new PayResult(payId, code, msg, orderId, null));
    }

	/**
	 * Create a DirectPayController.
	 */
	public static class DirectPayFactory implements Pay.PayCreator {

		@Override
		public Pay create(FragmentActivity hostActivity, int pPayId) {
			return new DirectPayController(hostActivity, pPayId);
		}
	}
}
