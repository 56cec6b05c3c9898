/*
 * Keeps one process-wide list of recorded purchases, shared by every instance and guarded by
 * synchronizing on it, and answers billing calls from that list through runnables posted to the
 * handler. Each of launchPurchaseFlow, queryInventory and consume first claims asyncOperation
 * through startAsync and frees it when its posted runnable runs, so a second such call before then
 * throws AsyncInProgressException. An inventory query keeps only inapp entries and fails as a
 * whole, with a null inventory, when any of them has a bad signature or JSON. Consume removes the
 * first entry of any type whose parsed SKU matches. dispose drops pending runnables, so their
 * listeners are never called, and clears the claimed operation.
 */
package com.evletor.rfm.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Play billing service wrapper (In-app Billing v3, used the way Google's IabHelper
 * sample is used). There is no Play Store here: setup succeeds, the store holds no purchase, and a
 * purchase flow ends unpaid, reported as cancelled by the user. Only a test's own call to
 * recordPurchase puts a purchase in the store; its signature is checked against the public key as
 * the real wrapper does. Results arrive on the main looper.
 */
public class BillingClient {
	private static final String TAG = "BillingClient";
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final String[] RESPONSE_TEXT = {"OK", "User Canceled", "Unknown", "Billing Unavailable",
			"Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned"};

	/** Purchases the store holds, each as {item type, JSON, signature}. */
	private static final List<String[]> owned = new ArrayList<String[]>();

	private final String signatureBase64;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debug;
	private String asyncOperation;
	private int purchaseRequestCode;
	private PurchaseFinishedListener purchaseListener;

	public static class AsyncInProgressException extends Exception {
		public AsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface SetupFinishedListener {
		void onSetupFinished(IabResult result);
	}

	public interface InventoryQueryListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface ConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public BillingClient(Context context, String base64PublicKey) {
		signatureBase64 = base64PublicKey;
	}

	/**
	 * For tests only; no app code calls it: the store then holds this purchase until it is consumed.
	 */
	public static void recordPurchase(String itemType, String json, String signature) {
		synchronized (owned) {
			owned.add(new String[] {itemType, json, signature});
		}
	}

	/**
	 * For tests only: the store holds no purchase again.
	 */
	public static void clearPurchases() {
		synchronized (owned) {
			owned.clear();
		}
	}

	public static String getResponseDescription(int code) {
		switch (code) {
		case IABHELPER_BAD_RESPONSE:
			return code + ":Bad response received";
		case IABHELPER_VERIFICATION_FAILED:
			return code + ":Purchase signature verification failed";
		case IABHELPER_USER_CANCELLED:
			return code + ":User cancelled";
		default:
			return 0 <= code && code < RESPONSE_TEXT.length ? code + ":" + RESPONSE_TEXT[code] : code + ":Unknown";
		}
	}

	public void enableDebug(boolean enable) {
		debug = enable;
	}

	public void startSetup(final SetupFinishedListener listener) {
		log("setup");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void dispose() {
		log("dispose");
		handler.removeCallbacksAndMessages(null);
		purchaseListener = null;
		asyncOperation = null;
	}

	/**
	 * No store activity is ever started, so a purchase flow ends here unpaid whatever the result
	 * code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || null == purchaseListener) return false;
		PurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		asyncOperation = null;
		log("purchase result " + resultCode);
		listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		return true;
	}

	public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
			PurchaseFinishedListener listener, String developerPayload) throws AsyncInProgressException {
		startAsync("launchPurchaseFlow");
		log("purchase " + sku);
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			}
		});
	}

	public void queryInventory(final InventoryQueryListener listener) throws AsyncInProgressException {
		startAsync("refresh inventory");
		handler.post(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					inventory = queryPurchases();
				} catch (IabException e) {
					result = e.getResult();
				}
				asyncOperation = null;
				log("inventory " + result);
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	public void consume(final Purchase purchase, final ConsumeFinishedListener listener) throws AsyncInProgressException {
		startAsync("consume");
		handler.post(new Runnable() {
			@Override
			public void run() {
				boolean removed = false;
				synchronized (owned) {
					for (Iterator<String[]> it = owned.iterator(); it.hasNext() && !removed; ) {
						String[] item = it.next();
						try {
							if (new Purchase(item[0], item[1]).getSku().equals(purchase.getSku())) {
								it.remove();
								removed = true;
							}
						} catch (JSONException e) {
							log("bad purchase " + item[1]);
						}
					}
				}
				asyncOperation = null;
				IabResult result = removed
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	private Inventory queryPurchases() throws IabException {
		Inventory inventory = new Inventory();
		synchronized (owned) {
			for (String[] item : owned) {
				if (!ITEM_TYPE_INAPP.equals(item[0])) continue;
				if (!verifyPurchase(item[1], item[2])) {
					throw new IabException(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (querying owned items).");
				}
				try {
					inventory.addPurchase(new Purchase(item[0], item[1]));
				} catch (JSONException e) {
					throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
				}
			}
		}
		return inventory;
	}

	/**
	 * True only when the signature is the SHA1withRSA signature of the JSON under the public key.
	 */
	private boolean verifyPurchase(String json, String signature) {
		if (TextUtils.isEmpty(json) || TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(signature)) return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(json.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			log("signature verification failed: " + e);
			return false;
		}
	}

	private void startAsync(String operation) throws AsyncInProgressException {
		if (null != asyncOperation) {
			throw new AsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
	}

	private void log(String message) {
		if (debug) Log.d(TAG, message);
	}
}
