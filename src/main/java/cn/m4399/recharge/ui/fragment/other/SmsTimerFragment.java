/*
 * Runs the countdown of an SMS payment and polls the pay status while it lasts. initData takes the
 * time limit from the pay type's OrderConfig and the order id from the "porder" argument. onStart
 * starts an SmsCountdownTimer for the time left and onStop cancels it; each tick sends one status
 * query, takes a second off remainingMillis and redraws the label. The first result goes through
 * report: a confirmed success (9000), a failed query (7003) or the timer running out (9002).
 * report marks the countdown finished, cancels the timer and passes the PayResult to the listener
 * given by setCallback.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.model.OrderConfig;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayResultListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 短信计费倒计时控制。
 *
 * <pre>
 *     倒计时中 | 每秒刷新倒计时文案，并轮询查询充值状态。
 *     倒计时完成 | 通知超时结果。
 * </pre>
 */
public class SmsTimerFragment extends BaseFragment {

    private OrderConfig orderConfig;
    private int payType;
    private PayResultListener callback;

    /**
     * A new timer is built on each onStart from remainingMillis, because restarting an old
     * CountDownTimer would begin again from its full length.
     */
    private SmsCountdownTimer timer;
    private long totalMillis;
    /**
     * Lowered by 1000 on each tick. It keeps its value across onStop, so a later onStart resumes
     * from it.
     */
    private long remainingMillis;
    private String porder;
    /** Set by the first result; the countdown then reports nothing more. */
    private boolean finished;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_duanxin_timer"), container, false);

        refreshViews();

        return rootView;
    }

    @Override
    protected void initData() {
        payType = getPayType();
        orderConfig = ChannelManager.getOrderConfig(payType);
        porder = getArguments().getString("porder");
        // For example, countdownSeconds 30 gives 30000 ms; a value of 0 falls back to 15000 ms
        // below.
        totalMillis = orderConfig.info.countdownSeconds * 1000;

        if (totalMillis == 0) {
            totalMillis = 15 * 1000;
        }
        remainingMillis = totalMillis;
    }

    protected void refreshViews() {
        showTitle();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each onStart goes on with the time left, until a result has ended the countdown.
        if (finished) return;
        // If the fragment stopped with 20000 ms left, the new timer runs for 20000 ms and ticks
        // every second.
        timer = new SmsCountdownTimer(remainingMillis, 1000);
        timer.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // remainingMillis is left as it is, so polling only pauses while the fragment is stopped.
        timer.cancel();
    }

    public void setCallback(PayResultListener callback) {
        // Must be set before the first result arrives, because report calls it without a null
        // check.
        this.callback = callback;
    }

    private void showTitle() {
        TextView sdkTitle = (TextView) findView("sdk_title");
        if (sdkTitle != null) {
            sdkTitle.setText(orderConfig.info.title);
        }
    }

    private void updateCountdownText() {
        TextView timerView = (TextView) findView("left_time_text");
        if (timerView != null && isCountingDown()) {
            timerView.setVisibility(View.VISIBLE);
            // Uses integer division; for example, 14000 ms shows "14".
            String seconds = String.valueOf(remainingMillis / 1000);
            CharacterStyle[] styles = new CharacterStyle[]
                    {new ForegroundColorSpan(0xffff7f17)};
            timerView.setText(
                    StringUtils.sectionFormat(seconds, RStringStr("m4399_rec_duanxin_timer"),
                            styles));
        }
    }

    private boolean isCountingDown() {
        // Depends only on the total limit, not on the time left.
        return totalMillis > 1;
    }

    /**
     * 向服务器查询充值状态。
     */
    private void inquiryPayResult() {
        // A new client is made on every tick, so queries can overlap. Replies that arrive after
        // the countdown has ended are dropped by report.
        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://m.paysite.example/pay/sdk_pay_notify.php?ac=display&porder=" + porder;
        FtnnLog.v("SmsTimerFragment", "inquiryPayResult, url: " + url);

        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v("SmsTimerFragment", "inquiryPayResult, onSuccess: [ statusCode=" + statusCode
                        + ", response=" + response + "]");
                // A success callback with no JSON body counts as a failed query.
                if (response == null) {
                    notifyInquiryFailure();
                } else {
                    handleInquiryResult(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.v("SmsTimerFragment", "inquiryPayResult, onFailure: [ statusCode=" + statusCode
                        + ", errorResponse=" + errorResponse + "]");
                // A single failed query ends the whole countdown with 7003, not just this poll.
                notifyInquiryFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v("SmsTimerFragment", "inquiryPayResult, onFailure: [ statusCode=" + statusCode
                        + ", responseString=" + responseString + "]");

                notifyInquiryFailure();
            }
        });
    }

    /**
     * 处理“查询充值状态”
     */
    private void handleInquiryResult(JSONObject json) {
        // Success needs upstat 1, order_stat "1" and stat "success"; any other reply is ignored
        // and polling continues. optString returns "" for a missing key, so the equals calls do
        // not throw.
        if (json.optInt("upstat") == 1) {
            String orderStat = json.optString("order_stat");
            String stat = json.optString("stat");
            boolean succeed = orderStat.equals("1") && stat.equals("success");
            if (succeed) {
                // report cancels the timer, so onFinish does not also report the 9002 timeout.
                PayResult payResult = new PayResult(payType, 9000, getResultMessage(9000),
                        porder, null);
                report(payResult);
            }
        }
    }

    /**
     * 向用户通知“查询充值状态”失败的消息。
     */
    private void notifyInquiryFailure() {
        PayResult payResult = new PayResult(payType, 7003, getResultMessage(7003),
                porder, buildSmsHint());
        report(payResult);
    }

    /** Only the first result of a countdown is told; it also ends the countdown. */
    private void report(PayResult payResult) {
        // onFinish, and replies still in flight, find finished already set and are dropped.
        if (finished) return;
        finished = true;
        timer.cancel();
        callback.onResult(payResult);
    }

    private String buildSmsHint() {
        // The result of this is attached to the 7003 and 9002 results.
        return RStringStr("m4399_rec_sms_hint_prefix") + orderConfig.info.smsHint;
    }

    private class SmsCountdownTimer extends CountDownTimer {

        public SmsCountdownTimer(long totalMillis, long interval) {
            super(totalMillis, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The tick uses its own counter instead of millisUntilFinished. Once the counter
            // reaches 0, no more queries are sent; for example, a 15000 ms limit allows at most 15
            // queries across all restarts.
            if (remainingMillis > 0) {
                inquiryPayResult();

                remainingMillis -= 1000;

                updateCountdownText();
            }
        }

        @Override
        public void onFinish() {
            // Reached only if the timer was not cancelled by an earlier result.
            PayResult payResult = new PayResult(payType, 9002, getResultMessage(9002),
                    porder, buildSmsHint());
            report(payResult);
        }
    }
}
