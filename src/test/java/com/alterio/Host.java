package com.alterio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

/**
 * The Android host's part in a run: storage, free space, the stand-in server's files, the main
 * thread's queue, tapping dialog buttons; and a clean slate of the program's static state.
 */
public final class Host {
    public static final int PORT = 18080;
    public static final String UPDATE_URL = "http://127.0.0.1:" + PORT + "/update/";

    private Host() {
    }

    /** Clears what one run of the program leaves in static fields, so each run starts fresh. */
    public static void resetProgram() throws Exception {
        Object loader = getStatic("com.alterio.autoupdate.ResourceLoader", "instance");
        if (loader != null) {
            Field timer = loader.getClass().getDeclaredField("timer");
            timer.setAccessible(true);
            if (timer.get(loader) != null) {
                ((java.util.Timer) timer.get(loader)).cancel();
            }
            // ticks the timer posted after the last run's looper was cleared
            ((android.os.Handler) field(loader, "mHandler")).removeCallbacksAndMessages(null);
        }
        setStatic("com.alterio.autoupdate.ResourceLoader", "instance", null);
        setStatic("com.alterio.autoupdate.AutoUpdate", "resPath", null);
        setStatic("com.alterio.autoupdate.AutoUpdate", "dialog", null);
        setStatic("com.alterio.autoupdate.AutoUpdate", "needInstallApk", false);
        setStatic("com.alterio.autoupdate.AutoUpdate", "extpackageDownloading", false);
        setStatic("com.alterio.sdk.AlteRioSDK", "sdk", null);
        setStatic("com.alterio.sdk.util.LoadingDialog", "m_dialog", null);
        setStatic("com.alterio.common.inface.SDKManager", "isUI_World", false);
        setStatic("com.alterio.common.inface.SDKManager", "hasPayFace", true);
        setStatic("com.alterio.common.config.AppConfig", "instance", null);
        UnityPlayer.messages.clear();
    }

    public static Object getStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A private field's value. */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Plays the WebView: the page navigating to url (ddl://name?k=v reaches the activity). */
    public static void js(Activity activity, String url) {
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** Plays the WebView: the page has finished loading. */
    public static void pageFinished(Activity activity) {
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    public static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Turns System.exit into a SecurityException, so a run can go on where the program quits. */
    @SuppressWarnings("removal")
    public static void forbidExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
    }

    /** Mounted external storage with 2 GB free in the app's files folder. */
    public static File mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        File files = app.getExternalFilesDir(null);
        files.mkdirs();
        ShadowStatFs.registerStats(files, 1 << 20, 1 << 19, 1 << 19);
        return files;
    }

    /** Runs the main thread's queue, its clock 100 ms on each turn, until the condition holds; fails after timeoutMs. */
    public static void idleUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** True when the newest dialog shows and has a view with that id name. */
    public static boolean latestDialogShows(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id(idName)) != null;
    }

    /** The text of the TextView with that id name in the newest dialog. */
    public static String latestDialogText(String idName) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id(idName))).getText().toString();
    }

    public static int id(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(idName, "id", app.getPackageName());
    }

    /** The WebView an account screen shows. */
    public static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView");
    }

    public static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A touch at screen point (x, y) on view. */
    public static void touch(View view, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the button with that id name in the newest dialog. */
    public static void tapInLatestDialog(String idName) {
        View button = ShadowDialog.getLatestDialog().findViewById(id(idName));
        button.performClick();
    }

    /** Writes a zip of name to content pairs. */
    public static File zip(File file, String... namesAndContents) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < namesAndContents.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndContents[i]));
            if (namesAndContents[i + 1] != null) {
                out.write(namesAndContents[i + 1].getBytes("UTF-8"));
            }
            out.closeEntry();
        }
        out.close();
        return file;
    }

    /** Writes version.xml: a version file with one key each, the defaults overridden by key, value pairs. */
    public static void versionFile(File folder, String... keysAndValues) throws IOException {
        Map<String, String> extra = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extra.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        String[][] defaults = {{"allresver", "1"}, {"resver", "1"}, {"ismaintain", "0"}, {"strmaintain", "Server maintenance"},
            {"isopen", "1"}, {"stropen", "The server is not open yet"}, {"apkver", "1"}, {"apkurl", UPDATE_URL + "game.apk"},
            {"resurl", UPDATE_URL}, {"dirbase", "/xuanqu/lwts/"}, {"md5apk", ""}, {"md5allres", ""}, {"serverip", ""},
            {"section", "1"}, {"sectionname1", "Server 1"}, {"sectionip1", "127.0.0.1"}, {"apkurlbase", ""},
            {"md5apkbase", ""}, {"iver", "1"}, {"uploadip", ""}, {"uploadport", ""}, {"downloadip", ""},
            {"downloadport", ""}, {"allresurl", UPDATE_URL + "all.zip"}, {"baseresurl", UPDATE_URL},
            {"basemd5allres", ""}, {"baseresver", "0"}, {"baseallresver", "0"}, {"baseallresurl", UPDATE_URL + "baseall.zip"}};
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<version>\n");
        for (String[] kv : defaults) {
            if (!extra.containsKey(kv[0])) {
                xml.append("  <").append(kv[0]).append('>').append(kv[1]).append("</").append(kv[0]).append(">\n");
            }
        }
        for (Map.Entry<String, String> kv : extra.entrySet()) {
            xml.append("  <").append(kv.getKey()).append('>').append(kv.getValue()).append("</").append(kv.getKey()).append(">\n");
        }
        xml.append("</version>\n");
        FileOutputStream out = new FileOutputStream(new File(folder, "version.xml"));
        out.write(xml.toString().getBytes("UTF-8"));
        out.close();
    }

    public static StandInServer server(File folder) throws IOException {
        return new StandInServer(PORT, folder);
    }
}
