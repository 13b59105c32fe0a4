/*
 * Shows a fixed help web page in a full-screen dialog fragment with no title. onCreateView
 * inflates the web layout, creates a FtnnProgressDialog and sets up the WebView. The WebView's
 * client shows the progress dialog with an opening message when a page starts and dismisses it
 * when the page finishes, so each navigation shows a loading message.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 显示帮助网页 Dialog。<br />
 */
public class FtnnHelpWebDialog extends DialogFragment {

    private View contentView;
    private FtnnProgressDialog progressDialog;

    /**
     * @return <code>FtnnHelpWebDialog</code>
     */
    public static FtnnHelpWebDialog newInstance() {
        // No arguments are needed, because the page address is fixed in initWebView.
        return new FtnnHelpWebDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog fills the whole screen with no title bar and a translucent theme.
        setStyle(STYLE_NO_TITLE,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);

        // A new progress dialog per view; page start shows it and page finish dismisses it.
        progressDialog = new FtnnProgressDialog(getActivity());

        initWebView();

        return contentView;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        WebView webview = (WebView) contentView.findViewById(FtnnRes.RId("pay_webview"));
        WebSettings webSettings = webview.getSettings();
        // Turns on JavaScript and zoom controls for the help page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // dismiss, not hide, so no window is left when the dialog closes; show() brings the
                // same dialog back when the next page starts.
                progressDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressDialog.show(FtnnRes.RStringStr("m4399_rec_on_opening_web"));
            }

        });
        // Called from onCreateView, so the page is fetched again every time the view is recreated.
        webview.loadUrl("http://my.paysite.example/help/article-pay");
    }
}
