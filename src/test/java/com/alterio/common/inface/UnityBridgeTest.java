/*
 * Drives the Unity side of the SDK layer under Robolectric. It covers SDKManager's message codes
 * and invoke calls, login and account switching through UserSystemActivity, and event tracking. It
 * also covers Facebook share and invite, CameraActivity's capture, pick and crop flow, and
 * Helper's device report. Each test resets program state, mounts storage and serves a temporary
 * update folder from a local server, which tearDown stops. RecordingSdk's call list and
 * UnityPlayer.messages record what reaches the SDK and Unity, and the tests compare those lists.
 */
package com.alterio.common.inface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alterio.Host;
import com.alterio.common.activity.BaseActivity;
import com.alterio.common.activity.CameraActivity;
import com.alterio.sdk.AlteRioSDKInterface;
import com.alterio.sdk.EventStatistics;
import com.alterio.sdk.UserSystemActivity;
import com.alterio.sdk.gpPayUtil.Helper;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * Unity's part, played as the README example does: SDKManager's messages and calls, events,
 * Facebook, and the photo capture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityBridgeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Serves the update folder that startGame's BaseActivity reads from; it is stopped after each
     * test.
     */
    private StandInServer server;
    /**
     * The served folder, into which versionFile writes the keys a test passes.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        Host.resetProgram();
        Host.mountStorage();
        folder = tmp.newFolder("update");
        server = Host.server(folder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** BaseActivity started against the stand-in server, up to StartGame. */
    private BaseActivity startGame(String... versionKeys) throws Exception {
        // The version file is written before the activity is built, so keys such as tmsg are in
        // place for startup.
        Host.versionFile(folder, versionKeys);
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The game counts as started once the first child of the content view is a UnityPlayer.
        Host.idleUntil("StartGame", 20000, () -> ((android.view.ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0) instanceof UnityPlayer);
        return activity;
    }

    /** An SDK that records what SDKManager asks of it. */
    public static class RecordingSdk implements SDKInterface, SDKEnterGameInterface, SDKThirdExit {
        /**
         * A static list, so the test can read what SDKManager called on whichever instance it
         * created; init empties it.
         */
        static final List<String> calls = new ArrayList<String>();

        public void init() {
            calls.clear();
        }

        public void login() {
            calls.add("login");
        }

        /**
         * Empty members only satisfy the interfaces; the tests check just the recorded calls.
         */
        public void pay(int index, Context context) {
        }

        public void facebookShare(Bundle bundle) {
        }

        public void eventTrack(Bundle bundle) {
        }

        public void facebookInviter(Bundle bundle) {
        }

        public void changeAccount() {
            calls.add("changeAccount");
        }

        public void logout() {
            calls.add("logout");
        }

        public void expandMessage(int msgType) {
            calls.add("expand " + msgType);
        }

        public void enterGame() {
            calls.add("enterGame");
        }

        /**
         * Reporting a third-party exit makes SDKManager.hasThirdExit true, and the test then
         * expects a logout call to follow.
         */
        public boolean hasThirdExit() {
            return true;
        }

        public void clipboardText(String text) {
            calls.add("sdk clipboard " + text);
        }

        /**
         * There are two share overloads, so the test can see invoke choose a method by the number
         * of arguments.
         */
        public void share(String a, String b) {
            calls.add("share " + a + " " + b);
        }

        public void share(String a) {
            calls.add("share " + a);
        }
    }

    /**
     * SDKManager and UnityPlayer both point at one plain activity, and the SDK is set up with
     * RecordingSdk so that its calls are recorded.
     */
    private static Activity recordingGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SDKManager.currentActivity = game;
        UnityPlayer.currentActivity = game;
        SDKManager.init(RecordingSdk.class);
        return game;
    }

    @Test
    public void loginMessageShowsTheTipFirstThenChangeLogoutAndUnknownCodesReachTheSdk() throws Exception {
        // With a tmsg value, message code 1 first shows that text as a tip.
        BaseActivity activity = startGame("tmsg", "Servers open at noon");
        SDKManager.invoke("SendUnityMessage", "1");
        Host.idleUntil("the tip", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Servers open at noon", shadowOf(tip).getMessage().toString());
        TextView message = tip.findViewById(android.R.id.message);
        assertTrue(message.isShown());
        assertEquals("Servers open at noon", message.getText().toString());
        // Until the tip is confirmed the game is not in the UI world and no screen has been
        // started.
        assertFalse(SDKManager.isUI_World);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // Confirming the tip starts the login screen and sets isUI_World.
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil("the login screen", 5000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(SDKManager.isUI_World);
        UserSystemActivity login = Robolectric.buildActivity(UserSystemActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Host.js(login, "ddl://login?UserName=player1&Password=secret");
        Host.idleUntil("player1's login", 5000, login::isFinishing);

        // Cleared so that the checks below see only what code 6 sends.
        UnityPlayer.messages.clear();
        // Code 6 starts the login screen flagged for switching accounts and first tells Unity to
        // log out.
        SDKManager.SendUnityMessage(6);
        Host.idleUntil("the switch screen", 5000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertTrue(change.getBooleanExtra("isSwitchAccount", false));
        UserSystemActivity switchScreen = Robolectric.buildActivity(UserSystemActivity.class, change).setup().get();
        assertEquals(Arrays.asList("MainLogic.OnLogout()"), UnityPlayer.messages);
        Host.pageFinished(switchScreen);
        // Once its page finishes loading, the switch screen tells it to show the login form.
        assertEquals("javascript:showLoginForm()", shadowOf(Host.webView(switchScreen)).getLastLoadedUrl());
        Host.js(switchScreen, "ddl://login?UserName=player2&Password=other");
        // The second Unity message carries the new user's data as JSON with player2's name.
        Host.idleUntil("player2's login", 5000, () -> UnityPlayer.messages.size() == 2);
        assertTrue(UnityPlayer.messages.get(1).contains("\"username\":\"player2\""));

        UnityPlayer.messages.clear();
        // Code 4 logs out, and Unity again gets MainLogic.OnLogout().
        SDKManager.SendUnityMessage(4);
        Host.idleUntil("the logout", 5000, () -> UnityPlayer.messages.contains("MainLogic.OnLogout()"));
        // Old logs are cleared so that only the unknown code 99 can produce the expected Unity log
        // line.
        ShadowLog.clear();
        SDKManager.SendUnityMessage(99);
        Host.idleUntil("the unknown code", 5000, () -> ShadowLog.getLogsForTag("Unity").toString().contains("unknown message 99"));
    }

    @Test
    public void invokeRunsTheSdksMethodFirstThenSdkManagersAndLogsUnknownNames() throws Exception {
        Activity game = recordingGame();
        // RecordingSdk has clipboardText, so invoke runs the SDK's own method rather than
        // SDKManager's.
        SDKManager.invoke("clipboardText", "from unity");
        SDKManager.invoke("share", "a", "b");
        SDKManager.invoke("share", "x");
        // RecordingSdk has no setUserInfo, so SDKManager's own parses the JSON. Account id "42"
        // becomes the int 42, the empty serverid reads as 0, and roleid r9 also becomes puid. The
        // SDK's enterGame is called afterwards.
        SDKManager.invoke("setUserInfo", "{\"user\":{\"accountid\":\"42\",\"username\":\"u\",\"roleid\":\"r9\",\"serverid\":\"\","
                + "\"servername\":\"S\",\"rolename\":\"Hero\",\"rolelevel\":\"12\",\"pid\":5,\"paymentstring\":\"pay\","
                + "\"money\":\"100\",\"group\":\"g\",\"viplevel\":\"2\"}}");
        ShadowLog.clear();
        // A name found on neither the SDK nor SDKManager is logged under tag Unity as not found.
        SDKManager.invoke("noSuchMethod");
        // The recorded calls are awaited, since they need not have run by the time invoke returns.
        Host.idleUntil("the calls", 2000, () -> RecordingSdk.calls.contains("enterGame"));
        assertEquals(Arrays.asList("sdk clipboard from unity", "share a b", "share x", "enterGame"), RecordingSdk.calls);
        assertTrue(ShadowLog.getLogsForTag("Unity").toString().contains("\"noSuchMethod\" not found"));
        assertEquals(42, SDKManager.accountID);
        assertEquals(0, SDKManager.serverid);
        assertEquals("r9", SDKManager.roleid);
        assertEquals("r9", SDKManager.puid);
        assertEquals("Hero", SDKManager.roleName);
        assertEquals(5, SDKManager.pid);
        assertEquals("pay", SDKManager.paymentString);
        // The account id is also kept in the accountid preferences under the key account.
        assertEquals(42, game.getSharedPreferences("accountid", Context.MODE_PRIVATE).getInt("account", 0));

        // hasThirdExit answers at once, and a logout on the SDK follows later.
        assertTrue(SDKManager.hasThirdExit());
        Host.idleUntil("the queued logout", 2000, () -> RecordingSdk.calls.contains("logout"));
    }

    @Test
    public void clipboardTextGoesOnTheClipboard() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        game.setContentView(new FrameLayout(game));
        SDKManager.currentActivity = game;
        UnityPlayer.currentActivity = game;
        SDKManager.init(AlteRioSDKInterface.class);
        // With AlteRioSDKInterface, clipboardText places the text as the clipboard's primary clip,
        // which the test waits for.
        SDKManager.invoke("clipboardText", "invite code 123");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        Host.idleUntil("the clipboard", 2000, () -> clipboard.hasPrimaryClip());
        assertEquals("invite code 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void eventsReachTheTrackerWithTheirNameAndValue() throws Exception {
        startGame();
        // Startup sends its own events, so the test waits for them and then clears the list,
        // leaving only the calls below to compare.
        Host.idleUntil("the start events", 2000, () -> Feature.events.contains("qd=启动"));
        Feature.events.clear();
        // Events arrive as name=value. The first td_uplevel call sends td_uplevel_10=td_uplevel_10
        // and td_uplevel=td_uplevel_10, and the second sends only td_uplevel=td_uplevel_11. The
        // td_login name is trimmed and its value is not used, and a blank name sends nothing.
        EventStatistics.eventCall("td_uplevel", "10");
        EventStatistics.eventCall("td_uplevel", "11");
        EventStatistics.eventCall(" td_login ", "x");
        EventStatistics.eventCall("  ", "y");
        Host.idleUntil("the events", 2000, () -> Feature.events.size() >= 4);
        assertEquals(Arrays.asList("td_uplevel_10=td_uplevel_10", "td_uplevel=td_uplevel_10", "td_uplevel=td_uplevel_11",
                "td_login=td_login"), Feature.events);
    }

    @Test
    public void facebookShareAndInviteReportToUnityAndNeedTheirPathAndLink() throws Exception {
        BaseActivity activity = startGame();
        // A real 40 by 30 PNG file, so the shared photo can be checked by its width.
        File photo = new File(activity.getCacheDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ShareDialog.lastShown = null;
        AppInviteDialog.lastShown = null;
        // A share message without a path and an invite without a link must show no dialog.
        send(201, "other", "x");
        send(203, "imageUrl", "http://127.0.0.1/i.png");
        // An always-true wait only lets the posted messages run before the checks.
        Host.idleUntil("the empty messages", 1000, () -> true);
        assertNull(ShareDialog.lastShown);
        assertNull(AppInviteDialog.lastShown);

        // With a path and a link given, each dialog shows, and Unity gets a success message for
        // the share and then for the invite.
        send(201, "path", photo.getAbsolutePath());
        send(203, "link", "https://fb.me/game", "imageUrl", "http://127.0.0.1/i.png");
        Host.idleUntil("both outcomes " + UnityPlayer.messages, 2000, () -> UnityPlayer.messages.size() == 2);
        assertEquals(40, ((SharePhotoContent) ShareDialog.lastShown).getPhotos().get(0).getBitmap().getWidth());
        assertEquals("https://fb.me/game", AppInviteDialog.lastShown.getApplinkUrl());
        assertEquals("http://127.0.0.1/i.png", AppInviteDialog.lastShown.getPreviewImageUrl());
        assertEquals(Arrays.asList("MainLogic.OnFacebookShare(success)", "MainLogic.OnFacebookInvite(success)"), UnityPlayer.messages);
    }

    /**
     * Builds a message from key/value arguments taken in pairs and hands it to SDKManager.
     */
    private static void send(int what, String... keysAndValues) {
        Message msg = new Message();
        msg.what = what;
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        msg.setData(data);
        SDKManager.sendMessage(msg);
    }

    /**
     * Starts CameraActivity for role7 with photos saved under the temporary folder, and the type
     * chooses between camera and gallery.
     */
    private CameraActivity camera(byte type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("roleId", "role7")
                .putExtra("savePath", tmp.getRoot().getAbsolutePath() + "/photos/").putExtra("type", type);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    @Test
    public void cameraPhotoIsCroppedSavedBigAndSmallAndNamedToUnity() throws Exception {
        CameraActivity camera = camera(CameraActivity.CAPTURETYPE_CAMERA);
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A successful capture leads to a crop request with 270 by 300 output and a 9:10 aspect,
        // working on temp.jpg.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Arrays.asList(270, 300, 9, 10), Arrays.asList(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0),
                crop.getIntExtra("aspectX", 0), crop.getIntExtra("aspectY", 0)));
        assertTrue(crop.getData().getPath().endsWith("/temp.jpg"));
        // The 90 by 100 crop result is saved twice. The _1 file is the big picture, scaled up to
        // 270 by 300, and the _0 file is the small one at 90 by 100. Unity then gets the role id
        // and the activity finishes.
        shadowOf(camera).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(90, 100, Bitmap.Config.ARGB_8888)));
        assertSize(270, 300, "photos/role7_1.jpg");
        assertSize(90, 100, "photos/role7_0.jpg");
        assertEquals(Arrays.asList("UI_PhotoUpload.OnCaptureTextureResult(role7)"), UnityPlayer.messages);
        assertTrue(camera.isFinishing());
    }

    private void assertSize(int width, int height, String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so the saved file's size is read without loading its
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(tmp.getRoot(), name).getAbsolutePath(), options);
        // The file name serves as the failure message, and sizes are compared as WxH text so that
        // both sides show together.
        assertEquals(name, width + "x" + height, options.outWidth + "x" + options.outHeight);
    }

    @Test
    public void galleryPickGoesToTheCropAndACancelledPickSendsNothing() throws Exception {
        CameraActivity camera = camera(CameraActivity.CAPTURETYPE_PHOTO);
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // A picked gallery image's Uri becomes the data of the crop request that follows.
        assertEquals(picked, shadowOf(camera).getNextStartedActivityForResult().intent.getData());

        CameraActivity cancelled = camera(CameraActivity.CAPTURETYPE_PHOTO);
        // Cancelling the pick finishes the activity and sends Unity nothing.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void bigPictureScalesUpOnlyWhenBothSidesAreSmallAndSmallPictureIs90By100() throws Exception {
        CameraActivity camera = camera(CameraActivity.CAPTURETYPE_PHOTO);
        // 200 by 320 is kept as it is. 200 is under 270 but 320 is over 300, so not both sides are
        // small and the picture is not scaled up.
        camera.saveBitmapAsBigPic(Bitmap.createBitmap(200, 320, Bitmap.Config.ARGB_8888));
        assertSize(200, 320, "photos/role7_1.jpg");
        // The small picture takes 540 by 600 down to 90 by 100, while 60 by 80, already below
        // that, is kept at its size.
        camera.saveBitmapAsSmallPic(Bitmap.createBitmap(540, 600, Bitmap.Config.ARGB_8888));
        assertSize(90, 100, "photos/role7_0.jpg");
        camera.saveBitmapAsSmallPic(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));
        assertSize(60, 80, "photos/role7_0.jpg");
    }

    @Test
    public void helperReportsDeviceOsAndScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertNotNull(Helper.getClientDevice());
        assertEquals(android.os.Build.VERSION.RELEASE, Helper.getClientOsVersion());
        // The screen text starts with the display's width and height in pixels and ends with a
        // size in inches.
        assertTrue(Helper.getClientScreen(activity), Helper.getClientScreen(activity)
                .startsWith(dm.widthPixels + " x " + dm.heightPixels + " pixels, "));
        assertTrue(Helper.getClientScreen(activity).endsWith(" inches"));
    }
}
