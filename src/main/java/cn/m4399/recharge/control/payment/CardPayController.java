/*
 * Card recharge built on ResponsePay. The card number and password are added to the order params.
 * handleResponse turns the server reply into a PayResult code using both the parsed JSON and the
 * raw text. handleResult then attaches card-specific tips for codes 9001 and 7001 before the base
 * class processes the result.
 */
package cn.m4399.recharge.control.payment;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payment.base.Pay;
import cn.m4399.recharge.control.payment.base.ResponsePay;
import cn.m4399.recharge.control.strategy.impl.CardStrategy;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Recharge via card. The card number and password are sent with the order.
 * 
 */
public class CardPayController extends ResponsePay {

    public CardPayController(FragmentActivity hostActivity, int pPayId) {
        super(hostActivity, pPayId);
        // Uses CardStrategy in place of the inherited strategy.
        strategy = new CardStrategy();
    }

    @Override
    protected RequestParams buildParams(String pPayId, Order pOrder) {
        RequestParams params = super.buildParams(pPayId, pOrder);
        params.put("kastr", pOrder.getCardNumber());
        params.put("kapwd", pOrder.getCardPassword());
        return params;
    }

    @Override
    protected void handleResponse(String pResponse, JSONObject pJsonedResponse) {
        // When the JSON is null, every branch is skipped, so the result stays code 7001 with an
        // empty message.
        int code = 7001;
        String msg = "";
        // The error check looks for "msg=" in the raw response text, not in the JSON.
        boolean hasError = StringUtils.hasKeyword(pResponse, "msg=");
        if (pJsonedResponse != null) {
            // Success needs stat "success", order_stat "1" and no "msg=" in the raw text.
            if (pJsonedResponse.optString("stat").equals("success")
                    && pJsonedResponse.optString("order_stat").equals("1") && !hasError) {
                code = 9000;
                msg = messageFor(code);
            } else if (hasError && StringUtils.hasKeyword(pResponse, "card-99")) {
                code = 9001;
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
        
        // Eventually handle the result.
        handleResult(new PayResult(payId, code, msg, orderId, null));
    }
    
    @Override
    public void handleResult(PayResult pResult) {
        // Only 9001 and 7001 get extra tips; every other code passes through unchanged.
        if (pResult.getCode() == 9001) {
            pResult.setTips(RStringStr("m4399_rec_card_delay_tips"));
        } else if (pResult.getCode() == 7001) {
            pResult.setTips(RStringStr("m4399_rec_card_error_tips"));
        }
        
        super.handleResult(pResult);
    }

	/**
	 * Create a CardPayController.
	 *
	 */
	public static class CardPayFactory implements Pay.PayCreator {

		@Override
		public Pay create(FragmentActivity hostActivity, int pPayId) {
			return new CardPayController(hostActivity, pPayId);
		}
	}
}
