/*
 * Starts SMS billing through the SMSPaycode SDK and turns the SDK's billing callback into this
 * pay's result. launchSdk sets up the SDK singleton from the order response and places the order
 * with this object as listener. The SDK later calls onBillingFinish, which queries the order
 * status, reports a cancellation or builds a failed result with the SDK's reason text.
 */
package cn.m4399.recharge.control.channel;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.recharge.control.payment.base.BasePay;
import cn.m4399.recharge.control.payment.base.Pay;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.HashMap;

import org.json.JSONObject;

import sms.purchasesdk.cartoon.OnSMSPaycodeListener;
import sms.purchasesdk.cartoon.SMSPaycode;

/**
 * 中国移动充值实现
 */

public class CmPay extends BasePay implements OnSMSPaycodeListener {

	/**
	 * Holds the SDK singleton once launchSdk has run; it is null before that.
	 */
	public SMSPaycode smsPaycode;

	public CmPay(FragmentActivity activity, int payId) {
		super(activity, payId);

	}
	
	@Override
	protected void launchSdk(JSONObject response) {
		smsPaycode = SMSPaycode.getInstance();
		smsPaycode.setAppInfo(response.optString("appid"), response.optString("appkey"));

		try {
			// substring(2, 18) takes the 16 characters at index 2 to 17 of the order. An order
			// shorter than 18 characters, including the "0" default, throws here; the toast below
			// tells why and the order is dropped.
			smsPaycode.smsOrder(activity,response.optString("paycode"),this,response.optString("order","0").substring(2,18));
		} catch (Exception e) {
			e.printStackTrace();
			String toastText = FtnnRes.RStringStr("m4399_rec_sms_yidong_smsorder_error") + ": " + e.getMessage();
			Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
			abortPay();
		}
	}

	@Override
	public void onBillingFinish(int code, HashMap billingResult) {
		FtnnLog.v("CMPayImpl", "Billing finish: {code: " + code + ", billingResult: " + billingResult + "}");

		// Code 1001 with a non-null result map leads to an order query. With a null map nothing is
		// reported, so the pay neither finishes nor aborts here.
		if (1001 == code) {
			if (billingResult != null) {
				FtnnLog.d("CMPayImpl", SMSPaycode.getDescription(code) + ", " + billingResult.toString());
				// 订单状态查询
				queryOrder();
			}
		} else if (1201 == code) {
			handleResult(PayResult.CANCELLED);
		} else {
			// Any other code becomes a failed result that carries the SDK's reason for that code
			// and the channel's SMS hint.
			String hintText =  RStringStr("m4399_rec_sms_hint_prefix") + channelInfo.info.smsHint;
			PayResult result = new PayResult(payId, code, SMSPaycode.getReason(code), orderId,hintText);
			handleResult(result);
		}
	}

	public static class CmPayFactory implements Pay.PayCreator {

		@Override
		public Pay create(FragmentActivity act, int channelId) {
			return new CmPay(act, channelId);
		}
	}
}
