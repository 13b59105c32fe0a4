/*
 * A bar that asks the server for the user's balance and shows a spinner until the answer arrives.
 * initView inflates the bar's layout and adds a rotating loading icon and a hidden balance
 * TextView to its content frame. startInquiry sends uid, token and game union through an HttpTask.
 * The answer shows either the balance, trimmed by setYoubiBalance, or a failure text; both go
 * through showBalanceText, which stops the icon and reveals the balance view before the listener
 * is told. The prefix and suffix labels are set by callers and hidden on failure.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.control.request.InquiryHttpRequest;
import cn.m4399.recharge.task.HttpTask;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 余额查询进度显示栏。
 *
 * <p/>
 * 包括余额查询的发起，和进度指示的控制。
 */
public class InquiryBar extends FrameLayout {

    private FrameLayout contentLayout;
    private TextView prefixView;
    private TextView suffixView;
    private TextView balanceView;
    private ImageView loadingIcon;

    public InquiryBar(Context context) {
        super(context);
        initView(context);
    }

    public InquiryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public InquiryBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(
                FtnnRes.RLayout("m4399_inquiry_bar"), this);

        // 创建余额查询指示的“动画”
        loadingIcon = new ImageView(getContext());
        loadingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loadingIcon.setImageResource(FtnnRes.RDrawable("m4399_small_circle"));
        // 显示“指示动画”
        contentLayout = (FrameLayout) findViewById(FtnnRes.RId("content"));
        contentLayout.addView(loadingIcon);
        Animation rotate = AnimationUtils.loadAnimation(getContext(),
                FtnnRes.RAnim("m4399_rec_loading_anim"));
        loadingIcon.startAnimation(rotate);

        prefixView = (TextView) findViewById(FtnnRes.RId("content_prefix"));
        suffixView = (TextView) findViewById(FtnnRes.RId("content_suffix"));

        initBalanceView();
    }

    /**
     * 添加“余额”显示。
     */
    private void initBalanceView() {
        // Starts as GONE, so only the spinner is visible while a query runs.
        balanceView = new TextView(getContext());
        balanceView.setGravity(Gravity.CENTER);
        balanceView.setVisibility(View.GONE);
        contentLayout.addView(balanceView);
    }

    public void setTextSize(int size) {
        if (balanceView != null) {
            // Affects only the balance text, in TextView.setTextSize's default unit of sp.
            balanceView.setTextSize(size);
        }
    }

    /**
     * Sends uid, token and gameUnion; the listener must be non-null because it is
     * called on every outcome.
     */
    public void startInquiry(String uid, String token, String gameUnion,
                             final OnInquiryFinihsedListener listener) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnion);

        new HttpTask<>(getContext(), new InquiryHttpRequest(params),
                new HttpTask.HttpCallback() {

                    @Override
                    public void onResult(boolean success, int code,
                                         String errorMsg, Object data) {
                        // The HttpTask data is cast to String, so the request must return the
                        // balance as a String.
                        handleResult(success, code, errorMsg, (String) data);
                    }

                    public void handleResult(boolean success, int code,
                                             String errorMsg, String youbi) {
                        if (success) {
                            setYoubiBalance(youbi);
                        } else {
                            showInquiryFailure();
                        }
                        // Called after the view has been updated, on success and on failure, with
                        // the untrimmed youbi value.
                        listener.onInquiryFinished(success, errorMsg, youbi);
                    }
                }).start(HttpTask.DEFAULT_MODE, FtnnRes.RStringStr("m4399_rec_fetching_youbi_balance"));

    }

    // 显示余额
    private void showBalance(String balance) {
        CharacterStyle[] span = new CharacterStyle[]{
                new ForegroundColorSpan(0xffff7f17),
                new StyleSpan(android.graphics.Typeface.BOLD)};
        SpannableStringBuilder ssb = StringUtils.sectionFormat(balance, "%1s",
                span);

        // 显示余额
        showBalanceText(ssb);
    }

    private void showInquiryFailure() {
        CharacterStyle[] span = new CharacterStyle[]{new ForegroundColorSpan(
                0xff999999)};
        SpannableStringBuilder ssb = StringUtils.sectionFormat(
                FtnnRes.RStringStr("m4399_rec_inquiry_fail"), "%1s", span);

        // On failure only the failure text remains; on success the prefix and suffix keep whatever
        // was set.
        if (prefixView != null) {
            prefixView.setVisibility(View.GONE);
        }
        if (suffixView != null) {
            suffixView.setVisibility(View.GONE);
        }
        showBalanceText(ssb);
    }

    private void showBalanceText(SpannableStringBuilder text) {
        // 隐藏旋转图标
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(View.GONE);
        // 显示余额文字
        if (balanceView != null) {
            // The cast holds because initBalanceView added balanceView to contentLayout, which is
            // a FrameLayout.
            FrameLayout.LayoutParams p = (LayoutParams) balanceView.getLayoutParams();
            // The balance view wraps its width, fills the bar's height and is centred vertically
            // with no margins.
            p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
            p.gravity = Gravity.CENTER_VERTICAL;
            p.setMargins(0, 0, 0, 0);
            balanceView.setLayoutParams(p);

            balanceView.setVisibility(View.VISIBLE);
            balanceView.setText(text);
        }
    }

    public void setInquiryPrefix(String prefix) {
        if (prefixView != null) {
            prefixView.setVisibility(View.VISIBLE);
            prefixView.setText(prefix);
        }
    }

    public void setInquirySuffix(String suffix) {
        if (suffixView != null) {
            suffixView.setVisibility(View.VISIBLE);
            suffixView.setText(suffix);
        }
    }

    /**
     * 控制符合人类习惯的乐币展示格式，去掉末尾的 “.00”。
     */
    public void setYoubiBalance(String youbi) {
        // For example, "100.00" becomes "100" and "12.50" stays as it is; a null value goes
        // straight to showBalance.
        if (youbi != null && youbi.endsWith(".00")) {
            youbi = youbi.replace(".00", "");
        }
        showBalance(youbi);
    }

    public interface OnInquiryFinihsedListener {
        /**
         * Receives the outcome of startInquiry together with the request's error message and the
         * raw balance string.
         */
        void onInquiryFinished(boolean success, String errorMsg, String youbi);
    }

}
