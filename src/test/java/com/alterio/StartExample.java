/*
 * Runs the whole start sequence once under Robolectric and prints each stage instead of asserting.
 * A version-2 patch zip is served locally, BaseActivity offers it, Download is tapped, and the run
 * waits until the Unity player is the content view. It then sends the login message and
 * setUserInfo the way Unity would, and lists every message UnityPlayer recorded. Each wait is a
 * Host.idleUntil poll, so a stage that never arrives ends the run with a timeout.
 */
package com.alterio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.alterio.common.activity.BaseActivity;
import com.alterio.common.inface.SDKManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The program's start, as the README runs it: BaseActivity against the stand-in server, then
 * Unity's part (login, setUserInfo), printing what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.resetProgram();
        Host.mountStorage();
        File folder = Files.createTempDirectory("update").toFile();
        // Null contents give directory entries, since the zip helper writes no bytes for them; the
        // patch carries config/version.txt set to 2.
        File patch = Host.zip(new File(folder, "2.zip"), "config/", null, "config/version.txt", "2", "res/", null,
                "res/patch2.txt", "resources of version 2");
        // The served version file raises resver to 2 and lists the patch's MD5 under md5res2, so
        // the downloaded 2.zip matches the expected digest.
        Host.versionFile(folder, "resver", "2", "md5res2", Host.md5(patch));
        StandInServer server = Host.server(folder);
        try {
            final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
            System.out.println("[start] BaseActivity created, checking " + activity.getString(com.alterio.sdk.R.string.ddl_ver_url));
            // The offer is a dialog with a yes button, and up to 20 seconds of looper turns are
            // allowed for the version check.
            Host.idleUntil("the update offer", 20000, () -> Host.latestDialogShows("ddl_alert_yes"));
            System.out.println("[start] update offered: " + Host.latestDialogText("ddl_alert_message") + " -> Download");
            Host.tapInLatestDialog("ddl_alert_yes");
            Host.idleUntil("StartGame", 30000, () -> {
                ViewGroup content = activity.findViewById(android.R.id.content);
                return content.getChildCount() > 0 && content.getChildAt(0) instanceof UnityPlayer;
            });
            System.out.println("[start] StartGame: the Unity player is the content view");

            // Unity's part: the login message.
            SDKManager.SendUnityMessage(1);
            // The login message starts another activity; its intent is only peeked here and is
            // taken on the next line.
            Host.idleUntil("the login screen", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent login = shadowOf(activity).getNextStartedActivity();
            System.out.println("[unity] login message -> " + login.getComponent().getShortClassName() + " on "
                    + login.getStringExtra("uri") + " (API " + login.getStringExtra("apiUrl") + ")");

            SDKManager.invoke("setUserInfo", "{\"user\":{\"accountid\":\"7\",\"username\":\"player1\",\"roleid\":\"r1\","
                    + "\"serverid\":\"3\",\"servername\":\"S3\",\"rolename\":\"Hero\",\"rolelevel\":\"10\",\"pid\":1,"
                    + "\"paymentstring\":\"extra\",\"money\":\"0\",\"group\":\"g\",\"viplevel\":\"0\"}}");
            // Polls until the accountid "7" from the JSON reads back as the int 7 in SDKManager.
            Host.idleUntil("setUserInfo", 5000, () -> SDKManager.accountID == 7);
            System.out.println("[unity] setUserInfo -> account " + SDKManager.accountID + ", server " + SDKManager.serverid
                    + ", role " + SDKManager.roleName);
            System.out.println("[unity] " + UnityPlayer.messages.size() + " message(s) received");
            for (String message : UnityPlayer.messages) {
                System.out.println("[unity] received " + message);
            }
        } finally {
            // Stopped in finally so that the fixed port is free for the next run, even when a wait
            // times out.
            server.stop();
        }
    }
}
