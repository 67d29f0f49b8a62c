// Stand-in for Google Play's billing service (the store app's in-app billing v3 service): answers
// unpaid. Billing is supported, nothing is owned, and the products are the ones a test put in.
// Bind the Binder of a created service (Robolectric.setupService): the buy screen needs its context.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends Service {
    private static final Map<String, String> sProducts = new LinkedHashMap<String, String>();

    public static synchronized void putProduct(String sku, String price) { sProducts.put(sku, price); }
    public static synchronized void clear() { sProducts.clear(); }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                synchronized (StandInBillingService.class) {
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                        if (!sProducts.containsKey(sku)) continue;
                        try {
                            details.add(new JSONObject().put("productId", sku).put("type", type)
                                    .put("price", sProducts.get(sku)).toString());
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                Bundle b = response(0);
                b.putStringArrayList("DETAILS_LIST", details);
                return b;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                // The store's buy screen, for any sku; its answer comes back through onActivityResult.
                Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                        .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
                Bundle b = response(0);
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, buy,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return b;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle b = response(0);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return b;
            }

            // Nothing is owned, so every token is unknown: 8, item not owned.
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) { return 8; }
        };
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
