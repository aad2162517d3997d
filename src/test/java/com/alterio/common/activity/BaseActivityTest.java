package com.alterio.common.activity;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.alterio.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Host.resetProgram();
        Host.mountStorage();
        File folder = tmp.newFolder("update");
        Host.versionFile(folder);
        server = Host.server(folder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchUnpacksFirstPackageAndStartsTheGame() throws Exception {
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Host.idleUntil("StartGame", 20000, () -> {
            ViewGroup content = activity.findViewById(android.R.id.content);
            return content.getChildCount() > 0 && content.getChildAt(0) instanceof UnityPlayer;
        });
        assertTrue(UnityPlayer.currentActivity == activity);
    }
}
