/*
 * Controls the activity's banner and interstitial ads and its in-app billing state. attach() must
 * run first: it finds the banner container, decides whether ads are allowed, and starts billing
 * setup with listeners. While that setup is pending, busy stays set. start() schedules retryTask
 * on the main handler. The task polls until busy clears, then shows a house banner or loads an
 * interstitial, and calls the finished callback. Purchase and inventory results set or clear the
 * premium flag and hide the banner. handleCommand reacts to COMMAND broadcasts, and the debug text
 * lines are updated only while their layout is shown.
 */
package com.evletor.rfm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.task.ClipCallback;

import com.evletor.android.rfm.R;
import com.evletor.rfm.ads.BannerAds;
import com.evletor.rfm.ads.ConnectionManager;
import com.evletor.rfm.ads.InterstitialLoader;
import com.evletor.rfm.iab.BillingClient;
import com.evletor.rfm.iab.IabManager;
import com.evletor.rfm.iab.IabResult;
import com.evletor.rfm.iab.Inventory;
import com.evletor.rfm.iab.Purchase;
import com.evletor.rfm.iab.SkuStateTracker;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.RemoteConfig;
import com.evletor.rfm.prompts.PromptManager;

class BannerController {

	/**
	 * Set by attach(); the view helpers dereference it and the container, so they fail before
	 * attach.
	 */
	private Activity activity;
	private ViewGroup bannerContainer;
	private ClipCallback finishedCallback;
	private InterstitialLoader fullscreenAds = new InterstitialLoader();
	private View bannerView;
	private View textLayout;
	/**
	 * True while billing setup or the first inventory query is pending. The setup-failure and
	 * inventory listeners clear it, and retryTask waits on it.
	 */
	private boolean busy;
	private boolean adsEnabled;
	/**
	 * Non-null only while a dialog is showing; the dismiss listener clears it so a later show
	 * builds a fresh dialog.
	 */
	private ProgressDialog progressDialog;

	private void setBannerVisible(boolean visa) {
		if (visa) {
			bannerContainer.setVisibility(View.VISIBLE);
		} else {
			bannerContainer.setVisibility(View.GONE);
		}
	}

	private void notifyFinished() {
		if (null != finishedCallback) finishedCallback.call();
	}

	// This retries the banner ad
	private final BackgroundTask retryTask = new BackgroundTask() {
		@Override
		protected void execute() {
			// Re-posts itself every second until billing finishes, so the ad decision sees the
			// final premium state.
			if (busy) {
				AppLauncher.getInstance().mainHandler.postDelayed(this, 1000);
			} else {
				if (adsEnabled && !SkuStateTracker.getInstance().isFlagSet("premium")) {
					setBannerVisible(true);

					bannerView = BannerAds.getInstance().getHouseView(activity, bannerContainer);
					// No house view is available, so try a full-screen ad instead.
					if (null == bannerView) {
						fullscreenAds.loadAd(activity, new InterstitialLoader.AdListener() {
							@Override
							public void onResult(InterstitialLoader.AdStatus result) {
								switch (result) {
								case LOADED:
									// Rechecked because a purchase may have completed while the ad
									// loaded.
									if (!SkuStateTracker.getInstance().isFlagSet("premium")) {
										showInterstitialIfDue();
									}
									break;
								case NO_FILL:
									bannerView = BannerAds.getInstance().getHouseView(activity, bannerContainer);
									break;
								}
								// Reached for every status, including ones the switch ignores, so
								// start's callback always fires once the load reports.
								notifyFinished();
							}
						});
					}
					else {
						notifyFinished();
					}
				} else {
					notifyFinished();
				}
			}
		}
	};

