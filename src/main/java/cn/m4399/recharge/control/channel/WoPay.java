/*
 * Pays by SMS and then drives a captcha step. After the message is sent, a background request is
 * polled every 3 seconds until the server reports a final captcha state or a 45-second deadline
 * passes; the deadline is set at launch and covers both the send and the polling. Send reports
 * arrive through a broadcast receiver, and all timing runs as messages on a main-thread Handler
 * whose paths end in onCaptchaFinished, which reports to the confirm view and ends the pay on
 * failure. A captcha entered later goes to validateCaptcha, whose outcome reaches the confirm
 * view; onCaptchaResult then queries the order or ends the pay.
 */
package cn.m4399.recharge.control.channel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payment.base.BasePay;
import cn.m4399.recharge.control.payment.base.Pay;
import cn.m4399.recharge.core.AppContextHolder;
import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.OrderInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.concrete.confirm.SmsConfirmListener;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.Header;
import org.json.JSONObject;

/** 
 * 沃支付方式实现。 
 * 发送完短信后，轮询服务器获验证码的返回值，最多等待交易超时时间。 
 * 
 */   
public class WoPay extends BasePay {

	/**
	 * Must be set before beginPay, because launchSdk, the handler and validateCaptcha all call it
	 * without a null check.
	 */
	private SmsConfirmListener confirmView; 
	
	public void setConfirmView(SmsConfirmListener confirmView) {
		this.confirmView = confirmView;
	}

	//==============================发送短信===========================//
	
	private final String TAG = "WoPayImpl";
	
	/** 广播的Action */ 
	private final String sendSmsAction = "cn.m4399.recharge.concurrent.Action.Send_SMS";
	
	private final int MSG_COUNTDOWN = 1; 
	protected final int MSG_SEND_RESULT = 2;
	/** 轮询验证码 */
	private final int MSG_POLL_CAPTCHA = 3;
	
	/** 轮询验证码时表示失败的状态 */
	private final int RESULT_SEND_FAILED = -1;
	/**
	 * Together with RESULT_SEND_FAILED and STAT_CAPTCHA_RECEIVED, these are the stat values
	 * pollCaptcha treats as final. The values 1, 2, 4 and 7 are not final, so polling goes on.
	 */
	private final int RESULT_CAPTCHA_NOT_READY = -2;
	private final int RESULT_CAPTCHA_INVALID = -3;
	
	/** 验证码验证成功 */
	private final int STAT_CAPTCHA_SUCCESS = 4;
	/** 其他错误 */
	private final int STAT_OTHER_ERROR = 7;
	
	/**
	 * Non-final poll states; on either one, pollCaptcha submits another round.
	 */
	private final int STAT_SENT = 1;
	private final int STAT_RESEND = 2;
	/** 已收到验证码，但未验证 */
	private final int STAT_CAPTCHA_RECEIVED = 3;

	/**
	 * Points to the newest poll round. pollCaptcha reads only this one, so an older round that is
	 * still running when a new one is submitted is never read.
	 */
	private FutureTask<Integer> captchaTask;
	/**
	 * Runs the blocking captcha request off the main thread. Each poll round submits a new
	 * FutureTask. It is shut down when a captcha request ends, and made again when the next send
	 * starts polling.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(2);
	private PendingIntent sentIntent;
	private BroadcastReceiver sentReceiver;

	private final HttpStack httpStack = HttpStack.newHttpStack();
	
	/** 交易截止日期 */
	private long deadline;
	/**
	 * Added to elapsedRealtime at launch. elapsedRealtime keeps counting through sleep and is not
	 * moved by changes to the wall clock.
	 */
	private final long timeoutMillis = 45000L;
	
	public WoPay(FragmentActivity activity, int payId) {
		super(activity, payId);
	}

	@Override
	protected RequestParams buildParams(String pPayId, Order pOrder) { 
		RequestParams params = super.buildParams(pPayId, pOrder);
		// Adds the device phone number to the base order parameters.
		params.put("phone", AppContextHolder.getPhone());

		return params;
	}
	
