/*
 * Checks single rules behind the account jobs under Robolectric, one rule per test. The rules are:
 * when saved credentials are not enough for a silent login, how OldAccount.switchToNew merges and
 * moves older stored accounts, how the web bridge splits and decodes URL parameters, and how the
 * Strings HTTP helpers send GET and JSON. Further tests cover how FloatWindowView tells a tap from
 * a drag and picks a side, and how LoadingDialog is reused and times out. Each test starts after
 * Host.resetProgram and Host.mountStorage, and most build the game activity with game() before any
 * SDK call.
 */
package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alterio.Host;
import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.floatwindow.FloatWindowManager;
import com.alterio.sdk.floatwindow.FloatWindowView;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.sdk.util.Strings;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The rules the account jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Runs before every test, so each one starts from the state Host.resetProgram leaves and with
     * storage mounted; the file migration test writes under external storage only after this has
     * run.
     */
    @Before
    public void setUp() throws Exception {
        Host.resetProgram();
        Host.mountStorage();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a plain Activity through create, start and resume, gives it an empty FrameLayout as
     * content and initialises AlteRioSDK on it with "1001" and "key"; login and bridge calls in
     * these tests act on the SDK set up here.
     */
    private static Activity game() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        AlteRioSDK.init(activity, "1001", "key");
        return activity;
    }

    @Test
    public void autoLoginNeedsNameHashSignAChangedPasswordAndTheCheckbox() throws Exception {
        // Each row spoils one condition of an otherwise complete saved account: a blank sign,
        // ChangedPassword set to 0, the checkbox stored as unchecked, or a blank pwMD5. Every row
        // must still end on the login screen rather than a silent login.
        String[][] missing = {{"sign", ""}, {"ChangedPassword", "0"}, {"autoLoginChecked", "unchecked"}, {"pwMD5", ""}};
        for (String[] change : missing) {
            // Reset inside the loop so the SDK state left by the previous row's init and login
            // cannot leak into the next row.
            Host.resetProgram();
            Context app = app();
            // Baseline of a full saved account: name, hash, sign and ChangedPassword 1, with any
            // stored autoLoginChecked removed so that only a row's own change sets it.
            SharedPreferencesUtil.saveValue(app, "username", "carol");
            SharedPreferencesUtil.saveValue(app, "pwMD5", "abc");
            SharedPreferencesUtil.saveValue(app, "sign", "s1");
            SharedPreferencesUtil.saveValue(app, "ChangedPassword", "1");
            SharedPreferencesUtil.removeValue(app, "autoLoginChecked");
            // Overwrites the baseline with this row's spoiled value; for the pwMD5 row this
            // replaces "abc" with a blank.
            SharedPreferencesUtil.saveValue(app, change[0], change[1]);
            Activity game = game();
            AlteRioSDK.login(new LoginCallback() {
                public void loginSuccess(UserInfo userInfo) {
                }

                public void logout() {
                }
            });
            // getNextStartedActivity removes the recorded intent; the row's key is the assertion
            // message, so a failure names the condition that let a silent login through.
            Intent next = shadowOf(game).getNextStartedActivity();
            assertNotNull(change[0], next);
            assertEquals(UserSystemActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void oldAccountHistoryPutsTheNewestFirstWithoutDuplicatesAndAtMostFive() throws Exception {
        // Five history entries, with the migrated form of "bob" already first.
        JSONArray history = new JSONArray();
        for (String name : new String[] {"ddladbbob", "a1", "a2", "a3", "a4"}) {
            history.put(new org.json.JSONObject().put("username", name).put("pwMD5", "x"));
        }
        SharedPreferencesUtil.saveValue(app(), "accountsHistory", history.toString());
        // The legacy preferences file holds bob; migration turns him into ddladbbob, which is
        // already in the history. The expected list is therefore the same five names in the same
        // order: the new entry goes first, its older duplicate is dropped, and the count stays at
        // five.
        app().getSharedPreferences("userInfor.xml", Context.MODE_PRIVATE).edit()
                .putString("userName", "bob").putString("passWord", "pw").commit();
        OldAccount.switchToNew(app());
        JSONArray saved = new JSONArray(SharedPreferencesUtil.getValue(app(), "accountsHistory", ""));
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < saved.length(); i++) {
            names.add(saved.getJSONObject(i).getString("username"));
        }
        assertEquals(java.util.Arrays.asList("ddladbbob", "a1", "a2", "a3", "a4"), names);
    }

    @Test
    public void oldAccountFileOnStorageIsMigratedAndDeleted() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "userInfo");
        dir.mkdirs();
        File file = new File(dir, "userInfo.txt");
        // The old storage file holds one Base64 line for the name and one for the password, each
        // followed by a newline.
        String lines = Base64.encodeToString("zed".getBytes("UTF-8"), Base64.NO_WRAP) + "\n"
                + Base64.encodeToString("pass".getBytes("UTF-8"), Base64.NO_WRAP) + "\n";
        Files.write(file.toPath(), lines.getBytes("UTF-8"));
        OldAccount.switchToNew(app());
        // The migrated name gets the "ddladb" prefix, the password is saved as its MD5 hash, and
        // the old file must be gone afterwards.
        assertEquals("ddladbzed", SharedPreferencesUtil.getValue(app(), "username", null));
        assertEquals(StandInServer.md5("pass"), SharedPreferencesUtil.getValue(app(), "pwMD5", null));
        assertFalse(file.exists());
    }

    @Test
    public void urlParametersAreSplitThenDecoded() {
        Activity game = game();
        Intent intent = new Intent(game, UserSystemActivity.class).putExtra("uri", "ddlUserManager.html");
        UserSystemActivity page = Robolectric.buildActivity(UserSystemActivity.class, intent).setup().get();
        // "%26" must still be one key after splitting: splitting the query on & before decoding
        // gives the key "k&x", and an empty value is saved as the empty string rather than
        // skipped.
        Host.js(page, "ddl://saveValue?key=k%26x&value=");
        assertEquals("", SharedPreferencesUtil.getValue(app(), "k&x", null));
        Host.js(page, "http://ddl//saveValue?key=plain&value=1%2B1%3D2");
        assertEquals("1+1=2", SharedPreferencesUtil.getValue(app(), "plain", null));
    }

    @Test
    public void httpHelperGetsWithoutParamsAndSendsJsonAsUtf8() throws Exception {
        // Port 0 lets the system pick a free port; each reply is JSON that echoes the request
        // method and the raw body as a quoted string.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"body\":"
                    + JSONObject.quote(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")) + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        try {
            String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
            // Passing null for both extra arguments must produce a GET request.
            assertEquals("GET", new JSONObject(Strings.stringWithContentsOfURLOfHttps(url, "UTF-8", null, null)).getString("method"));
            // A non-ASCII name checks that the JSON body is sent as UTF-8: the echoed body must
            // equal sent.toString() exactly.
            JSONObject sent = new JSONObject().put("name", "玩家");
            assertEquals(sent.toString(), Strings.jsonWithContentsOfURL(url, sent).getString("body"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            echo.stop(0);
        }
    }

    @Test
    public void floatButtonMovesOnlyPast20PixelsAndSnapsToTheNearerSide() throws Exception {
        Activity game = game();
        final List<Integer> messages = new ArrayList<Integer>();
        // A 100 by 100 view, with a handler that records each message's what code in order.
        FloatWindowView view = new FloatWindowView(game);
        view.setWidth(100);
        view.setHeight(100);
        view.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        final int[] taps = {0};
        view.setOnClickListener(v -> taps[0]++);
        View content = view.getContentView();
        int width = game.getWindowManager().getDefaultDisplay().getWidth();
        int height = game.getWindowManager().getDefaultDisplay().getHeight();
        // The view's point field, read after each move to see where the button was placed.
        Point point = (Point) Host.field(view, "point");

        // Moving 20 pixels on each axis is not past the threshold, so the release still counts as
        // a tap.
        Host.touch(content, MotionEvent.ACTION_DOWN, 100, 300);
        Host.touch(content, MotionEvent.ACTION_UP, 120, 320);
        assertEquals(1, taps[0]);

        // Moving 21 pixels on x is past 20, so this is a drag with no tap. Its release at x 121
        // lies left of the middle, so the button snaps to x 0 and MESSAGE_TO_LEFT is sent.
        Host.touch(content, MotionEvent.ACTION_DOWN, 100, 300);
        Host.touch(content, MotionEvent.ACTION_UP, 121, 300);
        // Waits up to a second for the side message to reach the handler.
        Host.idleUntil("the side", 1000, () -> !messages.isEmpty());
        assertEquals(1, taps[0]);
        assertEquals(0, point.x);
        assertEquals(FloatWindowManager.MESSAGE_TO_LEFT, (int) messages.get(0));

        Host.touch(content, MotionEvent.ACTION_DOWN, 100, 300);
        // A release exactly at the middle goes right. With a width of 480, x becomes 430, that is
        // width minus half the 100 wide button. A release 40 pixels above the bottom is pulled up
        // to height minus 100, one full button height.
        Host.touch(content, MotionEvent.ACTION_UP, width / 2, height - 40);
        Host.idleUntil("the side", 1000, () -> messages.size() == 2);
        assertEquals(width - 50, point.x);
        assertEquals(height - 100, point.y);
        assertEquals(FloatWindowManager.MESSAGE_TO_RIGHT, (int) messages.get(1));
    }

    /** Instrumented, so that the dialog's System.currentTimeMillis follows the host's clock. */
    @Test
    @Config(instrumentedPackages = "com.alterio.sdk.util")
    public void loadingDialogIsSharedAndClosesAfterTenSeconds() {
        Activity game = game();
        // Showing twice must reuse the first dialog rather than open a second one.
        LoadingDialog.show(game);
        Dialog first = ShadowDialog.getLatestDialog();
        LoadingDialog.show(game);
        assertSame(first, ShadowDialog.getLatestDialog());
        // Still open at 9900 ms but closed by 10100 ms, so the timeout falls on ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertTrue(first.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(first.isShowing());
    }
}
