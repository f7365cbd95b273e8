/*
 * Plays the billing service in process: it hands out buy intents, keeps owned items in memory and
 * lets consumption remove them.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Play Store's in-app billing service. It answers unpaid: nothing is owned
 * at first, and the purchase screen that its buy intent opens completes nothing by itself. Only
 * pay(sku), a test's own call, records a purchase, signed with SHA1withRSA under a key that the
 * stand-in generates.
 */
public class PlayStore extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final KeyPair mKeyPair;
	// The developer payload of the latest buy intent given for each sku.
	private final Map<String, String> mPayloads = new LinkedHashMap<String, String>();
	// Owned items by sku: { purchase data, signature, purchase token }.
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	public PlayStore(Context context) throws GeneralSecurityException {
		mContext = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		mKeyPair = generator.generateKeyPair();
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (mOwned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			return bundle;
		}
		mPayloads.put(sku, developerPayload);
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> purchaseDataList = new ArrayList<String>();
		ArrayList<String> signatureList = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			purchaseDataList.add(owned[0]);
			signatureList.add(owned[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseDataList);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			// Consuming frees the sku, so a later getBuyIntent for it no longer reports it as
			// already owned.
			if (owned.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	/**
	 * A test's call: the user pays for sku on the purchase screen. The item becomes owned, and the
	 * result that the screen hands back is returned.
	 */
	public synchronized Intent pay(String sku) throws JSONException, GeneralSecurityException {
		String token = UUID.randomUUID().toString();
		JSONObject json = new JSONObject();
		json.put("orderId", "order." + token);
		json.put("packageName", mContext.getPackageName());
		json.put("productId", sku);
		json.put("purchaseTime", System.currentTimeMillis());
		json.put("purchaseToken", token);
		// A sku that never got a buy intent puts a null payload here.
		json.put("developerPayload", mPayloads.get(sku));
		String purchaseData = json.toString();

		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mKeyPair.getPrivate());
		signer.update(purchaseData.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		mOwned.put(sku, new String[] { purchaseData, signature, token });
		return new Intent()
				.putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", purchaseData)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}
}
