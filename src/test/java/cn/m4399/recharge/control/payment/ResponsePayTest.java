/*
 * Covers pays that end on the web pay page: card, bank and direct pay. Each is ordered with the
 * server, then followed in the PayWebDialog WebView until the server's display reply says paid or
 * not. Page events and raw response strings are also fed straight into the controllers to check
 * how each maps to a PayResult code, message and warm tip. Refused or unreadable order replies
 * must show a toast and open no dialog.
 */
package cn.m4399.recharge.control.payment;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import cn.m4399.recharge.RechargeTestBase;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResponsePayTest extends RechargeTestBase {

    private WebView payByCard(String number, String password) {
        startRecharge("50");
        tapMethod("充值卡");
        ((EditText) find("edt_card_number")).setText(number);
        ((EditText) find("edt_card_password")).setText(password);
        click("goto_pay");
        return payPage();
    }

    @Test
    public void cardPaidOnThePayPage() throws Exception {
        WebView web = payByCard("1234567890123", "123456");
        // The server keeps each order's request parameters, so the card number the client sent is
        // readable as kastr.
        assertEquals("1234567890123", server.order(server.lastOrderId()).get("kastr"));
        assertFalse(((DialogFragment) recharge.getSupportFragmentManager().findFragmentByTag("PayWebDialog")).isCancelable());
        // For an order with kastr, the server's page refreshes straight to the display link, and
        // display reports the paid flag set here.
        server.markPaid(server.lastOrderId());
        followPayPage(web);
        PayResult result = awaitResult();
        assertEquals(9000, result.getCode());
        assertEquals(server.lastOrderId(), result.getOrderId());
        assertTrue(page() instanceof PayResultFragment);
    }

    @Test
    public void wrongCardGivesTheServersMessageAndTheTip() throws Exception {
        // "12ab" fails the server's rule of 10 to 19 digits, so display answers fail with its
        // message and a back_url ending msg=card-01.
        followPayPage(payByCard("12ab", "1"));
        PayResult result = awaitResult();
        assertEquals(7001, result.getCode());
        assertEquals("card number or password is wrong", result.getMsg());
        assertEquals(string("m4399_rec_card_error_tips"), result.getWarmTip());
    }

    @Test
    public void bankPaySendsTheChosenBank() throws Exception {
        startRecharge("50");
        tapMethod("网银");
        GridView banks = find("rmd_gridview");
        assertEquals(3, banks.getChildCount());
        Button second = banks.getChildAt(1).findViewById(id("rmd_item"));
        assertEquals("建设银行", second.getText().toString());
        second.performClick();
        assertTrue(second.isSelected());
        // A redraw binds the first item again.
        banks.getAdapter().getView(0, banks.getChildAt(0), banks);
        assertFalse(banks.getChildAt(0).findViewById(id("rmd_item")).isSelected());
        click("goto_pay");
        WebView web = payPage();
        // The server gets the chosen bank's code, not its shown name.
        assertEquals("ccb", server.order(server.lastOrderId()).get("pay_bank"));
        server.markPaid(server.lastOrderId());
        followPayPage(web);
        assertEquals(9000, awaitResult().getCode());
    }

    @Test
    public void bankListWithoutBanksOrNamesAndScrolled() throws Exception {
        JSONObject config = server.config();
        JSONObject bank = config.getJSONObject("pay_channels").getJSONObject("710");
        bank.remove("bank");
        server.serveConfig(config);
        startRecharge("50");
        tapMethod("网银");
        assertEquals(0, ((GridView) find("rmd_gridview")).getAdapter().getCount());

        StringBuilder list = new StringBuilder("b0");
        // Builds 60 entries: "b0" with no name, then "b1,Bank 1" up to "b59,Bank 59". An entry
        // without a name shows its code as its text.
        for (int i = 1; i < 60; i++) list.append("|b").append(i).append(",Bank ").append(i);
        // serveConfig kept config by reference, so this edit changes what the server sends with no
        // second serveConfig call.
        bank.put("bank", list);
        startRecharge("50");
        tapMethod("网银");
        GridView banks = find("rmd_gridview");
        assertEquals("b0", ((Button) banks.getChildAt(0).findViewById(id("rmd_item"))).getText().toString());
        banks.setSelection(59);
        // Lets the rows for the scrolled-to end lay out before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Button last = banks.getChildAt(banks.getChildCount() - 1).findViewById(id("rmd_item"));
        last.performClick();
        banks.getChildAt(banks.getChildCount() - 2).findViewById(id("rmd_item")).performClick();
        // Clicking the next-to-last row clears the last one.
        assertFalse(last.isSelected());
        banks.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Button second = banks.getChildAt(1).findViewById(id("rmd_item"));
        second.performClick();
        assertTrue(second.isSelected());
        click("goto_pay");
        payPage();
        // The entry "b1,Bank 1" is sent by its code, b1.
        assertEquals("b1", server.order(server.lastOrderId()).get("pay_bank"));
    }

    @Test
    public void directPayLeftUnpaidOrCancelled() throws Exception {
        startRecharge("50");
        tapMethod("快捷支付");
        click("goto_pay");
        followPayPage(payPage());
        PayResult unpaid = awaitResult();
        // Direct pay left unpaid ends with code 0, not a failure code.
        assertEquals(0, unpaid.getCode());
        assertFalse(unpaid.isSuccess());

        recharge.onBackPressed();
        idle();
        click("goto_pay");
        payPage();
        DialogFragment dialog = (DialogFragment) recharge.getSupportFragmentManager().findFragmentByTag("PayWebDialog");
        // Cancelling the dialog itself gives 6001.
        dialog.getDialog().cancel();
        idle();
        assertEquals(6001, awaitResult().getCode());
    }

    @Test
    public void payPageEndsAndDisplayRepliesMapToResults() throws Exception {
        startRecharge("50");
        tapMethod("快捷支付");
        DirectPayController direct = ReflectionHelpers.getField(page(), "pay");
        click("goto_pay");
        WebView web = payPage();
        // Only the client callback runs here. A page starting at this display URL ends the pay
        // with 4000 and closes the dialog.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://m.paysite.example/pay/pay_info_display.php?ac=display", null);
        idle();
        assertEquals(4000, awaitResult().getCode());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        results.clear();
        recharge.onBackPressed();
        idle();
        click("goto_pay");
        web = payPage();
        // A load error becomes the result, with the error's description as its message.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://x");
        idle();
        assertEquals("net::ERR_NAME_NOT_RESOLVED", awaitResult().getMsg());
        assertEquals(7001, awaitResult().getCode());

        direct.handleResponse("not json", null);
        assertEquals(string("m4399_rec_result_failed_pay_online"), awaitResult().getMsg());

        // The card controller is handed the direct pay's order and orderInfo, so it works on the
        // same order.
        CardPayController card = new CardPayController(recharge, 72);
        ReflectionHelpers.setField(card, "order", ReflectionHelpers.getField(direct, "order"));
        ReflectionHelpers.setField(card, "orderInfo", ReflectionHelpers.getField(direct, "orderInfo"));
        // A back_url with msg=card-99 gives 9001 and the delay tip. The card-01 reply in the
        // wrong-card case gave 7001 and the error tip.
        card.handleResponse("{\"stat\":\"fail\",\"back_url\":\"?msg=card-99\"}", new JSONObject("{\"stat\":\"fail\"}"));
        assertEquals(9001, awaitResult().getCode());
        assertEquals(string("m4399_rec_card_delay_tips"), awaitResult().getWarmTip());
        card.handleResponse("{\"msg\":null,\"u\":\"msg=card-01\"}", new JSONObject("{\"msg\":null}"));
        assertEquals(string("m4399_rec_result_failed_pay_online"), awaitResult().getMsg());
        // An empty response becomes an empty message plus the card error tip.
        card.handleResponse("", null);
        assertEquals("", awaitResult().getMsg());
        assertEquals(string("m4399_rec_card_error_tips"), awaitResult().getWarmTip());
    }

    @Test
    public void refusedOrUnreadableOrderShowsItsMessageAndOpensNothing() throws Exception {
        for (String method : new String[] {"快捷支付", "支付宝"}) {
            startRecharge("10");
            tapMethod(method);
            // Resetting first stops an earlier toast with the same text from ending the wait.
            ShadowToast.reset();
            // The server returns this body as is and makes no order.
            server.answerNext("order", "{\"stat\":\"fail\",\"msg\":\"bad order\"}");
            click("goto_pay");
            waitFor(() -> "bad order".equals(ShadowToast.getTextOfLatestToast()));
        }
        // No new page is opened, so these clicks go to the page the loop above left open.
        for (String body : new String[] {"<html>502 Bad Gateway</html>", ""}) {
            ShadowToast.reset();
            server.answerNext("order", body);
            click("goto_pay");
            waitFor(() -> string("m4399_rec_network_error").equals(ShadowToast.getTextOfLatestToast()));
        }
        // Waits past the toasts so that a late result or dialog shows up in the checks below.
        Thread.sleep(300);
        idle();
        assertTrue(results.isEmpty());
        assertNull(recharge.getSupportFragmentManager().findFragmentByTag("PayWebDialog"));
    }
}