	// Private methods
	private void showInterstitialIfDue() {
		long period = RemoteConfig.getRemoteLong(RemoteConfig.RemoteKey.ad_full_period);
		// A period below 1 turns interstitials off entirely.
		if (1 > period) return;

		// Count the calls and show the interstitial once the period is reached
		int id = PreferenceStore.getInstance().getInterstitialCallCount(activity);
		PreferenceStore.getInstance().setInterstitialCallCount(activity, ++id);
		// The persisted counter must reach the period: with period 3, calls 1 and 2 return and
		// call 3 loads. The callback passed to load resets the counter to zero.
		if (period > id) return;

		ConnectionManager.getInstance().load(activity, new ConnectionManager.AdListener() {
			@Override
			public void onResult(ConnectionManager.AdStatus state) {
				switch (state) {
				case LOADED:
					// Show interstitial ad now
					if (ConnectionManager.getInstance().isReady()) {
						// Showing is delegated to whichever receiver handles the AD_INTERSTITIAL
						// command broadcast.
						LocalBroadcastManager.getInstance(activity).sendBroadcast(
								new Intent("com.evletor.android.rfm.COMMAND")
										.putExtra(IntentActions.UiEvent.getExtraName(), IntentActions.UiEvent.AD_INTERSTITIAL));
					}
					break;
				}
			}

		}, new ClipCallback() {
			@Override
			public boolean call(Object... params) {
				// Reset the interval counter
				PreferenceStore.getInstance().setInterstitialCallCount(activity, 0);
				return false;
			}
		});
	}

