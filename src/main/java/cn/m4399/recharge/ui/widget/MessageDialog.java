/*
 * Wraps an AlertDialog.Builder whose OK button only closes the dialog; the title and message must
 * be set before show, which builds the dialog from the builder's state at that moment.
 */
package cn.m4399.recharge.ui.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A titled message with an OK button.
 */
public class MessageDialog {

    private final AlertDialog.Builder builder;

    public MessageDialog(Context context) {
        builder = new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, null);
    }

    public void setTitle(String title) {
        builder.setTitle(title);
    }

    public void setMessage(String message) {
        builder.setMessage(message);
    }

    public void show() {
        builder.show();
    }
}
