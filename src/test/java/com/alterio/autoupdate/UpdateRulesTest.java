/*
 * Pins down, with Robolectric and a temporary folder, the rules the update code relies on. These
 * cover how a download Piece is split and how a Config saves its pieces beside the target file.
 * They cover how XMLConfig picks MD5 values and judges itself valid, and how ResourceLoader splits
 * progress and chains tasks. They also cover how files and the saved app state are created,
 * deleted and kept. Each test first resets program state through Host, since several tested
 * classes are used through static members.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.alterio.Host;
import com.alterio.common.activity.BaseActivity;
import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.AlteRioSDKInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The rules the update jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * A fresh folder per test holds the config, download and app-state files, and JUnit removes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Host.resetProgram();
    }

    @Test
    public void pieceIsCutInHalfOnlyWhenMoreThan10KbRemain() {
        // Arguments are start, pos and end. The cut starts at 16000, halfway between pos 1000 and
        // end 31000, and takes over the old end. The original piece now ends one byte before it,
        // at 15999.
        Piece piece = new Piece(0, 1000, 31000);
        Piece cut = piece.cutPiece();
        assertEquals(16000, cut.getStart());
        assertEquals(16000, cut.getPos());
        assertEquals(31000, cut.getEnd());
        assertEquals(15999, piece.getEnd());
        // Here exactly 10240 bytes remain, which is not more than 10 KB, so no piece is cut and
        // null comes back.
        assertNull(new Piece(0, 0, 10240).cutPiece());
    }

    @Test
    public void configKeepsItsPiecesAcrossSaveAndLoad() throws Exception {
        // The config is written beside the save path with a _config suffix, which loadConfig reads
        // back below.
        String save = new File(tmp.getRoot(), "2.zip").getAbsolutePath();
        Config created = ConfigFactory.createConfig("7", "2", "http://127.0.0.1/2.zip", save, 30000, 3);
        Vector<Piece> pieces = new Vector<Piece>(Arrays.asList(new Piece(0, 500, 9999), new Piece(10000, 10000, 29999)));
        // Pieces are saved twice, and loading must return the second save with its moved pos and
        // third piece. So each save replaces the last one rather than adding to it.
        created.savePieces(pieces);
        pieces.get(0).setPos(9000);
        pieces.add(new Piece(20000, 20000, 29999));
        created.savePieces(pieces);

        Config loaded = ConfigFactory.loadConfig(save + "_config");
        assertEquals("7", loaded.getId());
        assertEquals("2", loaded.getName());
        assertEquals(30000, loaded.getLength());
        assertEquals(3, loaded.getThreads());
        assertEquals(Arrays.asList("http://127.0.0.1/2.zip"), loaded.getURLs());
        List<Piece> back = loaded.loadPieces();
        assertEquals(3, back.size());
        assertEquals(9000, back.get(0).getPos());
        assertEquals(20000, back.get(2).getStart());
        // A path with no saved config yields null.
        assertNull(ConfigFactory.loadConfig(save + "_missing"));
    }

    @Test
    public void md5ByIndexFollowsThePackageTypeAndItsBounds() throws Exception {
        File sd = tmp.newFolder("sd");
        // The app state is set up before any lookup, because the package type stored in it decides
        // which MD5 array is used.
        AppStateSaved.newInstance(sd.getAbsolutePath(), "/");
        XMLConfig config = new XMLConfig();
        config.svrresver = 2;
        config.md5Res = new String[] {"m0", "m1", "m2"};
        config.baseResVersionUpdated = 1;
        config.md5BaseResUpdated = new String[] {"b0", "b1"};
        // With no package type set, md5Res is used: index 0 gives null, 2 gives m2, and 3 is past
        // the end and gives null.
        assertNull(config.GetMd5ResByIndex(0));
        assertEquals("m2", config.GetMd5ResByIndex(2));
        assertNull(config.GetMd5ResByIndex(3));
        // With the type set to BASE, lookups move to md5BaseResUpdated, where 1 gives b1 and 2 is
        // out of range.
        AppStateSaved.put("RES_PACKAGE_TYPE", "BASE");
        assertEquals("b1", config.GetMd5ResByIndex(1));
        assertNull(config.GetMd5ResByIndex(2));
    }

    @Test
    public void configIsValidOnlyWithUrlsAndAPositiveApkVersion() {
        // With both URLs set and svrapkver 1 the config is valid. A version of 0, or an empty
        // resurl, each makes it invalid.
        XMLConfig config = new XMLConfig();
        config.apkurl = "http://127.0.0.1/game.apk";
        config.resurl = "http://127.0.0.1/";
        config.svrapkver = 1;
        assertTrue(config.IsConfigValid());
        config.svrapkver = 0;
        assertFalse(config.IsConfigValid());
        config.svrapkver = 1;
        config.resurl = "";
        assertFalse(config.IsConfigValid());
    }

    /** A task that only records that it was started. */
    private static class RecordingTask extends Task {
        /**
         * Shared with the test, which reads from it the order in which the loader started the
         * tasks.
         */
        final List<Integer> started;

        RecordingTask(int id, List<Integer> started) {
            super(id);
            this.started = started;
        }

        @Override
        public void start() {
            super.start();
            started.add(taskId);
        }

        /**
         * No work and no progress; the test ends each task itself by calling completedCallBack.
         */
        @Override
        public void doing() {
        }

        @Override
        public void update() {
        }
    }

    @Test
    public void loaderSharesProgressAndRunsTasksInOrder() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).get();
        SDKManager.currentActivity = activity;
        SDKManager.init(AlteRioSDKInterface.class);
        new AutoUpdate(activity, 0, "", "", activity);
        AutoUpdate.showWaitDialog("");
        final List<Integer> done = new ArrayList<Integer>();
        // Collects the loader's message codes on the main looper so that the final signal can be
        // awaited.
        Handler external = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                done.add(msg.what);
            }
        };
        List<Integer> started = new ArrayList<Integer>();
        Vector<Task> tasks = new Vector<Task>();
        for (int i = 0; i < 3; i++) {
            tasks.add(new RecordingTask(i, started));
        }
        ResourceLoader loader = ResourceLoader.getInstance();
        loader.init(tasks, external);
        // init splits 100 progress points over three tasks. Each task gets 33, and the last also
        // takes the leftover 1, so the shares are 33, 33 and 34.
        assertEquals(Arrays.asList(33, 33, 34), Arrays.asList(tasks.get(0).getTotalProcess(),
                tasks.get(1).getTotalProcess(), tasks.get(2).getTotalProcess()));
        // start runs only the first task, and each completedCallBack starts the next one, so tasks
        // run one at a time in vector order.
        loader.start();
        assertEquals(Arrays.asList(0), started);
        tasks.get(0).completedCallBack();
        assertEquals(Arrays.asList(0, 1), started);
        tasks.get(1).completedCallBack();
        tasks.get(2).completedCallBack();
        assertEquals(Arrays.asList(0, 1, 2), started);
        // After the last task completes, the external handler must receive code 10000015 through
        // the main looper.
        Host.idleUntil("all done", 2000, () -> done.contains(10000015));
    }

    @Test
    public void realFileNameMakesTheFoldersOnItsPath() throws Exception {
        File root = tmp.getRoot();
        // A nested relative name gets its missing folders created, and the returned File sits
        // under the given root.
        File file = AutoUpdate.getRealFileName(root.getAbsolutePath(), "config/sub/version8.txt");
        assertEquals(new File(root, "config/sub/version8.txt"), file);
        assertTrue(new File(root, "config/sub").isDirectory());
        assertEquals(new File(root, "top.txt"), AutoUpdate.getRealFileName(root.getAbsolutePath(), "top.txt"));
    }

    @Test
    public void deleteFileWithSignDeletesOnlyTheMatchingNames() throws Exception {
        File dir = tmp.newFolder("config");
        for (String name : new String[] {"1.zip", "2.zip", "2.zip_", "2.zip_config", "version8.txt"}) {
            new File(dir, name).createNewFile();
        }
        // The pattern is a folder plus *suffix. Here *.zip removes 1.zip and 2.zip but keeps
        // 2.zip_ and 2.zip_config, so a name must end exactly with the suffix.
        DeleteFile.deleteFileWithSign(dir + "/*.zip");
        assertEquals(Arrays.asList("2.zip_", "2.zip_config", "version8.txt"), sorted(dir.list()));
        // Likewise, *.zip_ removes only 2.zip_ and leaves 2.zip_config.
        DeleteFile.deleteFileWithSign(dir + "/*.zip_");
        assertEquals(Arrays.asList("2.zip_config", "version8.txt"), sorted(dir.list()));
    }

    /**
     * File.list promises no order, so names are sorted before they are compared.
     */
    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<String>(Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void appStateKeepsOnlyWhatWasRefreshed() throws Exception {
        String sd = tmp.newFolder("sd").getAbsolutePath();
        AppStateSaved.newInstance(sd, "/game/");
        AppStateSaved.put("RES_PACKAGE_TYPE", "BASE");
        // refresh stores BASE. LARGE is only put afterwards, so reset drops it and BASE is read
        // again.
        AppStateSaved.refresh();
        AppStateSaved.put("RES_PACKAGE_TYPE", "LARGE");
        AppStateSaved.reset();
        assertTrue(AppStateSaved.isWithBaseRes());
        // A new instance reads the file again and still finds BASE, so refresh is what writes to
        // disk.
        AppStateSaved.newInstance(sd, "/game/");
        assertTrue(AppStateSaved.isWithBaseRes());
        // After deleting, the state no longer reports base resources and
        // game/config/appstate.properties under the sd folder is gone.
        AppStateSaved.deleteAppStateFile();
        assertFalse(AppStateSaved.isWithBaseRes());
        assertFalse(new File(sd, "game/config/appstate.properties").exists());
    }
}
