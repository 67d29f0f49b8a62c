/*
 * Reads a purchase's JSON with optString, so missing fields become empty strings and only
 * malformed JSON throws. The token takes "token" when present and falls back to "purchaseToken".
 * The JSON and signature are kept exactly as given for later verification.
 */
package com.privera.android.horque.iab;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the billing service reports it: its JSON and the store's signature of it.
public class Purchase {
    String mSku, mDeveloperPayload, mToken, mOriginalJson, mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("token", o.optString("purchaseToken"));
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
