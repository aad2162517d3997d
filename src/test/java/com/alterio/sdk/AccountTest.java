/*
 * Drives the account flows end to end under Robolectric against a StandInServer started for each
 * test on a temporary update folder. The flows covered are init migrating an old account, the
 * login web screen, silent login from saved credentials, the float window menu, the user centre,
 * the web bridge's URL commands and sandbox mode. Results are read from saved preferences, started
 * intents, toasts, UnityPlayer.messages, and private fields such as welcomeView and floatWindow
 * fetched with Host.field. The shared callback logs each success and logout to events, so tests
 * can wait on it with Host.idleUntil.
 */
package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alterio.Host;
import com.alterio.common.activity.BaseActivity;
import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.floatwindow.FloatWindowManager;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.google.analytics.tracking.android.EasyTracker;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The account jobs: AlteRioSDK's public calls as a game makes them, or from BaseActivity's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Gives each test a fresh folder, used as the server's update directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private final List<String> events = new ArrayList<String>();
    /**
     * Records "success <name>" and "logout" in call order; tests wait on or check these strings.
     */
    private final LoginCallback callback = new LoginCallback() {
        @Override
        public void loginSuccess(UserInfo userInfo) {
            events.add("success " + userInfo.getUserName());
        }

        @Override
        public void logout() {
            events.add("logout");
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.resetProgram();
        Host.mountStorage();
        // Started here and stopped in tearDown, so every test talks to its own server.
        server = Host.server(tmp.newFolder("update"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A game's activity with the SDK initialised on it. */
    private static Activity game() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        AlteRioSDK.init(activity, "1001", "key");
        return activity;
    }

    /** The account screen the activity started, created. */
    private static UserSystemActivity screen(final Activity from) throws Exception {
        // Waits up to five seconds for a pending activity start, then removes that intent and
        // fails unless it targets UserSystemActivity. It returns the screen created from that same
        // intent.
        Host.idleUntil("the account screen", 5000, () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(UserSystemActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserSystemActivity.class, intent).setup().get();
    }

    private static Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static String saved(String key) {
        return SharedPreferencesUtil.getValue(app(), key, null);
    }

    /**
     * False when the float window was never created as well as when it is hidden.
     */
    private static boolean floatShowing() throws Exception {
        Object view = Host.field(AlteRioSDK.getFloatWindowManager(), "floatWindow");
        return view != null && ((android.widget.PopupWindow) view).isShowing();
    }

    /** Registers name with password at the passport stand-in, as an earlier login did. */
    private static void register(String name, String password) throws Exception {
        // Posts a form with the name and the MD5 of the password to /api/Login. The server then
        // knows this account before the SDK tries a different hash.
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + Host.PORT + "/api/Login").openConnection();
        con.setDoOutput(true);
        OutputStream out = con.getOutputStream();
        out.write(("UserName=" + name + "&Password=" + StandInServer.md5(password)).getBytes("UTF-8"));
        out.close();
        // Reading the response is what makes the request run to completion before the test goes
        // on.
        con.getInputStream().close();
    }

    /**
     * Depth-first search that returns the first TextView whose text starts with prefix, or null
     * when no view matches.
     */
    private static TextView findText(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void initMigratesTheOldAccountAndStartsTheTrackers() {
        // Legacy preferences holding an old account, which init is expected to migrate.
        app().getSharedPreferences("userInfor.xml", Context.MODE_PRIVATE).edit()
                .putString("userName", "bob").putString("passWord", "pw").commit();
        // The trackers keep static event lists; clearing them means the assertions below see only
        // what init records.
        Feature.events.clear();
        EasyTracker.hits.clear();
        game();
        assertEquals("ddladbbob", saved("username"));
        assertEquals(StandInServer.md5("pw"), saved("pwMD5"));
        assertTrue(saved("accountsHistory").contains("ddladbbob"));
        // After migration the old key must be removed from the legacy file.
        assertFalse(app().getSharedPreferences("userInfor.xml", Context.MODE_PRIVATE).contains("userName"));
        assertTrue(Feature.events.contains("sdk_init=true"));
        assertEquals("init", EasyTracker.hits.get(0).get("&ea"));
    }

    @Test
    public void loginScreenLogsInOnePlayerThenAnotherFromTheBannerAndUnityHearsEach() throws Exception {
        // Writes a version file into the server's update folder before BaseActivity starts.
        Host.versionFile(tmp.getRoot().toPath().resolve("update").toFile());
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Waits up to 20 seconds for BaseActivity's start to show the text "Unity game".
        Host.idleUntil("StartGame", 20000, () -> findText(activity.findViewById(android.R.id.content), "Unity game") != null);
        // Unity message 1 opens the login screen on this activity.
        SDKManager.SendUnityMessage(1);
        UserSystemActivity login = screen(activity);
        assertEquals("ddlUserManager.html", login.getIntent().getStringExtra("uri"));

        ShadowToast.reset();
        // An empty password must be refused with a toast, and the screen stays open.
        Host.js(login, "ddl://login?UserName=player1&Password=");
        Host.idleUntil("the refusal", 5000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please enter your user name and password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // A successful login finishes the screen, saves the name and the password's MD5, shows the
        // float window and puts "welcome back player1" in the game's content.
        Host.js(login, "ddl://login?UserName=player1&Password=secret");
        Host.idleUntil("the login", 5000, login::isFinishing);
        assertEquals("player1", saved("username"));
        assertEquals(StandInServer.md5("secret"), saved("pwMD5"));
        assertTrue(floatShowing());
        View root = activity.findViewById(android.R.id.content);
        assertEquals("welcome back player1", findText(root, "welcome back").getText().toString());

        // The switch button becomes visible only after the banner has been shown, so the test
        // waits for it before clicking.
        Host.idleUntil("the switch button", 5000, () -> findText(root, "Switch account").getVisibility() == View.VISIBLE);
        findText(root, "Switch account").performClick();
        UserSystemActivity switchScreen = screen(activity);
        Host.js(switchScreen, "ddl://login?UserName=player2&Password=other");
        // Waits until Unity has at least two messages and the latest carries player2's username.
        // The first message must be the logout, and player1 must never have been sent to Unity.
        Host.idleUntil("player2's login", 10000, () -> UnityPlayer.messages.size() >= 2
                && UnityPlayer.messages.get(UnityPlayer.messages.size() - 1).contains("\"username\":\"player2\""));
        assertEquals("MainLogic.OnLogout()", UnityPlayer.messages.get(0));
        assertFalse(UnityPlayer.messages.toString().contains("player1"));
        assertEquals("player2", saved("username"));
    }

    @Test
    public void savedAccountLogsInWithoutTheScreenAndARefusalOpensIt() throws Exception {
        Context app = app();
        // A complete saved account with name, hash, sign and ChangedPassword 1, so login needs no
        // screen.
        SharedPreferencesUtil.saveValue(app, "username", "carol");
        SharedPreferencesUtil.saveValue(app, "pwMD5", StandInServer.md5("pw"));
        SharedPreferencesUtil.saveValue(app, "sign", "s1");
        SharedPreferencesUtil.saveValue(app, "ChangedPassword", "1");
        Activity game = game();
        AlteRioSDK.login(callback);
        // The loading dialog, found by its ddl_loading_img view, is already showing when login
        // returns.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(Host.id("ddl_loading_img")) != null);
        Host.idleUntil("the banner", 10000, () -> Host.field(AlteRioSDK.getInstance(), "welcomeView") != null);
        Object banner = Host.field(AlteRioSDK.getInstance(), "welcomeView");
        // Steps the main looper one task at a time instead of idling, so the banner's layout can
        // be checked as soon as endAnimation exists and before the banner finishes.
        while (Host.field(banner, "endAnimation") == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, ((View) Host.field(banner, "layout")).getVisibility());
        Host.idleUntil("the welcome", 10000, () -> events.contains("success carol"));
        // A silent success must start no activity.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(floatShowing());

        AlteRioSDK.logout();
        // The server knows dave with "right" while the saved hash is of "wrong", so the refused
        // silent login must open the login screen.
        register("dave", "right");
        SharedPreferencesUtil.saveValue(app, "username", "dave");
        SharedPreferencesUtil.saveValue(app, "pwMD5", StandInServer.md5("wrong"));
        AlteRioSDK.login(callback);
        screen(game);

        // With the server stopped, even the correct hash cannot log in. The screen opens again,
        // and a typed login toasts ddl_server_connection_failed.
        server.stop();
        SharedPreferencesUtil.saveValue(app, "pwMD5", StandInServer.md5("right"));
        AlteRioSDK.login(callback);
        UserSystemActivity login = screen(game);
        ShadowToast.reset();
        Host.js(login, "ddl://login?UserName=dave&Password=right");
        Host.idleUntil("the failure", 5000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(game.getString(ResourceUtil.getStringId(game, "ddl_server_connection_failed")), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floatWindowTogglesItsMenuSnapsToTheNearerSideHidesAndOpensTheUserCentre() throws Exception {
        Activity game = game();
        FloatWindowManager manager = AlteRioSDK.getFloatWindowManager();
        manager.show();
        View button = ((android.widget.PopupWindow) Host.field(manager, "floatWindow")).getContentView();
        // A 2 pixel move counts as a tap and opens the menu; the next tap closes it.
        Host.touch(button, MotionEvent.ACTION_DOWN, 10, 210);
        Host.touch(button, MotionEvent.ACTION_UP, 12, 212);
        android.widget.PopupWindow menu = (android.widget.PopupWindow) Host.field(manager, "menuBar");
        assertTrue(menu.isShowing());
        Host.touch(button, MotionEvent.ACTION_DOWN, 10, 210);
        Host.touch(button, MotionEvent.ACTION_UP, 10, 210);
        assertFalse(menu.isShowing());

        int width = game.getWindowManager().getDefaultDisplay().getWidth();
        // Dragging near the right edge snaps the button there, with its centre at width minus half
        // the button width.
        Host.touch(button, MotionEvent.ACTION_DOWN, 10, 210);
        Host.touch(button, MotionEvent.ACTION_MOVE, width - 40, 300);
        Host.touch(button, MotionEvent.ACTION_UP, width - 40, 300);
        Host.idleUntil("the side message", 1000, () -> true);
        android.graphics.Point point = (android.graphics.Point) Host.field(Host.field(manager, "floatWindow"), "point");
        int buttonWidth = ((android.widget.PopupWindow) Host.field(manager, "floatWindow")).getWidth();
        assertEquals(width - buttonWidth / 2, point.x);
        // A tap at the new position reopens the menu, whose background must come from
        // ddl_float_backgroun.
        Host.touch(button, MotionEvent.ACTION_DOWN, point.x, 300);
        Host.touch(button, MotionEvent.ACTION_UP, point.x, 300);
        ViewGroup items = (ViewGroup) menu.getContentView();
        assertEquals(R.drawable.ddl_float_backgroun, shadowOf(items.getBackground()).getCreatedFromResId());

        assertEquals("Account", ((TextView) ((ViewGroup) items.getChildAt(0)).getChildAt(1)).getText().toString());
        // The first item, "Account", opens the user centre with showUserInfo set and closes the
        // menu.
        items.getChildAt(0).performClick();
        Intent centre = shadowOf(game).getNextStartedActivity();
        assertTrue(centre.getBooleanExtra("showUserInfo", false));
        assertFalse(menu.isShowing());

        Host.touch(button, MotionEvent.ACTION_DOWN, point.x, 300);
        Host.touch(button, MotionEvent.ACTION_UP, point.x, 300);
        assertEquals("Hide", ((TextView) ((ViewGroup) items.getChildAt(1)).getChildAt(1)).getText().toString());
        // The second item, "Hide", toasts ddl_usersys_hide_toast and hides the float window.
        items.getChildAt(1).performClick();
        assertEquals(game.getString(R.string.ddl_usersys_hide_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(floatShowing());
    }

    @Test
    public void userCentreShowsThePlayerAndItsLogoutShowsTheLoginForm() throws Exception {
        Activity game = game();
        AlteRioSDK.login(callback);
        // The login screen is finished straight away, and the player is set directly instead of
        // through a login.
        screen(game).finish();
        UserInfo player = new UserInfo();
        player.setUserName("erin");
        AlteRioSDK.getInstance().setUserInfo(player);
        AlteRioSDK.getFloatWindowManager().show();
        Intent intent = new Intent(game, UserSystemActivity.class).putExtra("uri", "ddlUserManager.html").putExtra("showUserInfo", true);
        UserSystemActivity centre = Robolectric.buildActivity(UserSystemActivity.class, intent).setup().get();
        // Only after the page has finished loading does the SDK call showUserInfo with the
        // player's name in the page.
        Host.pageFinished(centre);
        assertEquals("javascript:showUserInfo('erin')", shadowOf(Host.webView(centre)).getLastLoadedUrl());

        // The logout command is answered with destoryInvokeFrame('logout'), reaches the callback,
        // clears the user and hides the float window.
        Host.js(centre, "ddl://logout");
        assertEquals("javascript:destoryInvokeFrame('logout')", shadowOf(Host.webView(centre)).getLastLoadedUrl());
        assertTrue(events.contains("logout"));
        assertNull(AlteRioSDK.getInstance().getUserInfo());
        assertFalse(floatShowing());
        // Calling logout on the screen itself switches the page to the login form.
        centre.logout();
        assertEquals("javascript:showLoginForm()", shadowOf(Host.webView(centre)).getLastLoadedUrl());
    }

    @Test
    public void webBridgeCallsTheAnnotatedMethodsOnlyReportingBackOnceThePageHasLoaded() throws Exception {
        Activity game = game();
        Intent intent = new Intent(game, UserSystemActivity.class).putExtra("uri", "ddlUserManager.html");
        UserSystemActivity page = Robolectric.buildActivity(UserSystemActivity.class, intent).setup().get();
        String pageUrl = shadowOf(Host.webView(page)).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/ddlUserManager.html", pageUrl);

        // "%3D" and "%20" decode to = and a space before the value is saved.
        Host.js(page, "ddl://saveValue?key=greeting&value=a%3Db%20c");
        assertEquals("a=b c", saved("greeting"));
        Host.js(page, "ddl://removeValue?key=greeting");
        assertNull(saved("greeting"));
        Host.js(page, "ddl://showToast?message=hello%20there");
        assertEquals("hello there", ShadowToast.getTextOfLatestToast());
        Host.js(page, "ddl://showLoading");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.js(page, "ddl://hideLoading");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A malformed "100%", a loadUri and an unknown method name containing a quote are sent
        // before the page has finished. Until then the last loaded URL must still be the page
        // itself, so none of them has loaded anything yet.
        Host.js(page, "ddl://showToast?message=100%");
        Host.js(page, "ddl://loadUri?uri=other.html");
        Host.js(page, "ddl://noSuch'Method?x=1");
        assertEquals(pageUrl, shadowOf(Host.webView(page)).getLastLoadedUrl());

        // Once the page has finished, the last loaded URL is the reply to the unknown method, with
        // its quote escaped as \'.
        Host.pageFinished(page);
        assertEquals("javascript:destoryInvokeFrame('noSuch\\'Method')", shadowOf(Host.webView(page)).getLastLoadedUrl());
        Host.js(page, "ddl://close");
        assertTrue(page.isFinishing());
    }

    @Test
    public void sandboxTakesTheSandboxAddressAndDestroyDismissesTheFloatWindow() throws Exception {
        Activity game = game();
        // Sandbox mode toasts "Sandbox mode" and hands the login screen the /sandbox/api/ address
        // on Host.PORT.
        AlteRioSDK.setSandbox(true);
        AlteRioSDK.login(callback);
        assertEquals("Sandbox mode", ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:" + Host.PORT + "/sandbox/api/", screen(game).getIntent().getStringExtra("apiUrl"));
        AlteRioSDK.getFloatWindowManager().show();
        assertTrue(floatShowing());
        // onDestory must dismiss a showing float window.
        AlteRioSDK.onDestory();
        assertFalse(floatShowing());
    }
}
