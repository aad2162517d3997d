/*
 * Wraps the billing service's AIDL interface. startSetup binds it and stores the binder in
 * mService; each other service call checks that binder first and throws IllegalStateException
 * without it. A purchase takes two steps. launchPurchaseFlow starts the store's screen and records
 * the request code and listener. The host activity must then pass its onActivityResult to
 * handleActivityResult, which turns the extras into an IabResult and a Purchase.
 * queryInventoryAsync and consumeSynchronize read and consume owned items. Failures come back as
 * IabResult codes, with the helper's own codes below zero.
 */
package com.alterio.sdk.gpPayUtil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the device's in-app billing service (version 3): setup, the purchase flow, the owned
 * purchases and their consumption.
 */
public class IabHelper {
    /**
     * Response codes from the billing service; the IABHELPER codes below are negative, so they
     * never clash with these.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The index is the response code, so entry 7 reads "7:Item Already Owned"; getResponseDesc
     * relies on this.
     */
    private static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    private Context mContext;
    /**
     * Gates logDebug only; errors in consumeSynchronize are logged regardless.
     */
    private boolean mDebugLog = false;
    /**
     * Null before the service connects and after a disconnect or dispose; checkSetup relies on
     * this.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * One pending purchase at a time: a new launchPurchaseFlow replaces both values.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * base64PublicKey is taken as the caller gives it; purchase signatures are not checked here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Binding goes through the application context, so it is not tied to the activity passed
        // in.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service; the listener hears whether in-app billing is supported, or
     * BILLING_UNAVAILABLE when the device has no billing service.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks about version 3 of the API for in-app items; the listener gets the
                    // service's answer, 0 when supported.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, "Setup"));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails, no connection callback will come, so the listener is told here.
        // mServiceConn is cleared, which keeps dispose from unbinding.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Skipped when setup was never started or the bind failed.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        // Clearing the purchase listener makes a late activity result after dispose return false.
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the service for the buy intent and starts it; the result arrives through
     * handleActivityResult. A refusal (e.g. 7, already owned) goes straight to the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Throws to the caller, rather than calling the listener, when setup has not completed.
        checkSetup("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            // E.g. response 7 is reported as "Unable to buy item (response: 7:Item Already
            // Owned)", and nothing is launched.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("Unable to buy item, response: " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Saved before launching so that handleActivityResult can match the answer.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Hands the purchase screen's result to the purchase listener. Returns false for other
     * request codes.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or no purchase in progress, are left to the caller's own handling.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is cleared before it is called, so a repeated result for the same code
        // returns false and no purchase is reported twice.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Success needs both RESULT_OK and response 0. RESULT_OK with another code passes that
        // code on, RESULT_CANCELED becomes -1005, and anything else becomes -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                // A parse failure inside Purchase becomes -1002 with no purchase.
                Purchase purchase = new Purchase(purchaseData, dataSignature);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Lists the owned purchases on a background thread and answers on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkSetup("queryInventory");
        // The Handler is created on the calling thread but bound to the main looper, so the
        // listener always runs on the main thread, even when the query was started from a worker.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = getResponseCodeFromBundle(owned);
                    // On any non-zero response the inventory stays empty and that code is passed
                    // on.
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                        // purchases and signatures are parallel lists, matched by index.
                        for (int i = 0; i < purchases.size(); i++) {
                            inv.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
                        }
                    }
                    result = new IabResult(response, "Inventory refresh");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory.");
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes the purchase on the calling thread, so it can be bought again.
     */
    public void consumeSynchronize(Purchase itemInfo) {
        checkSetup("consume");
        try {
            // The call blocks until the service answers. Its response code is only logged, and the
            // caller gets no result.
            int response = mService.consumePurchase(3, mContext.getPackageName(), itemInfo.getToken());
            logDebug("Consumed " + itemInfo.getSku() + ", response: " + response);
        } catch (Exception e) {
            Log.e("IabHelper", "Error consuming " + itemInfo.getSku(), e);
        }
    }

    public static String getResponseDesc(int code) {
        // Codes 0 to 8 get a name; others, like -1005, come back as the bare number "-1005".
        if (code >= 0 && code < RESPONSE_DESC.length) {
            return RESPONSE_DESC[code];
        }
        return String.valueOf(code);
    }

    private void checkSetup(String operation) {
        if (mService == null) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private int getResponseCodeFromBundle(Bundle b) {
        Object o = b.get(RESPONSE_CODE);
        // A missing RESPONSE_CODE counts as 0 (OK); a present one is read as any Number, such as
        // Integer or Long.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    private int getResponseCodeFromIntent(Intent i) {
        // Follows the same rule as for bundles; an intent with no extras also yields 0.
        Object o = i.getExtras() == null ? null : i.getExtras().get(RESPONSE_CODE);
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
