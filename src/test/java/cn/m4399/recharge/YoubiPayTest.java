/*
 * Covers the youbi (游币) pay against the pay server, whose per-uid balance is set before each page
 * opens. The bar's text therefore comes from the server's youbi reply, and a successful exchange
 * lowers that server-side balance.
 */
package cn.m4399.recharge;


import cn.m4399.recharge.control.payment.YoubiPayController;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class YoubiPayTest extends RechargeTestBase {

    /** Opens the youbi page for money and waits for the bar to show the inquiry's answer. */
    private String openYoubiPage(String money) {
        startRecharge(money);
        tapMethod("游币");
        return balanceText();
    }

    @Test
    public void paysWithYoubiAndTheBalanceDrops() {
        server.setBalance("u1", 50);
        // The server answers the inquiry with "50.00", while the bar shows "50".
        assertEquals("50", openYoubiPage("10"));
        click("goto_pay");
        PayResult result = awaitResult();
        assertEquals(9000, result.getCode());
        assertEquals(server.lastOrderId(), result.getOrderId());
        assertTrue(page() instanceof PayResultFragment);
        // Exchanging 10 out of 50 leaves 40 on the server, and reopening the page reads the
        // lowered balance.
        assertEquals(40.0, server.balance("u1"), 0);
        assertEquals("40", openYoubiPage("10"));
    }

    @Test
    public void moreThanTheBalanceSendsNothing() {
        server.setBalance("u1", 50);
        openYoubiPage("100");
        int orders = server.orderCount();
        click("goto_pay");
        assertEquals(string("m4399_rec_youbi_not_sufficient"), ShadowToast.getTextOfLatestToast());
        // Each order or exchange request the server accepts adds an order, so an unchanged count
        // shows the click sent nothing.
        assertEquals(orders, server.orderCount());
        assertTrue(results.isEmpty());
    }

    @Test
    public void refusedAndEmptyExchangeRepliesEndInFailures() {
        server.setBalance("u1", 50);
        openYoubiPage("30");
        // The page already read 50, so the client lets 30 through. The server, now at 20, refuses
        // it, but only after making the order, hence the matching order id.
        server.setBalance("u1", 20);
        click("goto_pay");
        PayResult refused = awaitResult();
        assertEquals(7002, refused.getCode());
        assertEquals("youbi balance is not enough", refused.getMsg());
        assertEquals(server.lastOrderId(), refused.getOrderId());

        results.clear();
        server.setBalance("u1", 50);
        recharge.onBackPressed();
        assertEquals("50", balanceText());
        // The server returns a body set this way as is and creates no order, so the result's order
        // id is empty.
        server.answerNext("exchange", "");
        click("goto_pay");
        PayResult empty = awaitResult();
        assertEquals(7003, empty.getCode());
        assertEquals("", empty.getOrderId());
    }

    @Test
    public void failedInquiryShowsTheFailureText() {
        startRecharge("10");
        server.stop();
        server = null;
        tapMethod("游币");
        assertEquals(string("m4399_rec_inquiry_fail"), balanceText());
        assertFalse(find("content_prefix").isShown());
        assertEquals("UninquiryYoubi", YoubiPayController.getYoubiTag());
    }
}
