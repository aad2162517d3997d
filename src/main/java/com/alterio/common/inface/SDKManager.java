/*
 * Connects Unity to one pluggable SDKInterface implementation. init checks the implementation's
 * pay method for @HasNoPayFaceUI, builds the singleton, creates the SDK instance and calls its
 * init. The singleton's Handler runs on the main looper of currentActivity and turns integer
 * message codes into SDK calls. invoke calls a method by name through reflection, on the SDK first
 * and then on this class. setUserInfo fills the static player fields from JSON. currentActivity
 * must be set before init.
 */
package com.alterio.common.inface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;

import com.alterio.common.activity.PayFace;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.annotations.HasNoPayFaceUI;
import com.alterio.common.config.AppConfig;
import com.alterio.common.dialog.LoginDialog;
import com.alterio.sdk.util.Strings;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager {
	/**
	 * Most static methods use this without a null check, so init must run before them.
	 */
	private static SDKManager sdkManager;
	/**
	 * Read by the constructor for its main looper; a null value makes init throw.
	 */
	public static Activity currentActivity;
	private static boolean hasPayFace = true;
	public static boolean isUI_World = false;
	private SDKInterface sdk;
	private Handler m_Handler = null;
	
	public static String username ;
	public static String puid;
	public static int accountID;
	public static int serverid;
	public static String servername;
	public static String roleid;
	public static String roleName;
	public static String rolelevel;
	public static int pid;
	public static String paymentString;
	public static String money;
	public static String group;
	public static String vipLevel;

	private SDKManager() {
		// Bound to the main looper, so every SDK call dispatched here runs on the UI thread.
		m_Handler = new Handler(currentActivity.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// init builds the manager before assigning sdk, and sdk stays null if
				// instantiation fails; messages are dropped in that case.
				if (sdk == null) {
					return;
				}
				switch (msg.what) {
				case 1: {
					
					// A non-empty "tmsg" config value delays login until the tip dialog is
					// dismissed.
					String tmsg = AppConfig.getInstance().getPropertie("tmsg");
					if(tmsg != null && !"".equals(tmsg))
					{
						showTipDialog(tmsg);
					}
					else
					{
						sdk.login();
						isUI_World = true;
					}
					
				}

					break;
				case 2:
					final Activity context = UnityPlayer.currentActivity;

					if (hasPayFace) {
						context.startActivity(new Intent(context, PayFace.class));
					} else {
						sdk.pay(0, context);

					}

					break;
				// Codes 201 to 203 pass the Message's Bundle, so they must be sent through
				// sendMessage(Message) to carry data.
				case 201:
					sdk.facebookShare(msg.getData());
					break;
				case 202:
					sdk.eventTrack(msg.getData());
					break;
				case 203:
					sdk.facebookInviter(msg.getData());
					break;
				case 6:
					sdk.changeAccount();
					break;
				case 4:
					sdk.logout();
					break;
				// Codes not listed above are forwarded to expandMessage.
				default:
					sdk.expandMessage(msg.what);
					break;
				}
			}
		};
	}

	@CalledByU3D
	void SendUnityMessage(String msgType)
	{
		// Reached through invoke's fallback to SDKManager; a non-numeric string throws
		// NumberFormatException.
		SendUnityMessage(Integer.parseInt(msgType));
	}

	public static void SendUnityMessage(int msgType) {
		if(sdkManager.m_Handler != null) {
			sdkManager.m_Handler.sendEmptyMessage(msgType);
		}
	}
	
	
	private void feedbackSendMessageToUnity() {
	}
	public static void sendMessage(int msg) {
		sdkManager.m_Handler.sendEmptyMessage(msg);
	}

	public static void sendMessage(Message msg) {
		sdkManager.m_Handler.sendMessage(msg);
	}

	@CalledByU3D
	public static boolean hasThirdExit() {
		boolean hasExit = false;
		// For an SDKThirdExit implementation, this also queues a logout (code 4), which runs after
		// the value has been returned.
		if(sdkManager.sdk instanceof SDKThirdExit)
		{
			hasExit = ((SDKThirdExit)sdkManager.sdk).hasThirdExit();
			sdkManager.m_Handler.sendEmptyMessage(4);
		}
		return hasExit;
	}

	/**
	 * A null class is ignored; a repeated call replaces the singleton and its handler.
	 */
	public static void init(Class<? extends SDKInterface> c) {
		if (c != null) {
			setHasPayFace(c);
			sdkManager = new SDKManager();
			sdkManager.sdk = getSDKInstance(c);
			if (sdkManager.sdk != null) {
				sdkManager.sdk.init();
			}
		}
	}

	private static SDKInterface getSDKInstance(
			Class<? extends SDKInterface> clazz) {
		SDKInterface sdk = null;
		try {
			// Requires an accessible no-arg constructor; on failure the trace is printed and null
			// is returned.
			sdk = clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return sdk;
	}
	public static void setHasPayFace(Class<? extends SDKInterface> c) {
		Method pm;
		try {
			// getMethod finds public methods only; if none matches, hasPayFace keeps its current
			// value.
			pm = c.getMethod("pay", int.class, Context.class);
			
			HasNoPayFaceUI ann = pm.getAnnotation(HasNoPayFaceUI.class);
			if (ann != null) {
				hasPayFace = false;
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

	}
	private void showTipDialog(String tmsg)
	{
		LoginDialog messageDialog = new LoginDialog(UnityPlayer.currentActivity);
		messageDialog.showDialog();
		messageDialog.setText(tmsg);
		messageDialog.setDialogDismissLinstener(new LoginDialog.DialogDismissLinstener() {
			@Override
			public void dialogDismissLinstener() {
				sdk.login();
				isUI_World = true;
			}
		});
	}
	
	/**
	 * args[0] must be a String naming the method; the remaining elements become its arguments. The
	 * call is posted to the main-thread handler, so it runs later and its return value is
	 * discarded.
	 */
	@CalledByU3D
	public static void invoke(final Object... args) {
		if (sdkManager == null) {
			Log.e("Unity","! -->>SDKManager invoke error! sdkManager is null");
			return;
		}
		if (sdkManager.sdk == null) {
			Log.e("Unity","! -->>SDKManager invoke error! sdk is null");
			return;
		}
		if (args == null || args.length == 0) {
			Log.e("Unity","! -->>SDKManager invoke error! args is null");
			return;
		}
		final String methodName = (String) args[0];
		if (Strings.isEmpty(methodName)) {
			Log.e("Unity","! -->>SDKManager invoke error! methodName is null");
			return;
		}
		sdkManager.m_Handler.post(new Runnable() {
			@Override
			public void run() {
				Object[] params = null;
				// For {"share", "a", 2}, params becomes {"a", 2}; for a lone name, params stays
				// null and a no-argument call is made.
				int len = args.length - 1;
				if (len > 0) {
					params = new Object[len];
					for (int i = 0; i < len; i++) {
						params[i] = args[i + 1];
					}
				}
				Class<?> clazz = sdkManager.sdk.getClass();
				boolean isSuc = sdkManager.invoke(clazz, methodName, params);
				if (!isSuc) {
					isSuc = sdkManager.invoke(SDKManager.class, methodName,
							params);
				}
				if (!isSuc) {
					Log.w("Unity","! -->>SDKManager invoke error! method \""
							+ methodName + "\" not found");
				}
			}
		});
	}

	private boolean invoke(Class<?> clazz, String methodName, Object[] params) {
		boolean isSuc = false;
		Method[] methods = clazz.getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals(methodName)) {
				Class<?>[] paramTypes = method.getParameterTypes();
				CalledByU3D annotation = method.getAnnotation(CalledByU3D.class);
				if (annotation == null) {
					Log.w("Unity","! -->>SDKManager invoke warning! method not add @CalledByU3D annotation");
				}
				try {
					Object obj = clazz == SDKManager.class ? sdkManager
							: sdkManager.sdk;
					if (params == null || paramTypes == null) {
						method.invoke(obj);
					} else {
						// An overload with a different argument count is skipped; a type mismatch
						// throws inside invoke and is caught.
						if (paramTypes.length == params.length) {
							method.invoke(obj, params);
						} else {
							continue;
						}
					}
					Log.i("Unity","-->>SDKManager invoke: " + methodName + " ok");
					isSuc = true;
					break;
				} catch (Exception e) {
					// a failing call moves on to the next method with the same name
					e.printStackTrace();
				}
			}
		}
		return isSuc;
	}

	public static SDKInterface getSDKInterface() {
		if (sdkManager == null)
			return null;
		return sdkManager.sdk;
	}
	
	@CalledByU3D
	public void GetFeedBackInfo() {
	}
	
	@CalledByU3D
	public void clipboardText(final String text)
	{
		Log.e("Unity","clipboardText1:" + text);
		if(!TextUtils.isEmpty(text)){
			m_Handler.post(new Runnable(){
				@Override
				public void run() {
					Log.e("Unity","clipboardText2:" + text);
					ClipboardManager cbManager = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					Log.e("Unity","clipboardText3:" + text);
					cbManager.setText(text);
					Log.e("Unity","clipboardText4:" + text);
				}
			});
		}
	}
	
	/**
	 * Expects {"user":{...}}. A missing key throws JSONException, which leaves the fields already
	 * set updated and skips the later fields, the preference write and enterGame. A non-numeric
	 * "accountid" throws an uncaught NumberFormatException. puid and roleid are both read from
	 * "roleid", and an empty "serverid" becomes 0.
	 */
	@CalledByU3D
	public void setUserInfo(String userInfo) {
			JSONObject user;
		    try {
				user = new JSONObject(userInfo).getJSONObject("user");
				accountID = Integer.valueOf(user.getString("accountid"));

				username = user.getString("username");

				puid = user.getString("roleid");

				String sidStr = user.getString("serverid");
				if (sidStr != null && sidStr.length() > 0) {
					serverid = Integer.valueOf(sidStr);
				} else {
					serverid = 0;
				}
				
				servername = user.getString("servername");

				roleid = user.getString("roleid");

				roleName = user.getString("rolename");

				rolelevel = user.getString("rolelevel");

				pid = user.getInt("pid");

				paymentString = user.getString("paymentstring");

				money = user.getString("money");

				group = user.getString("group");

				vipLevel = user.getString("viplevel");
				
				SharedPreferences fb = UnityPlayer.currentActivity
						.getSharedPreferences("accountid",
								Context.MODE_PRIVATE);
				// Stored under key "account" in the "accountid" preferences file.
				fb.edit().putInt("account", accountID).commit();
				
				//若实现登录回调接口则自动在userinfo中enterGame
				if(sdk instanceof SDKEnterGameInterface) {
					((SDKEnterGameInterface)sdk).enterGame();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}


	}
	
}
