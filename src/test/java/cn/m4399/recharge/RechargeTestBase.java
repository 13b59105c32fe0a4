/*
 * Base for the Robolectric tests. It boots the SDK from a plain game activity, builds the recharge
 * window from the intent the SDK starts, and finds, reads and taps views of the window's current
 * fragment by resource name. A test usually calls startRecharge, which runs initSdk, waits for the
 * config that init fetches, and then calls recharge. Pay outcomes arrive through the callback into
 * results. The main looper only runs when idle or waitFor is called.
 */
package cn.m4399.recharge;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.control.config.AppConfigurator;
import cn.m4399.recharge.core.ConfigManager;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import paystub.PayServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK as the README's game does, against the pay server stand-in, and drives its pages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RechargeTestBase {

    /**
     * It is static, so one server serves every test of a class. A test that stops it either
     * restarts it or sets it to null, so that startServer starts a new one.
     */
    protected static PayServer server;
    protected final List<PayResult> results = new ArrayList<>();
    protected Activity game;
    protected RechargeActivity recharge;
    protected ActivityController<RechargeActivity> window;

    /** Started inside the sandbox, whose TLS provider the SDK's clients use too. */
    @Before
    public void startServer() throws Exception {
        if (server == null) server = PayServer.start();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    @After
    public void serveDefaultConfig() {
        // Runs after every test, so a config that one test served does not carry into the next.
        if (server != null) server.serveConfig(null);
    }

    /** Settings, init and, once init's config is here, a recharge of money; its window is shown. */
    protected RechargeActivity startRecharge(String money) {
        // The config is compared by reference. The wait ends once init's fetch puts any new object
        // in place, even one equal to the old; if the fetch never does, the wait times out.
        JSONObject before = ConfigManager.getInstance().getConfig();
        initSdk();
        waitFor(() -> ConfigManager.getInstance().getConfig() != before);
        return recharge(money);
    }

    /** The game's settings and init. */
    protected void initSdk() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfigurator.SettingsParams settings = new AppConfigurator.SettingsParams();
        settings.setDebugEnabled(true);
        settings.setGameUnion("10001");
        settings.setGameName("Example Game");
        settings.setGameCurrency(new Currency("元宝", 10));
        new AppConfigurator().applySettings(settings);
        RechargeSDK.init(game);
    }

    /** A recharge of money for uid "u1"; its window is shown. */
    protected RechargeActivity recharge(String money) {
        // Each PayResult the callback gets is appended to results in order. u1 is the uid whose
        // balance tests set on the server.
        RechargeSDK.recharge(game, money, "Hero Lv.30", "u1", "t1", results::add);
        // The SDK only asks the game to start an activity. The window is built from that intent,
        // which getNextStartedActivity also takes off the queue, and setup brings the window to
        // resumed.
        window = Robolectric.buildActivity(RechargeActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        recharge = window.get();
        idle();
        return recharge;
    }

    protected static void idle() {
        // Runs what is queued on the main looper. Work on other threads is not awaited, which is
        // why waitFor sleeps between idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) {
        // 1000 rounds of idle plus a 10 ms sleep give the ten seconds. The condition is checked
        // once more after the loop, so one met in the last round still passes.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected Fragment page() {
        // The current page is whichever fragment fills the activity's content view.
        return recharge.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    protected <T extends View> T find(String id) {
        return page().getView().findViewById(
                recharge.getResources().getIdentifier(id, "id", recharge.getPackageName()));
    }

    protected String text(String id) {
        return ((TextView) find(id)).getText().toString();
    }

    protected void click(String id) {
        find(id).performClick();
        idle();
    }

    /** Taps the main page's item of that name. */
    protected void tapMethod(String name) {
        GridView grid = find("payment_gridview");
        // Each item view is built anew from the adapter and matched by its label. The click passes
        // the index as both position and id.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((TextView) item.findViewById(id("item_text"))).getText().toString())) {
                grid.performItemClick(item, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no method " + name);
    }

    protected int id(String name) {
        return recharge.getResources().getIdentifier(name, "id", recharge.getPackageName());
    }

    /** The youbi page's balance, once the inquiry answered. */
    protected String balanceText() {
        FrameLayout content = find("content");
        // The balance is the content frame's second child. Waiting until it is shown keeps a
        // half-built page from being read.
        waitFor(() -> content.getChildCount() > 1 && content.getChildAt(1).isShown());
        return ((TextView) content.getChildAt(1)).getText().toString();
    }

    /** The pay web page, once the order request opened it. */
    protected WebView payPage() {
        waitFor(() -> recharge.getSupportFragmentManager().findFragmentByTag("PayWebDialog") != null);
        return recharge.getSupportFragmentManager().findFragmentByTag("PayWebDialog").getView()
                .findViewById(id("pay_webview"));
    }

    /** Follows the pay page's link, as the player does, or its redirect; the page reaches that next. */
    protected void followPayPage(WebView web) throws Exception {
        String html;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The leading greedy .* makes the match the last href="…" or url=…" in the page, across
        // lines; <a href="/pay/2"> gives /pay/2. If nothing matches, the whole HTML is kept.
        // onPageStarted is then called directly, as the WebView would call it on navigating.
        String link = html.replaceAll("(?s).*(?:href=\"|url=)([^\"]+)\".*", "$1");
        shadowOf(web).getWebViewClient().onPageStarted(web, link, null);
        idle();
    }

    protected PayResult awaitResult() {
        waitFor(() -> !results.isEmpty());
        // Earlier results stay in the list; only the newest is returned.
        return results.get(results.size() - 1);
    }

    protected String string(String name) {
        return recharge.getString(recharge.getResources().getIdentifier(name, "string", recharge.getPackageName()));
    }
}
