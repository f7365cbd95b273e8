/*
 * Parses productId and purchaseToken out of the store's JSON once, in the constructor, and keeps
 * the raw JSON and signature unchanged so they can be passed on as signed. JSON lacking either
 * field throws JSONException, so no Purchase exists without both.
 */
package com.calvotor.purchase.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store signed it: the original JSON and its signature.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mSku = json.getString("productId");
		mToken = json.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
