// Stand-in for the device's Play in-app billing service (a billing service, not rebuilt here).
// It answers unpaid (the user cancelled) unless a test's own call sets it paid; only then does the
// purchase screen's result hold a purchase, which is listed as owned until it is consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private boolean paid;
    private int buyResponse;
    private int orderCount;
    private String pendingSku;
    private String pendingPayload;
    /** Owned purchases by token: the purchase JSON. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** Only a test calls this: the next purchase screens end paid. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Only a test calls this: the response code getBuyIntent answers (0 by default). */
    public synchronized void setBuyResponse(int response) {
        buyResponse = response;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", buyResponse);
        if (buyResponse == 0) {
            pendingSku = sku;
            pendingPayload = developerPayload;
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }

    /**
     * What the purchase screen hands back to the activity: RESULT_OK with the purchase when paid,
     * else RESULT_CANCELED with response 1.
     */
    public synchronized Intent purchaseScreenResult() {
        Intent data = new Intent();
        if (!paid || pendingSku == null) {
            data.putExtra("RESPONSE_CODE", 1);
            return data;
        }
        orderCount++;
        String token = "token-" + orderCount + "-" + pendingSku;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "GPA.0000-" + orderCount);
            json.put("packageName", context.getPackageName());
            json.put("productId", pendingSku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", pendingPayload);
            json.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, json.toString());
        pendingSku = null;
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", json.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", "stand-in-signature-" + orderCount);
        return data;
    }

    /** Activity.RESULT_OK when the purchase screen ended paid. */
    public synchronized int purchaseScreenResultCode() {
        return paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>(owned.values());
        ArrayList<String> signatures = new ArrayList<String>();
        ArrayList<String> skus = new ArrayList<String>();
        for (String json : data) {
            signatures.add("stand-in-signature");
            try {
                skus.add(new JSONObject(json).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
