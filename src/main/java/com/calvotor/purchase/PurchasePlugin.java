/*
 * Connects a Unity game to in-app billing and to an age-limit entry flow, and reports each outcome
 * to the Unity object named in init through UnitySendMessage with a handler name and a status
 * string. init loads any saved purchase from the default shared preferences into static fields,
 * sets up the billing helper and, once setup succeeds, queries the inventory. buyProduct starts
 * the purchase flow, and its result arrives through onActivityPurchaseResult and the purchase
 * listener. A successful purchase is saved to preferences and stays pending until
 * finishTransaction clears it, and while it is saved buyProduct only reports Verify. The dialog
 * methods post to the UI thread and keep any open dialog in a static field so OnPuase can dismiss
 * it and report Cancel.
 */
package com.calvotor.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.calvotor.activity.DcsUnityPlayerNativeActivity;
import com.calvotor.activity.observer.PurchaseObserver;
import com.calvotor.purchase.age_limit.AgeLimitDialogData;
import com.calvotor.purchase.age_limit.PickerDialog;
import com.calvotor.purchase.age_limit.util.PickerViewObserver;
import com.calvotor.purchase.billing.IabHelper;
import com.calvotor.purchase.billing.IabResult;
import com.calvotor.purchase.billing.Inventory;
import com.calvotor.purchase.billing.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * All fields are static, so every instance shares one game object name, helper, activity and
 * purchase state. The constructors only set the activity, and init must run before buyProduct or
 * any listener, because they read mGameObject and mHelper.
 */
public class PurchasePlugin implements PickerViewObserver, PurchaseObserver{

	/**
	 * Each handler name is a method on the Unity object, and each status string is the single
	 * message argument passed to it.
	 */
	private static final String delegateConfrimAgeLimitHandlerName = "OnPluginConfrimAgeLimit";
	private static final String delegateConfrimAgeLimitStatusOK = "ConfrimAgeLimitOK";
	private static final String delegateConfrimAgeLimitStatusCancel = "ConfrimAgeLimitCancel";

	private static final String delegateInputAgeLimitCompletedHandlerName = "OnPluginInputAgeLimitCompleted";
	private static final String delegateInputAgeLimitFailedHandlerName = "OnPluginInputAgeLimitFailed";
	private static final String delegateInputAgeLimitFailedStatusRetry = "InputAgeLimitRetry";
	private static final String delegateInputAgeLimitFailedStatusCancel = "InputAgeLimitCancel";

	private static final String delegatePaymentTransactionHandlerName = "OnPluginPaymentTransaction";
	private static final String PAYMENT_TRANSACTION_PURCHASING = "PaymentTransactionPurchasing";
	private static final String PAYMENT_TRANSACTION_PURCHASED = "PaymentTransactionPurchased";
	private static final String PAYMENT_TRANSACTION_FAILED = "PaymentTransactionFailed";
	private static final String PAYMENT_TRANSACTION_VERIFY = "PaymentTransactionVerify";


	/**
	 * A dialog reference is non-null while that dialog is shown; button handlers, key handlers and
	 * OnPuase reset it to null.
	 */
	private static AlertDialog mAgeInputDialog = null;
	private static AlertDialog mAgeInputFaildDialog = null;

	private static String mGameObject;
	private static IabHelper mHelper;
	/**
	 * Request code handed to launchPurchaseFlow for the purchase activity.
	 */
	private static final int RC_REQUEST = 10001;
	private static String mProductId;
	private static Activity activity;
	/**
	 * mSignedData holds the purchase's original JSON and mSignature holds its signature, taken
	 * from the last purchase result or reloaded from preferences.
	 */
	private static String mSignedData;
	private static String mSignature;

	public PurchasePlugin() {
		activity = UnityPlayer.currentActivity;
	}

	public PurchasePlugin(Activity _activity) {
		activity = _activity;

	}