	private ProgressDialog.OnDismissListener onDismissListener = new ProgressDialog.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			progressDialog = null;
		}
	};

	void setProgressVisible(boolean visa) {
		if (visa) {
			// Idempotent: asking to show while a dialog exists does nothing.
			if (null == progressDialog) {
				// Create progress indicator
				progressDialog = new ProgressDialog(activity);
				progressDialog.setOnDismissListener(onDismissListener);
				progressDialog.show();
			}
		}
		else if (null != progressDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void setTextMain3(final String message) {
		if (null != textLayout) {
			AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
				@Override
				protected void execute() {
					// Rechecked inside the task because setTextVisible(false) may null the layout
					// before the post runs.
					TextView text = null == textLayout? null: (TextView) textLayout.findViewById(R.id.textMain3);
					if (null != text) text.setText(message);
				}
			});
		}
	}

	void refresh() {
		// Remove ad retry task
		AppLauncher.getInstance().mainHandler.removeCallbacks(retryTask);

		fullscreenAds.pause();
		// The return value replaces the stored view, keeping bannerView in step with the
		// container.
		bannerView = BannerAds.getInstance().removeHouseView(bannerContainer, bannerView);
	}

	private void showErrorDialog(final String message) {
		// Closes any progress dialog first so the alert is not hidden behind it.
		setProgressVisible(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(R.string.app_name);
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	void attach(Activity context) {
		activity = context;

		bannerContainer = (ViewGroup) activity.findViewById(
				RemoteConfig.isDebugOverride()? R.id.layoutBannerTop: R.id.layoutBannerBottom);
		adsEnabled = !RemoteConfig.isTestMode() && RemoteConfig.isProductionBuild();
		// The preference flag is the one this class sets after a valid premium purchase. When it
		// is on, the banner stays hidden.
		if (adsEnabled && !PreferenceStore.getInstance().isSpeakerOn(activity)) {
			// Show banner and interstitial
			setBannerVisible(true);

			InterstitialLoader.initialize(activity);
			fullscreenAds.loadBanner(activity, bannerContainer);
		}
		else {
			setBannerVisible(false);
		}

		setTextVisible(PreferenceStore.getInstance().isDebugTextShown(activity));

		String iabKey = RemoteConfig.getRemoteString(RemoteConfig.RemoteKey.license);
		String iabData = RemoteConfig.getRemoteString(RemoteConfig.RemoteKey.iab);
		// Billing starts only when both remote strings are non-empty; otherwise busy is false and
		// retryTask proceeds immediately.
		busy = !iabKey.isEmpty() && !iabData.isEmpty();
		if (busy) {
			IabManager.getInstance().setSetupListener(new BillingClient.SetupFinishedListener() {
				@Override
				public void onSetupFinished(IabResult result) {
					if (result.isFailure()) {
						setTextMain2(result.getMessage());
						// Clearing busy on failure keeps retryTask from polling forever; on
						// success it stays set until the inventory listener runs.
						busy = false;
					}
				}
			});

			// Inventory results decide the premium state
			IabManager.getInstance().setInventoryListener(new BillingClient.InventoryQueryListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					handleInventory(result, inventory);
					busy = false;
				}
			});

			IabManager.getInstance().setPurchaseListener(new BillingClient.PurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					handlePurchaseResult(result, purchase);
				}
			});

			// The listeners are registered above before setup so setup results reach them.
			IabManager.getInstance().setup(activity, iabKey, iabData, RemoteLogger.isActive());
		}
	}

	void detach() {
		fullscreenAds.removeBanner(bannerContainer);
		IabManager.getInstance().dispose(activity);
		// Clears premium flags so a later attach starts from a fresh billing state.
		SkuStateTracker.getInstance().clearFlags();
	}

	void setTextMain2(final String message) {
		if (null != textLayout) {
			AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
				@Override
				protected void execute() {
					TextView text = (TextView) textLayout.findViewById(R.id.textMain2);
					if (null != text) text.setText(message);
				}
			});
		}
	}

	ViewGroup getBannerContainer() {
		return bannerContainer;
	}

	void start(final ClipCallback callback) {
		finishedCallback = callback;
		// Resume ads
		fullscreenAds.resume();

		if (adsEnabled) {
			// Removing first ensures repeated start() calls leave a single pending retry, which
			// runs 2 s later.
			AppLauncher.getInstance().mainHandler.removeCallbacks(retryTask);
			AppLauncher.getInstance().mainHandler.postDelayed(retryTask, 2000);
		} else {
			notifyFinished();
		}

		setProgressVisible(false);
		// AppLauncher reports only once per launcher start, so repeated calls here are harmless.
		AppLauncher.getInstance().reportLaunch(activity);
	}

	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing request code
		if (requestCode == 12345) {
			return IabManager.getInstance().handleActivityResult(requestCode, resultCode, data);
		}
		else return false;
	}

	void handleCommand(final Intent request) {
		// A null action maps to "" because a String switch on null throws.
		final String action = null == request.getAction()? "": request.getAction();
		switch (action) {
		default:
			break;
		case "com.evletor.android.rfm.COMMAND":
			IntentActions.UiEvent event = IntentActions.UiEvent.fromIntent(request);
			// Events not listed here are ignored.
			switch (event) {
			case BILLING_CONSUME:
				setProgressVisible(true);
				IabManager.getInstance().queryInventory(new BillingClient.InventoryQueryListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if (result.isSuccess()) {
							// The SKU comes from the broadcast's "sku" extra; a missing purchase
							// falls through to the "No inventory" dialog.
							Purchase purchase = inventory.getPurchase(request.getStringExtra("sku"));
							if (null != purchase) {
								IabManager.getInstance().consume(purchase, new BillingClient.ConsumeFinishedListener() {
									@Override
									public void onConsumeFinished(Purchase purchase, IabResult result) {
										// The dialog shows the result of every consume attempt,
										// successful or not; the premium state is cleared only on
										// success.
										showErrorDialog("Consume: " + result + " " + purchase);
										if (result.isSuccess()) {
											SkuStateTracker.getInstance().setFlag(purchase.getSku(), false);
											PreferenceStore.getInstance().setSpeakerOn(activity, false);
										}
									}
								});
								return;
							}
						}
						showErrorDialog("No inventory: " + result);
					}
				});
				break;
			case BILLING_PURCHASE:
				setProgressVisible(true);
				// The progress dialog is hidden again in handlePurchaseResult.
				IabManager.getInstance().launchPurchaseFlow(activity, request.getStringExtra("sku"));
				break;
			case POWER_OFF:
				activity.finish();
				break;
			case PROGRESS_HIDE:
				setProgressVisible(false);
				break;
			case PROGRESS_SHOW:
				setProgressVisible(true);
				break;
			case TEST_MESSAGES:
				// Toggle on/off
				boolean visa = !PreferenceStore.getInstance().isDebugTextShown(activity);
				PreferenceStore.getInstance().setDebugTextShown(activity, visa);
				setTextVisible(visa);
				break;
			}
			break;
		}
	}

	private void handlePurchaseResult(IabResult result, Purchase purchase) {
		setProgressVisible(false);
		// Concatenating with "" prints "null" for a missing purchase instead of throwing.
		setTextMain3("" + purchase);
		setTextMain2(result.getMessage());

		if (result.isFailure()) {
			// Handle error
			PromptManager.getInstance().trackEvent("iab", "fail_bill", "iab_fail_bill=" + result.getMessage(), null);
		}
		else {
			String sku = purchase.getSku();
			// Only the "premium" SKU changes state here; other successful purchases just update
			// the debug text.
			if (sku.equals("premium")) {
				if (SkuStateTracker.getInstance().handlePurchaseResult(activity, purchase, sku, true)) {
					PreferenceStore.getInstance().setSpeakerOn(activity, true);
					// The banner change is posted to the main handler so the view update runs on
					// the main thread.
					AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
						@Override
						protected void execute() {
							setBannerVisible(false);
						}
					});
					LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.evletor.android.rfm.COMMAND")
							.putExtra(IntentActions.UiEvent.getExtraName(), IntentActions.UiEvent.AD_INTERSTITIAL));
				}
			}
		}
	}

	private void handleInventory(IabResult result, Inventory inventory) {
		// On any failure the premium state is left unchanged; only the debug text and a fail_data
		// event record it.
		if (null == result || result.isFailure() || null == inventory) {
			setTextMain3("");
			if (null == result) {
				setTextMain2("null_result");
				PromptManager.getInstance().trackEvent("iab", "fail_data", "iab_fail_data=result_null", null);
			}
			else {
				setTextMain2(result.getMessage());
				PromptManager.getInstance().trackEvent("iab", "fail_data", "iab_fail_data=" + result.getMessage(), null);
			}
		}
		else {
			// The purchase may be null; the tracker decides validity with the final argument
			// false, unlike the purchase path.
			Purchase purchase = inventory.getPurchase("premium");
			setTextMain2(result.getMessage());
			setTextMain3("" + purchase);
			if (SkuStateTracker.getInstance().handlePurchaseResult(activity, purchase, "premium", false)) {
				PreferenceStore.getInstance().setSpeakerOn(activity, true);
				AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
					@Override
					protected void execute() {
						setBannerVisible(false);
					}
				});
			}
			else if (PreferenceStore.getInstance().isSpeakerOn(activity)) {
				// The stored flag was on but the inventory no longer confirms it, so it counts as
				// a refund.
				PromptManager.getInstance().trackEvent("iab", "refund", null, null);
				// Premium was saved but the purchase is no longer valid: remove premium status
				SkuStateTracker.getInstance().setFlag("premium", false);
				PreferenceStore.getInstance().setSpeakerOn(activity, false);
			}
		}
	}

	void setTextVisible(boolean visa) {
		// Only active when remote logging is on. A null textLayout means hidden, and the
		// setTextMain helpers then do nothing.
		if (RemoteLogger.isActive()) {
			if (visa) {
				if (null == textLayout) {
					textLayout = activity.findViewById(R.id.layoutTextMain);
					textLayout.setVisibility(View.VISIBLE);
				}
			} else if (null != textLayout) {
				textLayout.setVisibility(View.GONE);
				textLayout = null;
			}
		}
	}

	void setTextMain1(final String message) {
		if (null != textLayout) {
			AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
				@Override
				protected void execute() {
					TextView text = (TextView) textLayout.findViewById(R.id.textMain1);
					if (null != text) text.setText(message);
				}
			});
		}
	}
}
