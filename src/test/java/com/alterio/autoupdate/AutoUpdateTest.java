/*
 * Exercises the updater end to end under Robolectric. Each test writes version.xml, plus any zips,
 * into a temporary folder served by StandInServer on the fixed port, then starts BaseActivity. It
 * drives the dialogs and polls the main looper with Host.idleUntil until the game view, a message
 * box or a file appears. Results are checked on mounted storage under xuanqu/lwts and in
 * server.fileRequests, whose entries read as a file name followed by the byte range when one was
 * asked. Static state is cleared before each test and the server is stopped after it, so tests do
 * not leak into one another.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.alterio.Host;
import com.alterio.common.activity.BaseActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

/**
 * The updater's jobs, each from BaseActivity's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {
    /**
     * JUnit creates and deletes this folder for each test; it holds the served files and the
     * helper zips.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by launch, or by tests that start the server themselves; it stays null when a test never
     * starts one, which tearDown allows for.
     */
    private StandInServer server;
    private File folder;
    /** The resource folder on storage: sdPath + dirbase. */
    private File base;

    @Before
    public void setUp() throws Exception {
        // Must come first, because earlier tests leave updater and SDK singletons in static
        // fields.
        Host.resetProgram();
        // Matches the dirbase default /xuanqu/lwts/ that Host.versionFile writes; storage is
        // mounted before any activity checks free space.
        base = new File(Host.mountStorage(), "xuanqu/lwts");
        folder = tmp.newFolder("update");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Writes version.xml with the given key, value overrides and starts serving before the
     * activity is built, because the version check runs once the activity is set up.
     */
    private BaseActivity launch(String... versionKeys) throws Exception {
        Host.versionFile(folder, versionKeys);
        server = Host.server(folder);
        return Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /**
     * The game counts as started once the first child of the content view is a UnityPlayer.
     */
    private static boolean gameStarted(BaseActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof UnityPlayer;
    }

    private static void awaitGame(final BaseActivity activity) throws Exception {
        // Allows 30 seconds, since downloads, unzipping and any piece retries all happen before
        // the game starts.
        Host.idleUntil("StartGame", 30000, () -> gameStarted(activity));
    }

    /** Waits for the updater's message box and gives its message. */
    private static String awaitMessageBox() throws Exception {
        Host.idleUntil("a message box", 20000, () -> Host.latestDialogShows("ddl_alert_message"));
        return Host.latestDialogText("ddl_alert_message");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** A zip with config/version.txt (when version is not null) and one resource file of size bytes. */
    private File resourceZip(String name, String version, String resource, int size) throws Exception {
        // Seeding with size makes the letters repeatable, so the same size always yields the same
        // content.
        Random random = new Random(size);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < size; i++) {
            text.append((char) ('a' + random.nextInt(26)));
        }
        String content = text.toString();
        // Without a version the zip holds only res/, the form the extension and base-package tests
        // use.
        if (version == null) {
            return Host.zip(new File(folder, name), "res/", null, "res/" + resource, content);
        }
        return Host.zip(new File(folder, name), "config/", null, "config/version.txt", version, "res/", null,
                "res/" + resource, content);
    }

    @Test
    public void firstLaunchUnpacksTheAssetsPackageThenStartsTheGame() throws Exception {
        // No overrides, so every version key keeps its default and no download is offered; the
        // assets package is unpacked instead.
        BaseActivity activity = launch();
        awaitGame(activity);
        assertTrue(UnityPlayer.currentActivity == activity);
        assertEquals("first launch resources\n", read(new File(base, "res/welcome.txt")));
        // config/version8.txt holds the installed resource version, which reads 1 after the first
        // unpack.
        assertEquals("1", read(new File(base, "config/version8.txt")));
        assertTrue(new File(base, "config/isFirst11.txt").exists());
        assertTrue(read(new File(base, "config/appstate.properties")).contains("RES_PACKAGE_TYPE=LARGE"));
    }

    @Test
    public void incrementalUpdateDownloadsEachZipInRangedPiecesAfterConfirming() throws Exception {
        // 40000 letters keep 2.zip large enough to be fetched in several ranged pieces.
        File two = resourceZip("2.zip", "2", "two.bin", 40000);
        File three = resourceZip("3.zip", "3", "three.bin", 30000);
        BaseActivity activity = launch("resver", "3", "md5res2", Host.md5(two), "md5res3", Host.md5(three));
        String offer = awaitMessageBox();
        // The offer shows the combined size of both zips in parentheses, formatted by
        // Strings.getUnitFileSize.
        assertTrue(offer, offer.contains("(" + com.alterio.sdk.util.Strings.getUnitFileSize(two.length() + three.length()) + ")"));
        Host.tapInLatestDialog("ddl_alert_yes");
        awaitGame(activity);
        assertEquals(40000, new File(base, "res/two.bin").length());
        assertEquals(30000, new File(base, "res/three.bin").length());
        assertEquals("3", read(new File(base, "config/version8.txt")));
        int ranged = 0;
        for (String request : server.fileRequests) {
            ranged += request.startsWith("2.zip bytes=") ? 1 : 0;
        }
        // Exactly three ranged requests for 2.zip: one per piece, with none asked twice.
        assertEquals(3, ranged);
        // No 2.zip is left in config once the update has been applied.
        assertFalse(new File(base, "config/2.zip").exists());
        // Every task ResourceLoader created must have a distinct taskId; Set.add returns false on
        // a repeat.
        java.util.Set<Integer> ids = new java.util.HashSet<Integer>();
        for (Object task : (java.util.List<?>) Host.field(ResourceLoader.getInstance(), "allTask")) {
            assertTrue("task id " + ((Task) task).taskId, ids.add(((Task) task).taskId));
        }
        // No message with what 0 may still be queued on the dialog's handler once the game is
        // running.
        assertFalse(((android.os.Handler) Host.field(AutoUpdate.dialog, "mHandler")).hasMessages(0));
    }

    @Test
    public void halfDoneDownloadResumesWhereItStopped() throws Exception {
        File two = resourceZip("2.zip", "2", "two.bin", 40000);
        byte[] bytes = Files.readAllBytes(two.toPath());
        int length = bytes.length;
        // For a length of 40300: the pieces are 0..13432, 13433..26865 and 26866..40299, and
        // secondPos is 20150.
        int firstEnd = length / 3 - 1;
        int secondPos = length / 2;
        File config = new File(base, "config");
        config.mkdirs();
        new File(base, "config/clean.txt").createNewFile();
        String save = new File(config, "2.zip").getAbsolutePath();
        // The partial file, named save plus an underscore, holds bytes 0 to secondPos-1: all of
        // the first piece and the start of the second.
        FileOutputStream part = new FileOutputStream(save + "_");
        part.write(bytes, 0, secondPos);
        part.close();
        // Saved progress in save_config: the first piece's pos is one past its end, so it is
        // complete; the second resumes at secondPos; and the third has not started.
        String xml = "<download id=\"1\" name=\"2\" save=\"" + save + "\" length=\"" + length + "\" threads=\"3\">"
                + "<urls><url src=\"" + Host.UPDATE_URL + "2.zip\"/></urls><pieces>"
                + "<piece start=\"0\" pos=\"" + (firstEnd + 1) + "\" end=\"" + firstEnd + "\"/>"
                + "<piece start=\"" + (firstEnd + 1) + "\" pos=\"" + secondPos + "\" end=\"" + (2 * length / 3 - 1) + "\"/>"
                + "<piece start=\"" + (2 * length / 3) + "\" pos=\"" + (2 * length / 3) + "\" end=\"" + (length - 1) + "\"/>"
                + "</pieces></download>";
        Files.write(new File(save + "_config").toPath(), xml.getBytes("UTF-8"));

        BaseActivity activity = launch("resver", "2", "md5res2", Host.md5(two));
        awaitMessageBox();
        Host.tapInLatestDialog("ddl_alert_yes");
        awaitGame(activity);
        assertEquals(40000, new File(base, "res/two.bin").length());
        // The resumed request runs from secondPos to the second piece's end, and the finished
        // first piece is never asked for again.
        assertTrue(server.fileRequests.toString(), server.fileRequests.contains("2.zip bytes=" + secondPos + "-" + (2 * length / 3 - 1)));
        assertFalse(server.fileRequests.toString(), server.fileRequests.contains("2.zip bytes=0-" + firstEnd));
    }

    @Test
    public void pieceWhoseRequestFailsIsFetchedAgainAndTheDownloadCompletes() throws Exception {
        File two = resourceZip("2.zip", "2", "two.bin", 40000);
        BaseActivity activity = launch("resver", "2", "md5res2", Host.md5(two));
        awaitMessageBox();
        // Ranged replies are slowed by 1.5 s so the zip can be moved away while the pieces are in
        // flight.
        server.setRangeDelayMillis(1500);
        Host.tapInLatestDialog("ddl_alert_yes");
        Host.idleUntil("the ranged requests", 10000, () -> server.fileRequests.toString().contains("2.zip bytes="));
        File away = new File(tmp.getRoot(), "2.zip.away");
        // With the file gone the pending ranged requests fail; it returns two seconds later with
        // the delay off, so the refetched pieces succeed.
        Files.move(two.toPath(), away.toPath());
        Thread.sleep(2000);
        server.setRangeDelayMillis(0);
        Files.move(away.toPath(), two.toPath());
        awaitGame(activity);
        assertEquals(40000, new File(base, "res/two.bin").length());
    }

    @Test
    public void versionBelowTheWholePackageDownloadsAllZip() throws Exception {
        File all = resourceZip("all.zip", "5", "all.bin", 20000);
        // The installed version 1 is below allresver 5, so all.zip is fetched whole instead of
        // patch by patch.
        BaseActivity activity = launch("allresver", "5", "resver", "5", "md5allres", Host.md5(all));
        awaitMessageBox();
        Host.tapInLatestDialog("ddl_alert_yes");
        awaitGame(activity);
        assertEquals(20000, new File(base, "res/all.bin").length());
        assertEquals("5", read(new File(base, "config/version8.txt")));
        // An exact match: all.zip was requested without a byte range.
        assertTrue(server.fileRequests.contains("all.zip"));
    }

    /** A build that ships the base package: its assets hold lwts/baseall.zip instead of all.zip. */
    public static class BasePackageActivity extends BaseActivity {
        /**
         * Static because Robolectric builds the activity itself; assetsWith sets it before the
         * build.
         */
        static AssetManager assets;

        /**
         * Every asset lookup in this activity goes to the custom AssetManager instead of the
         * project's own assets.
         */
        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    /** Gives BasePackageActivity assets holding isFirst.txt and lwts/name (stored, as openFd needs). */
    private void assetsWith(String name, File zip) throws Exception {
        File apk = tmp.newFile("assets.apk");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
        out.putNextEntry(new ZipEntry("assets/isFirst.txt"));
        // The asset's text is isFirst11.txt, the same marker name the first-launch test finds in
        // config.
        out.write("isFirst11.txt\n".getBytes("UTF-8"));
        ZipEntry stored = new ZipEntry("assets/lwts/" + name);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // ZipOutputStream needs the size and CRC before a STORED entry is written, and openFd only
        // opens uncompressed assets.
        stored.setMethod(ZipEntry.STORED);
        stored.setSize(bytes.length);
        stored.setCrc(crc.getValue());
        out.putNextEntry(stored);
        out.write(bytes);
        out.close();
        // Reflection is used because AssetManager's constructor and addAssetPath are hidden from
        // the public SDK.
        BasePackageActivity.assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(BasePackageActivity.assets, apk.getAbsolutePath());
    }

    @Test
    public void basePackageInTheAssetsMarksBaseThenUpdatesFromTheBaseAddress() throws Exception {
        assetsWith("baseall.zip", Host.zip(tmp.newFile("baseall.zip"), "config/", null, "config/version.txt", "1", "res/", null,
                "res/first.txt", "base package"));
        File base2 = resourceZip("base2.zip", null, "base.bin", 15000);
        // The installed base version 1 is below baseresver 2, so base2.zip is fetched and checked
        // against basemd5res2.
        Host.versionFile(folder, "resver", "9", "baseresver", "2", "baseallresver", "1", "basemd5res2", Host.md5(base2));
        server = Host.server(folder);
        BaseActivity activity = Robolectric.buildActivity(BasePackageActivity.class).setup().get();
        awaitMessageBox();
        // The base package from the assets is recorded as RES_PACKAGE_TYPE=BASE before the offer
        // appears.
        assertTrue(read(new File(base, "config/appstate.properties")).contains("RES_PACKAGE_TYPE=BASE"));
        assertEquals("base package", read(new File(base, "res/first.txt")));
        Host.tapInLatestDialog("ddl_alert_yes");
        awaitGame(activity);
        assertEquals(15000, new File(base, "res/base.bin").length());
        // base2.zip has no version.txt, yet version8.txt reads 2, the base version just applied.
        assertEquals("2", read(new File(base, "config/version8.txt")));
        assertTrue(server.fileRequests.toString().contains("base2.zip bytes="));
    }

    @Test
    public void assetsPackageWithoutAVersionFileOrSpaceShowsWhyAndSavesNothing() throws Exception {
        // The assets package lacks config/version.txt, so unpacking must stop with a message and
        // write neither the marker nor the state file.
        assetsWith("all.zip", Host.zip(tmp.newFile("all.zip"), "res/", null, "res/first.txt", "no version"));
        Host.versionFile(folder);
        server = Host.server(folder);
        Robolectric.buildActivity(BasePackageActivity.class).setup().get();
        assertEquals("The resource package has no version file", awaitMessageBox());
        assertFalse(new File(base, "config/isFirst11.txt").exists());
        assertFalse(new File(base, "config/appstate.properties").exists());

        // Second case: after a fresh reset, storage is registered with one block in total and zero
        // free, so the space check fails.
        ShadowDialog.getLatestDialog().dismiss();
        Host.resetProgram();
        ShadowStatFs.registerStats(Host.mountStorage(), 1, 0, 0);
        Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertEquals("Not enough free space: 0 MB are needed", awaitMessageBox());
    }

    @Test
    public void newerApkIsDownloadedCheckedAndInstalled() throws Exception {
        File apk = new File(folder, "game.apk");
        // Thirty thousand zero bytes serve as the APK, and md5apk is their digest.
        Files.write(apk.toPath(), new byte[30000]);
        BaseActivity activity = launch("apkver", "2", "md5apk", Host.md5(apk));
        awaitMessageBox();
        Host.tapInLatestDialog("ddl_alert_yes");
        // From here System.exit throws SecurityException out of idleUntil; the finally block
        // restores the default manager whatever happens.
        Host.forbidExit();
        try {
            Host.idleUntil("the install", 30000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        } catch (SecurityException exit) {
            // InstallAPK quits the program after starting the installer.
        } finally {
            System.setSecurityManager(null);
        }
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent points at the APK downloaded into config under the resource folder.
        assertEquals(new File(base, "config/game.apk").getAbsolutePath(), install.getData().getPath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playStoreApkUrlAsksThenOpensTheMarket() throws Exception {
        // An apkurl on play.google.com gets its own prompt instead of a download, and the market
        // intent keeps only the details?id part.
        BaseActivity activity = launch("apkver", "2", "apkurl", "https://play.google.com/store/apps/details?id=com.alterio.sdk");
        assertEquals(activity.getString(com.alterio.sdk.R.string.ddl_new_gp_apk_update), awaitMessageBox());
        Host.forbidExit();
        try {
            Host.tapInLatestDialog("ddl_alert_yes");
        } catch (SecurityException exit) {
            // the prompt quits the program after opening the market
        } finally {
            System.setSecurityManager(null);
        }
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.alterio.sdk", market.getDataString());
    }

    @Test
    public void maintenanceShowsItsMessage() throws Exception {
        // The box shows strmaintain verbatim, and no UnityPlayer is added.
        BaseActivity activity = launch("ismaintain", "1", "strmaintain", "Back at noon");
        assertEquals("Back at noon", awaitMessageBox());
        assertFalse(gameStarted(activity));
    }

    @Test
    public void closedServerShowsItsMessageInsteadOfTheGame() throws Exception {
        // With isopen 0 the box shows stropen verbatim, and the game is never started.
        BaseActivity activity = launch("isopen", "0", "stropen", "Opens tomorrow");
        assertEquals("Opens tomorrow", awaitMessageBox());
        assertFalse(gameStarted(activity));
    }

    @Test
    public void extensionPackageDownloadsThenTellsUnity() throws Exception {
        File ext = resourceZip("extall.zip", null, "ext.bin", 25000);
        // extresurl and extmd5 are not among Host.versionFile's defaults, so they are appended
        // after them.
        BaseActivity activity = launch("extresurl", Host.UPDATE_URL + "extall.zip", "extmd5", Host.md5(ext));
        awaitGame(activity);
        // The extension download starts only on this explicit call, after the game is running.
        activity.getAutoUpdate().showDownloadExtraPackage();
        // Completion reaches Unity as the message MainLogic.OnPackageDownloaded().
        Host.idleUntil("OnPackageDownloaded", 30000, () -> UnityPlayer.messages.contains("MainLogic.OnPackageDownloaded()"));
        assertEquals(25000, new File(base, "res/ext.bin").length());
    }

    @Test
    public void backDuringTheExtensionDownloadAsksThenStopsIt() throws Exception {
        File ext = resourceZip("extall.zip", null, "ext.bin", 25000);
        BaseActivity activity = launch("extresurl", Host.UPDATE_URL + "extall.zip", "extmd5", Host.md5(ext));
        awaitGame(activity);
        // A 2 s delay per ranged reply keeps the download running while Back is pressed.
        server.setRangeDelayMillis(2000);
        activity.getAutoUpdate().showDownloadExtraPackage();
        Host.idleUntil("the download", 10000, () -> server.fileRequests.toString().contains("extall.zip bytes="));
        Dialog loading = ShadowDialog.getLatestDialog();
        // Back on the loading dialog asks for confirmation first, with the cancel tip as its
        // message.
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(com.alterio.sdk.R.string.ddl_cancel_extpackage_tip), awaitMessageBox());
        // The download's stop thread waits for its Downloader until the tap has asked both tasks
        // to stop, the order a device sees; when that thread is first, ResourceLoader.stop throws
        // ConcurrentModificationException (stopedCallBack empties the list it walks).
        Object download = ((java.util.List<?>) Host.field(ResourceLoader.getInstance(), "allTask")).get(0);
        synchronized (Host.field(Host.field(download, "dm"), "downloader")) {
            Host.tapInLatestDialog("ddl_alert_yes");
        }
        Host.idleUntil("the loading view to close", 10000, () -> !loading.isShowing());
        // After 2.5 s the delayed replies are back, and one more looper pass runs whatever the
        // stopped loaders posted.
        Thread.sleep(2500);
        Host.idleUntil("the stopped loaders", 1000, () -> true);
        // A cancelled download neither notifies Unity nor unpacks anything.
        assertFalse(UnityPlayer.messages.contains("MainLogic.OnPackageDownloaded()"));
        assertFalse(new File(base, "res/ext.bin").exists());

        // Second part: with no active network, the next request shows ResourceLoader's network
        // prompt instead of downloading.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.getAutoUpdate().showDownloadExtraPackage();
        Host.idleUntil("the network prompt", 10000, () -> ((AlertDialog) Host.field(ResourceLoader.getInstance(), "alertDialog")).isShowing());
        // Back on the updater's inner dialog must lead to the same cancel confirmation as during a
        // download.
        Dialog offline = (Dialog) Host.field(AutoUpdate.dialog, "dialog");
        offline.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(com.alterio.sdk.R.string.ddl_cancel_extpackage_tip), awaitMessageBox());
        Host.tapInLatestDialog("ddl_alert_yes");
        Host.idleUntil("the offline loading view to close", 10000, () -> !offline.isShowing());
    }

    @Test
    public void splashPicturesWhoseMd5MatchesArePaged() throws Exception {
        File pic1 = new File(folder, "pic1.png");
        // Two project drawables serve as the splash pictures, so they are real PNG files.
        Files.copy(new File("src/main/res/drawable/ddl_splash.png").toPath(), pic1.toPath());
        File pic2 = new File(folder, "pic2.png");
        Files.copy(new File("src/main/res/drawable/ddl_float_window.png").toPath(), pic2.toPath());
        File two = resourceZip("2.zip", "2", "two.bin", 1000);
        // picsize 2 announces two pictures: pic1 is listed with its file's MD5, and pic2 with a
        // fixed hex string.
        launch("resver", "2", "md5res2", Host.md5(two), "picurl", Host.UPDATE_URL, "picsize", "2",
                "md5pic1", Host.md5(pic1), "md5pic2", "0123456789abcdef0123456789abcdef");
        awaitMessageBox();
        Host.idleUntil("the splash pages", 10000, () -> splashPager().getAdapter().getCount() == 2);
        // Both pictures are requested whatever digest was listed for them.
        assertTrue(server.fileRequests.contains("pic1.png"));
        assertTrue(server.fileRequests.contains("pic2.png"));
    }

    /**
     * Returns the patch_viewpager from whichever shown dialog holds it and is still showing.
     */
    private static ViewPager splashPager() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ViewPager pager = dialog.findViewById(Host.id("patch_viewpager"));
            if (pager != null && dialog.isShowing()) {
                return pager;
            }
        }
        throw new AssertionError("no loading view");
    }

    @Test
    public void unreachableVersionFileShowsConnectionFailed() throws Exception {
        // No server is started, so fetching the version file fails and the connection message
        // appears.
        Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertEquals("Could not connect to the resource server", awaitMessageBox());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void zipWithTheWrongMd5ShowsDownErrorAndRetryAfterTheFixCompletes() throws Exception {
        File good = resourceZip("good.zip", "2", "two.bin", 20000);
        // The served 2.zip differs from good.zip, whose MD5 is the one announced, so the checked
        // download fails.
        Host.zip(new File(folder, "2.zip"), "res/", null, "res/two.bin", "damaged");
        BaseActivity activity = launch("resver", "2", "md5res2", Host.md5(good));
        awaitMessageBox();
        Host.tapInLatestDialog("ddl_alert_yes");
        assertEquals("The download failed", awaitMessageBox());
        assertEquals("Retry", Host.latestDialogText("ddl_alert_yes"));
        // Both buttons must fit their labels on a single line.
        for (String button : new String[] {"ddl_alert_yes", "ddl_alert_no"}) {
            assertEquals(1, ((Button) ShadowDialog.getLatestDialog().findViewById(Host.id(button))).getLineCount());
        }
        // Putting the good zip in place before Retry lets the second attempt pass the MD5 check
        // and finish.
        Files.copy(good.toPath(), new File(folder, "2.zip").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Host.tapInLatestDialog("ddl_alert_yes");
        awaitGame(activity);
        assertEquals(20000, new File(base, "res/two.bin").length());
    }

    @Test
    public void zipEntryEscapingTheFolderIsRefused() throws Exception {
        // The entry ../../evil.txt resolves two levels above the unzip target; its MD5 is
        // announced, so it downloads and fails only at extraction.
        File evil = Host.zip(new File(folder, "2.zip"), "config/", null, "config/version.txt", "2", "../../evil.txt", "x");
        BaseActivity activity = launch("resver", "2", "md5res2", Host.md5(evil));
        awaitMessageBox();
        Host.tapInLatestDialog("ddl_alert_yes");
        assertEquals("Extracting failed", awaitMessageBox());
        // Nothing is written at the escaped path, and the game does not start.
        assertFalse(new File(base, "../../evil.txt").exists());
        assertFalse(gameStarted(activity));
    }

    @Test
    public void unmountedStorageShowsNoSdcard() throws Exception {
        // Set after setUp mounted storage, so the card reads as unmounted when the activity checks
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        BaseActivity activity = launch();
        assertEquals("No storage card is mounted", awaitMessageBox());
        // No request may reach the server without a card; written this way so that a failure
        // prints the requests made.
        assertNull(server.fileRequests.isEmpty() ? null : server.fileRequests);
        assertFalse(gameStarted(activity));
    }
}
