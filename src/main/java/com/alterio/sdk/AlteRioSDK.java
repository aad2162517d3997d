/*
 * Keeps one shared instance that holds the host activity, app id and key, the signed-in user and
 * the float window, and exposes static entry points around it. init must run first: it fills that
 * instance, builds the float window menu, migrates old stored accounts and starts the Kochava,
 * Facebook and Google Analytics trackers. login either replays stored credentials against the
 * passport API off the main thread and finishes in loginWith, or opens UserSystemActivity; logout
 * clears the user. The API base URL and the sandbox flag come from manifest meta-data unless
 * setSandbox overrides them.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.data.PayInfo;
import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.floatwindow.FloatWindowManager;
import com.alterio.sdk.util.CallBack;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.MainCallBack;
import com.alterio.sdk.util.ParseXML;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.sdk.util.Utils;
import com.alterio.sdk.util.dispath;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.kochava.android.tracker.Feature;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AlteRioSDK {
	
	private static final String kochava_AppId = "YOUR_KOCHAVA_APP_ID";
	private static final String GOOGLE_ANALYTICS = "YOUR_GA_TRACKING_ID";
	/**
	 * Set by init and used to start every SDK activity, read preferences and build the float
	 * window and welcome view.
	 */
	private Activity context;
	/**
	 * Set true by init; login stores its callback but then returns without doing anything while
	 * this is false.
	 */
	private boolean isInitSuccess;
	/**
	 * Stored by login; logout calls its logout() when it is non-null.
	 */
	LoginCallback loginCallback;
	private UserInfo userInfo;
	private WelcomeView welcomeView;
	/**
	 * Created lazily by getInstance. checkInit only tests that this exists, so any earlier
	 * getInstance call, such as one made by setSandbox, also makes it pass.
	 */
	private static AlteRioSDK sdk;
	/**
	 * Once true it stays true: isSandBox returns early and only re-reads the manifest while this
	 * is false.
	 */
	private boolean isSandbox;
	public static String SANDBOX_ENVIRONMENT = "0";
	public static String RELEASE_ENVIRONMENT = "1";
	public static Feature kTracker = null;
	/**
	 * Created in init after FacebookSdk.sdkInitialize; the share and invite dialogs register their
	 * callbacks on it, and getCallbackManager hands it out.
	 */
	private static CallbackManager callbackManager;
	/**
	 * setSandbox overwrites this, so sandbox mode also turns debug logging on and release mode
	 * turns it off.
	 */
	public static boolean isDebug = true;
	/**
	 * Built lazily by getFloatWindowManager from the context, so the context must be set before
	 * the first call.
	 */
	private FloatWindowManager floatManager;
	String appId;
	String appKey;
	
	static LogoutCallback logoutCallback;
	
	static final String deviceType = "android"; //设备类型
	public static LoginRegisterCallback loginRegisterCallback;
	
	/**
	 * Runs the passport Login request on a background thread, then returns to the main thread to
	 * hide the loading dialog and either finish the login or fall back to the login page.
	 */
	private void autoLogin(final Map<String, String> data) {
		// The URL is resolved here on the caller's thread because getApiUrl may show a toast.
		final String url = getApiUrl() + "Login";
		LoadingDialog.show(getInstance().context);
		dispath.async(new CallBack() {
			@Override
			public void run() {
			final JSONObject json = Strings.jsonWithContentsOfURL(url, data);
				dispath_main(new MainCallBack() {
					
					@Override
					public void callBack() {
						LoadingDialog.hideLoading();
							try {
								// A null reply, a reply without UId, or ChangedPassword "0" all
								// send the player to the manual login page instead of logging in.
								if(json == null || !json.has("UId") || "0".equals(json.getString("ChangedPassword"))){
									viewLogin();
									return;
								}
								// The user name comes from the request map, since the reply is
								// only read for ids, token and flags.
								loginWith(data.get("UserName"), json);
							} catch (JSONException e) {
								e.printStackTrace();
								viewLogin();
							}
					}
				});
			} 
		});
	
	}

	/**
	 * True only when the stored user name, password hash and sign are all non-empty, a stored
	 * ChangedPassword exists and is not "0", and autoLoginChecked is "checked"; that key defaults
	 * to "checked" when it was never saved.
	 */
	private boolean checkAutoLogin(String userName,String pwMD5,String sign) {
		String autoChecked = SharedPreferencesUtil.getValue(context, "autoLoginChecked", "checked");
		String changedPassword = SharedPreferencesUtil.getValue(context, "ChangedPassword", null);
		if(userName != null && !"".equals(userName) && pwMD5 != null && !"".equals(pwMD5) && sign != null && !"".equals(sign)
				&& changedPassword != null && !"0".equals(changedPassword) && "checked".equals(autoChecked)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Reports failure with a toast on SDKManager.currentActivity, because the SDK's own context is
	 * unavailable at that point.
	 */
	private static boolean checkInit(){
		if(sdk != null) return true;
		Toast.makeText(SDKManager.currentActivity, SDKManager.currentActivity.getString(R.string.ddl_usersys_init_error), Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Does nothing when appLink, imageUrl or the callback is empty or null, or when the invite
	 * dialog cannot show; any exception is only logged.
	 */
	public static void facebookInvite(Activity activity,String appLink,String imageUrl,FacebookCallback<AppInviteDialog.Result> facebookCallback){
		try {
			if(appLink != null && appLink.length() > 0 && imageUrl != null && imageUrl.length() > 0 && facebookCallback != null ){
				AppInviteDialog appInviteDialog = new AppInviteDialog(activity);
				appInviteDialog.registerCallback(callbackManager,facebookCallback);
				
				if (AppInviteDialog.canShow()) {
					AppInviteContent content = new AppInviteContent.Builder()
			        .setApplinkUrl(appLink)
			        .setPreviewImageUrl(imageUrl)
			        .build();
			       AppInviteDialog.show(activity,content);
			       Utils.showLogD(true,"facebookInvite==appLink:"+appLink+"\n====imageUrl:"+imageUrl);
				}
			}
		} catch (Exception e) {
			Utils.showLogD(isDebug,"facebookInvite Exception:"+e.getMessage());
		}
	}
	
	/**
	 * Decodes the image file at sharePath into a bitmap and offers it in the Facebook share dialog
	 * as a single photo; empty input or an unavailable dialog means nothing is shown.
	 */
	public static void facebookShare(Activity activity,String sharePath,FacebookCallback<Sharer.Result> facebookCallback){
		try {
			if(sharePath!=null && sharePath.length()>0 &&facebookCallback!=null){
				ShareDialog shareDialog = new ShareDialog(activity);
				shareDialog.registerCallback(callbackManager, facebookCallback);
				Utils.showLogD(isDebug,"facebookeShare sharePath:"+sharePath);
				if (ShareDialog.canShow(SharePhotoContent.class)) {
				 Bitmap bmp = BitmapFactory.decodeFile(sharePath);
				   SharePhoto photo = new SharePhoto.Builder()
				       .setBitmap(bmp)
				       .build();
				   SharePhotoContent content = new SharePhotoContent.Builder()
				       .addPhoto(photo)
				       .build();
				   shareDialog.show(content);
				   Utils.showLogD(isDebug,"facebookeShare");
				}
			}
		} catch (Exception e) {
			Utils.showLogD(isDebug,"facebookeShare Exception:"+e.getMessage());
		}
	}
	
	/**
	 * In sandbox mode every call shows a long toast; the base URL is the sandbox_api_url or
	 * api_url meta-data value, or the built-in default when that key is absent.
	 */
	private static String getApiUrl ()
	{
		if(isSandBox()){
			Toast.makeText(getInstance().context,AlteRioSDK.getInstance().context.getString(R.string.ddl_usersys_sandbox), Toast.LENGTH_LONG).show();
			Log.d("Unity", "====is sandbox:");
		}
		String apiUrl = isSandBox() ? getMetaData("sandbox_api_url", "http://203.0.113.10:81/api/") : getMetaData("api_url", "https://passport.example:444/api/");
		Log.d("Unity", "====api url: :"+apiUrl);
		return apiUrl;
	}

	/** A manifest meta-data string (the API addresses), or the default when it is not set. */
	private static String getMetaData(String key, String defaultValue) {
		Context context = getInstance().context;
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData != null && metaData.getString(key) != null ? metaData.getString(key) : defaultValue;
		} catch (PackageManager.NameNotFoundException e) {
			return defaultValue;
		}
	}
	
	public static CallbackManager getCallbackManager() {
		return callbackManager;
	}

	/**
	 * Returns null before any instance exists; otherwise creates the manager on first use and
	 * returns the same one afterwards.
	 */
	static FloatWindowManager getFloatWindowManager(){
		if(sdk == null) return null;
		if(sdk.floatManager == null){
			sdk.floatManager = new FloatWindowManager(sdk.context);
		}
		return sdk.floatManager;
	}
	/**
	 * Locks on the class so that two threads cannot each create an instance.
	 */
	static AlteRioSDK getInstance(){
		synchronized (AlteRioSDK.class) {
			if(sdk == null){
				sdk = new AlteRioSDK();
			}
			return sdk;
		}

	}

	/**
	 * Returns null for a non-network URL or on any failure. It counts on "paymentchannels", then
	 * reads indexed keys; for example a count of 2 reads paymentchannelid0/name0/enable0 and then
	 * the keys ending in 1. A missing count yields an empty list.
	 */
	private static List<PayInfo> getPayChannel(String url){
		List<PayInfo> payChannelList = null;
		if (!URLUtil.isNetworkUrl(url)) {
			return null;
		}
		try {   
	        URL localURL = new URL(url);    
	        HttpURLConnection httpConnection = (HttpURLConnection) localURL.openConnection();
	        httpConnection.setRequestProperty("Accept-Encoding", "identity");
	        httpConnection.setUseCaches(false); //设置不要缓存 
	        httpConnection.setConnectTimeout(100000);//设置超时时间  
	        httpConnection.setReadTimeout(300000);//设置读数据超时时间  
	        httpConnection.connect();     
	        if(httpConnection.getInputStream() == null){
	        	return null;
	        }  
	        // ParseXML is handed the URL itself, not the stream of the connection opened above.
	        ParseXML parseXML = new ParseXML();    
	        try{
	        	parseXML.parse(url);  
	        } catch (Exception e) {  
	        	return null;
	        }
            Properties props = parseXML.getProps();
            int paymentchannels = 0;
            if(props.getProperty("paymentchannels") != null){
            	 paymentchannels = Integer.parseInt(props.getProperty("paymentchannels"));
            }
            payChannelList = new ArrayList<PayInfo>();
            PayInfo payInfo = null;
            for (int i = 0; i < paymentchannels; i++) {
            	payInfo = new PayInfo();
            	if(props.getProperty("paymentchannelid" + i) != null){
            		payInfo.setPayChannelId(props.getProperty("paymentchannelid" +  i));
            	}
            	payInfo.setPayChannelName(props.getProperty("paymentchannelname" + i));
                if(props.getProperty("paymentchannelenable" + i) != null){
                	// A channel is enabled only when its value parses to exactly 1; a non-numeric
                	// value throws and the whole method returns null.
                	payInfo.setPayChannelEnable(Integer.parseInt(props.getProperty("paymentchannelenable" + i)) == 1);
                }
                payChannelList.add(payInfo);
			}
		} catch (Exception e) {  
	    	e.printStackTrace();
	    	return null;
	    }  
		return payChannelList;
	}
	
	/**
	 * The order matters: context, appId and appKey are set first because the float window and the
	 * later login need them, and isInitSuccess becomes true before the trackers start.
	 */
	public static void init(final Activity context,String appId, String appKey){
		getInstance().context = context;
		getInstance().appId = appId;
		getInstance().appKey = appKey;
		getInstance().intitFloatWindow(context);
		getInstance().isInitSuccess = true;
		// 将旧账号系统保存的账号信息迁移到新系统
		OldAccount.switchToNew(context);
		kTracker = new Feature(context, kochava_AppId);
		Feature.setErrorDebug(true);
		Feature.enableDebug(true);
		kTracker.event("sdk_init","true");
		Log.d("alterio","=====KochavaSDK初始化");
		//facebook 初始化
		FacebookSdk.sdkInitialize(getInstance().context);
		callbackManager = CallbackManager.Factory.create();
		Utils.showLogD(isDebug,"====FB init");
		
		// Get tracker.
		GoogleAnalytics mGa = GoogleAnalytics.getInstance(context);
        mGa.getTracker(GOOGLE_ANALYTICS);
        EasyTracker tracker = EasyTracker.getInstance(context);
        tracker.send(MapBuilder.createEvent("AlteRioSDK",     // Event category (required)
        		             "init",  // Event action (required)
        		             "init_label",   // Event label
                              null)         // Event value
                                          .build());
		Log.d("alterio","=====Google analyics初始化");
	}

	/**
	 * Adds two float window menu entries: one hides the window after a toast, the other opens the
	 * user center page.
	 */
	private void intitFloatWindow(final Context context) {
		getFloatWindowManager()
		.addMeun(context.getString(R.string.ddl_usersys_hide), R.drawable.ddl_float_gonglue, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, context.getText(R.string.ddl_usersys_hide_toast), Toast.LENGTH_SHORT).show();
				sdk.floatManager.dismiss();
			}
		});
		getFloatWindowManager()
		.addMeun(context.getString(R.string.ddl_usersys_account),R.drawable.ddl_float_zh, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUserCenter();
			}
		});
	}

	/**
	 * Gives the setSandbox value when true; otherwise it reads the boolean "sandbox" manifest
	 * meta-data, which counts as false when absent, and caches it in isSandbox.
	 */
	private static boolean isSandBox(){
		if(getInstance().isSandbox){
			return true;
		}else{
			Context context = getInstance().context;
			ApplicationInfo appInfo = null;
			try {
				appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			if(appInfo != null && appInfo.metaData != null){
				getInstance().isSandbox = appInfo.metaData.getBoolean("sandbox");
			}
			return getInstance().isSandbox;
		}
	}
	
	/**
	 * The callback is stored before the isInitSuccess check. The stored credentials then decide
	 * between an automatic login and the login page.
	 */
	public static void login(LoginCallback callback){
		if(!checkInit()){
			return;
		}
		sdk.loginCallback = callback;
		if(!getInstance().isInitSuccess){
			return;
		}
		String userName = SharedPreferencesUtil.getValue(sdk.context, "username", "");
		String pwMD5 = SharedPreferencesUtil.getValue(sdk.context, "pwMD5", "");
		String sign = SharedPreferencesUtil.getValue(sdk.context, "sign", "");
		// These keys form the request body of autoLogin, which later reads UserName back out of
		// it.
		Map<String, String> map = new HashMap<String, String>();
		map.put("UserName", userName);
		map.put("Password", pwMD5);
		map.put("Sign", sign);
		map.put("AppId", getInstance().appId);
		//自动登录判断
		if(getInstance().checkAutoLogin(userName,pwMD5,sign)){
			getInstance().autoLogin(map);
		}else{
			getInstance().viewLogin();
		}
	}
	
	/**
	 * Hides the float window and clears the current user before the callback runs, so the callback
	 * sees a signed-out SDK.
	 */
	public static void logout(){
		if(!checkInit()){
			return;
		}
		sdk.floatManager.dismiss();
		sdk.setUserInfo(null);
		if(sdk.loginCallback != null) {
			sdk.loginCallback.logout();
		}
	}
	
	
	
	/**
	 * Guards against null because it may run when init never happened.
	 */
	public static void onDestory(){
		if(sdk != null && sdk.floatManager != null){
			sdk.floatManager.dismiss();
		}
	}

	/**
	 * Runs on a new thread. With valid arguments and a non-empty bind type it starts
	 * AlteRioGooglePayActivity, passing the user, ids, game code, extra data and sandbox flag;
	 * otherwise it shows a failure toast. Exceptions are only logged.
	 */
	public static void pay(final UserInfo userInfo, final String serverId, final String accountId, final String extraDate) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (sdk.context != null && userInfo != null && serverId != null && accountId != null && !userInfo.getBindType().equals("")) {
                    	String strGameCode = sdk.context.getResources().getString(ResourceUtil.getStringId(sdk.context, "ddl_pay_game_code"));
                    	Intent intent = new Intent();
                    	intent.setClass(sdk.context, AlteRioGooglePayActivity.class);
                    	Bundle bundle = new Bundle();
                    	bundle.putSerializable("userinfo_key", userInfo);
                    	bundle.putString("server_id_key", serverId);
                    	bundle.putString("account_id_key", accountId);
                    	bundle.putString("game_code_key", strGameCode);
                    	bundle.putString("extra_date_key", extraDate);
                    	//需要测试支付的打开 sandbox 模式
                    	boolean sandbox = isSandBox();
                    	bundle.putBoolean("sandbox_key", sandbox);
                    	intent.putExtras(bundle);
                    	sdk.context.startActivity(intent);
                    	Utils.showLogD(isDebug, "alterio pay, show switch pay channel activity.");
            		} else {
            			// A toast needs the main thread; this one runs on its own.
            			sdk.context.runOnUiThread(new Runnable() {
            				public void run() {
            					Toast.makeText(sdk.context, sdk.context.getString(ResourceUtil.getStringId(sdk.context, "ddl_open_paypage_faild")), Toast.LENGTH_LONG).show();
            				}
            			});
            			Utils.showLogD(isDebug, "alterio pay error, the params is wrong.");
            		}
                } catch (Exception e) {
                	Utils.showLogD(isDebug, "alterio pay Exception:" + e.getMessage());
                }
            }
        }).start();
	}
	
	public static void setLoginRegisterCallback(
			LoginRegisterCallback loginRegisterCallback) {
		AlteRioSDK.loginRegisterCallback = loginRegisterCallback;
	}
	
	/**
	 * Besides forcing the environment, this sets isDebug to match.
	 */
	public static void setSandbox(boolean sandbox) {
		getInstance().isSandbox = sandbox;
		isDebug = sandbox;
	}
	
	/**
	 * Opens the same user manager page as the login, marked as an account switch; the welcome
	 * view's click leads here.
	 */
	void showSwitchAccount() {
		Intent loginIntent = new Intent();
		loginIntent.setClass(sdk.context, UserSystemActivity.class);
		loginIntent.putExtra("apiUrl", getApiUrl());
		loginIntent.putExtra("uri", "ddlUserManager.html");
		loginIntent.putExtra("isSwitchAccount", true);
		sdk.context.startActivity(loginIntent);
	}
	
	/**
	 * Opens the user manager page showing the current user's info; the float window's account
	 * entry leads here.
	 */
	private void showUserCenter() {
		Intent loginIntent = new Intent();
		loginIntent.setClass(sdk.context, UserSystemActivity.class);
		loginIntent.putExtra("apiUrl", getApiUrl());
		loginIntent.putExtra("uri", "ddlUserManager.html");
		loginIntent.putExtra("showUserInfo", true);
		sdk.context.startActivity(loginIntent);
	}

	/**
	 * Opens the user manager page with no extra flag, which serves as the manual login.
	 */
	private void viewLogin() {
		Intent loginIntent = new Intent();
		loginIntent.setClass(sdk.context, UserSystemActivity.class);
		loginIntent.putExtra("apiUrl", getApiUrl());
		loginIntent.putExtra("uri", "ddlUserManager.html");
		sdk.context.startActivity(loginIntent);
	}
	
	public Activity getContext() {
		return context;
	}
	
	UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * Does nothing when no user is signed in; the view is built once and reused, and a tap on it
	 * leads to the account switch page.
	 */
	void popupWelcomeView() {
		if(userInfo != null){
			if(welcomeView == null){
				welcomeView = new WelcomeView(context);
			}
			Log.d("Unity", "popupWelcomeView :"+userInfo.getUserName());
			welcomeView.setPlayerName(userInfo.getUserName());
			welcomeView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showSwitchAccount();
				}
			});
			welcomeView.starAnimation();
		}
	}
	
	/**
	 * Takes the passport's login reply for userName: the player becomes the current user, and the
	 * float window and the welcome banner show.
	 */
	void loginWith(String userName, JSONObject json) throws JSONException {
		// userInfo is replaced before the fields are read, and getString throws JSONException for
		// any missing key; autoLogin catches that and opens the login page.
		userInfo = new UserInfo();
		userInfo.setUserName(userName);
		userInfo.setUserId(json.getString("UId"));
		userInfo.setToken(json.getString("Token"));
		userInfo.setChangedPassword(json.getString("ChangedPassword"));
		userInfo.setBindType(json.getString("BindType"));
		userInfo.setUserType(json.getString("UserType"));
		// Shown only after every field has been read, so a reply with a missing key never shows
		// the float window.
		getFloatWindowManager().show();
		popupWelcomeView();
	}

	/**
	 * logout passes null here to sign the player out.
	 */
	void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
