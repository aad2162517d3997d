/*
 * Presents a six-item Google Play purchase screen for the SDK and carries a purchase from tap to
 * server credit. onCreate reads the caller's extras and the product resources, then the
 * activity-bound Handler creates the shared static IabHelper. A tap picks an index into the
 * parallel product arrays and queues the loading dialog and pay(), which builds orderID and
 * launches the purchase flow. onActivityResult feeds the billing result to the helper, and the
 * finish listener either shows an error dialog or starts a CoinRequestThread, which posts the
 * purchase with a signed summary to the callback URL, consumes it on accepted codes, sends
 * analytics and reaches the UI only through the Handler.
 */
package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.gpPayUtil.IabHelper;
import com.alterio.sdk.gpPayUtil.IabResult;
import com.alterio.sdk.gpPayUtil.Inventory;
import com.alterio.sdk.gpPayUtil.PostAsync;
import com.alterio.sdk.gpPayUtil.Purchase;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.UtilMD5;
import com.alterio.sdk.util.Utils;
import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All UI work from callbacks and the worker thread is routed through gpPay_Handler, and purchase
 * state lives in instance fields that pay(), onActivityResult and CoinRequestThread read in turn.
 */
public class AlteRioGooglePayActivity extends Activity implements View.OnClickListener
{

    /**
     * Static, so one helper is shared by every instance of this activity; onDestroy and the catch
     * blocks of pay() dispose it and set it to null, and pay() treats null as a signal to build a
     * new one.
     */
    public static IabHelper mIabHelper;
    private Bundle bundle = null;
    private Context mContext = null;
    private UserInfo mUserInfo = null;
    private String serverId = null;
    private String accountId = null;
    private String gameCode = null;
    private String extraDate = null;
    private boolean sandbox = false;

    /**
     * productIds, productPrices and productAmounts are parallel resource arrays: index i of each
     * describes the same product, and getPrice and getGameCode rely on that alignment.
     */
    private String[] productIds = null;
    private String[] productPrices = null;
    private int[] productAmounts = null;
    /**
     * price and productID hold the item chosen by the last tap; pay() and the already-owned
     * inventory query both read productID.
     */
    private double price = 0;
    private String productID = null;
    /**
     * Set by pay() just before the purchase flow starts and later sent as OrderId and hashed into
     * Sign, so it belongs to the most recent pay() call.
     */
    private String orderID = "";
    private String TAG = "Unity";
    private String callBackUrl = null;
    /**
     * Raw purchase JSON and signature taken from the billing result intent; when absent,
     * sendCoinRequest fills them from the Purchase object.
     */
    private String purchaseData = null;
    private String dataSignature = null;

    private String base64EncodedPublicKey;
    /**
     * onActivityResult forwards only results carrying this request code to the helper.
     */
    public static final int RC_REQUEST = 10001; // 作为购买的Activity标示

    private static final String FBPAY = "Android_Google_pay";

    /**
     * Message codes for gpPay_Handler; the click handler and worker thread send these instead of
     * touching views directly.
     */
    public static final int GP_MSG_INIT_IabHelp = 200001;
    public static final int GP_MSG_PAY = 200002;
    public static final int GP_MSG_PAY_RESULT = 200003;
    public static final int GPPAY_MSG_SHOWLODING = 230001;
    public static final int GPPAY_MSG_HIDELODING = 230002;

