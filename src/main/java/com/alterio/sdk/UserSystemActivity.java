/*
 * A web view screen whose page calls login and logout. login posts the user name, the MD5 of the
 * password and the app id to apiUrl + "Login" off the main thread, then handles the reply back on
 * it. A good reply stores the credentials and server sign in shared preferences, hands the user to
 * AlteRioSDK and closes the screen; a bad one shows a toast.
 */
package com.alterio.sdk;

import android.os.Bundle;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.util.CallBack;
import com.alterio.sdk.util.CalledByJS;
import com.alterio.sdk.util.MainCallBack;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.sdk.util.UtilMD5;
import com.alterio.sdk.util.dispath;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account screen (assets/www/ddlUserManager.html): the login form, and the user centre with
 * logout. The page calls login and logout through ddl://.
 */
public class UserSystemActivity extends BaseWebViewActivity {

	private String apiUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apiUrl = getIntent().getStringExtra("apiUrl");
		// isSwitchAccount wins when both extras are set; showUserInfo with no signed-in user shows
		// an empty name.
		if (getIntent().getBooleanExtra("isSwitchAccount", false)) {
			logout();
		} else if (getIntent().getBooleanExtra("showUserInfo", false)) {
			UserInfo info = AlteRioSDK.getInstance().getUserInfo();
			nativeInvokeJS("showUserInfo", info == null ? "" : info.getUserName());
		}
	}

	@CalledByJS
	public void login(final String userName, final String password) {
		final Map<String, String> data = new HashMap<String, String>();
		data.put("UserName", userName);
		// Only the MD5 digest is sent, and it is later saved as "pwMD5".
		data.put("Password", UtilMD5.getMD5(password));
		data.put("AppId", AlteRioSDK.getInstance().appId);
		showLoading();
		dispath.async(new CallBack() {
			@Override
			public void run() {
				final JSONObject json = Strings.jsonWithContentsOfURL(apiUrl + "Login", data);
				dispath_main(new MainCallBack() {
					@Override
					public void callBack() {
						hideLoading();
						onLoginReply(data, json);
					}
				});
			}
		});
	}

	private void onLoginReply(Map<String, String> data, JSONObject json) {
		if (json == null) {
			showToast(getString(ResourceUtil.getStringId(this, "ddl_server_connection_failed")));
			return;
		}
		// A reply without "UId" counts as failed, and its "Message" is shown.
		if (!json.has("UId")) {
			showToast(json.optString("Message"));
			return;
		}
		// Preferences are written one by one. A missing "Sign" or "ChangedPassword" throws after
		// the earlier values are saved, and the screen stays open.
		try {
			SharedPreferencesUtil.saveValue(this, "username", data.get("UserName"));
			SharedPreferencesUtil.saveValue(this, "pwMD5", data.get("Password"));
			SharedPreferencesUtil.saveValue(this, "sign", json.getString("Sign"));
			SharedPreferencesUtil.saveValue(this, "ChangedPassword", json.getString("ChangedPassword"));
			AlteRioSDK.getInstance().loginWith(data.get("UserName"), json);
			close();
		} catch (JSONException e) {
			e.printStackTrace();
			showToast(json.optString("Message"));
		}
	}

	/**
	 * Logs the player out and shows the login form again.
	 */
	@CalledByJS
	public void logout() {
		AlteRioSDK.logout();
		nativeInvokeJS("showLoginForm");
	}
}
