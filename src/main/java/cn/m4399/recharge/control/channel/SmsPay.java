/*
 * Sends the order's SMS directly through SmsManager and turns the outcome into a pay result.
 * launchSdk registers a receiver for the send report, shows a progress dialog and starts a
 * once-a-second check. The receiver's report, or the check running out, goes to onSendResult,
 * which tears both down. A sent message then waits on a Timer before the dialog closes and
 * onTimeout runs, while any other code ends the pay with a failed result. The receiver and the
 * timer post through mHandler, so their results are handled on the thread that created this
 * object.
 */
package cn.m4399.recharge.control.channel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.recharge.control.payment.base.BasePay;
import cn.m4399.recharge.control.payment.base.Pay;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 使用短信方式充值
 * 注意：要发短信必须要申请android.permission.SEND_SMS权限
 *
 */
public class SmsPay extends BasePay {

	private PendingIntent sentIntent;
	private BroadcastReceiver sentReceiver;

	private FtnnProgressDialog progressDialog;

	public SmsPay(FragmentActivity activity, int payId) {
		super(activity, payId);
	}

	@Override
	protected void launchSdk(JSONObject response) {
		// The receiver is registered before sendTextMessage so the send report broadcast is not
		// missed; onSendResult unregisters it.
		registerSendReceiver();
		SmsManager sms = SmsManager.getDefault();
		progressDialog = FtnnProgressDialog.show(activity, RStringStr("m4399_rec_on_recharging"));
		try {
			// This is queued before the send, so an exception from sendTextMessage still leaves a
			// check pending, which onSendResult then removes. With retryCount starting at 0,
			// checks run at 1 s through 11 s, and the eleventh finds retryCount at 10 and reports
			// SMS_RESULT_TIMEOUT.
			mHandler.sendEmptyMessageDelayed(CHECK_SEND_RESULT, 1000);
			sms.sendTextMessage(response.optString("phone_num"), null, response.optString("order_msg"), sentIntent, null);

		} catch (Exception e) {
			// 某些定制的ROM中，发送短信的操作会被系统拦截，
			// 应用没有异常捕获，也没有授权就截断发送过程。
			onSendResult(SMS_RESULT_UNKNOW);
			FtnnLog.w("SmsPayImpl", "An error occured when send sms, maybe system intercept it: " + e.getMessage());
		}
	}

	/**
	 * Result codes passed in arg1 of MSG_SEND_RESULT. Raw SmsManager codes other than RESULT_OK
	 * travel through the same argument unchanged.
	 */
	protected static final int SMS_RESULT_SENT = 4;
	protected static final int SMS_RESULT_TIMEOUT = 5;
	protected static final int SMS_RESULT_UNKNOW = 6;
	private static final int MSG_COUNTDOWN = 2;
	protected static final int MSG_SEND_RESULT = 1;
	private static final int CHECK_SEND_RESULT = 3;

	private int retryCount = 0;
	/**
	 * Set by the receiver or by the last check. Once it is true, a check that finds it set stops
	 * rescheduling.
	 */
	private boolean resultReceived = false;
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_RESULT:
				onSendResult(msg.arg1);
				break;
			case MSG_COUNTDOWN:
				progressDialog.dismiss();
				onTimeout();
				break;
			case CHECK_SEND_RESULT:
				if (retryCount < 10) {
					if (!resultReceived) {
						retryCount++;
						mHandler.sendEmptyMessageDelayed(CHECK_SEND_RESULT, 1000);
					}
				} else {
					resultReceived = true;
					onSendResult(SMS_RESULT_TIMEOUT);
				}
				break;

			default:
				break;
			}
			return false;
		}
	});
	/**
	 * Runs on the Timer's own thread, so it only posts MSG_COUNTDOWN and lets mHandler close the
	 * dialog on its own thread.
	 */
	private TimerTask timeoutTask = new TimerTask() {
		public void run() {
			mHandler.sendEmptyMessage(MSG_COUNTDOWN);
			timer.cancel();
		}
	};
	private Timer timer = new Timer();

	/** 结果处理 */
	private void onSendResult(int resultCode) {
		unregisterSendReceiver();
		progressDialog.dismiss();
		// Stops the pending once-a-second check so it cannot report a second, timeout result after
		// this one.
		mHandler.removeMessages(CHECK_SEND_RESULT);
		String errMessage;
		// RESULT_OK is mapped to SMS_RESULT_SENT, so a completed send does not finish the
		// pay here. It waits 3 s for the countdown that calls onTimeout.
		if (resultCode == SMS_RESULT_SENT) {
			scheduleTimeout();
		} else {
			// Timeout也归入发送失败中
			if (resultCode == SMS_RESULT_TIMEOUT) {
				errMessage = RStringStr("m4399_rec_result_send_sms_timeout");
			} else {
				errMessage = RStringStr("m4399_rec_sms_send_error");
			}
			// A failed result carries the raw code, SMS_RESULT_TIMEOUT or SMS_RESULT_UNKNOW, and
			// has no hint text.
			PayResult result = new PayResult(payId, resultCode, errMessage, orderId,null);
			handleResult(result);
		}
	}

	protected void scheduleTimeout() {
		// A TimerTask can be scheduled only once, so this timeout can run at most once per SmsPay;
		// its timer's thread ends once it ran.
		timer.schedule(timeoutTask, 3000);
	}

	public static class SmsPayFactory implements Pay.PayCreator {
		@Override
		public Pay create(FragmentActivity act, int channelId) {
			return new SmsPay(act, channelId);
		}
	}

	protected void registerSendReceiver() {
		Intent sentSMS = new Intent("SENT_SMS_ACTION");
		// With request code 0 and flags 0, an existing PendingIntent for the same action is
		// reused.
		sentIntent = PendingIntent.getBroadcast(activity, 0, sentSMS, 0);
		sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int smsResult = -1;

				switch (getResultCode()) {
				case Activity.RESULT_OK:
					// 短信Sending状态为finish，并不代表已发送到服务器
					smsResult = SMS_RESULT_SENT;
					break;

				default:
					// Any other code, such as a send error from SmsManager, is forwarded as it is
					// in arg1.
					smsResult = getResultCode();
					break;
				}
				resultReceived = true;
				mHandler.obtainMessage(MSG_SEND_RESULT, smsResult, 0).sendToTarget();
			}
		};
		IntentFilter filter = new IntentFilter("SENT_SMS_ACTION");
		activity.registerReceiver(sentReceiver, filter);
	}

	protected void unregisterSendReceiver() {
		// Skips unregistering when registerSendReceiver never ran.
		if (sentReceiver != null) {
			activity.unregisterReceiver(sentReceiver);
		}
	}

}
