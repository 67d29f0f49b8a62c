/*
 * Wraps the bound billing service behind callbacks. startSetup binds it and reports whether
 * billing works, and the purchase, inventory and consume calls then use that binding. A purchase
 * starts by sending the store's buy intent through the caller's activity and ends when that
 * activity passes the result to handleActivityResult, which verifies the signed JSON and builds a
 * Purchase. Inventory queries and consumes run on their own thread against the service captured at
 * call time and report through finishAsync on the main looper. Every outcome is an IabResult whose
 * code is either a store code (0 and up) or a negative helper code.
 */
package com.privera.android.horque.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to version 3 of Google Play's in-app billing service for "inapp" items. Async operations
 * run on a worker thread and call their listener back on the main thread; isBusy() is true while
 * one runs (a purchase flow runs until handleActivityResult). Every purchase is checked against
 * the base64 X.509 RSA public key given.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Helper codes count down from -1001 so they never clash with the store's codes;
     * getResponseDesc finds their text at index -1000 - code.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Only one-time products are queried, bought and consumed; no other item type is ever
     * requested.
     */
    private static final String ITEM_TYPE = "inapp";
    /**
     * Entry i must describe store code i, because getResponseDesc indexes this array by the code
     * itself.
     */
    private static final String[] DESCS = {"0:OK", "1:User canceled", "2:Service unavailable",
            "3:Billing unavailable", "4:Item unavailable", "5:Developer error", "6:Error",
            "7:Item already owned", "8:Item not owned"};
    /**
     * Indexed by -1000 - code, e.g. -1003 reads entry 3, the verification failure text.
     */
    private static final String[] HELPER_DESCS = {"-1000:Error", "-1001:Remote exception",
            "-1002:Bad response", "-1003:Purchase signature verification failed",
            "-1004:Send intent failed", "-1005:User cancelled", "-1006:Unknown purchase response",
            "-1007:Missing token", "-1008:Unknown error"};

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Tied to the main looper so worker threads can hand callbacks back to the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected runs, and again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Once set, a connection that arrives later is ignored and the setup listener is never called.
     */
    private boolean mDisposed;
    private boolean mAsyncInProgress;
    /**
     * Request code and listener of the purchase in flight; a null listener means
     * handleActivityResult has nothing to claim.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the binding independent of whichever activity created the
        // helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Example: 7 gives "7:Item already owned", -1005 gives "-1005:User cancelled", while 42 or
     * -999 fall through to "42:Unknown" and "-999:Unknown".
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < DESCS.length) return DESCS[code];
        if (code <= -1000 && code > -1000 - HELPER_DESCS.length) return HELPER_DESCS[-1000 - code];
        return code + ":Unknown";
    }

    /** Binds the billing service; a failure result reaches the listener if none can be bound. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            // Only the reference is cleared; if the system reconnects, onServiceConnected runs
            // again and calls the setup listener a second time.
            public void onServiceDisconnected(ComponentName name) { mService = null; }

            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Asks about API version 3 for one-time items; a null stub is treated as code
                    // 3, billing unavailable, so setup fails.
                    int code = mService == null ? 3 : mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE);
                    result = new IabResult(code, code == 0 ? "Setup successful." : "Billing v3 not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
                }
                listener.onIabSetupFinished(result);
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // An explicit package makes the intent explicit, which newer Android versions require for
        // binding, and limits it to the Play Store app.
        intent.setPackage("com.android.vending");
        // False means no service matched; the listener then gets code 3 at once, on the calling
        // thread.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds before marking disposed; dropping the purchase listener makes a later
     * handleActivityResult return false for the pending purchase.
     */
    public void dispose() {
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * For async queries and consumes this stays true until the callback starts; for purchases
     * until handleActivityResult or a failed launch.
     */
    public boolean isBusy() { return mAsyncInProgress; }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        // Set before the service call, so every failure path below must clear it again.
        mAsyncInProgress = true;
        IabResult result;
        try {
            // The payload comes back inside the purchase JSON as developerPayload.
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE, payload);
            int code = responseCode(buy);
            if (code == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pending = buy.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The answer arrives in the activity's onActivityResult, which must forward it to
                // handleActivityResult; the code and listener are stored first so that call can
                // match them.
                act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returns with busy still set; only handleActivityResult ends a launched purchase.
                return;
            }
            result = new IabResult(code, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Failed launches end here: busy cleared, no listener kept, and the caller's listener gets
        // a null purchase.
        mAsyncInProgress = false;
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(result, null);
    }

    /** Takes the buy screen's answer; returns false for results of other requests. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Claims only the request this helper started; any other code, or no purchase in flight,
        // is left for the caller.
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any branch, so the helper is already idle when the listener runs and may
        // start another purchase from it.
        mPurchaseListener = null;
        mAsyncInProgress = false;
        IabResult result;
        Purchase purchase = null;
        // Branch order matters: a cancel wins even when data is present, then missing data, then
        // any result code other than OK.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            int code = responseCode(data.getExtras());
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (code != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(code, "Problem purchasing item.");
            } else if (json == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Null purchase data or signature.");
            } else if (!verifyPurchase(mSignatureBase64, json, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(json, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        // Runs on the thread that delivered the activity result, not through finishAsync.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Captured now so the worker keeps using this reference even if dispose clears the field
        // meanwhile.
        final IInAppBillingService service = mService;
        mAsyncInProgress = true;
        // Binder calls to the store can block, so they run off the main thread and fill a fresh
        // Inventory.
        new Thread(() -> {
            final Inventory inv = new Inventory();
            IabResult r;
            try {
                r = queryInventory(service, inv, querySkuDetails, moreSkus);
            } catch (RemoteException e) {
                r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                r = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON while refreshing inventory.");
            }
            final IabResult result = r;
            // The Inventory is passed even on failure, holding whatever was filled before the
            // error.
            finishAsync(() -> listener.onQueryInventoryFinished(result, inv));
        }).start();
    }

    /**
     * Pages through owned purchases, then optionally fetches details. Example: pages of 3 and 2
     * purchases give 5 map entries; with moreSkus holding one unowned id the details query asks
     * for 6 ids.
     */
    private IabResult queryInventory(IInAppBillingService service, Inventory inv, boolean querySkuDetails,
                                     List<String> moreSkus) throws RemoteException, JSONException {
        String pkg = mContext.getPackageName();
        String continuation = null;
        // Each page's continuation token feeds the next getPurchases call; null asks for the first
        // page, and an empty or missing token ends the loop.
        do {
            Bundle owned = service.getPurchases(3, pkg, ITEM_TYPE, continuation);
            int code = responseCode(owned);
            if (code != BILLING_RESPONSE_RESULT_OK) return new IabResult(code, "Error querying owned items.");
            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> sigs = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (skus == null || data == null || sigs == null)
                return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items answer lacks its lists.");
            // One bad signature aborts the whole query, leaving the purchases verified before it
            // in inv.
            for (int i = 0; i < data.size(); i++) {
                if (!verifyPurchase(mSignatureBase64, data.get(i), sigs.get(i)))
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + skus.get(i));
                Purchase p = new Purchase(data.get(i), sigs.get(i));
                // Keyed by SKU, so a later entry for the same SKU replaces the earlier one.
                inv.mPurchaseMap.put(p.getSku(), p);
            }
            continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuation));

        if (querySkuDetails) {
            // Owned SKUs come first so their details are always fetched; contains keeps duplicates
            // from moreSkus out.
            ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
            if (moreSkus != null) for (String sku : moreSkus) if (!skus.contains(sku)) skus.add(sku);
            // With nothing owned and no extra SKUs the details call is skipped and the query still
            // succeeds.
            if (!skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = service.getSkuDetails(3, pkg, ITEM_TYPE, query);
                ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                if (list == null) {
                    int code = responseCode(details);
                    // A missing list with an OK code is reported as a bad response, so it never
                    // passes as success.
                    return new IabResult(code != BILLING_RESPONSE_RESULT_OK ? code : IABHELPER_BAD_RESPONSE, "Error querying product details.");
                }
                for (String json : list) {
                    SkuDetails d = new SkuDetails(json);
                    inv.mSkuMap.put(d.getSku(), d);
                }
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        // Adapts the list form: the listener gets the single purchase and its single result.
        final List<Purchase> purchases = Collections.singletonList(purchase);
        consumeAsync(purchases, (ps, results) -> listener.onConsumeFinished(ps.get(0), results.get(0)));
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final IInAppBillingService service = mService;
        mAsyncInProgress = true;
        new Thread(() -> {
            final List<IabResult> results = new ArrayList<IabResult>();
            // Purchases are consumed in list order, one result per purchase at the same index; a
            // failure does not stop the rest.
            for (Purchase p : purchases) {
                int code;
                try {
                    // A purchase without a token gets -1007 and no service call.
                    code = TextUtils.isEmpty(p.mToken) ? IABHELPER_MISSING_TOKEN
                            : service.consumePurchase(3, mContext.getPackageName(), p.mToken);
                } catch (RemoteException e) {
                    code = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only code 0 is success; every other store or helper code counts as an error.
                results.add(new IabResult(code, (code == 0 ? "Consumed " : "Error consuming ") + p.getSku()));
            }
            finishAsync(() -> listener.onConsumeMultiFinished(purchases, results));
        }).start();
    }

    // Clears the busy flag and runs the callback on the main thread.
    private void finishAsync(final Runnable callback) {
        mHandler.post(() -> {
            // Cleared before the callback, so a listener may start the next async call from inside
            // it.
            mAsyncInProgress = false;
            callback.run();
        });
    }

    // RESPONSE_CODE is an Integer or a Long; a missing one means OK.
    private static int responseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        // A null bundle also counts as OK; a non-number value such as a String becomes -1002.
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    // SHA1withRSA over the purchase JSON with the X.509 public key; no key means no match.
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e("IabHelper", "Purchase verification failed: missing key or data.");
            return false;
        }
        // Bad base64, a malformed key or an unavailable algorithm all throw and end in the catch
        // below as a failed check.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // The JSON's UTF-8 bytes exactly as received; any re-serialized form would not match
            // the signature.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("IabHelper", "Purchase verification failed: " + e);
            return false;
        }
    }
}
