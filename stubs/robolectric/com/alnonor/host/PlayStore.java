/*
 * Unlike Play, getSkuDetails here puts no RESPONSE_CODE in its answer (InAppHelper's getInt then
 * reads 0) and returns only productId and type, with no price. consumePurchase records any token
 * and answers 0.
 */
package com.alnonor.host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Google Play store's billing service, reachable in-process for the bind
 * intent. No price list exists here; it answers unpaid (response 7) to every buy unless a test
 * sets selling.
 */
public class PlayStore extends IInAppBillingService.Stub {
    public static boolean selling;
    public static final List<String> consumed = new ArrayList<String>();
    private final Application app;

    private PlayStore(Application app) {
        this.app = app;
    }

    /** Makes the store answer the billing helper's bind intent. */
    public static void install(Application app) {
        selling = false;
        consumed.clear();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new PlayStore(app));
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\"}");
        Bundle answer = new Bundle();
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", selling ? 0 : 7);
        if (selling)
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        consumed.add(purchaseToken);
        return 0;
    }
}