	public  void init(String gameObject) {
		// Replaces whatever activity the constructor set with Unity's current activity.
		activity = UnityPlayer.currentActivity;
		DcsUnityPlayerNativeActivity.getInstance().setIabHelperObserver(this);

		mGameObject = new String(gameObject);

		// Restores a purchase saved by an earlier successful flow; all three values are null when
		// nothing was saved.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		mProductId = sp.getString("productId", null);
		mSignedData = sp.getString("signedData", null);
		mSignature = sp.getString("signature", null);

		mHelper = new IabHelper(activity);
		mHelper.enableDebugLogging(true);
		// Setup is asynchronous, and inventory is queried only when it succeeds; the null check
		// covers onDestroy running before setup finishes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (mHelper == null || !result.isSuccess()) {
					Log.e("Unity", "Iab faild");
					return;
				}

				mHelper.queryInventoryAsync(mGotInventoryListener);

			}
		});

	}

	public void onDestroy() {

		// After this, mHelper is null, so buyProduct hits a null helper inside its try block and
		// reports Failed.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	public void buyProduct(String productId) {

		Log.i("Unity", "buyProduct:"+productId);
		// getTransaction reads preferences, not the fields, so a purchase saved in an earlier
		// session blocks any new purchase and sends Verify until finishTransaction clears it.
		String transaction = getTransaction();
		if(transaction != null)
		{
			Log.i("Unity", "remain tranzaction");
			UnityPlayer.UnitySendMessage(mGameObject, delegatePaymentTransactionHandlerName, PAYMENT_TRANSACTION_VERIFY);
			showTraceDialog("Test", "OnIabPurchaseFinishedListener: Verify");
			return;
		}
		// Purchasing is sent before the flow launches, so Unity hears it even when the launch
		// throws.
		UnityPlayer.UnitySendMessage(mGameObject, delegatePaymentTransactionHandlerName, PAYMENT_TRANSACTION_PURCHASING);
		showTraceDialog("Test", "OnIabPurchaseFinishedListener: Purchasing("+productId+")");
		// The product is recorded before launch so the purchase listener can save it under
		// productId and the inventory query can consume it.
		mProductId = new String(productId);
		try {
			 Log.i("Unity", "launchPurchaseFlow");
			 // The developer payload is always empty.
			 String payload = "";
			 // onActivityPurchaseResult passes the request code on to handleActivityResult.
			 mHelper.launchPurchaseFlow(activity, mProductId, RC_REQUEST,
				 					   mPurchaseFinishedListener, payload);
		}
		catch(Exception e)
		{
			 // Any exception from the launch, including a null helper, is reported to Unity as
			 // Failed and leaves mProductId set to the new product.
			 Log.e("Unity", "delegatePaymentTransactionHandlerName");
			 UnityPlayer.UnitySendMessage(mGameObject, delegatePaymentTransactionHandlerName, PAYMENT_TRANSACTION_FAILED);
			 showTraceDialog("Test", "OnIabPurchaseFinishedListener: Exception - "+e.toString());

		}
	}

	public String getSignedData() {
		return mSignedData;
	}

	public String getSignature() {
		return mSignature;
	}


	/**
	 * Returns "1" only when all three keys are stored and null otherwise; the string serves only
	 * as a flag.
	 */
	public String getTransaction() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String productId = sp.getString("productId", null);
		String signedData = sp.getString("signedData", null);
		String signature = sp.getString("signature", null);

		if (productId != null && signedData != null && signature != null)
			return "1";
		else
			return null;
	}

	/**
	 * Clears preferences and fields, which ends the pending state that getTransaction and
	 * buyProduct check.
	 */
	public void finishTransaction() {
		resetPurchaseData();
	}

	// GooglePlay list
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // If mProductId is known, only that product is consumed, and only when owned; if the
        // consume throws, the saved data is cleared. With no known product, it consumes the first
        // owned SKU that consumeAsync accepts and then clears the saved data.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        	showTraceDialog("Test", "QueryInventoryFinishedListener: start("+result.isFailure()+")");

            if (result.isFailure()) {
            	Log.e("Unity","result faild");
            } else {
            	Log.e("Unity","onQueryInventoryFinished");

            	if(mProductId != null)
            	{
            		 Purchase purchase_data = inventory.getPurchase(mProductId);
            		 // A null purchase means the product is not owned, so nothing is consumed and
            		 // the saved data is kept.
            		 if(purchase_data != null)
                	 {
		            	 try
		            	 {
		            		 showTraceDialog("Test", "QueryInventoryFinishedListener: consumeAsync - "+mProductId);
		            		 // A consume that starts without throwing leaves the saved data in
		            		 // place until finishTransaction.
		            		 mHelper.consumeAsync(inventory.getPurchase(mProductId),mConsumeFinishedListener);
		            	 }
		            	 catch(Exception e)
		            	 {
		            		 resetPurchaseData();
		            	 }
                	 }
            	}
            	else
            	{
    				List<String> produt_id_list = inventory.getAllOwnedSkus();
    				if (produt_id_list ==  null)
    				{
    					return;
    				}
    				else
    				{
	    				// consume the first owned product that can be consumed
	    				for(String product_id:produt_id_list)
	    				{
	    	            	 try
	    	            	 {
	    	            		 showTraceDialog("Test", "QueryInventoryFinishedListener: consumeAsyncList - "+product_id);
	    	            		 mHelper.consumeAsync(inventory.getPurchase(product_id),mConsumeFinishedListener);

	    	            		 // Stops after the first consumeAsync that does not throw, so at
	    	            		 // most one product is consumed per query.
	    	            		 break;
	    	            	 }
	    	            	 catch(Exception e)
	    	            	 {

	    	            	 }
	    				}
	    				// Runs whether or not a consume started, including for an empty list.
	    				resetPurchaseData();

    				}
            	}
        	}
		}
	};
	/**
	 * The consume result is only traced; it never changes the stored purchase data.
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	showTraceDialog("Test", "OnConsumeFinishedListener: start");
        }
	};
	/**
	 * Each key is removed with its own commit. An exception skips the remaining steps and is
	 * swallowed, so the fields can keep their values.
	 */
	private void resetPurchaseData()
	{
		try
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			sp.edit().remove("productId").commit();
			sp.edit().remove("signedData").commit();
			sp.edit().remove("signature").commit();
			mProductId = null;
			mSignedData = null;
			mSignature = null;
		}
		catch(Exception e)
		{

		}

	}

	/**
	 * Clears only the fields, not preferences, so getTransaction still reports a pending purchase
	 * and a later init reloads it.
	 */
	public void destroy() {

		mProductId = null;
		mSignedData = null;
		mSignature = null;
	}

	@Override
	public void onActivityPurchaseResult(int requestCode, int resultCode, Intent data) {

		showTraceDialog("Test", "onActivityResult: start");

		 // With no helper, or when handleActivityResult returns false, Unity gets Failed, and the
		 // inventory is queried again when a helper exists.
		 if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			 UnityPlayer.UnitySendMessage(mGameObject, delegatePaymentTransactionHandlerName, PAYMENT_TRANSACTION_FAILED);
			 if (mHelper != null) {
				 mHelper.queryInventoryAsync(mGotInventoryListener);
			 }
        }
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

        	showTraceDialog("Test", "OnIabPurchaseFinishedListener: start");
        	if(result.isFailure())
        	{
        		// A failed result that still carries a purchase keeps its data in the fields and
        		// asks Unity to verify, but nothing is written to preferences.
        		if(purchase != null)
        		{
        			mSignedData = purchase.getOriginalJson();
        			mSignature = purchase.getSignature();
        			UnityPlayer.UnitySendMessage(mGameObject, delegatePaymentTransactionHandlerName, PAYMENT_TRANSACTION_VERIFY);

        		}
        		else
        		{
        			showTraceDialog("Test", "OnIabPurchaseFinishedListener: Failed("+result.isFailure()+")");
        			UnityPlayer.UnitySendMessage(mGameObject, delegatePaymentTransactionHandlerName, PAYMENT_TRANSACTION_FAILED);
        		}
        	}
        	else
        	{
	        	// Stores the purchase before Purchased is sent, so a restart before
	        	// finishTransaction still makes getTransaction report it pending.
	        	mSignedData = purchase.getOriginalJson();
	        	mSignature = purchase.getSignature();

	        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
	        	sp.edit().putString("productId", mProductId).commit();
	        	sp.edit().putString("signedData", mSignedData).commit();
	        	sp.edit().putString("signature", mSignature).commit();

        		UnityPlayer.UnitySendMessage(mGameObject, delegatePaymentTransactionHandlerName, PAYMENT_TRANSACTION_PURCHASED);
	        	showTraceDialog("Test", "OnIabPurchaseFinishedListener: Purchased");
	        	// This query finds mProductId owned and consumes it; the preferences stay until
	        	// finishTransaction.
	        	mHelper.queryInventoryAsync(mGotInventoryListener);
        	}
        }
    };

	/**
	 * Shows the age confirmation dialog. OK and Cancel send ConfrimAgeLimitOK or
	 * ConfrimAgeLimitCancel, and the dialog is kept in mAgeInputDialog so OnPuase can dismiss it.
	 */
	public void showAlertConfrim(final String title, final String msg) {

		final Activity act = activity;
		final String strTitle = new String(title);
		final String strMsg = new String( msg);

		act.runOnUiThread(new Runnable() {

			public void run() {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);

				alertDialogBuilder.setTitle(strTitle);
				alertDialogBuilder.setMessage(strMsg);

				alertDialogBuilder.setPositiveButton("OK", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage(mGameObject, delegateConfrimAgeLimitHandlerName , delegateConfrimAgeLimitStatusOK);
						mAgeInputDialog = null;
					}
				});
				alertDialogBuilder.setNegativeButton("Cancel", new OnClickListener() {
					@Override
			      public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage(mGameObject, delegateConfrimAgeLimitHandlerName , delegateConfrimAgeLimitStatusCancel);
						mAgeInputDialog = null;
					}
				});

				alertDialogBuilder.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// The listener gets both the press and the release; Cancel is sent on the press.
						if (event.getAction() != KeyEvent.ACTION_DOWN) {
							return false;
						}

						switch(keyCode)
						{
							case KeyEvent.KEYCODE_BACK:
							case KeyEvent.KEYCODE_SEARCH:
								UnityPlayer.UnitySendMessage(mGameObject, delegateConfrimAgeLimitHandlerName , delegateConfrimAgeLimitStatusCancel);
								mAgeInputDialog = null;
								break;
						}
						// Returning false lets default key handling go on, so Back still closes
						// the cancelable dialog after Cancel is sent.
						return false;
					}
				});

				alertDialogBuilder.setCancelable(true);
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				// Set after show on the UI thread; a pause before this runnable runs finds no
				// dialog to dismiss.
				mAgeInputDialog = alertDialog;
			}
		});
	}

	/**
	 * When first is true, the picker opens empty. Otherwise year and month must parse as integers,
	 * for example "1990" and "04" give 1990 and 4, and a null or non-numeric value throws
	 * NumberFormatException on the UI thread.
	 */
	public void showPickerInput(final String year, final String month, final boolean first) {

		final Activity act = activity;
		final String strYear = year!=null? new String(year):null;
		final String strMonth = month!=null? new String(month):null;
		final PurchasePlugin plugin = this;

		act.runOnUiThread(new Runnable(){
			@Override
			public void run() {

				PickerDialog picker = PickerDialog.getInstance();
				picker.setActivity(act);
				// The plugin is handed to the dialog data, which is how picker results come back
				// through OnInputAgeLimit.
				AgeLimitDialogData data = new AgeLimitDialogData(plugin);

				if(!first)
				{
					int year_val = Integer.parseInt(strYear);
					// parseInt also accepts a zero-padded month such as "04"
					int month_val = Integer.parseInt(strMonth);
					data.setUserData(year_val,month_val);
				}
				picker.showAgeLimitDialog(data);
			}
		});

	}

	/**
	 * Shows the failure dialog for age input. Retry and Cancel go to the failed handler, and the
	 * dialog is kept in mAgeInputFaildDialog for OnPuase.
	 */
	public void showAlertSVError(final String title, final String msg) {

		final Activity act = activity;
		final String strTitle = new String(title);
		final String strMsg = new String( msg);
		act.runOnUiThread(new Runnable() {

			public void run() {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);

				alertDialogBuilder.setTitle(strTitle);
				alertDialogBuilder.setMessage(strMsg);

				alertDialogBuilder.setPositiveButton("Retry", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage(mGameObject, delegateInputAgeLimitFailedHandlerName , delegateInputAgeLimitFailedStatusRetry);
						mAgeInputFaildDialog = null;
					}
				});
				alertDialogBuilder.setNegativeButton("Cancel", new OnClickListener() {
					@Override
			      public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage(mGameObject, delegateInputAgeLimitFailedHandlerName , delegateInputAgeLimitFailedStatusCancel);
						mAgeInputFaildDialog = null;
					}
				});

				alertDialogBuilder.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// The listener gets both the press and the release; Cancel is sent on the press.
						if (event.getAction() != KeyEvent.ACTION_DOWN) {
							return false;
						}

						switch(keyCode)
						{
							case KeyEvent.KEYCODE_BACK:
							case KeyEvent.KEYCODE_SEARCH:
								UnityPlayer.UnitySendMessage(mGameObject, delegateInputAgeLimitFailedHandlerName , delegateInputAgeLimitFailedStatusCancel);
								mAgeInputFaildDialog = null;
								break;

						}
						return false;
					}
				});

				alertDialogBuilder.setCancelable(true);
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				mAgeInputFaildDialog = alertDialog;
			}
		});
	}

	@Override
	public void OnInputAgeLimit(int status, String json_data)
	{
		// Done sends the JSON to the completed handler, Cancel and Retry are reported as such;
		// any other value sends nothing.
		switch(status)
		{
			case PickerDialog.INPUT_STATUS_DONE:
				UnityPlayer.UnitySendMessage(mGameObject, delegateInputAgeLimitCompletedHandlerName , json_data);
				break;

			case PickerDialog.INPUT_STATUS_CANCEL:
				UnityPlayer.UnitySendMessage(mGameObject, delegateInputAgeLimitFailedHandlerName , delegateInputAgeLimitFailedStatusCancel);
				break;

			case PickerDialog.INPUT_STATUS_RETRY:
				UnityPlayer.UnitySendMessage(mGameObject, delegateInputAgeLimitFailedHandlerName , delegateInputAgeLimitFailedStatusRetry);

				break;
		}
	}

	private static void showTraceDialog(final String title, final String msg) {
	}

	/**
	 * Static helper using the shared activity; OK only closes the dialog and nothing is sent to
	 * Unity.
	 */
	public static void showSystemDialog(final String title, final String msg) {

		final Activity act = activity;
		final String strTitle = new String(title);
		final String strMsg = new String( msg);
		act.runOnUiThread(new Runnable() {

			public void run() {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);

				alertDialogBuilder.setTitle(strTitle);
				alertDialogBuilder.setMessage(strMsg);

				alertDialogBuilder.setPositiveButton("OK", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				alertDialogBuilder.setCancelable(true);
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * Dismisses each open dialog and reports it as Cancel so Unity is not left waiting on a dialog
	 * the pause closed. Cancel is also sent whenever PickerDialog.OnPause returns true.
	 */
	public static void OnPuase() {
		if (PurchasePlugin.mAgeInputDialog != null) {
			Log.i("Unity", "Pause Error:"+mGameObject);
			UnityPlayer.UnitySendMessage(mGameObject, delegateConfrimAgeLimitHandlerName , delegateConfrimAgeLimitStatusCancel);
			mAgeInputDialog.dismiss();
			mAgeInputDialog = null;
		}
		if (PurchasePlugin.mAgeInputFaildDialog != null) {
			Log.i("Unity", "Pause Error2"+mGameObject);
			UnityPlayer.UnitySendMessage(mGameObject, delegateInputAgeLimitFailedHandlerName , delegateInputAgeLimitFailedStatusCancel);
			mAgeInputFaildDialog.dismiss();
			mAgeInputFaildDialog = null;
		}
		if(PickerDialog.OnPause()) {
			UnityPlayer.UnitySendMessage(mGameObject, delegateInputAgeLimitFailedHandlerName , delegateInputAgeLimitFailedStatusCancel);
		}
	}
}
