package com.privera.android.horque.iab;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details (id and display price) from the billing service's JSON.
public class SkuDetails {
    String mSku, mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
}
