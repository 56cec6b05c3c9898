/*
 * Single shared coordinator for in-app billing, built around one BillingClient. Setup must run
 * first: it derives the billing key and starts the client. Once setup succeeds, it registers a
 * receiver for purchase-update broadcasts and queries the inventory, and each later broadcast
 * queries again. Results flow from the client into private callbacks, which drop them after
 * dispose and otherwise pass them to whichever setup, inventory or purchase listener the caller
 * set. The same key is sent as the developer payload of each purchase and later compared by
 * matchesBillingKey.
 */
package com.evletor.rfm.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.logging.RemoteLogger;
import app.util.CryptoUtils;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.prompts.PromptManager;

public class IabManager {
	
	private static IabManager instance = new IabManager();
	/**
	 * The tag includes this object's identity hash, so its log lines can be told apart.
	 */
	private final String tag = "IAB@" + Integer.toHexString(hashCode());
	private String billingKey;
	private PurchaseReceiver receiver;
	private BillingClient helper;
	private BillingClient.SetupFinishedListener setupListener;
	private BillingClient.InventoryQueryListener inventoryListener;
	private BillingClient.PurchaseFinishedListener purchaseListener;
	private IabManager() {}
	
	public void setInventoryListener(BillingClient.InventoryQueryListener listener) {
		this.inventoryListener = listener;
	}

	public static IabManager getInstance() {
		return instance;
	}

	public void setSetupListener(BillingClient.SetupFinishedListener listener) {
		this.setupListener = listener;
	}

	public void setPurchaseListener(BillingClient.PurchaseFinishedListener listener) {
		this.purchaseListener = listener;
	}

	public void setup(final Context context, String base64Key, String keyPrefix, boolean debug) {
		// The key is the Base64 of the prefix, a space and the package name, so it differs for
		// each app package.
		billingKey = CryptoUtils.encodeBase64(keyPrefix + " " + context.getPackageName());
		helper = new BillingClient(context, base64Key);
		helper.enableDebug(debug);
		helper.startSetup(new BillingClient.SetupFinishedListener() {
			@Override public void onSetupFinished(IabResult result) {
				if(RemoteLogger.isActive()) {
					RemoteLogger.verbose(tag, "setup finished");
				}
				// On failure the setup listener still gets the result, but no receiver is
				// registered and no inventory query runs.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					// Response 3: billing unavailable
					if(result.getResponse() != 3) {
						PromptManager.getInstance().trackEvent("iab", "setup_failed",
								"iab_setup_failed=" + result.getMessage(), null);
					} else if (!PreferenceStore.getInstance().isAutoPlay(context)) {
						PreferenceStore.getInstance().setAutoPlay(context, true);
						PromptManager.getInstance().trackEvent("iab", "billing_unavailable",
								null, null);
					}
					if(setupListener != null) {
						setupListener.onSetupFinished(result);
					}
					return;
				}
				if(setupListener != null) {
					setupListener.onSetupFinished(result);
				}
				if(PreferenceStore.getInstance().isAutoPlay(context)) {
					PreferenceStore.getInstance().setAutoPlay(context, false);
					PromptManager.getInstance().trackEvent("iab", "billing_available",
							null, null);
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (helper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
                receiver = new PurchaseReceiver(receiverListener);
                // The receiver makes each purchase-update broadcast trigger a fresh inventory
                // query through receiverListener.
                context.registerReceiver(receiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
                try {
					helper.queryInventory(inventoryCallback);
				} catch (BillingClient.AsyncInProgressException e) {
					RemoteLogger.verbose(tag, "Error querying inventory. Another async operation in progress.");
				}
			}
		});
	}
	
	/**
	 * Nulls both fields, so callbacks arriving later find helper null and stop, and a second call
	 * does nothing.
	 */
	public void dispose(Context context) {
		if(receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
		if(helper != null) {
			helper.dispose();
			helper = null;
		}
	}
	
	/**
	 * Returns false when setup never ran or the manager was disposed.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Needs setup first, since helper is used without a null check. The billing key is passed as
	 * the developer payload, which matchesBillingKey checks later.
	 */
	public void launchPurchaseFlow(final Activity activity, String sku) {
		try {
			helper.launchPurchaseFlow(activity, sku, 12345, purchaseCallback, billingKey);
		} catch (BillingClient.AsyncInProgressException e) {
			RemoteLogger.verbose(tag, "Error launching purchase flow. Another async operation in progress.");
		}
	}
	
	public void queryInventory(BillingClient.InventoryQueryListener listener) {
		try {
			helper.queryInventory(listener);
		} catch (BillingClient.AsyncInProgressException e) {
			RemoteLogger.verbose(tag, "Error querying inventory. Another async operation in progress.");
		}
	}
	
	public void consume(Purchase asset, BillingClient.ConsumeFinishedListener listener) {
		try {
			helper.consume(asset, listener);
		} catch (BillingClient.AsyncInProgressException e) {
			RemoteLogger.verbose(tag, "Error consuming. Another async operation in progress.");
		}
	}

	/**
	 * True only when the purchase's payload equals the key derived in setup. Before setup,
	 * billingKey is null and this throws NullPointerException.
	 */
	boolean matchesBillingKey(Purchase p) {
		return this.billingKey.equals(p.getDeveloperPayload());
	}
	
	private PurchaseReceiver.PurchaseListener receiverListener = new PurchaseReceiver.PurchaseListener() {
		@Override
		public void onPurchasesUpdated() {
			// Purchases were updated. Query inventory again.
			try {
				helper.queryInventory(inventoryCallback);
			} catch (BillingClient.AsyncInProgressException e) {
				RemoteLogger.verbose(tag, "Error querying inventory. Another async operation in progress.");
			}
		}
	};

	// Listener that's called when we finish querying the items and subscriptions we own
	private BillingClient.InventoryQueryListener inventoryCallback = new BillingClient.InventoryQueryListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			if(RemoteLogger.isActive()) {
				RemoteLogger.verbose(tag, "" + result);
			}
			// Have we been disposed of in the meantime? If so, quit.
			if (helper == null) return;

			// Listeners are read when the callback runs, so one set after the query started still
			// receives the result.
			if(inventoryListener != null) {
				inventoryListener.onQueryInventoryFinished(result, inventory);
			}
		}
	};
	
	// Callback for when a purchase is finished
	private BillingClient.PurchaseFinishedListener purchaseCallback = new BillingClient.PurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if(RemoteLogger.isActive()) {
				RemoteLogger.verbose(tag, result + " " + purchase);
			}

			// Have we been disposed of in the meantime? If so, quit.
			if (helper == null) return;
			
			if(purchaseListener != null) {
				purchaseListener.onIabPurchaseFinished(result, purchase);
			}
		}
	};
	
}
