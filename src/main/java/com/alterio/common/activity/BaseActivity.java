package com.alterio.common.activity;

import android.app.Activity;
import android.os.Bundle;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.AlteRioSDK;
import com.alterio.sdk.AlteRioSDKInterface;
import com.alterio.sdk.R;
import com.unity3d.player.UnityPlayer;

/**
 * The program's start: starts the SDK, checks for updates, then starts the game.
 */
public class BaseActivity extends Activity {
	/** False once CameraActivity's pick has returned. */
	public static boolean isPause = false;
	private UnityPlayer mUnityPlayer;
	private AutoUpdate autoUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKManager.currentActivity = this;
		UnityPlayer.currentActivity = this;
		SDKManager.init(AlteRioSDKInterface.class);
		autoUpdate = new AutoUpdate(this, 0, getString(R.string.ddl_ver_url), getString(R.string.ddl_test_ver_url), this);
		autoUpdate.Check();
	}

	/**
	 * The updater, for Unity's later calls (e.g. showDownloadExtraPackage).
	 */
	public AutoUpdate getAutoUpdate() {
		return autoUpdate;
	}

	/**
	 * Called by AutoUpdate once the resources are up to date.
	 */
	public void StartGame() {
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}

	@Override
	protected void onDestroy() {
		AlteRioSDK.onDestory();
		super.onDestroy();
	}
}
