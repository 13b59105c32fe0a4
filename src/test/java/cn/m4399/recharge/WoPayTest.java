/*
 * Tests the captcha pay flow on WoCfmFragment. The player types a phone number, the SDK sends an
 * SMS asking for a captcha, and then polls the server until the page reports the captcha. A typed
 * captcha is then validated to pay. Send statuses are faked with an ordered broadcast to the
 * application, and receiveSms tells the server the SMS arrived.
 */
package cn.m4399.recharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WoPayTest extends RechargeTestBase {

    private static final String PHONE = "13800000000";

    private void type(String field, String chars) {
        EditText input = find(field);
        // Inserting one char at a time at the cursor makes each keystroke a separate edit, so
        // length limits and button state react as they would to typing.
        for (char c : chars.toCharArray()) {
            input.getText().insert(input.getSelectionStart(), String.valueOf(c));
        }
        idle();
    }

    private void openWoPage() {
        startRecharge("10");
        tapMethod("沃支付");
        assertTrue(page() instanceof WoCfmFragment);
    }

    /** Types the phone, asks for the captcha and reports the SMS's send with this result code. */
    private void requestCaptcha(int sendResult) {
        // type appends, so the field must be empty before this call.
        type("edt_tel", PHONE);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        click("btn_get_captcha");
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        // Sent to the application as an ordered broadcast, so the receiver reads sendResult as its
        // result code.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(
                new Intent("cn.m4399.recharge.concurrent.Action.Send_SMS"), null, null, null, sendResult, null, null);
        idle();
    }

    /** Lets poll rounds of 3 s go by, each with time for its request, until done holds. */
    private void pollUntil(BooleanSupplier done) throws InterruptedException {
        // At most 20 rounds, each of 400 ms real time for the request and 3 s of looper time. That
        // is 60 s in all, past the 45 s limit.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertTrue(done.getAsBoolean());
    }

    private void receiveCaptcha() throws InterruptedException {
        // The server is given the text the SDK sent, as if the SMS had arrived. The page then
        // reports success and enables the captcha field.
        server.receiveSms(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        pollUntil(() -> text("tv_ope_result").equals(string("m4399_rec_sms_get_captcha_success")));
        assertTrue(find("edt_captcha").isEnabled());
        assertTrue(find("tv_ope_result").isShown());
    }

    @Test
    public void paysWithTheCaptchaAndKeepsThePhone() throws Exception {
        openWoPage();
        // Ten digits keep the button off. Of 09 only the 0 fits, giving 13800000000, and the 9
        // brings the over-length toast.
        type("edt_tel", "1380000000");
        assertFalse(find("btn_get_captcha").isEnabled());
        type("edt_tel", "09");
        assertEquals(PHONE, text("edt_tel"));
        assertTrue(find("btn_get_captcha").isEnabled());
        assertEquals(string("m4399_rec_sms_tel_num_over_length"), ShadowToast.getTextOfLatestToast());

        ((EditText) find("edt_tel")).setText("");
        requestCaptcha(Activity.RESULT_OK);
        String order = server.lastOrderId();
        assertEquals(PHONE, server.order(order).get("phone"));
        receiveCaptcha();

        // Picks a six-digit code sure to differ from the real captcha.
        String wrong = server.captcha(order).equals("000000") ? "111111" : "000000";
        type("edt_captcha", wrong);
        click("goto_pay");
        waitFor(() -> text("tv_ope_result").equals(string("m4399_rec_sms_captcha_error_tip")));
        // A wrong captcha shows the error tip and empties the field for another try.
        assertEquals("", text("edt_captcha"));

        server.markPaid(order);
        type("edt_captcha", server.captcha(order));
        click("goto_pay");
        PayResult result = awaitResult();
        assertEquals(9000, result.getCode());
        assertEquals(order, result.getOrderId());

        // A new recharge opens the page with the last phone number already filled in.
        openWoPage();
        assertEquals(PHONE, text("edt_tel"));
        assertTrue(find("btn_get_captcha").isEnabled());
    }

    @Test
    public void asksForACaptchaAgainAndPaysWithTheSecond() throws Exception {
        openWoPage();
        requestCaptcha(Activity.RESULT_OK);
        String first = server.lastOrderId();
        receiveCaptcha();

        ((EditText) find("edt_tel")).setText("");
        requestCaptcha(Activity.RESULT_OK);
        String second = server.lastOrderId();
        // Each captcha request makes a new order, and the pay goes through on the second one.
        assertNotEquals(first, second);
        receiveCaptcha();

        server.markPaid(second);
        type("edt_captcha", server.captcha(second));
        click("goto_pay");
        PayResult result = awaitResult();
        assertEquals(9000, result.getCode());
        assertEquals(second, result.getOrderId());
    }

    @Test
    public void failedSendEndsThePay() {
        openWoPage();
        requestCaptcha(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        PayResult result = awaitResult();
        // A failed send of the captcha SMS ends the pay with 6002 and its warm tip.
        assertEquals(6002, result.getCode());
        assertEquals(string("m4399_rec_sms_send_error"), result.getMsg());
        assertEquals(string("m4399_rec_sms_hint_prefix") + "验证码短信免费", result.getWarmTip());
    }

    @Test
    public void pollEndsOnAFailedStateOrAfter45Seconds() throws Exception {
        openWoPage();
        // A stat of -1 in the next wocode answer ends the pay with the captcha-failed message.
        // With no such answer, polling runs until 6002 and the timeout message.
        server.answerNext("wocode", "{\"stat\":-1}");
        requestCaptcha(Activity.RESULT_OK);
        pollUntil(() -> !results.isEmpty());
        assertEquals(string("m4399_rec_sms_get_captcha_failed"), results.get(0).getMsg());

        results.clear();
        openWoPage();
        requestCaptcha(Activity.RESULT_OK);
        pollUntil(() -> !results.isEmpty());
        assertEquals(6002, results.get(0).getCode());
        assertEquals(string("m4399_rec_sms_get_captcha_timeout"), results.get(0).getMsg());
    }

    @Test
    public void validationFailuresKeepThePageOrEndThePay() throws Exception {
        openWoPage();
        requestCaptcha(Activity.RESULT_OK);
        receiveCaptcha();
        String order = server.lastOrderId();
        type("edt_captcha", server.captcha(order));
        // With the server down, validating shows a network-error toast but keeps the page and its
        // button, and no result is sent.
        server.stop();
        server = null;
        click("goto_pay");
        waitFor(() -> string("m4399_rec_sms_validate_captcha_network_error").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(find("goto_pay").isEnabled());
        assertTrue(results.isEmpty());

        // server is null, so startServer starts a new one. A fail answer then ends the pay with
        // 6002 and the server's error_msg.
        startServer();
        server.answerNext("wocode", "{\"stat\":\"fail\",\"code\":700,\"error_msg\":\"phone is blocked\"}");
        click("goto_pay");
        PayResult result = awaitResult();
        assertEquals(6002, result.getCode());
        assertEquals("phone is blocked", result.getMsg());
    }
}
