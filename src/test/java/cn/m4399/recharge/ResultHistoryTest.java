/*
 * Checks the result page shown after a pay, and the history of pays kept on the device. The pays
 * are real youbi flows against the test server, where the balance of u1 decides success or
 * refusal. The history page is reached through the record-entry popup, found as the application's
 * latest showing popup window. RecordManager is also used directly to check its ordering.
 */
package cn.m4399.recharge;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.recharge.core.record.RecordManager;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.RecordItem;
import cn.m4399.recharge.ui.fragment.other.HistoryRecordFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResultHistoryTest extends RechargeTestBase {

    /**
     * The result text carries an image span. The resource id its drawable was made from tells the
     * success icon from the failure one.
     */
    private int iconOfResult() {
        Spanned shown = (Spanned) ((TextView) find("pay_result")).getText();
        ImageSpan icon = shown.getSpans(0, shown.length(), ImageSpan.class)[0];
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private int drawable(String name) {
        return recharge.getResources().getIdentifier(name, "drawable", recharge.getPackageName());
    }

    /**
     * Null when no popup was made or the latest one is not showing.
     */
    private PopupWindow recordEntry() {
        PopupWindow entry = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return entry != null && entry.isShowing() ? entry : null;
    }

    @Test
    public void resultPageShowsEachPartAndOpensHelp() {
        // A balance of 50 lets the pay of 10 go through.
        server.setBalance("u1", 50);
        startRecharge("10");
        tapMethod("游币");
        balanceText();
        click("goto_pay");
        awaitResult();
        assertTrue(page() instanceof PayResultFragment);
        assertEquals("游币兑换", text("sdk_title"));
        assertEquals("[image] " + string("m4399_rec_result_success"), text("pay_result"));
        assertEquals(drawable("m4399_rec_pay_success"), iconOfResult());
        assertEquals(View.GONE, find("warm_tip").getVisibility());
        assertEquals("订单号：" + server.lastOrderId(), text("pay_eorder"));

        click("sdk_help_link");
        WebView help = recharge.getSupportFragmentManager().findFragmentByTag("HelpWebDialog").getView()
                .findViewById(id("pay_webview"));
        assertEquals("http://my.paysite.example/help/article-pay", shadowOf(help).getLastLoadedUrl());

        // A failed result for channel 72 is shown by building the page directly. The title follows
        // the channel, the warm tip shows, and with null as the fourth argument the order-number
        // line is hidden.
        PayResultFragment failed = new PayResultFragment();
        Bundle args = new Bundle();
        args.putParcelable("pay_result", new PayResult(72, 7001, "card refused", null, "check the card"));
        failed.setArguments(args);
        recharge.navigateTo(failed, 72);
        idle();
        assertEquals("移动充值卡", text("sdk_title"));
        assertEquals(drawable("m4399_rec_pay_failed"), iconOfResult());
        assertEquals("check the card", text("warm_tip"));
        assertEquals(View.VISIBLE, find("warm_tip").getVisibility());
        assertEquals(View.GONE, find("pay_eorder").getVisibility());
    }

    @Test
    public void historyListsThePaysOfThisDevice() {
        startRecharge("10");
        assertTrue(page() instanceof MainFragment);
        // The record entry opens the history page. With no pays yet it shows the empty message
        // instead of the list.
        recordEntry().getContentView().performClick();
        idle();
        assertTrue(page() instanceof HistoryRecordFragment);
        assertEquals(View.VISIBLE, find("tv_no_record").getVisibility());
        assertEquals(View.GONE, find("ll_record_container").getVisibility());
        click("ll_record_back");
        assertTrue(page() instanceof MainFragment);

        server.setBalance("u1", 50);
        tapMethod("游币");
        balanceText();
        click("goto_pay");
        awaitResult();
        // The second pay sees a balance of 150 on its page but 0 when it pays, so the server
        // refuses it and its message is recorded.
        server.setBalance("u1", 150);
        startRecharge("100");
        tapMethod("游币");
        balanceText();
        server.setBalance("u1", 0);
        click("goto_pay");
        waitFor(() -> results.size() == 2);

        startRecharge("10");
        recordEntry().getContentView().performClick();
        idle();
        ListView list = find("lv_order_list");
        // Both pays are listed, newest first: the refused 100 on top, the successful 10 below.
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("100", ((TextView) newest.findViewById(id("record_money"))).getText().toString());
        assertEquals("youbi balance is not enough", ((TextView) newest.findViewById(id("record_result"))).getText().toString());
        assertEquals("游币兑换", ((TextView) newest.findViewById(id("record_pay"))).getText().toString());
        View oldest = list.getAdapter().getView(1, null, list);
        assertEquals(string("m4399_rec_result_success"), ((TextView) oldest.findViewById(id("record_result"))).getText().toString());
        click("sdk_back");
        assertTrue(page() instanceof MainFragment);
    }

    @Test
    public void recordEntryFollowsTheConfigSwitch() throws Exception {
        // With record_entry 0 in the served config, no record popup shows.
        server.serveConfig(server.config().put("record_entry", 0));
        startRecharge("10");
        assertNull(recordEntry());
    }

    @Test
    public void recordStoreKeepsNewestFirst() {
        startRecharge("10");
        RecordManager records = RecordManager.getInstance();
        // The store is empty after startRecharge in this test.
        assertEquals(0, records.getRecords().length);
        records.addRecord(new RecordItem("1", "10", "a", 9000, "ok", 1000L));
        records.addRecord(new RecordItem("2", "20", "b", 7001, "no", 2000L));
        RecordItem[] kept = RecordManager.getInstance().getRecords();
        assertEquals(2, kept.length);
        // The item added second comes back first, and the first item keeps its time of 1000.
        assertEquals("2", kept[0].orderId);
        assertEquals(7001, kept[0].code);
        assertEquals(1000L, kept[1].time);
    }
}