    /**
     * Appended as the final piece of the string hashed into the Sign field in sendCoinRequest.
     */
    private static final String caculate = "SIGN_SALT_PLACEHOLDER";
    /**
     * Built with the no-argument constructor while the activity is constructed, so it binds to the
     * main looper and handleMessage runs there even for messages sent from CoinRequestThread; that
     * is why toasts and the loading dialog go through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler gpPay_Handler = new Handler()
    {

	@Override
	public void handleMessage(Message msg)
	{

	    switch (msg.what)

	    {
	    case GP_MSG_INIT_IabHelp:
		initIapHelper();
		break;
	    case GP_MSG_PAY:

		pay();
		break;
	    case GP_MSG_PAY_RESULT:
		// handleResult stores the text to show under this key in the message's Bundle.
		String resultData = (String) msg.getData().get("GP_PAY_RESULT_DATA");
		Toast.makeText(AlteRioGooglePayActivity.this, resultData, Toast.LENGTH_LONG).show();
		break;
	    case GPPAY_MSG_SHOWLODING:
		LoadingDialog.show(AlteRioGooglePayActivity.this);
		break;
	    case GPPAY_MSG_HIDELODING:
		LoadingDialog.hideLoading();
		break;
	    default:
		break;
	    }
	}

    };

    /**
     * Returns the productAmounts entry at the index where productIds matches productId, or 0 when
     * either array is empty or no id matches; a match at index 2 returns productAmounts[2].
     * productId must be non-null.
     */
    private int getGameCode(String productId)
    {
	int result = 0;
	if (productIds == null || productIds.length <= 0)
	{
	    return result;
	}

	if (productAmounts == null || productAmounts.length <= 0)
	{
	    return result;
	}

	for (int i = 0; i < productIds.length; i++)
	{
	    if (productId.equals(productIds[i]))
	    {
		return productAmounts[i];
	    }
	}

	return result;
    }

    /**
     * Must run first in onCreate: it sets mContext, which initDataForArray and showView both use,
     * and copies the caller's extras into fields that pay() checks before launching a purchase.
     */
    private void getIntentParam()
    {
	mContext = AlteRioSDK.getInstance().getContext();
	bundle = this.getIntent().getExtras();
	this.mUserInfo = (UserInfo) bundle.getSerializable("userinfo_key");
	this.serverId = bundle.getString("server_id_key");
	this.accountId = bundle.getString("account_id_key");

	this.gameCode = bundle.getString("game_code_key");
	this.extraDate = bundle.getString("extra_date_key");
	// getBoolean yields false when the extra is missing, so the default is a non-sandbox order.
	this.sandbox = bundle.getBoolean("sandbox_key");
    }

    /**
     * Same lookup as getGameCode but parses the matching productPrices string, so "0.99" gives
     * 0.99; an unmatched id gives 0.0, which then flows into the Price field and the Sign hash. A
     * non-numeric price string throws NumberFormatException.
     */
    private Double getPrice(String productId)
    {
	Double result = 0D;
	if (productIds == null || productIds.length <= 0)
	{
	    return result;
	}

	if (productPrices == null || productPrices.length <= 0)
	{
	    return result;
	}

	for (int i = 0; i < productIds.length; i++)
	{
	    if (productId.equals(productIds[i]))
	    {
		return Double.parseDouble(productPrices[i]);
	    }
	}

	return result;
    }

    /**
     * Loads the key, the three product arrays and the callback URL from the host app's resources
     * by name, so the app must define all five.
     */
    private void initDataForArray()
    {
	base64EncodedPublicKey = mContext.getResources().getString(
		ResourceUtil.getStringId(mContext, "google_pay_public_key"));
	productIds = mContext.getResources().getStringArray(
		ResourceUtil.getStringArray(mContext, "ddl_google_pay_productId"));
	productPrices = mContext.getResources().getStringArray(
		ResourceUtil.getStringArray(mContext, "ddl_google_pay_price"));
	productAmounts = mContext.getResources().getIntArray(
		ResourceUtil.getStringArray(mContext, "ddl_google_pay_gamecoin"));
	callBackUrl = mContext.getResources().getString(
		ResourceUtil.getStringId(mContext, "ddl_google_pay_callback_url"));

	if (base64EncodedPublicKey != null)
	{
	    // Helper creation is deferred to the Handler, so it runs after onCreate has returned and
	    // the view is set.
	    this.gpPay_Handler.sendEmptyMessage(AlteRioGooglePayActivity.GP_MSG_INIT_IabHelp);

	}
	else if (base64EncodedPublicKey.length() <= 0)
	{
	    throw new RuntimeException("Please put your app's google play public key in ddl_strings.xml.");
	}

    }

