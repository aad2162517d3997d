/*
 * Checks, under Robolectric, two things the pay jobs depend on. The first test binds the Play
 * billing intent to StandInBillingService and waits for IabHelper setup to succeed. It then feeds
 * hand-built purchase-screen results through handleActivityResult, checks the response code each
 * one maps to, and checks the fields parsed from a good purchase. The second test runs PostAsync
 * against StandInServer for a reply, and against a closed port for the empty answer.
 */
package com.alterio.sdk.gpPayUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.alterio.Host;
import com.android.vending.billing.StandInBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The rules the pay jobs rest on: IabHelper's answers and purchase parsing, PostAsync's POST.
 */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    @Test
    public void purchaseResultsMapToTheirCodesAndThePurchaseIsParsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric hands StandInBillingService to a bindService call with this intent, so
        // IabHelper's setup connects without a Play Store app.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "B"),
                new StandInBillingService(app));
        IabHelper helper = new IabHelper(app, "key");
        final List<IabResult> setup = new ArrayList<IabResult>();
        helper.startSetup(setup::add);
        // Setup reports through its callback, so the test idles until the callback has fired, with
        // 2000 as the limit given to Host.idleUntil.
        Host.idleUntil("setup", 2000, () -> !setup.isEmpty());
        assertTrue(setup.get(0).isSuccess());

        final List<Object[]> results = new ArrayList<Object[]>();
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        String json = new JSONObject().put("orderId", "GPA.1").put("packageName", "com.alterio.sdk").put("productId", "ddl_coin_1")
                .put("purchaseTime", 1700000000000L).put("purchaseState", 0).put("developerPayload", "extra")
                .put("purchaseToken", "tok").toString();
        // Each row is result code, returned intent and expected response. A full purchase gives 0
        // and a bare code 6 passes through. Code 0 without purchase data, or a null intent, gives
        // IABHELPER_BAD_RESPONSE. A cancel gives IABHELPER_USER_CANCELLED and RESULT_FIRST_USER
        // gives IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        Object[][] cases = {
            {Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", "sig"), 0},
            {Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6), 6},
            {Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0), IabHelper.IABHELPER_BAD_RESPONSE},
            {Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1), IabHelper.IABHELPER_USER_CANCELLED},
            {Activity.RESULT_FIRST_USER, new Intent(), IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE},
            {Activity.RESULT_OK, null, IabHelper.IABHELPER_BAD_RESPONSE},
        };
        for (Object[] c : cases) {
            results.clear();
            // Each case starts a fresh flow under request code 10001, the code the results below
            // are matched against.
            helper.launchPurchaseFlow(activity, "ddl_coin_1", 10001, (r, p) -> results.add(new Object[] {r, p}), "extra");
            // A foreign request code is not claimed, and the pending flow survives it, since the
            // call with 10001 right after still returns true.
            assertFalse(helper.handleActivityResult(10002, Activity.RESULT_OK, (Intent) c[1]));
            assertTrue(helper.handleActivityResult(10001, (Integer) c[0], (Intent) c[1]));
            assertEquals(c[2], ((IabResult) results.get(0)[0]).getResponse());
        }
        // results is not cleared after the loop, so the null-intent case stays at index 0 and this
        // purchase lands at index 1.
        helper.launchPurchaseFlow(activity, "ddl_coin_1", 10001, (r, p) -> results.add(new Object[] {r, p}), "extra");
        helper.handleActivityResult(10001, Activity.RESULT_OK, (Intent) cases[0][1]);
        Purchase p = (Purchase) results.get(1)[1];
        assertEquals("GPA.1 com.alterio.sdk ddl_coin_1 1700000000000 0 extra tok sig", p.getOrderId() + " " + p.getPackageName()
                + " " + p.getSku() + " " + p.getPurchaseTime() + " " + p.getPurchaseState() + " " + p.getDeveloperPayload()
                + " " + p.getToken() + " " + p.getSignature());
        // Besides the parsed fields, the purchase keeps the exact JSON string it was given.
        assertEquals(json, p.getOriginalJson());
    }

    @Test
    public void postAsyncPostsTheFormAndGivesTheReply() throws Exception {
        StandInServer server = new StandInServer(Host.PORT, Files.createTempDirectory("update").toFile());
        try {
            PostAsync post = new PostAsync();
            post.setUri("http://127.0.0.1:" + Host.PORT + "/api/Login");
            // The password is sent as StandInServer.md5 gives it, and this login must come back
            // with UId 10001.
            post.setPostData("UserName=amy&Password=" + StandInServer.md5("pw"));
            assertEquals("10001", new JSONObject(post.execute().get()).getString("UId"));
            PostAsync refused = new PostAsync();
            // Nothing listens on port 1, so the connection fails and PostAsync must answer with
            // the empty string.
            refused.setUri("http://127.0.0.1:1/none");
            refused.setPostData("x=1");
            assertEquals("", refused.execute().get());
        } finally {
            // Stopping the server in finally frees Host.PORT even when an assertion fails.
            server.stop();
        }
    }
}
