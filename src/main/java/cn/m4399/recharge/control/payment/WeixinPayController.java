/*
 * Pays through Weixin. startPay creates the order, and launchWxPay builds a PayReq from the reply,
 * registers the app id and sends the request. Only after a successful send does the controller
 * listen for a local broadcast named after the host package. The receiver wraps errCode and errStr
 * in a WxPayResult and posts it to mHandler. The handler unregisters the receiver and maps 0 to
 * finished, -2 to cancelled, and anything else to a 6002 failure.
 */
package cn.m4399.recharge.control.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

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
import cn.m4399.recharge.utils.common.FtnnRes;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Weixin payment.
 * 
 */
public class WeixinPayController extends Pay {
    private final String resultAction;
    private final int resultMessageId = 1;
    private LocalBroadcastManager broadcastManager;

    public WeixinPayController(FragmentActivity hostActivity, int pPayId) {
        super(hostActivity, pPayId);
        strategy = new DefaultStrategy();
        // For package com.game the action is com.game.ACTION.WX_PAY_RESULT. The result must be
        // broadcast with exactly this action through LocalBroadcastManager.
        resultAction = new StringBuilder(hostActivity.getPackageName()).append(".ACTION.WX_PAY_RESULT").toString();
        // LocalBroadcastManager is obtained from the application context, so the same manager is
        // used for registering and unregistering the receiver.
        broadcastManager = LocalBroadcastManager.getInstance(hostActivity.getApplicationContext());
    }

    @Override
    public boolean startPay(Order pOrder, OrderInfo pGameOrderInfo) {
        if (super.startPay(pOrder, pGameOrderInfo)) {
            return true;
        }

        RequestParams params = buildParams(String.valueOf(payId), order);
        new HttpTask<>(activity, new OrderRequest(params),
                new HttpCallback<JSONObject>() {

                    @Override
                    public void onResponse(boolean pSuccess, int pStat, String pMsg,
                            JSONObject pData) {
                        if (pSuccess && pData != null) {
                            orderId = pData.optString("order");
                            onOrderCreated();

                            launchWxPay(pData);
                        } else {
                            showOrderError(pMsg);
                        }
                    }
                }).showLoading(RStringStr("m4399_rec_on_processing"));

        return true;
    }

    protected void launchWxPay(JSONObject pData) {
        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, null);

        PayReq request = new PayReq();
        // A missing field becomes an empty string, except that package defaults to "Sign=WXPay".
        // The timestamp is read as an int and becomes "0" when it is absent.
        request.appId = pData.optString("appid", "");
        request.partnerId = pData.optString("partnerid", "");
        request.packageValue = pData.optString("package", "Sign=WXPay");
        request.prepayId = pData.optString("prepayid", "");
        request.nonceStr = pData.optString("noncestr", "");
        request.timeStamp = String.valueOf(pData.optInt("timestamp", 0));
        request.sign = pData.optString("sign", "");

        String wxErr = FtnnRes.RStringStr("m4399_rec_wx_pay_failed");
        // One failure result with code 6002 is built up front and reused by both failure paths,
        // with only its message changed.
        PayResult failure = new PayResult(payId, 6002, wxErr, orderId,
                null);

        // If registering the app id fails, no request is sent and no receiver is registered.
        if (!wxApi.registerApp(pData.optString("appid", ""))) {
            handleResult(failure);
            return;
        }

        if (!wxApi.sendReq(request)) {
            wxErr = FtnnRes.RStringStr("m4399_rec_wx_pay_failed_start_error");
            failure.setMsg(wxErr);
            handleResult(failure);
        } else {
            // The receiver is registered only after sendReq succeeds, so a failed launch leaves
            // nothing listening.
            registerResultReceiver();
        }
    }

    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(this.resultAction);
        broadcastManager.registerReceiver(resultReceiver, filter);

        FtnnLog.v("RechargeSDK", "Start receiver to listen: " + resultAction);
    }

    private void unregisterResultReceiver() {
        broadcastManager.unregisterReceiver(resultReceiver);
        // The field is cleared after unregistering, so each controller's receiver handles a single
        // payment result.
        resultReceiver = null;
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case resultMessageId:
                    // The receiver is unregistered before the outcome is dispatched, whichever
                    // branch follows.
                    unregisterResultReceiver();

                    WxPayResult result = (WxPayResult) msg.obj;
                    // Mapping: errCode 0 calls onPayFinished, -2 calls onPayCancelled followed by
                    // PayResult.CANCELLED, and every other value becomes a 6002 failure.
                    if (0 == result.errCode) {
                        // Success
                        onPayFinished();
                    } else if (-2 == result.errCode) {
                        // cancelled
                        onPayCancelled();
                        handleResult(PayResult.CANCELLED);
                    } else {
                        // failed
                        String formattedMsg = TextUtils.isEmpty(result.errMsg) ? FtnnRes
                                .RStringStr("m4399_rec_wx_pay_failed") : result.errMsg;
                        // An empty errStr is replaced by the generic Weixin failure text.
                        PayResult payResult = new PayResult(payId, 6002,
                                formattedMsg, orderId, null);

                        handleResult(payResult);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Carries the broadcast's error code and message from the receiver to the handler.
     */
    private final class WxPayResult {
        public int errCode;
        public String errMsg;

        public WxPayResult(int pErrCode, String pErrMsg) {
            errCode = pErrCode;
            errMsg = pErrMsg;
        }
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WeixinPayController.this.resultAction.equals(intent.getAction())) {
                // A broadcast without errCode gets -1, which the handler treats as a 6002 failure.
                WxPayResult result = new WxPayResult(intent.getIntExtra("errCode", -1),
                        intent.getStringExtra("errStr"));

                // The result goes through mHandler, so unregistering happens in the handler rather
                // than inside this onReceive.
                mHandler.obtainMessage(resultMessageId, result).sendToTarget();
            }
        }
    };

	/**
	 * Create a WeixinPayController.
	 *
	 */
	public static class WeixinPayFactory implements Pay.PayCreator {

		@Override
		public Pay create(FragmentActivity hostActivity, int pPayId) {
			return new WeixinPayController(hostActivity, pPayId);
		}
	}
}
