/*
 * Stand-in for the Alipay SDK's PayTask (stubs/), not the provider's code: it checks that the
 * order string is signed and answers unpaid (4000) unless a test's own call sets the next answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static int nextStatus = 4000;

    /** For tests: the status the next pay answers with, as the player's choice in the app. */
    public static void setNextStatus(int status) {
        nextStatus = status;
    }

    public PayTask(Activity activity) {
    }

    public String getVersion() {
        return "stand-in-1.0";
    }

    /**
     * Answers "resultStatus={N};memo={...};result={...}"; an order string without its quoted sign
     * and sign type is refused with 4001.
     */
    public String pay(String orderInfo) {
        boolean signed = orderInfo != null && orderInfo.contains("&sign=\"")
                && orderInfo.endsWith("&sign_type=\"RSA\"");
        int status = signed ? nextStatus : 4001;
        nextStatus = 4000;
        String memo = signed ? "" : "order string is not signed";
        String result = status == 9000 ? orderInfo + "&success=\"true\"" : "";
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }
}
