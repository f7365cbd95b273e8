/*
 * Wraps the store's billing binder for one app. startSetup binds the service and stores it in
 * mService only if the store supports in-app billing; every later operation reads it through
 * service(). A purchase takes two steps: launchPurchaseFlow opens the store's screen and records
 * the request code and listener, then the host activity must pass onActivityResult to
 * handleActivityResult. Queries and consumes run on new threads and post their listeners to the
 * main looper, while setup and purchase listeners are called directly.
 */
package com.calvotor.purchase.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The client of Google Play's in-app billing service (version 3 of its binder API, item type
 * "inapp"). It verifies no signature: PurchasePlugin hands the signed data and the signature to
 * the game, whose server checks them.
 */
public class IabHelper {
	// The store's response codes.
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own codes.
	public static final int IABHELPER_ERROR = -1001;
	/**
	 * Negative, unlike the store's codes above. IabResult counts every code but 0 as failure, so
	 * these always fail.
	 */
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context mContext;
	/**
	 * Tied to the main looper, so listener calls posted from worker threads run on the UI thread
	 * whichever thread built the helper.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	// Set once the bound service supports billing; the helper is set up while it is not null.
	private volatile IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	private int mRequestCode;
	/**
	 * Listener of the one outstanding purchase flow. A second launch replaces it, and
	 * handleActivityResult clears it so each flow is reported once.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Activity activity) {
		mContext = activity.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the store's billing service and reports whether it supports in-app items. With no
	 * store on the device the failure is reported at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		// An empty answer means nothing in the store's package handles the bind action, so the
		// listener gets BILLING_UNAVAILABLE at once instead of waiting for a connection.
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_ERROR;
				}
				// On any code but OK the binding stays open yet mService stays null, so every
				// operation through service() throws IllegalStateException.
				if (response == BILLING_RESPONSE_RESULT_OK) {
					mService = service;
				}
				IabResult result = new IabResult(response, "Setup finished.");
				logDebug(result.toString());
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Until the connection returns the helper counts as not set up. A reconnection
				// runs onServiceConnected again and calls the setup listener a second time.
				mService = null;
			}
		};
		// The outcome arrives later through mServiceConn, so callers must wait for the listener
		// before buying or consuming.
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Starts the store's purchase screen for sku; its result comes back through
	 * handleActivityResult under requestCode. Throws IllegalStateException before setup succeeded.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		IInAppBillingService service = service("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
			// Recorded before the screen starts so handleActivityResult can match its result. The
			// catch below clears the listener if starting fails.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to start the purchase: " + e), null);
		}
	}

	/**
	 * Ends the purchase flow that launchPurchaseFlow started. Returns false when the result is not
	 * that flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or one arriving after the flow was reported or with
		// none started, is left to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		// A missing RESPONSE_CODE extra counts as OK, and missing data counts as
		// IABHELPER_UNKNOWN_PURCHASE_RESPONSE. For example, RESULT_OK with null data gives -1006,
		// which is reported below as a problem purchasing the item.
		int response = data != null ? data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) : IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
		IabResult result;
		Purchase purchase = null;
		// Only RESULT_OK together with response 0 yields a Purchase. JSON lacking productId or
		// purchaseToken becomes an IABHELPER_ERROR result with a null purchase.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				purchase = new Purchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_ERROR, "Bad purchase data: " + e);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		} else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("Purchase finished: " + result);
		// Runs on the thread that delivered the activity result, after the listener field was
		// cleared, so the listener may start a new flow.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Reads the owned items off the UI thread and hands them to the listener on it.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				// If the helper is not set up, service() throws inside queryPurchases, which turns
				// it into an IABHELPER_ERROR result instead of ending the thread.
				final IabResult result = queryPurchases(inventory);
				logDebug("Inventory: " + result);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}, TAG).start();
	}

	private IabResult queryPurchases(Inventory inventory) {
		try {
			// A null continuation token asks for the first page only, and no further page is
			// requested.
			Bundle ownedItems = service("queryInventory").getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = ownedItems.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory.");
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			for (int i = 0; i < purchaseDataList.size(); i++) {
				inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
		} catch (Exception e) {
			return new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
		}
	}

	/**
	 * Consumes the purchase at the store off the UI thread and calls the listener on it. Throws
	 * IllegalStateException before setup succeeded.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Looked up on the calling thread, so a helper that is not set up throws to the caller
		// rather than inside the worker.
		final IInAppBillingService service = service("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consumed " + purchase.getSku() + ".");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_ERROR, "Error consuming " + purchase.getSku() + ": " + e);
				}
				logDebug(result.toString());
				final IabResult consumeResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, consumeResult);
					}
				});
			}
		}, TAG).start();
	}

	public void dispose() {
		if (mServiceConn != null) {
			// Unbinding only when a connection exists makes a repeated dispose, or one before
			// startSetup, a no-op for the binding.
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	private IInAppBillingService service(String operation) {
		// The volatile field is read once, so the null check and the returned value agree even if
		// a disconnect clears it meanwhile.
		IInAppBillingService service = mService;
		if (service == null) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
		return service;
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
