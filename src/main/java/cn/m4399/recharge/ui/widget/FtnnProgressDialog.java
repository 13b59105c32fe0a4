/*
 * A Dialog in the library's progress style that shows a spinner and a message. The message is kept
 * in a field because the views only exist once onCreate inflates the layout: setMessage before
 * then only stores the text, and onCreate applies it. show(CharSequence) updates the text and
 * shows the dialog, so one instance can be reused for each load. The static show builds a new
 * dialog that cannot be cancelled.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 提示正在加载的对话框。
 */
public class FtnnProgressDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView messageView;
    private CharSequence message;

    public FtnnProgressDialog(Context context) {
        super(context, FtnnRes.RStyle("m4399RecProgressDialogStyle"));
    }

    public FtnnProgressDialog(Context context, CharSequence message) {
        super(context, FtnnRes.RStyle("m4399RecProgressDialogStyle"));
        this.message = message;
        // messageView is still null at this point, so this only stores the message.
        setMessage(message);
    }

    /**
     * 显示进度条。
     */
    public static FtnnProgressDialog show(Context context, CharSequence message) {
        FtnnProgressDialog dlg = new FtnnProgressDialog(context);
        dlg.setMessage(message);
        dlg.setCancelable(false);
        dlg.show();
        return dlg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getContext()).inflate(
                FtnnRes.RLayout("m4399_progress_dialog"), null);
        progressBar = (ProgressBar) layout.findViewById(FtnnRes.RId("pgd_progress"));
        messageView = (TextView) layout.findViewById(FtnnRes.RId("pgd_message"));
        setContentView(layout);
        // Applies a message that was set before the layout existed.
        if (message != null) {
            setMessage(message);
        }
        super.onCreate(savedInstanceState);
    }

    public void setIndeterminateDrawable(Drawable d) {
        // Before onCreate, progressBar is null and the drawable is ignored.
        if (progressBar != null && d != null) {
            progressBar.setIndeterminateDrawable(d);
        }
    }

    public void setMessage(CharSequence message) {
        if (messageView != null) {
            messageView.setText(message);
        }
        this.message = message;
    }

    public void show(CharSequence message) {
        setMessage(message);
        show();
    }

}
