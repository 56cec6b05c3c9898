/*
 * Remembers, per SKU, whether a purchase was confirmed, and judges purchase results against one
 * required SKU, reporting outcomes as PromptManager events.
 */
package com.evletor.rfm.iab;

import android.content.Context;
import android.util.Log;

import app.logging.AppInfo;
import app.logging.RemoteLogger;
import app.usage.UsageTracker;
import com.evletor.rfm.prompts.PromptManager;

import java.util.HashMap;
import java.util.Map;

public class SkuStateTracker {
	
	private static SkuStateTracker instance = new SkuStateTracker();
	/**
	 * A set flag stores the key itself and a cleared flag stores the empty string. isFlagSet is
	 * therefore true only for keys explicitly set to true, and unknown keys yield null and read as
	 * false.
	 */
	private final Map<String, String> flags = new HashMap<String, String>();
	
	private SkuStateTracker() {}
	
	public static SkuStateTracker getInstance() {
		return instance;
	}

	public void clearFlags() {
		flags.clear();
	}

	public boolean isFlagSet(String sku) {
		return sku.equals(flags.get(sku));
	}

	public void setFlag(String key, boolean set) {
		flags.put(key, set ? key : "");
	}
	
	/**
	 * Returns true and sets the flag whenever the purchase is for the required SKU, even if its
	 * payload fails the billing-key check. A null or foreign purchase clears the flag and returns
	 * false.
	 */
	public boolean handlePurchaseResult(Context context, Purchase p, String required, boolean playConfirm) {
		if(RemoteLogger.isActive()) {
			Log.v(AppInfo.getLogTag(), "iab: " + playConfirm + " " + p);
		}
		if(p == null) {
			setFlag(required, false);
			return false;
		}
		if(!required.equals(p.getSku())) { // not our product
			setFlag(required, false);
			// Log "sku".
			PromptManager.getInstance().trackEvent("sku", "unknown",
					"sku_unknown=" + p.getSku(), null);
			return false;
		}
		setFlag(required, true);
		// With playConfirm, the key check only chooses which event is sent. Without it, a match
		// clears the usage counter and a mismatch increments it.
		if(playConfirm) {
			if(IabManager.getInstance().matchesBillingKey(p)) {
				PromptManager.getInstance().trackEvent(
						"bill", required, null, null);
			} else {
				PromptManager.getInstance().trackEvent(
						"sku", "bad_bill", null, null);
			}
		} else {
			// Resets the counter on success, otherwise increments.
			if(IabManager.getInstance().matchesBillingKey(p)) {
				final long oldValue = UsageTracker.getInstance().getCount(context,
						"v0D007");
				// The reset and its event happen only when the counter is above zero; for example,
				// a count of 2 is reset and reported as sku_clear=2.
				if(0L < oldValue) {
					UsageTracker.getInstance().resetCount(context,
							"v0D007");
					// Log "sku".
					PromptManager.getInstance().trackEvent("sku", "clear",
							"sku_clear=" + oldValue, null);
				}
			} else {
				UsageTracker.getInstance().incrementCount(context,
						"v0D007", null);
				// Log "sku".
				PromptManager.getInstance().trackEvent("sku", "bad_data", null, null);
			}
		}
		return true;
	}

}
