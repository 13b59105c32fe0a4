/*
 * The README's example: a game's part, run under Robolectric against the pay server stand-in.
 * It prints what the main page of the recharge shows.
 */
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.RechargeSDK;
import cn.m4399.recharge.control.config.AppConfigurator;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayResultListener;
import cn.m4399.recharge.ui.activity.RechargeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import paystub.PayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the test on the JVM under Robolectric, so Android views, resources and activity starts are
 * simulated rather than run on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() throws Exception {
        // The server is stopped in the finally block below, so it is stopped even when a step in
        // between throws.
        PayServer server = PayServer.start();
        try {
            // setup() takes the Activity through its start-up lifecycle, so it can serve as the
            // game's running Activity that RechargeSDK starts from.
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();

            // The game's part: settings, init, then a recharge.
            AppConfigurator.SettingsParams settings = new AppConfigurator.SettingsParams();
            // RechargeSDK.init asks for the config with the game union that RechargeSettings
            // holds, so the settings are applied before init.
            settings.setGameUnion("10001");
            settings.setGameName("Example Game");
            // Ten currency units per yuan: DefaultStrategy turns the "10" yuan below into 10 × 10
            // = 100, floored to "100", so the subject reads "100元宝".
            settings.setGameCurrency(new Currency("元宝", 10));
            // 1 is portrait, by the code RechargeSettings documents.
            settings.setOrientation(1);
            new AppConfigurator().applySettings(settings);
            RechargeSDK.init(game);
            // recharge stores this Order as the current one and starts RechargeActivity. Under
            // Robolectric that start is only recorded, which is why getNextStartedActivity below
            // can pick the Intent up.
            RechargeSDK.recharge(game, "10", "勇者 Lv.30 @ 1区", "uid-1001", "token-1001",
                    new PayResultListener() {
                        @Override
                        public void onResult(PayResult result) {
                            // Pay.handleResult calls this after it has recorded the result on the
                            // device and before it opens the result page.
                            System.out.println("game got: " + result.getCode() + " " + result.getMsg());
                        }
                    });

            // What the player sees.
            RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup().get();
            // The grid is looked up by resource name until it exists. waitFor runs the main looper
            // between checks, so callbacks posted to the main thread can build the page.
            waitFor(() -> recharge.findViewById(recharge.getResources().getIdentifier("payment_gridview", "id", recharge.getPackageName())) != null);
            System.out.println("== main page ==");
            // Each name is resolved as an id in the page's layout and cast to TextView, so each
            // must name a TextView there.
            for (String id : new String[]{"sdk_title", "sum", "unit", "subject", "role_info"}) {
                System.out.println(id + ": " + ((TextView) find(recharge, id)).getText());
            }
            GridView grid = (GridView) find(recharge, "payment_gridview");
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Passing a null convertView makes the adapter build a fresh, unattached item view
                // for each position.
                View item = grid.getAdapter().getView(i, null, grid);
                System.out.println("method " + i + ": " + ((TextView) item.findViewById(
                        recharge.getResources().getIdentifier("item_text", "id", recharge.getPackageName()))).getText());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Looks a view up by its id's resource name in the activity's package instead of by a
     * generated R constant.
     */
    private static View find(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about 10 seconds in all. When time runs out
        // it returns without any error, and the caller goes on.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Runs the tasks queued on the main looper, so the replies and callbacks they carry
            // reach the UI.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
