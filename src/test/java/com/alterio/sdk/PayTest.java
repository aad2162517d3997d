/*
 * Tests the Google Play pay flow under Robolectric. setUp starts a StandInServer, binds the
 * billing intent to a StandInBillingService and initialises AlteRioSDK on a game activity with
 * player 10001, bind type "1". The helpers open the pay screen through AlteRioSDK.pay, tap a
 * product and feed the billing object's purchase result back through onActivityResult. Tests then
 * check the coin requests the server recorded, the items billing still owns, toasts, alert dialogs
 * and tracker events. Two further tests cover the channel list screen and PayFace for an
 * SDKInterface that has no pay screen of its own.
 */
package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alterio.Host;
import com.alterio.common.activity.PayFace;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.data.UserInfo;
import com.android.vending.billing.StandInBillingService;
import com.facebook.appevents.AppEventsLogger;
import com.kochava.android.tracker.Feature;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * The pay jobs: the Google Play pay screen against the billing stand-in and the pay callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private StandInBillingService billing;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        Host.resetProgram();
        Host.mountStorage();
        server = Host.server(tmp.newFolder("update"));
        Application app = RuntimeEnvironment.getApplication();
        billing = new StandInBillingService(app);
        // Any bindService call with this action and package is answered with the billing object
        // created above.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), billing);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        game.setContentView(new FrameLayout(game));
        AlteRioSDK.init(game, "1001", "key");
        AlteRioSDK.getInstance().setUserInfo(player("10001", "1"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static UserInfo player(String uid, String bindType) {
        UserInfo info = new UserInfo();
        info.setUserName("player1");
        info.setUserId(uid);
        info.setBindType(bindType);
        return info;
    }

    /** The pay screen AlteRioSDK.pay opened, created and bound to the billing stand-in. */
    private AlteRioGooglePayActivity payScreen(UserInfo user) throws Exception {
        // The same "3", "7" and "extra" values appear in the orders below as the _7_3 part of the
        // OrderId.
        AlteRioSDK.pay(user, "3", "7", "extra");
        Host.idleUntil("the pay screen", 5000, () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(AlteRioGooglePayActivity.class.getName(), intent.getComponent().getClassName());
        AlteRioGooglePayActivity screen = Robolectric.buildActivity(AlteRioGooglePayActivity.class, intent).setup().get();
        // mIabHelper is static on the pay activity; waiting for its mService means billing setup
        // has bound before any product is tapped.
        Host.idleUntil("the billing setup", 5000, () -> Host.field(AlteRioGooglePayActivity.mIabHelper, "mService") != null);
        return screen;
    }

    /** Taps product n and plays the purchase screen, which answers as the stand-in says. */
    private void buy(AlteRioGooglePayActivity screen, int n) throws Exception {
        screen.findViewById(Host.id("ddl_google_pay_item_" + n)).performClick();
        Host.idleUntil("the purchase flow", 1000, () -> true);
        // Plays the purchase screen by handing RC_REQUEST the result code and data the billing
        // object gives for the last buy intent.
        shadowOf(screen).callOnActivityResult(AlteRioGooglePayActivity.RC_REQUEST, billing.purchaseScreenResultCode(),
                billing.purchaseScreenResult());
    }

    private int owned() {
        // Counts the in-app purchases the billing object still holds; a consumed purchase no
        // longer counts.
        return billing.getPurchases(3, "com.alterio.sdk", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    private void awaitToast(final String text) throws Exception {
        Host.idleUntil(text, 10000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void payFromUnityOpensTheGoogleScreenWithSixProductsAndCloseFinishesIt() throws Exception {
        // The Unity path needs both current activities set before SDKManager.init and the
        // setUserInfo call.
        SDKManager.currentActivity = game;
        UnityPlayer.currentActivity = game;
        SDKManager.init(AlteRioSDKInterface.class);
        AlteRioSDK.getInstance().setUserInfo(player("10001", "1"));
        SDKManager.invoke("setUserInfo", "{\"user\":{\"accountid\":\"7\",\"username\":\"p\",\"roleid\":\"r\",\"serverid\":\"3\","
                + "\"servername\":\"S\",\"rolename\":\"R\",\"rolelevel\":\"1\",\"pid\":1,\"paymentstring\":\"extra\","
                + "\"money\":\"0\",\"group\":\"g\",\"viplevel\":\"0\"}}");
        // Unity message 2 opens the pay screen. Its extras come from the JSON above: serverid 3,
        // accountid 7 and paymentstring "extra".
        SDKManager.SendUnityMessage(2);
        Host.idleUntil("the pay screen", 5000, () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        Bundle extras = intent.getExtras();
        assertEquals("3", extras.getString("server_id_key"));
        assertEquals("7", extras.getString("account_id_key"));
        assertEquals("extra", extras.getString("extra_date_key"));
        AlteRioGooglePayActivity screen = Robolectric.buildActivity(AlteRioGooglePayActivity.class, intent).setup().get();
        for (int n = 1; n <= 6; n++) {
            assertNotNull(screen.findViewById(Host.id("ddl_google_pay_item_" + n)));
        }
        // Product 3's label shows its coins and price.
        assertEquals("680 coins - $9.99", ((TextView) screen.findViewById(Host.id("ddl_google_pay_item_3"))).getText().toString());
        screen.findViewById(Host.id("ddl_pay_switch_close")).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongParametersToastAndOpenNothing() throws Exception {
        // An empty bind type is refused with the ddl_open_paypage_faild toast.
        AlteRioSDK.pay(player("10001", ""), "3", "7", "extra");
        awaitToast(game.getString(R.string.ddl_open_paypage_faild));
        AlteRioSDK.pay(player("10001", "1"), null, "7", "extra");
        // The sleep and idle give any work from the null argument call time to run before checking
        // that no activity was started.
        Thread.sleep(200);
        Host.idleUntil("the second try", 1000, () -> true);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void unpaidPurchaseSendsNoCoinRequestAndConsumesNothing() throws Exception {
        AlteRioGooglePayActivity screen = payScreen(player("10001", "1"));
        // setPaid is not called, so the purchase is unpaid and must send nothing, consume nothing
        // and toast nothing.
        buy(screen, 1);
        Thread.sleep(300);
        Host.idleUntil("the purchase result", 1000, () -> true);
        assertTrue(server.payRequests.isEmpty());
        assertEquals(0, owned());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidPurchasesOfProductsOneAndThreeAreCreditedAndConsumed() throws Exception {
        billing.setPaid(true);
        AppEventsLogger.events.clear();
        Feature.events.clear();
        AlteRioGooglePayActivity screen = payScreen(player("10001", "1"));
        buy(screen, 1);
        awaitToast("Google pay success");
        ShadowToast.reset();
        buy(screen, 3);
        awaitToast("Google pay success");
        Host.idleUntil("the consumption", 5000, () -> owned() == 0);

        assertEquals(2, server.payRequests.size());
        Map<String, String> first = server.payRequests.get(0);
        Map<String, String> third = server.payRequests.get(1);
        // Product 1 must credit 60 coins at 0.99 and product 3 680 coins at 9.99, each with its
        // ddl_coin id.
        assertEquals(Arrays.asList("60", "0.99", "ddl_coin_1"), Arrays.asList(first.get("Gamecoins"), first.get("Price"), first.get("ProductId")));
        assertEquals(Arrays.asList("680", "9.99", "ddl_coin_3"), Arrays.asList(third.get("Gamecoins"), third.get("Price"), third.get("ProductId")));
        for (Map<String, String> order : server.payRequests) {
            // Every OrderId is "ddl_gp_a_", a 15 to 17 digit number, then user 10001, 7, 3 and
            // bind type 1. The Sign is the MD5 of OrderId, ThirdOrderId, user id, Price, Gamecoins
            // and the fixed string shown, joined in that order.
            assertTrue(order.get("OrderId"), order.get("OrderId").matches("ddl_gp_a_\\d{15,17}_10001_7_3_1"));
            assertEquals(StandInServer.md5(order.get("OrderId") + order.get("ThirdOrderId") + "10001" + order.get("Price")
                    + order.get("Gamecoins") + "SIGN_SALT_PLACEHOLDER"), order.get("Sign"));
        }
        assertTrue(AppEventsLogger.events.contains("Android_Google_pay=9.99"));
        assertTrue(Feature.events.toString().contains("sdk_pay_android={\"price\":\"0.99\""));
    }

    @Test
    public void refusedCoinRequestToastsFailedAndKeepsThePurchase() throws Exception {
        billing.setPaid(true);
        // An empty user id makes the coin request fail, so the failure toast shows and the item
        // stays owned, unconsumed.
        AlteRioGooglePayActivity screen = payScreen(player("", "1"));
        buy(screen, 2);
        awaitToast("Google pay failed");
        assertEquals(1, owned());
    }

    @Test
    public void billingRefusalsShowTheirMessageAndAnOwnedItemIsCredited() throws Exception {
        AlteRioGooglePayActivity screen = payScreen(player("10001", "1"));
        // Billing codes 3 to 6, each paired with the message its alert dialog must show.
        int[] codes = {3, 4, 5, 6};
        int[] messages = {R.string.ddl_google_pay_response_result_billing_unavailable,
            R.string.ddl_google_pay_response_result_item_unavailable, R.string.ddl_google_pay_response_result_developer_error,
            R.string.ddl_google_pay_response_result_error};
        for (int i = 0; i < codes.length; i++) {
            billing.setBuyResponse(codes[i]);
            screen.findViewById(Host.id("ddl_google_pay_item_1")).performClick();
            Host.idleUntil("the refusal", 2000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(messages[i]), shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
            // Resetting between codes makes the next wait see only the new dialog.
            ShadowAlertDialog.reset();
        }
        billing.setBuyResponse(0);
        billing.setPaid(true);
        // Buys ddl_coin_2 directly on the billing object so it is already owned. Code 7, the owned
        // case the test name names, must then still credit it with 300 coins and consume it.
        billing.getBuyIntent(3, "com.alterio.sdk", "ddl_coin_2", "inapp", "extra");
        billing.purchaseScreenResult();
        billing.setBuyResponse(7);
        screen.findViewById(Host.id("ddl_google_pay_item_2")).performClick();
        awaitToast("Google pay success");
        assertEquals(1, server.payRequests.size());
        assertEquals("300", server.payRequests.get(0).get("Gamecoins"));
        Host.idleUntil("the consumption", 5000, () -> owned() == 0);
    }

    @Test
    public void channelScreenListsGoogleAndOpensItsPayScreen() throws Exception {
        Bundle extras = new Bundle();
        // A channel list holding only "google", with server id 3.
        extras.putStringArrayList("channel_key", new ArrayList<String>(Arrays.asList("google")));
        extras.putString("server_id_key", "3");
        Intent intent = new Intent(game, AlteRioPaywaySwitchActivity.class).putExtras(extras);
        AlteRioPaywaySwitchActivity channels = Robolectric.buildActivity(AlteRioPaywaySwitchActivity.class, intent).setup().get();
        ListView list = channels.findViewById(Host.id("ddl_pay_switch_list"));
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the single row opens the Google pay screen and passes the server id on.
        list.performItemClick(null, 0, 0);
        Intent pay = shadowOf(channels).getNextStartedActivity();
        assertEquals(AlteRioGooglePayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("3", pay.getStringExtra("server_id_key"));
        channels.findViewById(Host.id("ddl_pay_switch_close")).performClick();
        assertTrue(channels.isFinishing());
    }

    /** An SDK with no pay screen of its own: SDKManager opens PayFace for it. */
    public static class PlainSdk implements SDKInterface {
        /**
         * Static, so it keeps the indexes passed to pay across calls.
         */
        static final List<Integer> paid = new ArrayList<Integer>();

        public void init() {
        }

        public void login() {
        }

        public void pay(int index, Context context) {
            paid.add(index);
        }

        public void facebookShare(Bundle bundle) {
        }

        public void eventTrack(Bundle bundle) {
        }

        public void facebookInviter(Bundle bundle) {
        }

        public void changeAccount() {
        }

        public void logout() {
        }

        public void expandMessage(int msgType) {
        }
    }

    @Test
    public void sdkWithoutItsOwnPayScreenGetsPayFace() throws Exception {
        SDKManager.currentActivity = game;
        UnityPlayer.currentActivity = game;
        // With an SDK that has no pay screen, Unity message 2 opens PayFace with six rows. Tapping
        // row 2 passes index 2 to PlainSdk.pay, and PayFace stays open.
        SDKManager.init(PlainSdk.class);
        SDKManager.SendUnityMessage(2);
        Host.idleUntil("PayFace", 5000, () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PayFace.class.getName(), intent.getComponent().getClassName());
        PayFace face = Robolectric.buildActivity(PayFace.class, intent).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) face.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList(2), PlainSdk.paid);
        assertFalse(face.isFinishing());
    }
}
