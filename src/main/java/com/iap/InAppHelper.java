/*
 * Connects the activity to Play's In-app Billing v3 service and runs its purchase flow. onCreate
 * starts the bind, and the connection callback sets or clears service later, so getListItem and
 * buyItem only log and return until the service has connected. buyItem opens Play's purchase
 * screen with REQUEST_BUY. The activity must pass its onActivityResult here, where the purchase
 * data is checked against iap_key, then consumed and sent to native through sendServicePacket.
 * SKU_ITEM and iap_key must be filled before these calls, and onDestroy unbinds.
 */
package com.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.alnonor.bace2017.AlnonorActivity;
import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Google Play In-app Billing v3 for the activity: lists the SKUs that native code names, buys
 * one, and hands item details and verified purchases to native through sendServicePacket.
 */
public class InAppHelper {
    private static final String TAG = "InAppHelper";
    /**
     * onActivityResult drops results with any other request code, so results meant for other
     * screens can safely reach this helper.
     */
    private static final int REQUEST_BUY = 1001;
    /** SKUs that native code sent with action 4; never cleared. */
    public ArrayList<String> SKU_ITEM = new ArrayList<String>();
    /** The app's Base64 RSA public key from Play, set by action 7. */
    public String iap_key;
    private final AlnonorActivity activity;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or onDestroy;
     * getListItem and buyItem check it before any billing call.
     */
    private IInAppBillingService service;
    /**
     * True only if bindService accepted the intent; onDestroy calls unbindService only in that
     * case.
     */
    private boolean bound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public InAppHelper(AlnonorActivity activity) {
        this.activity = activity;
    }

    public void onCreate() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // If no service answers the intent, bindService returns false and service stays null, so
        // every billing request is logged and skipped.
        bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        if (bound)
            activity.unbindService(connection);
        // Clearing both fields lets a second onDestroy run without unbinding twice.
        bound = false;
        service = null;
    }

    /** Sends the details JSON of each SKU in SKU_ITEM to native. */
    public void getListItem() {
        if (service == null) {
            Log.w(TAG, "billing service not connected");
            return;
        }
        Bundle query = new Bundle();
        // Passes the live list, so the query holds every SKU sent so far.
        query.putStringArrayList("ITEM_ID_LIST", SKU_ITEM);
        try {
            // 3 is the billing API version; "inapp" asks for one-time products, not subscriptions.
            Bundle details = service.getSkuDetails(3, activity.getPackageName(), "inapp", query);
            int response = details.getInt("RESPONSE_CODE");
            if (response != 0) {
                Log.w(TAG, "sku details failed: " + response);
                return;
            }
            // Sends one packet per SKU JSON string, in the order Play lists them.
            for (String item : details.getStringArrayList("DETAILS_LIST"))
                activity.sendServicePacket(item);
        } catch (Exception e) {
            Log.e(TAG, "sku details failed", e);
        }
    }

    /** Starts Play's purchase screen for SKU_ITEM[idx]. */
    public void buyItem(int idx) {
        // Checks the bounds first: with SKU_ITEM = ["a"], idx 1 or -1 only logs.
        if (service == null || idx < 0 || idx >= SKU_ITEM.size()) {
            Log.w(TAG, "cannot buy item " + idx);
            return;
        }
        try {
            // The developer payload is empty.
            Bundle buy = service.getBuyIntent(3, activity.getPackageName(), SKU_ITEM.get(idx), "inapp", "");
            int response = buy.getInt("RESPONSE_CODE");
            if (response != 0) {
                Log.w(TAG, "buy " + SKU_ITEM.get(idx) + " refused: " + response);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Play's answer comes back to the activity's onActivityResult with REQUEST_BUY, which
            // must reach this helper's onActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
            Log.v(TAG, "buying " + SKU_ITEM.get(idx));
        } catch (Exception e) {
            Log.e(TAG, "buy failed", e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no RESPONSE_CODE extra counts as 0 (success); a cancel or any nonzero code
        // ends the flow with nothing sent.
        if (requestCode != REQUEST_BUY || resultCode != Activity.RESULT_OK || data == null
                || data.getIntExtra("RESPONSE_CODE", 0) != 0)
            return;
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // Either extra may be missing; verify turns null into a failed check.
        if (verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
            onPurchased(purchaseData);
        else
            Log.w(TAG, "purchase signature does not verify");
    }

    /** SHA1withRSA over the purchase data with iap_key. */
    private boolean verify(String purchaseData, String signature) {
        // Until iap_key is set, every purchase fails the check.
        if (iap_key == null || purchaseData == null || signature == null)
            return false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // iap_key must be Base64 of an X.509 (SubjectPublicKeyInfo) encoded RSA public key.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(iap_key, Base64.DEFAULT))));
            // The exact UTF-8 bytes of the string Play returned are checked, so the JSON must not
            // be parsed and re-serialized before this point.
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "purchase check failed", e);
            return false;
        }
    }

    /** A verified purchase: consumed, so that it can be bought again, then sent to native. */
    void onPurchased(String purchaseData) {
        try {
            // If the JSON has no purchaseToken, a JSONException is caught below and native gets
            // nothing.
            String token = new JSONObject(purchaseData).getString("purchaseToken");
            // The consume response is only logged, so native gets the purchase whatever code comes
            // back. If consumePurchase throws (for example, when service is null), the packet is
            // never sent.
            int response = service.consumePurchase(3, activity.getPackageName(), token);
            Log.v(TAG, "consumed " + token + ": " + response);
            activity.sendServicePacket(purchaseData);
        } catch (Exception e) {
            Log.e(TAG, "consume failed", e);
        }
    }
}
