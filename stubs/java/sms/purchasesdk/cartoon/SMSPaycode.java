/*
 * Stand-in for the China Mobile SMS billing SDK (stubs/), not the provider's code. An order
 * needs the app info, a paycode and a 16-character trade id; it answers on the main thread with
 * a failure (1214) unless a test's own call sets the next code. 1001 is a bill paid, 1201 a bill
 * the player cancelled.
 */
package sms.purchasesdk.cartoon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

public class SMSPaycode {

    private static final SMSPaycode INSTANCE = new SMSPaycode();
    private static int nextCode = 1214;

    private String appId;
    private String appKey;

    /** For tests: the code the next order answers with. */
    public static void setNextCode(int code) {
        nextCode = code;
    }

    public static SMSPaycode getInstance() {
        return INSTANCE;
    }

    public void setAppInfo(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void smsOrder(Context context, String paycode, final OnSMSPaycodeListener listener,
                         String tradeId) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            throw new IllegalStateException("app info not set");
        }
        if (TextUtils.isEmpty(paycode) || tradeId == null || tradeId.length() != 16) {
            throw new IllegalArgumentException("bad paycode or trade id");
        }
        final int code = nextCode;
        nextCode = 1214;
        final HashMap<String, String> billing = new HashMap<String, String>();
        billing.put("Paycode", paycode);
        billing.put("TradeID", tradeId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingFinish(code, code == 1001 ? billing : null);
            }
        });
    }

    public static String getDescription(int code) {
        return getReason(code);
    }

    public static String getReason(int code) {
        switch (code) {
            case 1001:
                return "order paid";
            case 1201:
                return "cancelled by the user";
            case 1214:
                return "SMS billing failed";
            default:
                return "billing error " + code;
        }
    }
}
