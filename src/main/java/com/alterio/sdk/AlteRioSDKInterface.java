/*
 * Implements SDKInterface by forwarding each call to AlteRioSDK, reading the current activity,
 * server id, account id and payment string from SDKManager's static fields. Results reach Unity by
 * UnitySendMessage to the "MainLogic" object. Login sends the user as JSON or a logout notice, and
 * the Facebook share and invite send "success", "cancel" or "error".
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alterio.common.annotations.HasNoPayFaceUI;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.data.UserInfo;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.AppInviteDialog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins SDKManager (Unity's side) to AlteRioSDK; results go to Unity's "MainLogic" object.
 */
public class AlteRioSDKInterface implements SDKInterface {

	private static final String UNITY_OBJECT = "MainLogic";

	@Override
	public void init() {
		// SDKManager.currentActivity must be set before init, as BaseActivity does ahead of
		// SDKManager.init.
		Activity activity = SDKManager.currentActivity;
		AlteRioSDK.init(activity, activity.getString(R.string.ddl_app_id), activity.getString(R.string.ddl_app_key));
	}

	@Override
	public void login() {
		AlteRioSDK.login(new LoginCallback() {
			@Override
			public void loginSuccess(UserInfo userInfo) {
				// If a put fails, Unity still gets the fields added before it.
				JSONObject json = new JSONObject();
				try {
					json.put("username", userInfo.getUserName());
					json.put("uid", userInfo.getUserId());
					json.put("token", userInfo.getToken());
					json.put("changedPassword", userInfo.getChangedPassword());
					json.put("bindType", userInfo.getBindType());
					json.put("userType", userInfo.getUserType());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnLoginSuccess", json.toString());
			}

			@Override
			public void logout() {
				UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnLogout", "");
			}
		});
	}

	/**
	 * Marked HasNoPayFaceUI, so SDKManager skips PayFace for this SDK.
	 */
	@Override
	@HasNoPayFaceUI
	public void pay(int index, Context context) {
		// index and context are not read; the order comes wholly from SDKManager's serverid,
		// accountID and paymentString, so those must be set before pay.
		AlteRioSDK.pay(AlteRioSDK.getInstance().getUserInfo(), String.valueOf(SDKManager.serverid),
				String.valueOf(SDKManager.accountID), SDKManager.paymentString);
	}

	@Override
	public void facebookShare(Bundle bundle) {
		AlteRioSDK.facebookShare(SDKManager.currentActivity, bundle.getString("path"),
				new UnityFacebookCallback<Sharer.Result>("OnFacebookShare"));
	}

	@Override
	public void eventTrack(Bundle bundle) {
		// The bundle must carry "event_name" and "event_value".
		AlteRioSDK.kTracker.event(bundle.getString("event_name"), bundle.getString("event_value"));
	}

	@Override
	public void facebookInviter(Bundle bundle) {
		AlteRioSDK.facebookInvite(SDKManager.currentActivity, bundle.getString("link"), bundle.getString("imageUrl"),
				new UnityFacebookCallback<AppInviteDialog.Result>("OnFacebookInvite"));
	}

	@Override
	public void changeAccount() {
		AlteRioSDK.getInstance().showSwitchAccount();
	}

	@Override
	public void logout() {
		AlteRioSDK.logout();
	}

	@Override
	public void expandMessage(int msgType) {
		// No message type is handled here; each value is only logged as a warning.
		Log.w("Unity", "AlteRioSDKInterface: unknown message " + msgType);
	}

	/** Tells Unity how a Facebook dialog ended: success, cancel or error. */
	private static class UnityFacebookCallback<T> implements FacebookCallback<T> {
		/**
		 * The Unity method that receives the outcome, e.g. "OnFacebookShare".
		 */
		private final String method;

		UnityFacebookCallback(String method) {
			this.method = method;
		}

		@Override
		public void onSuccess(T result) {
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, "success");
		}

		@Override
		public void onCancel() {
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, "cancel");
		}

		@Override
		public void onError(FacebookException error) {
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, "error");
		}
	}
}
