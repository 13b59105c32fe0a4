/*
 * Hosts an online payment page in a full-screen dialog and turns the pages it visits into one
 * payment outcome. newInstance stores the card flag and the start URL in the arguments, which
 * onCreate and initWebView read back. PayWebViewClient checks each page that starts loading: a URL
 * containing "pay_info_display.php" reports code 4000, and one containing "ac=display" is passed
 * to onDisplayUrl. A load error reports 7001. isPayFinished limits this to one outcome and makes a
 * later cancel silent; setPayCallback must be called before any of these happen.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 处理在线充值页面。
 * <pre>
 *     在线充值页面在 dialog 中加载、显示与交互。<br />
 * </pre>
 */
public class FtnnPayWebDialog extends DialogFragment {

    private View contentView;
    private FtnnProgressDialog progressDialog;

    /**
     * True makes the dialog non-cancelable, keeps the WebView hidden and switches the progress
     * text.
     */
    private boolean isCardPay;
    private PayCallback payCallback;
    /**
     * Set once an outcome is reported. After that, further pages only close the dialog and
     * onCancel stays silent.
     */
    private boolean isPayFinished = false;

    /**
     * Use a new instance of {@code FtnnPayWebDialog} to handle different
     * payment.
     *
     * @param isCardPay
     *            Whether the payment is made by card.
     * @param url
     *            The url open in the {@code WebView} of this dialog.
     * @return <code>FtnnPayWebDialog</code>
     */
    public static FtnnPayWebDialog newInstance(boolean isCardPay, String url) {
        Bundle args = new Bundle();
        // onCreate reads this key back, and initWebView reads the "url" key.
        args.putBoolean("card_type", isCardPay);
        args.putString("url", url);

        FtnnPayWebDialog dialog = new FtnnPayWebDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Bundle data = getArguments();
        isCardPay = data.getBoolean("card_type");
        // 卡类充值时不可取消
        if (isCardPay) {
            setCancelable(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);

        initProgressDialog();
        initWebView();

        return contentView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // payCallback must already be set when the user cancels before any outcome.
        if (!isPayFinished) {
            // 中断支付
            payCallback.onCancel();
        }
    }

    public void setPayCallback(PayCallback callback) {
        this.payCallback = callback;
    }

    private void initProgressDialog() {
        progressDialog = new FtnnProgressDialog(getActivity());
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        WebView webview = (WebView) contentView.findViewById(FtnnRes.RId("pay_webview"));
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webview.setWebViewClient(new PayWebViewClient());
        // 未加载完成前不显示
        webview.setVisibility(View.INVISIBLE);
        webview.loadUrl(getArguments().getString("url"));
    }

    /**
     * 判断 url 是否包含关键字。
     */
    private boolean hasKeyword(String url, String keyword) {
        return StringUtils.hasKeyword(url, keyword);
    }

    private class PayWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            FtnnLog.d("PayWebDialog", "onPageStarted: " + url);
            // After an outcome, any further navigation is stopped and the dialog is closed again.
            if (isPayFinished) {
                view.stopLoading();
                dismiss();
            } else {
                // This check comes before the "ac=display" check, so a URL containing both
                // keywords reports 4000.
                if (hasKeyword(url, "pay_info_display.php")) {
                    view.stopLoading();
                    payCallback.onResult(
                            4000,
                            PayResult.getMessageByCode(4000));
                    dismiss();
                    isPayFinished = true;
                } else if (hasKeyword(url, "ac=display")) {
                    view.stopLoading();
                    // The dialog only passes the display URL to the caller and closes itself.
                    payCallback.onDisplayUrl(url);
                    dismiss();
                    isPayFinished = true;
                }
                // A URL that just ended the payment closed the dialog; no progress is shown for it.
                String opening = FtnnRes.RStringStr("m4399_rec_on_opening_web");
                // Card payments show a recharging message; other payments show the opening-web
                // message.
                String progressText = isCardPay ? FtnnRes.RStringStr("m4399_rec_on_recharging") : opening;
                if (!isPayFinished) progressDialog.show(progressText);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // open it.
            if (!isCardPay) {
                // Only non-card payments reveal the page after it loads; a card payment's WebView
                // stays invisible throughout.
                view.setVisibility(View.VISIBLE);
            }
            // Dismisses the progress dialog after every page, matching the show in onPageStarted.
            progressDialog.dismiss();
            view.requestFocus();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            super.onReceivedSslError(view, handler, error);
            // 证书无效时不继续加载
            handler.cancel();
        }

        // 网络错误
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error before a result ends the payment with code 7001 and the WebView's
            // description as the message.
            if (isPayFinished) return;
            payCallback.onResult(
                    7001,
                    description);
            dismiss();
            isPayFinished = true;
        }

    }

}
