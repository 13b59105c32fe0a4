/*
 * Stand-in for the China Mobile SMS billing SDK's listener (stubs/), not the provider's code.
 */
package sms.purchasesdk.cartoon;

import java.util.HashMap;

public interface OnSMSPaycodeListener {
    void onBillingFinish(int code, HashMap hashMap);
}
