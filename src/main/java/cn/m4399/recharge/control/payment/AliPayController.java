/*
 * Pays through the Alipay SDK in three steps. startPay first lets the base Pay handle the request;
 * if the base does not, it posts an order request that carries the game name as "body". On
 * success, the returned order id is kept in orderId, and the server's "params" and "sign" are
 * joined into one signed order string. PayTask.pay runs on a new worker thread, and its raw result
 * string comes back through mHandler. There parseResult reads resultStatus and memo, and only
 * status 6001 is treated as a cancellation.
 */
package cn.m4399.recharge.control.payment;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.task.HttpTask;
import cn.m4399.recharge.task.HttpTask.HttpCallback;
import cn.m4399.recharge.control.payment.base.Pay;
import cn.m4399.recharge.control.request.OrderRequest;
import cn.m4399.recharge.control.strategy.impl.DefaultStrategy;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.OrderInfo;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Payment via the Alipay SDK.
 * 
 */
public class AliPayController extends Pay {


	/**
	 * Maps Alipay resultStatus codes to string resource names. parseResult uses one of these only
	 * when the memo is empty; any code not listed here falls back to
	 * "m4399_rec_result_failed_pay_online".
	 */
	static SparseArray<String> resultMessages = new SparseArray<String>();
	static  {
		resultMessages.put(9000, "m4399_rec_result_success");
		resultMessages.put(8000, "m4399_rec_result_inquriying_result");
		resultMessages.put(4000, "m4399_rec_result_system_abnormal");
		resultMessages.put(4001, "m4399_rec_result_error_data");
		resultMessages.put(6001, "m4399_rec_result_user_canclled");
	}
    public AliPayController(FragmentActivity hostActivity, int pPayId) {
        super(hostActivity, pPayId);
        strategy = new DefaultStrategy();
    }

    @Override
    protected RequestParams buildParams(String pPayId, Order pOrder) {
        RequestParams params = super.buildParams(pPayId, pOrder);
        // Adds the game name from the global settings as the order "body", on top of the base
        // order params.
        params.put("body", RechargeSettings.getSettings().getGameName());
        return params;
    }

    @Override
    public boolean startPay(Order pOrder, OrderInfo pOrderInfo) {
        // A true result from the base class means it already handled this payment, so no order is
        // requested here.
        if (super.startPay(pOrder, pOrderInfo)) {
            return true;
        }

        RequestParams params = buildParams(String.valueOf(payId), order);
        new HttpTask<>(activity, new OrderRequest(params),
                new HttpCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean pSuccess, int pStat, String pMsg,
                            JSONObject pData) {
                        // Both the success flag and a non-null payload are required. Otherwise
                        // only the server message is shown and the SDK is never launched.
                        if (pSuccess && pData != null) {
                            orderId = pData.optString("order");
                            onOrderCreated();

                            launchSdk(pData);
                        } else {
                            showOrderError(pMsg);
                        }
                    }
                }).showLoading(RStringStr("m4399_rec_on_processing"));
        // Returns true as soon as the request is queued. The real outcome arrives later through
        // the callback and mHandler.
        return true;
    }

    protected void launchSdk(JSONObject pData) {

        String orderString = buildSignedOrder(pData);
        // PayTask.pay blocks until the Alipay flow ends, so it runs on a separate thread instead
        // of the caller's.
        new Thread(new AliPayTask(orderString)).start();
    }

    /**
     * Example: params a=1 and sign x+y give a=1&sign="x%2By"&sign_type="RSA". If encoding throws,
     * the raw sign is used unchanged.
     */
    private String buildSignedOrder(JSONObject pData) {
        String params = pData.optString("params");
        String sign = pData.optString("sign");
        try {
            sign = URLEncoder.encode(sign, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String signType = "sign_type=\"RSA\"";
        return new StringBuilder(params).append("&sign=").append("\"").append(sign)
                .append("\"").append("&").append(signType).toString();
    }

    private class AliPayTask implements Runnable {
        private String signedOrder;

        public AliPayTask(String pSignedOrder) {
            signedOrder = pSignedOrder;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(activity);
            FtnnLog.v("AliPayImpl", "Alipay SDK Version: " + alipay.getVersion());
            String result = alipay.pay(signedOrder);
            // Posts the raw result as message 1 to mHandler, which runs the callback on the thread
            // whose Looper created the controller.
            Message msg = mHandler.obtainMessage(1, result);
            msg.sendToTarget();
        }
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    onResult((String) message.obj);
                    break;
            }
            return false;
        }
        
        /**
         * Dispatches the result that Alipay gave back.
         * 
         * @param result
         *            the result string from PayTask.pay
         */
        private synchronized void onResult(String result) {
            PayResult payResult = parseResult(result);
            // Every code other than 6001, including failure codes such as 4000, goes to
            // onPayFinished. Only 6001 ends in onPayCancelled followed by PayResult.CANCELLED.
            if (payResult.getCode() != 6001) {
                AliPayController.this.onPayFinished();
            } else {
                AliPayController.this.onPayCancelled();
                AliPayController.this.handleResult(PayResult.CANCELLED);
            }
        }
    });

    private PayResult parseResult(String result) {
        FtnnLog.d("AliPayImpl", result);
        // The result is read as resultStatus={code};memo={text}. For example,
        // resultStatus={9000};memo={} gives code 9000, an empty memo, and the message from the
        // 9000 resource. A status that is missing or not a number becomes 7020.
        String status = StringUtils.extractSubstring(result, "resultStatus=\\{", "\\}");
        int code = StringUtils.str2Int(status, 7020);
        String msg = StringUtils.extractSubstring(result, "\\};memo=\\{", "\\}");
        if (StringUtils.isEmpty(msg)) {
            msg = RStringStr(resultMessages.get(code, "m4399_rec_result_failed_pay_online"));
        }
        // The result carries the payId of this controller and the orderId saved when the order was
        // created.
        return new PayResult(payId, code, msg, orderId, null);
    }


	/**
	 * Create a AliPayController.
	 *
	 */
	public static class AliPayFactory implements Pay.PayCreator {

		@Override
		public Pay create(FragmentActivity hostActivity, int pPayId) {
			return new AliPayController(hostActivity, pPayId);
		}
	}
}