    /**
     * Creates a fresh helper, replacing whatever the static field held, and starts asynchronous
     * setup; the setup callback only logs the outcome and changes no state.
     */
    private void initIapHelper()
    {

	Utils.showLogD(AlteRioSDK.isDebug, "Creating IAB helper.");
	mIabHelper = new IabHelper(this, base64EncodedPublicKey);
	mIabHelper.enableDebugLogging(false);

	Log.d(TAG, "Starting setup.");

	mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
	{
	    public void onIabSetupFinished(IabResult result)
	    {
		Log.d(TAG, "Setup finished.");
		if (!result.isSuccess())
		{
		    Utils.showLogD(AlteRioSDK.isDebug, "Setup failed.Problem setting up in-app billing: " + result);
		    return;
		}

		// The activity may have been destroyed and the helper cleared before setup finishes.
		if (mIabHelper == null)
	    		return;

	    	Utils.showLogD(AlteRioSDK.isDebug, "Setup successful. Querying inventory.");
	    }
	});
    }

    /**
     * Only results with RC_REQUEST and a live helper are handled; other results fall through
     * without calling super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	if (requestCode == RC_REQUEST)
	{
	    if (mIabHelper != null)
	    {
		Utils.showLogD(true, "get the google play pay requestCode,handle the call back.");

		if (data != null)
		{
		    // Captured before handing the intent to the helper so sendCoinRequest can forward the
		    // Play-supplied data and signature unchanged.
		    purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		    dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		}
		// The helper receives the result it launched through launchPurchaseFlow, to which pay()
		// gave mPurchaseFinishedListener.
		mIabHelper.handleActivityResult(requestCode, resultCode, data);
		return ;
	    }
	}
    }

    // 购买结束后的回调
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {

	// On success starts CoinRequestThread with the purchase; on failure, response codes 3, 4, 5
	// and 6 each show an alert with their own message resource and 7 recovers the owned item,
	// while any other failure code is only logged.
	@SuppressLint("NewApi")
	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	{

	    if (result.isFailure())
	    {
	    	
		Utils.showLogD(true, "OnIabPurchaseFinishedListener result isFailure and response is :"+result.getResponse());
		// An owned, unconsumed purchase blocks buying the same item again; querying inventory for
		// productID and crediting the found purchase through CoinRequestThread lets the server
		// grant it and the thread consume it.
		if (result.getResponse() == 7)
		{
		    
		    Utils.showLogD(true, "OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED" );
		    List<String> skuList = new ArrayList<String>();
		    skuList.add(productID);
		    mIabHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener()
		    {

			public void onQueryInventoryFinished(IabResult result, Inventory inv)
			{

			    // Null when the inventory holds no purchase for productID, in which case nothing
			    // is credited.
			    Purchase p = inv.getPurchase(productID);
			    if (p != null)
			    {
				Utils.showLogD(true, "OnIabPurchaseFinishedListener finish gp flow and start the coinRequest task2"+productID);
				new CoinRequestThread(p).start();
			    }
			}
		    });
		}
		else if (result.getResponse() == 3)
		{
		    
		    Utils.showLogD(true, "OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE" );
		    // Codes 3, 5, 6 and 4 share this pattern and differ only in the message resource name.
		    String title = mContext.getResources().getString(
			    ResourceUtil.getStringId(mContext, "ddl_google_pay_response_title"));
		    String message = mContext.getResources().getString(
			    ResourceUtil.getStringId(mContext, "ddl_google_pay_response_result_billing_unavailable"));
		    AlertDialog dialog = new AlertDialog.Builder(AlteRioGooglePayActivity.this).setTitle(title)
			    .setMessage(message).create();
		    dialog.show();
		}
		else if (result.getResponse() == 5)
		{
		    
		    Utils.showLogD(true, "OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_DEVELOPER_ERROR" );
		    String title = mContext.getResources().getString(
			    ResourceUtil.getStringId(mContext, "ddl_google_pay_response_title"));
		    String message = mContext.getResources().getString(
			    ResourceUtil.getStringId(mContext, "ddl_google_pay_response_result_developer_error"));
		    AlertDialog dialog = new AlertDialog.Builder(AlteRioGooglePayActivity.this).setTitle(title)
			    .setMessage(message).create();
		    dialog.show();
		}
		else if (result.getResponse() == 6)
		{
		    
		    Utils.showLogD(true, "OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_ERROR");
		    String title = mContext.getResources().getString(
			    ResourceUtil.getStringId(mContext, "ddl_google_pay_response_title"));
		    String message = mContext.getResources().getString(
			    ResourceUtil.getStringId(mContext, "ddl_google_pay_response_result_error"));
		    AlertDialog dialog = new AlertDialog.Builder(AlteRioGooglePayActivity.this).setTitle(title)
			    .setMessage(message).create();
		    dialog.show();
		}
		else if (result.getResponse() == 4)
		{
		    
		    Utils.showLogD(true, "OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
		    String title = mContext.getResources().getString(
			    ResourceUtil.getStringId(mContext, "ddl_google_pay_response_title"));
		    String message = mContext.getResources().getString(
			    ResourceUtil.getStringId(mContext, "ddl_google_pay_response_result_item_unavailable"));
		    AlertDialog dialog = new AlertDialog.Builder(AlteRioGooglePayActivity.this).setTitle(title)
			    .setMessage(message).create();
		    dialog.show();
		}
	    }
	    else
	    {
		
		// Play reported success; the server credit and the consume happen on a worker thread.
		Utils.showLogD(AlteRioSDK.isDebug, "OnIabPurchaseFinishedListener finish gp flow and start the coinRequest task1");

		new CoinRequestThread(purchase).start();
	    }
	}
    };

    /**
     * Item views item_1 to item_6 map to indexes 0 to 5, so each product array needs at least six
     * entries; the close view clears the choice and finishes.
     */
    public void onClick(View view)
    {
	if (productIds == null || productPrices == null || productAmounts == null || productIds.length < 0 || productPrices.length < 0 || productAmounts.length < 0)
	{
	    // With any product array missing, no item can be resolved, and pay() is queued directly
	    // with whatever productID was already set.
	    gpPay_Handler.sendEmptyMessage(GP_MSG_PAY);
	    return;
	}

	int id = view.getId();
	if (id == ResourceUtil.getId(this.mContext, "ddl_google_pay_item_1"))
	{
	    // Tapping item_3, for example, selects productIds[2] and parses productPrices[2]; a price
	    // string of "4.99" gives 4.99.
	    productID = productIds[0];
	    price = Double.parseDouble(productPrices[0]);
	}
	else if (id == ResourceUtil.getId(this.mContext, "ddl_google_pay_item_2"))
	{
	    productID = productIds[1];
	    price = Double.parseDouble(productPrices[1]);
	}
	else if (id == ResourceUtil.getId(this.mContext, "ddl_google_pay_item_3"))
	{
	    productID = productIds[2];
	    price = Double.parseDouble(productPrices[2]);
	}
	else if (id == ResourceUtil.getId(this.mContext, "ddl_google_pay_item_4"))
	{
	    productID = productIds[3];
	    price = Double.parseDouble(productPrices[3]);
	}
	else if (id == ResourceUtil.getId(this.mContext, "ddl_google_pay_item_5"))
	{
	    productID = productIds[4];
	    price = Double.parseDouble(productPrices[4]);
	}
	else if (id == ResourceUtil.getId(this.mContext, "ddl_google_pay_item_6"))
	{
	    productID = productIds[5];
	    price = Double.parseDouble(productPrices[5]);
	}
	else if (id == ResourceUtil.getId(mContext, "ddl_pay_switch_close"))
	{
	    productID = null;
	    price = 0D;
	    // finish() only queues the close; execution continues below, and since price is now 0 the
	    // hide-loading branch runs.
	    this.finish();
	}

	// SHOWLODING is queued before GP_MSG_PAY on the same looper, so the dialog is shown before
	// pay() runs.
	if (price > 0 && productID != null)
	{
	    this.gpPay_Handler.sendEmptyMessage(AlteRioGooglePayActivity.GPPAY_MSG_SHOWLODING);
	    this.gpPay_Handler.sendEmptyMessage(AlteRioGooglePayActivity.GP_MSG_PAY);
	}
	else
	{
	    this.gpPay_Handler.sendEmptyMessage(AlteRioGooglePayActivity.GPPAY_MSG_HIDELODING);
	}

    }

    /**
     * Order matters: getIntentParam sets mContext before initDataForArray and showView dereference
     * it.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	this.getIntentParam();

	this.initDataForArray();
	this.showView();
    }

    /**
     * Because the helper is static, disposing it here clears it for any instance sharing it;
     * nulling it makes later callbacks and pay() see no helper.
     */
    protected void onDestroy()
    {
	super.onDestroy();
	if (mIabHelper != null)
	{
	    Utils.showLogD(AlteRioSDK.isDebug, "onDestroy mIabHelper dispose.");
	    mIabHelper.dispose();
	    mIabHelper = null;
	}
    }

    /**
     * Pairs with onStop so EasyTracker sees this activity's start and stop.
     */
    protected void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this); 
        Utils.showLogD(AlteRioSDK.isDebug, "AlteRioGooglePayActivity GA onStart");
    }

    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this); 
        Utils.showLogD(AlteRioSDK.isDebug, "AlteRioGooglePayActivity GA onStop");
    }

    /**
     * Synchronized on the activity; three outcomes: rebuild a missing helper, launch the purchase
     * when caller data is complete, or just hide the loading dialog.
     */
    public void pay()
    {
	synchronized (this)
	{

	    Utils.showLogD(AlteRioSDK.isDebug, "start pay method.");
	    try
	    {

		// A missing helper is rebuilt here and again by the queued GP_MSG_INIT_IabHelp, and no
		// purchase is launched on this call.
		if (mIabHelper == null && base64EncodedPublicKey != "" && base64EncodedPublicKey.length() > 0)
		{
		    Utils.showLogD(AlteRioSDK.isDebug, "pay error mIabHelp is null.and reInit the iabHelp.");
		    initIapHelper();
		    Message msg = new Message();
		    msg.what = GP_MSG_INIT_IabHelp;
		    this.gpPay_Handler.sendMessage(msg);
		}
		else if (extraDate != null && gameCode != null && gameCode.length() > 0 && mUserInfo != null)
		{
		    // Final segment of orderID: 1 for a normal order, 0 when the caller set sandbox.
		    // extraDate, checked above, doubles as the developer payload and the Extra post field.
		    int benchmarkFlag = 1;
		    if (sandbox)
		    {
			benchmarkFlag = 0;
		    }
		    Date currentDate = new Date(System.currentTimeMillis());
		    String dateFormat = "yyyyMMddHHmmssSS";
		    // Milliseconds are printed with at least two digits, so the stamp is 16 or 17
		    // characters long.
		    String dateString = new SimpleDateFormat(dateFormat).format(currentDate);
		    // With gameCode "abc", user id "42", accountId "7", serverId "3" and no sandbox, this
		    // gives abc_gp_a_<stamp>_42_7_3_1.
		    this.orderID = gameCode + "_gp_a_" + dateString + "_" + mUserInfo.getUserId() + "_" + accountId + "_" + serverId + "_" + benchmarkFlag;

		    // productID comes from the last onClick; extraDate goes to Play as the developer
		    // payload.
		    mIabHelper.launchPurchaseFlow(this, productID, RC_REQUEST, mPurchaseFinishedListener, extraDate);
		}
		else
		{
		    this.gpPay_Handler.sendEmptyMessage(AlteRioGooglePayActivity.GPPAY_MSG_HIDELODING);
		}
	    }
	    catch (IllegalStateException e)
	    {
		// Any failure disposes and clears the helper so the next pay() takes the rebuild branch,
		// and hides the loading dialog that onClick showed.
		e.printStackTrace();
		if (mIabHelper != null)
		{
		    mIabHelper.dispose();
		    mIabHelper = null;
		}
		this.gpPay_Handler.sendEmptyMessage(AlteRioGooglePayActivity.GPPAY_MSG_HIDELODING);
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
		if (mIabHelper != null)
		{
		    mIabHelper.dispose();
		    mIabHelper = null;
		}
		this.gpPay_Handler.sendEmptyMessage(AlteRioGooglePayActivity.GPPAY_MSG_HIDELODING);
	    }

	}

    }

    /**
     * Inflates through mContext rather than this activity; all seven wired views must exist in the
     * host's ddl_google_pay layout, or findViewById returns null and setOnClickListener throws.
     */
    public void showView()
    {
	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
	View view = inflater.inflate(ResourceUtil.getLayoutId(mContext, "ddl_google_pay"), null);
	this.setContentView(view);
	view.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_1")).setOnClickListener(this);
	view.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_2")).setOnClickListener(this);
	view.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_3")).setOnClickListener(this);
	view.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_4")).setOnClickListener(this);
	view.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_5")).setOnClickListener(this);
	view.findViewById(ResourceUtil.getId(mContext, "ddl_google_pay_item_6")).setOnClickListener(this);
	view.findViewById(ResourceUtil.getId(mContext, "ddl_pay_switch_close")).setOnClickListener(this);

    }

    /**
     * Credits one purchase with the game server off the main thread: posts it, parses the reply,
     * consumes the purchase when the server accepts or already knows it, and logs revenue,
     * reaching the UI only through gpPay_Handler.
     */
    class CoinRequestThread extends Thread
    {
	private Purchase purchase;

	/**
	 * Price sent to the server, kept for analytics; stays 0 when no callback URL is set.
	 */
	private Double fbPriceTrack = 0D;

	public CoinRequestThread(Purchase purchase)
	{
	    this.purchase = purchase;
	}

	/**
	 * Rebuilds purchase JSON by hand from the Purchase getters: strings are quoted and
	 * purchaseTime and purchaseState are bare numbers, as in
	 * "purchaseTime":1000,"purchaseState":0; returns null if a getter throws.
	 */
	private String getPurchaseDate(Purchase purchase)
	{
	    String result = null;
	    try
	    {
		String orderId = purchase.getOrderId();
		String packageName = purchase.getPackageName();
		String productId = purchase.getSku();
		long purchaseTime = purchase.getPurchaseTime();
		int purchaseState = purchase.getPurchaseState();
		String developerPayload = purchase.getDeveloperPayload();
		String purchaseToken = purchase.getToken();
		StringBuffer purchaseDate = new StringBuffer();
		purchaseDate.append("{");
		purchaseDate.append("\"orderId\":");
		purchaseDate.append("\"");
		purchaseDate.append(orderId);
		purchaseDate.append("\"");
		purchaseDate.append(",");
		purchaseDate.append("\"packageName\":");
		purchaseDate.append("\"");
		purchaseDate.append(packageName);
		purchaseDate.append("\"");
		purchaseDate.append(",");
		purchaseDate.append("\"productId\":");
		purchaseDate.append("\"");
		purchaseDate.append(productId);
		purchaseDate.append("\"");
		purchaseDate.append(",");
		purchaseDate.append("\"purchaseTime\":");
		purchaseDate.append(purchaseTime);
		purchaseDate.append(",");
		purchaseDate.append("\"purchaseState\":");
		purchaseDate.append(purchaseState);
		purchaseDate.append(",");
		purchaseDate.append("\"developerPayload\":");
		purchaseDate.append("\"");
		purchaseDate.append(developerPayload);
		purchaseDate.append("\"");
		purchaseDate.append(",");
		purchaseDate.append("\"purchaseToken\":");
		purchaseDate.append("\"");
		purchaseDate.append(purchaseToken);
		purchaseDate.append("\"");
		purchaseDate.append("}");
		result = purchaseDate.toString();
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }

	    return result;
	}

	/**
	 * Builds the form body for the callback URL: coins and price are looked up by SKU, the raw
	 * JSON is Base64 encoded as StoreTransaction and Sign is an MD5 of a concatenation; returns ""
	 * for a null purchase or missing URL, otherwise the response text or an exception message.
	 */
	private String sendCoinRequest(Purchase purchase)
	{
	    Utils.showLogD(AlteRioSDK.isDebug, "CoinRequestTask doInBackground sendCoinRequest");
	    String result = "";
	    if (purchase == null)
		return result;

	    String icOrderId = purchase.getOrderId();

	    String puid = mUserInfo.getUserId();

	    String gamerId = serverId;
	    String extraDate = AlteRioGooglePayActivity.this.extraDate;
	    Double Price = Double.valueOf(0D);
	    int gameCoin = 0;
	    gameCoin = getGameCode(purchase.getSku());
	    Price = getPrice(purchase.getSku());
	    String dataTime = String.valueOf(purchase.getPurchaseTime());
	    String inAppPurchaseData = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);
	    // Joined without separators, so orderID "X", Play order "Y", puid "42", Price 0.99 and 100
	    // coins give "XY420.99100" followed by caculate; the server must rebuild the same string,
	    // including Double formatting of Price.
	    String oringinStr = AlteRioGooglePayActivity.this.orderID + icOrderId + puid + Price + gameCoin + caculate;
	    String sign = UtilMD5.getMD5(oringinStr);
	    String inAppPurchaseDataSignature = purchase.getSignature();
	    
	    // Falls back to values rebuilt from the Purchase when the result intent supplied none.
	    if(purchaseData == null || purchaseData.length() <= 0){
		purchaseData = getPurchaseDate(purchase);
		Utils.showLogD(true, "purchaseData is null reget purchaseData");
	    }
	    
	    if(dataSignature == null || dataSignature.length() <= 0){
		dataSignature = inAppPurchaseDataSignature;
		Utils.showLogD(true, "dataSignature is null reget dataSignature");
	    }
	    
	    // Type, Channel and CurrencyType are fixed at a, gp and USD; every other value is
	    // formatted in as it stands.
	    String postData = String.format(
		    "OrderId=%s&ThirdOrderId=%s&Puid=%s&ServerId=%s&AccountId=%s&Gamecoins=%s&ProductId=%s&Price=%s&Extra=%s&"
			    + "DataTime=%s&StoreTransaction=%s&Type=%s&Channel=%s&Gamecode=%s&Sign=%s&CurrencyType=%s&INAPPPURCHASEDATA=%s&INAPPDATASIGNATURE=%s",
		    orderID, icOrderId, puid, gamerId, accountId, gameCoin, purchase.getSku(), Price, extraDate, dataTime,
		    inAppPurchaseData, "a", "gp", gameCode, sign, "USD", purchaseData,dataSignature);

	    if (callBackUrl != null)
	    {

		PostAsync mPostAsync = new PostAsync();
		mPostAsync.setUri(callBackUrl);
		mPostAsync.setPostData(postData);
		try
		{
		    // Waits for the post on this worker thread; an exception's message becomes the result,
		    // which handleResult then tries to parse as JSON.
		    result = mPostAsync.execute().get();
		}
		catch (Exception e)
		{
		    result = e.getMessage();
		    Utils.showLogD(true,"CoinRequestTask onPostExecute Exception:"+result);
		}

		fbPriceTrack = Price;

	    }
	    return result;
	}

	/**
	 * Shows the loading dialog through the Handler, then performs the request and result handling
	 * on this thread.
	 */
	@Override
	public void run()
	{
	    gpPay_Handler.sendEmptyMessage(AlteRioGooglePayActivity.GPPAY_MSG_SHOWLODING);
	    String result = sendCoinRequest(purchase);
	    handleResult(result);
	}

	/**
	 * Reads the integer "result" field of the reply: 0 means credited, 4 or 6 mean the order
	 * already exists (per its log) and are consumed quietly, and any other code shows a failure
	 * toast; an empty result does nothing.
	 */
	private void handleResult(String result)
	{

	    if (result != "" && result.length() > 0)
	    {
	    	Utils.showLogD(true, "CoinRequestTask onPostExecute result is:"+result);
		try
		{
		    JSONObject jobject = new JSONObject(result);
		    int errorCode = jobject.getInt("result");
		    if (errorCode == 0)
		    {
		    	
			Message msg = new Message();
			msg.what = AlteRioGooglePayActivity.GP_MSG_PAY_RESULT;
			Bundle bundle = new Bundle();
			bundle.putString("GP_PAY_RESULT_DATA", "Google pay success");
			msg.setData(bundle);
			gpPay_Handler.sendMessage(msg);
			// Consuming only after the server accepts lets Play sell the item again, while an
			// unaccepted purchase stays owned and can be recovered by the response-7 path.
			mIabHelper.consumeSynchronize(purchase);
			AlteRioGooglePayActivity.this.gpPay_Handler.sendEmptyMessage(AlteRioGooglePayActivity.GPPAY_MSG_HIDELODING);
			
			// Zero when no callback URL was set or the SKU had no configured price, so nothing is
			// reported.
			if(this.fbPriceTrack != 0D)
			{
			    analytic();
			}

		    }
		    else if (errorCode == 4 || errorCode == 6)
		    {
			// The server already has this order, so the purchase is consumed without a toast.
			mIabHelper.consumeSynchronize(purchase);
			Utils.showLogD(true,"CoinRequestTask onPostExecute orderId is exist purchase id ");
			AlteRioGooglePayActivity.this.gpPay_Handler
				.sendEmptyMessage(AlteRioGooglePayActivity.GPPAY_MSG_HIDELODING);
		    }
		    else if (errorCode != 0)
		    {
			Message msg = new Message();
			msg.what = AlteRioGooglePayActivity.GP_MSG_PAY_RESULT;
			Bundle bundle = new Bundle();
			bundle.putString("GP_PAY_RESULT_DATA", "Google pay failed");
			msg.setData(bundle);
			gpPay_Handler.sendMessage(msg);
			AlteRioGooglePayActivity.this.gpPay_Handler
				.sendEmptyMessage(AlteRioGooglePayActivity.GPPAY_MSG_HIDELODING);
		    }

		}
		catch (JSONException e)
		{
		    // A reply that is not JSON or lacks an integer result field ends here; only the dialog
		    // is hidden.
		    e.printStackTrace();
		    Utils.showLogD(true,"CoinRequestTask onPostExecute JSONException :"+e.getMessage());
		    AlteRioGooglePayActivity.this.gpPay_Handler.sendEmptyMessage(AlteRioGooglePayActivity.GPPAY_MSG_HIDELODING);
		} catch (Exception e)
	        {
		    Utils.showLogD(true,"CoinRequestTask onPostExecute Exception :"+e.getMessage());
			AlteRioGooglePayActivity.this.gpPay_Handler.sendEmptyMessage(AlteRioGooglePayActivity.GPPAY_MSG_HIDELODING);
	        }
	    }
	}

	/**
	 * Reports the credited price in USD to Facebook app events under two event names, to the SDK's
	 * kTracker with the user id prefixed by uid, and to Google Analytics as one item of quantity
	 * 1; any exception is swallowed, so a tracking failure never reaches handleResult.
	 */
	private void analytic()
	{
	    try
	    {
		// Facebook
		Bundle fb_bundle = new Bundle();
		fb_bundle.putString("fb_currency", "USD");
		fb_bundle.putString("fb_content_type", "Success");
		fb_bundle.putString("fb_content_id", "Google_Android_Payment");
		AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
		logger.logEvent("fb_mobile_add_payment_info", fbPriceTrack, fb_bundle);
		logger.logEvent(FBPAY, fbPriceTrack, fb_bundle);
		Utils.showLogD(true, "facebook trace google pay price:"+fbPriceTrack);
		
		// Kochava  track   
		if (AlteRioSDK.kTracker != null) {
		    
		    // Reads the user from the SDK singleton rather than this activity's mUserInfo.
		    String puid  =  AlteRioSDK.getInstance().getUserInfo().getUserId();
		    JSONObject fbPriceJson = new JSONObject();
		    fbPriceJson.put("price", String.valueOf(fbPriceTrack));
		    fbPriceJson.put("puid", "uid"+puid);
		    AlteRioSDK.kTracker.event("sdk_pay_android", fbPriceJson.toString());
		    Utils.showLogD(true, "kochava track google pay price:"+fbPriceTrack);

		}
		
		// The transaction id is Play's order id, not orderID, and the SKU serves as both product
		// code and name.
		EasyTracker.getInstance(AlteRioGooglePayActivity.this).send(MapBuilder.createItem(purchase.getOrderId(),// (String)
															 // Transaction
															 // ID
			purchase.getSku(), // (String) Product SKU/code
			purchase.getSku(), // (String) Product name
			FBPAY, // (String) Product category
			fbPriceTrack,// (double) Product price
			1L, // (long) Product quantity
			"USD").build());
	    }
	    catch (Exception e)
	    {
	    }
	    
	}

    }

}