	/**
	 * Public wrapper around the inherited startPay.
	 */
	public void beginPay(Order order, OrderInfo orderInfo) {
		startPay(order, orderInfo);
	}
	
	@Override
	protected void launchSdk(JSONObject response) {
		// 注册广播
		deadline = timeoutMillis + SystemClock.elapsedRealtime();

		// Registered before sending so the send report is not missed.
		registerSendReceiver();
		SmsManager sms = SmsManager.getDefault();

		try {
			// 发送短信
			sms.sendTextMessage(response.optString("phone_num"), null, response.optString("order_msg"), sentIntent, null);
			// The countdown starts only after sendTextMessage returns. It ticks once a second
			// until the send report arrives or the deadline passes.
			mHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
			FtnnLog.v(TAG, "############: Send sms success, target: " + response.optString("phone_num") + ", content: " + response.optString("order_msg"));
		} catch (Exception e) {
			// 某些定制的ROM中，发送短信的操作会被系统拦截，
			// 应用没有异常捕获，也没有授权就截断发送过程。
			unregisterSendReceiver();
			mHandler.removeMessages(MSG_COUNTDOWN);
			confirmView.onSmsSent(false, RStringStr("m4399_rec_sms_send_error"));
			abortPay();
		}
	}
	
	/** 验证码验证 */
	public void validateCaptcha(String captcha) {
		// Posts the same fields as the captcha poll plus the entered code, asynchronously. Its
		// handler reports only to the confirm view and never ends the pay itself.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("order", orderId);
		params.put("token", session.getToken());
		params.put("uid", session.getUid());
		params.put("game_union", RechargeSettings.getSettings().getGameUnion());
		params.put("code", captcha);
		FtnnLog.v(TAG, "https://m.paysdk.example/pay/sdk_pay_notify.php?ac=wocode");
		client.post("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=wocode", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				FtnnLog.v(TAG, "validateCaptcha, onSuccess: [ " + "statusCode=" + statusCode + ", response=" + response + "]");
				// A success callback without a JSON body is treated like a network failure, code
				// 6.
				if (response == null) {
					confirmView.onValidateResult(false, 6, RStringStr("m4399_rec_sms_validate_captcha_network_error"));
					return;
				}

				String stat = response.optString("stat", "");
				if (stat.equals("success")) {
					confirmView.onValidateResult(true, STAT_CAPTCHA_SUCCESS, RStringStr("m4399_rec_sms_validate_captcha_success"));
				} else {
					String errTip;
					// A missing or null error_msg falls back to the generic failure text.
					if (response.isNull("error_msg")) { 
						errTip = RStringStr("m4399_rec_sms_validate_captcha_failed");
					} else {
						errTip = response.optString("error_msg", "");
					}
					// Server code 604 maps to confirm code 5 with the captcha error tip and drops
					// the server's message. Every other failure passes errTip with
					// STAT_OTHER_ERROR.
					if (!response.isNull("code") && response.optInt("code", 0) == 604) {
						confirmView.onValidateResult(false, 5, RStringStr("m4399_rec_sms_captcha_error_tip"));
					} else {
						confirmView.onValidateResult(false, STAT_OTHER_ERROR, errTip);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
				FtnnLog.v(TAG, "validateCaptcha, onFailure: [ " + "statusCode=" + statusCode + ", response=" + response + "]");
				confirmView.onValidateResult(false, 6, RStringStr("m4399_rec_sms_validate_captcha_network_error"));
			}

			// 收到 HTML 的服务器回应
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				FtnnLog.v(TAG, "validateCaptcha, onFailure: [ " + "statusCode=" + statusCode + ", response=" + responseBody + "]");
				confirmView.onValidateResult(false, 6, RStringStr("m4399_rec_sms_validate_captcha_network_error"));
			}
		});
	}

	/**
	 * Only STAT_OTHER_ERROR ends the pay, with code 6002. Other failure codes, such as 5 and 6
	 * from validateCaptcha, return without a result, so the pay stays open.
	 */
	public void onCaptchaResult(boolean success, int errCode, String errMsg) {
		if (success) {
			queryOrder();
		} else {
			if (errCode == STAT_OTHER_ERROR) {
				String hintText = RStringStr("m4399_rec_sms_hint_prefix") + ChannelManager.getOrderConfig(payId).info.smsHint;
				PayResult result = new PayResult(payId, 6002, errMsg, orderId,hintText);
				handleResult(result);
			}
		}
	}
	
	/** 向用户提示结果 */
	private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) { 
			case MSG_COUNTDOWN: 
				onCountdown();
				break;
			case MSG_SEND_RESULT:
				handleSendResult(msg.arg1);
				break;
			case MSG_POLL_CAPTCHA:
				pollCaptcha();
				break;
			default:
				break;
			}
			return false;
		}

		// Each tick refreshes the sending display. Once elapsedRealtime reaches deadline with no
		// send report, the send counts as timed out.
		private void onCountdown() {
			FtnnLog.v(TAG, deadline + ", " + SystemClock.elapsedRealtime());
			if (deadline > SystemClock.elapsedRealtime()) {
				confirmView.showSending(); 
				mHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
			} else {
				onSendFinished(false, RStringStr("m4399_rec_result_send_sms_timeout"));
			}
		}

		private void handleSendResult(int resultCode) {
			// SmsManager reports Activity.RESULT_OK for a sent message. Any other code counts as a
			// failed send.
			boolean success = resultCode == Activity.RESULT_OK;
			if (success) {
				onSendFinished(true, "");
			} else {
				onSendFinished(false, RStringStr("m4399_rec_sms_send_error"));
			}
		}

		// Unregistering first keeps a late broadcast from posting a second send result.
		private void onSendFinished(boolean success, String error) {
			// 立刻取消广播接收器
			unregisterSendReceiver();
			mHandler.removeMessages(MSG_COUNTDOWN);

			if (success) {
				FtnnLog.v(TAG, "Send Sms Finished and then poll the captcha");
				// An earlier onCaptchaFinished shut the executor down, so a repeated send needs a
				// new pool.
				if (executor.isShutdown()) {
					executor = Executors.newFixedThreadPool(2);
				}
				captchaTask = new FutureTask<Integer>(captchaCallable);
				executor.execute(captchaTask);
				// The first poll check runs 3 s after this round is submitted.
				mHandler.sendEmptyMessageDelayed(MSG_POLL_CAPTCHA, 3000);
			} else {
				onCaptchaFinished(success, error);
			}
		}

		private void pollCaptcha() {
			FtnnLog.v(TAG, deadline + ", " + SystemClock.elapsedRealtime());
			if (deadline > SystemClock.elapsedRealtime()) {
				// 检查任务返回值
				if (captchaTask.isDone()) {
					// Stays 0 when get throws, for example when the request threw. Because 0 is
					// not final, the next round runs.
					int result = 0;
					try {
						result = captchaTask.get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
					// 本轮已得到最终状态
					if (result == STAT_CAPTCHA_RECEIVED || result == RESULT_SEND_FAILED || result == RESULT_CAPTCHA_NOT_READY || result == RESULT_CAPTCHA_INVALID) {
						// Only STAT_CAPTCHA_RECEIVED reports success; the three negative codes all
						// report the same failure text.
						if (result == STAT_CAPTCHA_RECEIVED) {
							onCaptchaFinished(true, RStringStr("m4399_rec_sms_get_captcha_success"));
							return;
						} else {
							onCaptchaFinished(false, RStringStr("m4399_rec_sms_get_captcha_failed"));
							return;
						}
					}
				}
				// Reached for unfinished rounds and for non-final states such as STAT_SENT or
				// STAT_OTHER_ERROR.
				confirmView.showSending();

				captchaTask = new FutureTask<Integer>(captchaCallable);
				executor.execute(captchaTask);
				mHandler.sendEmptyMessageDelayed(MSG_POLL_CAPTCHA, 3000);
			} else {
				// The deadline set in launchSdk bounds the whole wait, so time spent sending
				// shortens the polling.
				onCaptchaFinished(false, RStringStr("m4399_rec_sms_get_captcha_timeout"));
			}
		}

		private void onCaptchaFinished(boolean success, String error) {
			// Removing pending rounds keeps a later poll from reporting a second result; no round
			// follows until the next send, so the executor's threads end.
			mHandler.removeMessages(MSG_POLL_CAPTCHA);
			executor.shutdown();
			confirmView.onSmsSent(success, error);

			// 失败时直接显示错误信息
			if (!success) {
				// Failures, including send errors and timeouts, end the pay with code 6002 and the
				// channel's SMS hint. On success the pay waits for validateCaptcha.
				String hintText = RStringStr("m4399_rec_sms_hint_prefix") + ChannelManager.getOrderConfig(payId).info.smsHint;
				PayResult result = new PayResult(payId, 6002, error, orderId,hintText);
				handleResult(result);
			}
		}
	});

	/**
	 * Runs on an executor thread. Any exception from the request surfaces as an ExecutionException
	 * in pollCaptcha.
	 */
	private Callable<Integer> captchaCallable = new Callable<Integer>() {

		@Override
		public Integer call() throws Exception {
			return requestCaptcha();
		}

		// Sends the order, token, uid and game union without a code, and blocks until the stack
		// returns.
		public Integer requestCaptcha() throws Exception {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("order", orderId);
			params.put("token", session.getToken());
			params.put("uid", session.getUid());
			params.put("game_union", RechargeSettings.getSettings().getGameUnion());

			JSONObject response = httpStack.performRequest("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=wocode", params);
			FtnnLog.v(TAG, "Get captcha finished: " + "https://m.paysdk.example/pay/sdk_pay_notify.php?ac=wocode" + "\n" + response);
			return parseStat(response);
		}

		private Integer parseStat(JSONObject response) {
			// 返回值异常
			if (response == null) {
				return STAT_SENT;
			} else {
				// A null response or a missing stat yields STAT_SENT. That is not final, so
				// polling continues until the deadline.
				return response.optInt("stat", STAT_SENT);
			}
		}
	};

	public void registerSendReceiver() {
		Context context = AppContextHolder.getAppContext();
		Intent sentSMS = new Intent(sendSmsAction);
		// The PendingIntent is made from the activity, while the receiver is registered on the
		// application context, which unregisterSendReceiver also uses.
		sentIntent = PendingIntent.getBroadcast(activity, 0, sentSMS, 0);
		sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent){
				// Forwards the raw result code; handleSendResult decides on the main looper
				// whether it counts as a success.
				mHandler.obtainMessage(MSG_SEND_RESULT, getResultCode(), 0).sendToTarget();
			}
		};
		IntentFilter filter = new IntentFilter(sendSmsAction);
		context.registerReceiver(sentReceiver, filter);
	}

	public void unregisterSendReceiver() {
		if (sentReceiver != null) {
			AppContextHolder.getAppContext().unregisterReceiver(sentReceiver);
			// Clearing the field makes a repeated call a no-op.
			sentReceiver = null;
		}
	}

	public static class WoPayFactory implements Pay.PayCreator {
		@Override
		public Pay create(FragmentActivity act, int channelId) {
			return createPay(act, channelId);
		}
		
		/**
		 * Returns the concrete type so a caller can reach setConfirmView and beginPay without a
		 * cast.
		 */
		public WoPay createPay(FragmentActivity act, int channelId) {
			return new WoPay(act, channelId);
		}
	}
}
