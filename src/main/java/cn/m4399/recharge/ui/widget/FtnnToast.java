package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.widget.Toast;

public final class FtnnToast {

    /**
     * Shows a string resource; a duration of 3500 ms or more is a long toast.
     */
    public static void showToast(Context context, int resId, int durationMillis) {
        Toast.makeText(context, resId, durationMillis >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
