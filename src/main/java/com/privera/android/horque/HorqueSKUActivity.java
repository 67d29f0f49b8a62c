/*
 * Bridges a native game layer to Google Play in-app billing, Play Games sign-in and quests, OAuth
 * token retrieval, the advertising ID and GCM registration, reporting each outcome through
 * NativeBindings messages. Requests arrive as Bundles whose "what" names the operation and whose
 * "arg0", "arg1"… carry the parameters; SKUMessageHandler.SKUProcessBundle dispatches them.
 * Billing results come back through the IabHelper listener fields, which turn them into completed
 * or cancelled messages. The helper's lifecycle rests on shared state (mIabHelper, mIabIsSetup,
 * mAwaitingIabSetup, mIabBadState): it is created in onCreate, checked again after onResume and
 * disposed in onDestroy. Token requests run on background threads and post their callbacks to a
 * Handler bound to the calling thread.
 */
package com.privera.android.horque;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.privera.android.horque.iab.IabHelper;
import com.privera.android.horque.iab.IabResult;
import com.privera.android.horque.iab.Inventory;
import com.privera.android.horque.iab.Purchase;
import com.privera.android.horque.iab.SkuDetails;
import com.privera.android.horque.thirdparty.AndroidGoogleGameServicesImpl;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HorqueSKUActivity extends BaseGameActivity
        implements QuestUpdateListener {

    /**
     * Set just before startSetup and cleared first thing in its callback, so a second
     * SetupIabHelper call while setup is pending returns at once instead of creating another
     * helper.
     */
    private boolean mAwaitingIabSetup = false;
    /**
     * Set when a helper that never finished setup is disposed and rebuilt; a later successful
     * setup reads it to report recovery.
     */
    private boolean mIabBadState = false;

    /**
     * Response code of the last failed setup, kept so the same failure is reported only once; it
     * goes back to 0 after a successful setup.
     */
    private int mIabInitError = 0;

    private IabHelper mIabHelper = null;
    /**
     * Developer payload of the most recent purchase request; each COMMERCE_PURCHASE overwrites it,
     * so payload verification accepts only the latest purchase.
     */
    private String mPurchaseUUID = "";

    protected class SKUMessageHandler extends Handler {

        /**
         * Returns true whenever the message type is recognised, even if the request is then
         * rejected; returns false when "what" is missing or unknown.
         */
        protected boolean SKUProcessBundle(Bundle data) {
            String messageType = data.getString("what");
            if(messageType == null) return false;

            if (messageType.equals("VERIFY_GOOGLE_IABHELPER")) {
                // Rebuilds the helper only when the activity is not paused and billing is not
                // usable; SetupIabHelper itself returns early if a setup is still pending.
                if (!IsPaused()) {
                    if (mIabHelper == null || !mIabIsSetup) {
                        SetupIabHelper();
                    }
                }
                return true;
            }
            if (messageType.equals("COMMERCE_CHECK_AVAILABLE")) {
                // Reports only whether a helper object exists, not whether its setup has finished.
                NativeBindings.SendNativeMessage("COMMERCE_CHECK_AVAILABLE_COMPLETED", (mIabHelper != null));
                return true;
            }
            if (messageType.equals("COMMERCE_PRODUCT_INFO_REQUEST")) {
                // In this state the native side gets an analytic event but no
                // COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED reply.
                if (mIabHelper == null || !mIabIsSetup) {
                    Complain("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "product_request_bad_state");
                    return true;
                }
                // IabHelper runs one async operation at a time; a request made while it is busy is
                // dropped with no reply message.
                if (mIabHelper.isBusy()) {
                    Complain("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
                    return true;
                }
                // Bundle layout: arg0 holds the count and arg1..argN hold the SKUs, e.g. a count
                // of 2 reads arg1 and arg2. Null entries are skipped, so the list can be shorter
                // than the count, and a missing arg0 reads as 0 and gives an empty list.
                int count = data.getInt("arg0");
                List<String> skuList = new ArrayList<String>(count);
                for (int i = 1; i <= count; i++) {
                    String sku = data.getString("arg" + i);
                    if (sku != null)
                        skuList.add(sku);
                }
                // Passing true also fetches SKU details, which the listener turns into SKU and
                // price pairs.
                mIabHelper.queryInventoryAsync(true, skuList, mProductInfoInventoryListener);
                return true;
            }
            if (messageType.equals("COMMERCE_PURCHASE")) {
                String sku = data.getString("arg0");
                // The payload is generated and posted back as the native result before any state
                // check, so the native side holds the id that any later cancel or completion
                // message carries.
                String payload = NativeBindings.GetUUID();
                mPurchaseUUID = payload;
                NativeBindings.PostNativeResult(payload);

                if (mIabHelper == null || !mIabIsSetup) {
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_bad_state");
                    Complain("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);
                    // The two flags tell failures apart: bad state sends (true, false), busy sends
                    // (true, true) and a user cancel sends (false, false).
                    NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", payload, true, false);
                    return true;
                }
                if (mIabHelper.isBusy()) {
                    Complain("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
                    NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", payload, true, true);
                    return true;
                }

                // Request code 10001 is the one the helper matches when onSKUActivityResult
                // forwards activity results to it.
                mIabHelper.launchPurchaseFlow(HorqueSKUActivity.this, sku,
                        10001, mPurchaseFinishedListener, payload);
                return true;
            }
            if (messageType.equals("GET_CROSS_CLIENT_TOKEN")) {
                // arg0 is a long callback id and arg1 a user data string; both are echoed back
                // with the token.
                long callback = data.getLong("arg0");
                String userData = data.getString("arg1");
                getCrossClientToken(callback, userData);
                return true;
            }
            return false;
        }

        public void PostMessage(String message, long delayMillis, Object... args) {

        }
    }

	public HorqueSKUActivity() {
		super();
		setRequestedClients(3);

    }

    /**
     * Handles the inventory query started by COMMERCE_PRODUCT_INFO_REQUEST: it recovers owned
     * consumables, then reports SKU details to the native side.
     */
    IabHelper.QueryInventoryFinishedListener mProductInfoInventoryListener = new IabHelper.QueryInventoryFinishedListener(){

        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            // Drops results that arrive after the helper was disposed or its setup was lost.
            if(mIabHelper == null || !mIabIsSetup) return;

            if (result.isFailure()) {
                // A failed query is reported only while a network is connected, so failures while
                // offline stay silent.
                if (IsNetworkAvailable()) {
                    Complain("Horque-IabHelper", "In-app billing inventory query error: " + result, true, false);
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "inventory_query_error");
                }
                return;
            }
            // The inventory has been retrieved.
            // If there are unconsumed purchases then fix them up.
            List<String> ownedSkus = inventory.getAllOwnedSkus();
            List<Purchase> consumableSkus = new ArrayList<Purchase>();

            // An owned consumable is reported to the native side as a completed purchase again and
            // queued for consumption; other owned SKUs are only logged.
            for (String ownedSku : ownedSkus) {
                // Fix up any owned consumables that were never consumed.
                if (inventory.hasPurchase(ownedSku)) {
                    Purchase purchase = inventory.getPurchase(ownedSku);
                    Log.d("Horque-IabHelper", "Owned SKUs: " + ownedSku);
                    if (NativeBindings.IsConsumable(ownedSku)) {
                        Log.d("Horque-IabHelper", "Owned SKUs to consume: " + ownedSku);
                        consumableSkus.add(purchase);
                        NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase.getSku(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "fixup_unconsumed_iap");
                    }
                } else {
                    Complain("Horque-IabHelper", "SKU: " + ownedSku + " with no purchase data to recover!", true, false);
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "no_purchase_recover_data");
                }
            }

            // The queued purchases are consumed in one batch; mConsumeMultiFinishedListener
            // reports each result.
            if (!consumableSkus.isEmpty()) {
                mIabHelper.consumeAsync(consumableSkus, mConsumeMultiFinishedListener);
            }

            // Flattens the details into alternating SKU and price strings, e.g. two products give
            // [skuA, priceA, skuB, priceB]. The message is sent even when the list is empty.
            List<String> skuDetailsBundle = new ArrayList<String>();
            for (SkuDetails skuDetails : inventory.mSkuMap.values()) {
                skuDetailsBundle.add(skuDetails.getSku());
                skuDetailsBundle.add(skuDetails.getPrice());
            }

            NativeBindings.SendNativeMessage("COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED",
                    (Object[]) skuDetailsBundle.toArray(new String[skuDetailsBundle.size()]));
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Ignores results that arrive after the helper was torn down.
            if(mIabHelper == null || !mIabIsSetup) return;
            // A user cancel takes the quiet path. There is no Complain, both cancel flags are
            // false, and the analytic event carries the response description.
            if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                String responseDesc = IabHelper.getResponseDesc(result.mResponseCode);
                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", mPurchaseUUID, false, false);
                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchasing_cancelled", "response", responseDesc);
                return;
            }
            else if (result.isFailure()) {
                Complain("Horque-IabHelper", "In-app billing purchasing error: " + result, true, false);
                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", mPurchaseUUID, true, false);
                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_purchasing_error");
                return;
            }
            else if (!verifyDeveloperPayload(purchase)) {
                Complain("Horque-IabHelper", "In-app billing purchasing error: verification failed.", true, false);
                // Unlike the branches above, this cancel carries the purchase's own payload rather
                // than mPurchaseUUID.
                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchase.getDeveloperPayload(), true, false);
                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "payload_verification_failed");
                return;
            }

            // Consumption is started, but COMMERCE_PURCHASE_COMPLETED is sent right away without
            // waiting for its result.
            if (NativeBindings.IsConsumable(purchase.getSku())) {
                mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }

            NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase.getSku(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Ignores consume results that arrive after teardown.
            if(mIabHelper == null || !mIabIsSetup) return;
            if (result.isSuccess()) {
                Log.d("Horque-IabHelper", "Consumption successful.");
            }
            else {
                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_consuming_error");
                Complain("Horque-IabHelper", "In-app billing consuming error: " + result, true, false);
            }
            Log.d("Horque-IabHelper", "End consumption flow.");
        }
    };

    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Treats the two lists as parallel: results.get(i) is the outcome for
            // purchases.get(i).
            for(int i = 0; i < purchases.size(); i++) {
                mConsumeFinishedListener.onConsumeFinished(purchases.get(i), results.get(i));
            }
        }
    };

	public void Complain(String tag, String message, boolean showError, boolean stop)
	{
	}

	/**
	 * Returns false for a null purchase, or when its payload is null or differs from the latest
	 * mPurchaseUUID.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		if(p == null) return false;

		String payload = p.getDeveloperPayload();

		return mPurchaseUUID.equals(payload);
	}

    public boolean IsNetworkAvailable(){
        ConnectivityManager connectivityManager= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so it counts as unavailable.
        return (info != null && info.isConnected());
    }

	public String GetIMEI() {
		return "";
	}

	public String BuildDeviceId() {
		return "";
	}

	/**
	 * If the ID is not yet known, starts a background query and returns the current value at once,
	 * so an early call usually still gets the empty string; later calls return the ID once the
	 * thread has stored it.
	 */
	protected String GetAdvertisingId() {
		if(mAdvertisingId.isEmpty()) {
			QueryAdvertisingId();
		}
		return mAdvertisingId;
	}

	/**
	 * Stays true, the default, until a query succeeds.
	 */
	protected Boolean IsAdTrackingLimited() {
		if(mAdvertisingId.isEmpty()) {
			QueryAdvertisingId();
		}
		return mLimitAdTracking;
	}

	/**
	 * volatile so values written by the query thread are visible to callers on other threads.
	 */
	private volatile String mAdvertisingId = "";
	private volatile boolean mLimitAdTracking = true;

    /**
     * Each call starts a fresh thread, so repeated calls while the ID is still empty each launch
     * their own query.
     */
    protected void QueryAdvertisingId() {

        Runnable infoQuery = new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // getAdvertisingIdInfo blocks and may not run on the main thread, which is why
                    // it runs here.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HorqueSKUActivity.this);
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services.
                    adInfo = null;
                } catch (Exception e) {
                    adInfo = null;
                }
                // On failure the fields keep their previous values, so the next call made while
                // the ID is still empty queries again.
                if (adInfo != null) {
                    mAdvertisingId = adInfo.getId();
                    mLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
                }
            }
        };
        new Thread(infoQuery).start();
    }

	public boolean IsPaused() { return false; }

	/**
	 * Creates and starts a new IabHelper unless setup is pending or already done; the outcome
	 * arrives asynchronously in the setup callback.
	 */
	protected void SetupIabHelper() {
		if(mAwaitingIabSetup) return;
		mIabBadState = false;

		// A helper that exists but never finished setup is disposed and rebuilt, and mIabBadState
		// marks the rebuild.
		if (mIabHelper != null) {
			if (mIabIsSetup) {
				return;
			} else {
				mIabHelper.dispose();
				mIabHelper = null;
				mIabBadState = true;
				mIabIsSetup = false;
			}
		}

		Log.d("Horque-Activity", "Creating IAB helper.");
		mAwaitingIabSetup = true;

		String base64EncodedPublicKey = HorqueGameSwitches.HORQUE_GOOGLE_BILLING_KEY;
		mIabHelper = new IabHelper(this, base64EncodedPublicKey);
		Log.d("Horque-Activity", "Starting setup.");
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("Horque-Activity", "Setup finished.");
				mAwaitingIabSetup = false;
				if (!result.isSuccess()) {
					// Deduplicates failure reports: two failures in a row with the same response
					// code report once, and a different code reports again.
					if(mIabInitError != result.getResponse()) {
						NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_initialization_error");
						Complain("Horque-IabHelper", "In-app billing initialization error: " + result, true, false);
						mIabInitError = result.getResponse();
					}

					// Discarding the helper lets the next VERIFY_GOOGLE_IABHELPER message retry
					// setup from scratch.
					mIabHelper.dispose();
					mIabHelper = null;
					mIabIsSetup = false;
					return;
				}

				if(mIabBadState)
				{
					Complain("Horque-IabHelper", "In-app billing inteface restored from bad state.", true, false);
				}
				mIabInitError = 0;
				mIabIsSetup = true;
			}
		});
	}

    /**
     * True only after a successful setup callback; each billing path requires it together with a
     * non-null helper.
     */
    private boolean    mIabIsSetup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SetupIabHelper();

        mGoogleGameServices.OnCreate(this);
	}

	/**
	 * Runs only when HORQUE_GCM is 1; gcmRegId is blanked first and stays empty until the
	 * background registration stores a new id.
	 */
	protected void StaticInit() {
        if (HorqueGameSwitches.HORQUE_GCM == 1) {
            NativeBindings.gcmRegId = "";
            initGcmRegId(getApplicationContext());
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

        // Disposed and nulled so late billing callbacks hit their null-helper guards and return.
        if(mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }

        mGoogleGameServices.OnDestroy();
	}

	/**
	 * Offers the result in order to the authorization branch, then the billing helper, and passes
	 * it to game services only if neither used it.
	 */
	public boolean onSKUActivityResult(int requestCode, int resultCode, Intent data) {

		boolean wasUsed = false;

        if (requestCode == RC_AUTHORIZATION) {
            // mActivityUserData was filled just before the consent screen was launched and holds
            // the pending request's callback id and user data.
            long callback = mActivityUserData.getLong("callback");
            String userData = mActivityUserData.getString("userData");

            String token = "";

            // Any result other than RESULT_OK sends an empty token, so the native callback still
            // gets a reply.
            if (resultCode == RESULT_OK)
            {
                token = data.getStringExtra("authtoken");
            }

            NativeBindings.SendNativeMessage("GMS_CROSS_CLIENT_TOKEN_RECIEVED", callback, token, userData);
            wasUsed = true;
        }

        if (mIabHelper != null && mIabIsSetup) {
            // Pass on the activity result to the helper for handling
            wasUsed |= mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }

		if(!wasUsed) mGoogleGameServices.onActivityResult(requestCode, resultCode, data);

		return wasUsed;
	}

    /**
     * Both permissions are requested together whenever GET_ACCOUNTS is missing.
     */
    private List<String> mSKUPermissions = Arrays.asList(
            "android.permission.GET_ACCOUNTS",
            "android.permission.ACCESS_COARSE_LOCATION");

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Android delivers empty arrays when the permission request is interrupted, so there is
        // nothing to process.
        if(permissions.length == 0) return;

        switch(requestCode) {
            case PERMISSION_RESPONSE_GET_ACCOUNTS:
            case PERMISSION_RESPONSE_STARTUP:
                for(int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // We can now safely use the API we requested access to
                        LogKeyValue(permission + "_permission", "granted");
                        // Granting READ_PHONE_STATE refreshes the device id and IMEI held by
                        // NativeBindings.
                        if(permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                            NativeBindings.deviceId = BuildDeviceId();
                            NativeBindings.imei = GetIMEI();
                        }
                        else if(permission.equals(Manifest.permission.GET_ACCOUNTS)
                                && requestCode == PERMISSION_RESPONSE_GET_ACCOUNTS) {
                            // Resumes the token request that getClientToken stored while waiting
                            // for the permission dialog.
                            GetClientTokenPermissioned(lastScope, lastTokenCallback);
                        }
                    } else {
                        // Permission denied.
                        LogError(1, "Horque", "User Denied permission: " + permission);
                        LogKeyValue(permission + "_permission", "denied");
                    }
                }
                break;
            default:
                Log.e("Horque", "ERROR: Uncaught permission callback response code!");
                break;
        }
    }

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
        // A null player gives an empty display name.
        Player player = Games.Players.getCurrentPlayer(gmsGetApiClient());
        String name = (player != null) ? player.getDisplayName() : "";
        NativeBindings.GoogleGameServicesSignedIn(Games.Players.getCurrentPlayerId(gmsGetApiClient()), name);
        // Once signed in, fetches a server auth token and starts receiving quest completions.
        getGmsAuthToken();

        Games.Quests.registerQuestUpdateListener(gmsGetApiClient(), this);
    }

    @Override
    public void onSignOutCompleted() {
        NativeBindings.GoogleGameServicesSignedOut();
    }

    @Override
    public void onQuestCompleted(Quest quest) {
        byte[] rewardArray = quest.getCurrentMilestone().getCompletionRewardData();
        // The milestone's reward bytes are decoded as UTF-8 text before being passed on.
        String reward = new String(rewardArray, Charset.forName("UTF-8"));
        NativeBindings.GoogleGameServicesQuestComplete(quest.getQuestId(), reward);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (HorqueGameSwitches.HORQUE_GOOGLE_BILLING == 1) {
            // Asks for a billing check one second after resume, but only when Google billing is
            // switched on.
            PostMessage("VERIFY_GOOGLE_IABHELPER", 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void gmsSignIn() {
        beginUserInitiatedSignIn();
    }

    public void gmsSignOut() {
        // Signing out is skipped when the API client is not connected.
        if(!gmsGetApiClient().isConnected()) return;
        signOut();
    }

    public GoogleApiClient gmsGetApiClient() {
        return getApiClient();
    }

    public boolean gmsIsSignedIn() {
        return isSignedIn();
    }

    /**
     * Request code for the OAuth consent screen; onSKUActivityResult matches on it.
     */
    static final int RC_AUTHORIZATION = 555;
    private Bundle mActivityUserData = null;

    // Permissions constants
    private final int PERMISSION_RESPONSE_STARTUP = 200;
    private final int PERMISSION_RESPONSE_GET_ACCOUNTS = 201;

    /**
     * Filled in by the token thread and then run on the requesting thread's Handler; requestAccess
     * true with an intent means the user must grant consent, otherwise token holds the result.
     */
    abstract class TokenCallback implements Runnable {
        public String token;
        public boolean requestAccess;
        public Intent intent;
    }
    /**
     * Only one pending request is kept while the permission dialog is open; a newer request
     * overwrites it.
     */
    private TokenCallback lastTokenCallback = null;
    private String lastScope = "";

    public void getClientToken(String scope, TokenCallback tokenCallback) {
        if(HasPermission(Manifest.permission.GET_ACCOUNTS)) {
            GetClientTokenPermissioned(scope, tokenCallback);
        } else {
            lastScope = scope;
            lastTokenCallback = tokenCallback;
            RequestPermissions(mSKUPermissions.toArray(new String[mSKUPermissions.size()]),
                    PERMISSION_RESPONSE_GET_ACCOUNTS);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so callers must be on a thread that has
     * one; the callback then runs on that thread.
     */
    private void GetClientTokenPermissioned(final String scope, final TokenCallback tokenCallback) {
        final Handler handler = new Handler();
        Runnable getToken = new Runnable() {
            @Override public void run() {

                try {
                    // Get account name from the Plus service.
                    final String email = Plus.AccountApi.getAccountName(gmsGetApiClient());

                    Log.d("Horque", "Attempting to get token for scope: " + scope);
                    // GoogleAuthUtil.getToken blocks on the network, so it runs on this background
                    // thread.
                    tokenCallback.token = GoogleAuthUtil.getToken(getApplicationContext(),
                            email, scope);
                    handler.post(tokenCallback);
                } catch (UserRecoverableAuthException userAuthEx) {
                    tokenCallback.requestAccess = true;
                    tokenCallback.intent = userAuthEx.getIntent();
                    handler.post(tokenCallback);
                } catch (Exception e) {
                    // Any other exception is only logged; the callback never runs, so the native
                    // side gets no reply.
                    Log.d("Horque", "Unknown Exception getting Google Services token. ", e);
                }
            }
        };

        Thread tokenLoader = new Thread(getToken);
        tokenLoader.start();
    }

    public void getCrossClientToken(final long callbackId, final String userData) {
        // Requests a server auth code for the configured client id, covering the Games and Plus
        // login scopes.
        getClientToken("oauth2:server:client_id:"
                        + HorqueGameSwitches.HORQUE_GOOGLE_GAME_SERVICES_CLIENT_ID_SKY + ":api_scope:"
                        + "https://www.googleapis.com/auth/games "
                        + "https://www.googleapis.com/auth/plus.login",
                new TokenCallback() {
                    @Override
                    public void run() {
                        // When consent is needed, the request details are stored so
                        // onSKUActivityResult can answer the native callback once the consent
                        // screen returns.
                        if(requestAccess) {
                            mActivityUserData = new Bundle();
                            mActivityUserData.putLong("callback", callbackId);
                            mActivityUserData.putString("userData", userData);
                            startActivityForResult(intent, RC_AUTHORIZATION);
                        } else {
                            NativeBindings.SendNativeMessage("GMS_CROSS_CLIENT_TOKEN_RECIEVED", callbackId, token, userData);
                        }
                    }
                });
    }

    public void getGmsAuthToken() {

        // This callback ignores requestAccess, so if consent is needed the token field is still
        // null when it is sent.
        getClientToken("audience:server:client_id:"
                        + HorqueGameSwitches.HORQUE_GOOGLE_GAME_SERVICES_CLIENT_ID_SKY,
                new TokenCallback() {
                    @Override
                    public void run() {
                        NativeBindings.SendNativeMessage("GMS_AUTHTOKEN_RECIEVED", token);
                    }
                });
    }

    private void initGcmRegId(final Context context) {
        // AsyncTask runs the blocking GCM registration off the UI thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... args) {
                // Instantiate gcm registration
                // and asynchronously get regId
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                try {
                    String regId = gcm.register(HorqueGameSwitches.HORQUE_GCM_ID);

                    Log.v("HorqueGCM", "New gcm_reg_id: " + regId);
                    // The id is written from the background thread; readers see an empty string
                    // until then.
                    NativeBindings.gcmRegId = regId;

                } catch (IOException e) {
                    // On failure gcmRegId stays empty.
                    Log.e("HorqueGCM", "Couldn't get new reg id: " + e.toString());
                }
                return null;
            }
        };
        task.execute(null, null, null);
    }

    public void LogError(int logLevel, String tag, String errorString) { }

    public void LogKeyValue(String key, String value) { }

    public void UnregisterForMRBMessages(MRBInterface client) {
    }

    public void RegisterForMRBMessages(MRBInterface client) {
    }

    protected void PostMessage(String message, long delayMillis, Object... args) { }

    public boolean HasPermission(String permission) { return false; }

    public void RequestPermissions(String[] permissions, int requestCode) { }

    /**
     * Receives forwarded lifecycle and activity-result calls from onCreate, onDestroy and
     * onSKUActivityResult.
     */
    private AndroidGoogleGameServicesImpl mGoogleGameServices = new AndroidGoogleGameServicesImpl();
}
