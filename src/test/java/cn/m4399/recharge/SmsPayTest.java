/*
 * Tests the SMS pay flow. The SDK sends a text carrying the order id and waits for the send
 * status, then counts down while querying the server for the order's state. The send status is
 * faked with an ordered broadcast carrying a result code, and time moves only when tick advances
 * the main-looper clock. Most tests also check that the pay ends with a single result, whether
 * paid, timed out or failed.
 */
package cn.m4399.recharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import sms.purchasesdk.cartoon.SMSPaycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsPayTest extends RechargeTestBase {

    /** Pays by SMS; the message the SDK sent is returned, its send status not yet reported. */
    private ShadowSmsManager.TextSmsParams sendSms() {
        startRecharge("10");
        tapMethod("短信");
        click("goto_pay");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Cleared before waiting, so only a message sent after this point ends the wait.
        sms.clearLastSentTextMessageParams();
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        return sms.getLastSentTextMessageParams();
    }

    /** The radio reports the send with this result code. */
    private void reportSend(int resultCode) {
        // Sent as an ordered broadcast so that the receiver reads resultCode as the send status.
        recharge.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, resultCode, null, null);
        idle();
    }

    private static void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Advances in one-second steps, so each second's scheduled work runs in turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void smsSentThenPaidDuringTheCountdown() throws Exception {
        ShadowSmsManager.TextSmsParams sms = sendSms();
        assertEquals("1066000079", sms.getDestinationAddress());
        assertEquals("sms#" + server.lastOrderId(), sms.getText());
        reportSend(Activity.RESULT_OK);
        waitFor(() -> page() instanceof SmsTimerFragment);
        tick(1);
        // One second after the countdown starts, it shows 13.
        assertTrue(text("left_time_text").contains("13"));
        server.markPaid(server.lastOrderId());
        // Two queries are in flight when the first tells the order paid.
        tick(2);
        PayResult result = awaitResult();
        assertEquals(9000, result.getCode());
        assertEquals(server.lastOrderId(), result.getOrderId());
        // Half a second of real time lets the second query answer, and that answer must not add a
        // second result.
        Thread.sleep(500);
        idle();
        assertEquals(1, results.size());
    }

    @Test
    public void countdownGoesOnAfterTheWindowStopsAndRunsOut() {
        sendSms();
        reportSend(Activity.RESULT_OK);
        waitFor(() -> page() instanceof SmsTimerFragment);
        tick(1);
        // The window is stopped through five ticks and reads 12 when it is back on screen.
        // Thirteen more ticks bring the timeout with its warm tip, and five after that add no
        // second result.
        window.pause().stop();
        tick(5);
        window.restart().resume();
        idle();
        assertTrue(text("left_time_text").contains("12"));
        tick(13);
        PayResult timeout = awaitResult();
        assertEquals(9002, timeout.getCode());
        assertEquals(string("m4399_rec_sms_hint_prefix") + "短信费用由运营商收取", timeout.getWarmTip());
        tick(5);
        assertEquals(1, results.size());
    }

    @Test
    public void failedCountdownQueryReports7003Once() throws Exception {
        sendSms();
        reportSend(Activity.RESULT_OK);
        waitFor(() -> page() instanceof SmsTimerFragment);
        server.stop();
        server = null;
        // A reply that is not TLS fails the query with no retry; later queries get no answer.
        try (ServerSocket plain = new ServerSocket(443)) {
            new Thread(() -> {
                try (Socket socket = plain.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                    // the test is over
                }
            }).start();
            // The first query, after one tick, fails on that reply and gives a single 7003;
            // fifteen more ticks add nothing.
            tick(1);
            waitFor(() -> !results.isEmpty());
            idle();
            assertEquals(1, results.size());
            assertEquals(7003, results.get(0).getCode());
            tick(15);
            assertEquals(1, results.size());
        }
    }

    @Test
    public void failedOrMissingSendStatusEndsThePay() {
        sendSms();
        // A failed send status ends the pay, and that status code is itself the result code.
        reportSend(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        PayResult failed = awaitResult();
        assertEquals(SmsManager.RESULT_ERROR_GENERIC_FAILURE, failed.getCode());
        assertEquals(string("m4399_rec_sms_send_error"), failed.getMsg());

        results.clear();
        sendSms();
        // With no status reported, twelve ticks end the pay with code 5 and the send-timeout
        // message.
        tick(12);
        PayResult silent = awaitResult();
        assertEquals(5, silent.getCode());
        assertEquals(string("m4399_rec_result_send_sms_timeout"), silent.getMsg());
    }

    private PayResult payByChinaMobile(int code) {
        results.clear();
        // setNextCode picks the code the SMSPaycode class reports for the next purchase; the tests
        // below assert how each code is mapped.
        SMSPaycode.setNextCode(code);
        startRecharge("10");
        tapMethod("中国移动");
        click("goto_pay");
        return awaitResult();
    }

    @Test
    public void chinaMobileUnpaidCancelledAndPaid() {
        PayResult unpaid = payByChinaMobile(1214);
        assertEquals(1214, unpaid.getCode());
        assertEquals(SMSPaycode.getReason(1214), unpaid.getMsg());
        assertEquals(string("m4399_rec_sms_hint_prefix") + "话费由中国移动代收", unpaid.getWarmTip());

        assertEquals(6001, payByChinaMobile(1201).getCode());

        // With orders marked paid as they are made, code 1001 ends in a successful 9000.
        server.markPaidOnCreation();
        PayResult paid = payByChinaMobile(1001);
        assertEquals(9000, paid.getCode());
        assertTrue(paid.isSuccess());
    }
}
