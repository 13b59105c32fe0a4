/*
 * Stand-in for the WeChat SDK's factory (stubs/), not the provider's code. Its API takes a
 * request only once an app id is registered and the request names a prepay id, partner and
 * sign; it then plays the WeChat app and the game's entry activity, which forward the app's
 * answer as the local broadcast <package>.ACTION.WX_PAY_RESULT with errCode and errStr. The answer
 * is unpaid (-1) unless a test's own call sets the next one.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    private static int nextErrCode = -1;
    private static String nextErrStr;

    /** For tests: the answer of the next pay, as the player's choice in the app. */
    public static void setNextAnswer(int errCode, String errStr) {
        nextErrCode = errCode;
        nextErrStr = errStr;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = TextUtils.isEmpty(id) ? null : id;
                return registered != null;
            }

            @Override
            public boolean sendReq(PayReq request) {
                if (registered == null || !registered.equals(request.appId)
                        || TextUtils.isEmpty(request.prepayId) || TextUtils.isEmpty(request.partnerId)
                        || TextUtils.isEmpty(request.sign)) {
                    return false;
                }
                final Intent answer = new Intent(context.getPackageName() + ".ACTION.WX_PAY_RESULT")
                        .putExtra("errCode", nextErrCode).putExtra("errStr", nextErrStr);
                nextErrCode = -1;
                nextErrStr = null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(answer);
                    }
                });
                return true;
            }
        };
    }
}
