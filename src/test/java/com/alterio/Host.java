package com.alterio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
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
        setStatic("com.alterio.autoupdate.ResourceLoader", "instance", null);
        setStatic("com.alterio.autoupdate.AutoUpdate", "resPath", null);
        setStatic("com.alterio.autoupdate.AutoUpdate", "dialog", null);
        setStatic("com.alterio.autoupdate.AutoUpdate", "needInstallApk", false);
        setStatic("com.alterio.autoupdate.AutoUpdate", "extpackageDownloading", false);
        setStatic("com.alterio.sdk.AlteRioSDK", "sdk", null);
        setStatic("com.alterio.sdk.util.LoadingDialog", "m_dialog", null);
        setStatic("com.alterio.common.inface.SDKManager", "isUI_World", false);
        setStatic("com.alterio.common.config.AppConfig", "instance", null);
        UnityPlayer.messages.clear();
    }

    public static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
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

    /** Runs the main thread's queue until the condition holds; fails after timeoutMs. */
    public static void idleUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Taps the button with that id name in the newest dialog. */
    public static void tapInLatestDialog(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Application app = RuntimeEnvironment.getApplication();
        View button = dialog.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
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

    /** Writes version.xml: a version file with one key each, the defaults overridden by extra. */
    public static void versionFile(File folder, Map<String, String> extra) throws IOException {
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
