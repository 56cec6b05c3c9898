/*
 * Shows the server's address, port, lock state and logo in a dialog, and lets the user change each
 * of them. refreshState reads the LocalHost notifier and the stored password hash to set the
 * address text, port text, lock icon and error icon. It runs once from the constructor and again
 * after the port or lock dialog closes. Tapping the logo either opens an ACTION_PICK image picker,
 * whose result arrives in onActivityResult and is loaded by loadLogo, or, when a custom logo is
 * set, runs saveLogo. Both logo paths work on a worker thread and post their UI changes to the
 * main handler.
 */
package com.evletor.rfm.view.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.MainController;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.server.LocalHost;
import com.evletor.rfm.server.StorageDocRoot;

import app.image.loader.BitmapUtils;
import app.logging.RemoteLogger;
import app.util.RepeatTimer;
import lib.common.widget.ProgressIndicator;
import app.task.BackgroundTask;

import java.io.File;
import java.io.IOException;

public class ServerDialog extends EventDialog {
	private final TextView addressText;
	private final TextView actionText;
	private final ImageView errorIcon;
	private final ImageView lockIcon;
	// UI Elements
	private final ImageView logoImage;
	/**
	 * Ticks every 1000 ms; refreshState starts it only in the failed state, and every other branch
	 * of refreshState stops it, as does stopTimer.
	 */
	private final RepeatTimer colorTimer;
	private final ProgressIndicator progressIndicator;

	public ServerDialog(final Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_server);

		progressIndicator = new ProgressIndicator(findViewById(R.id.jsLayoutProgress), true);

		addressText = (TextView) findViewById(R.id.text1);

		actionText = (TextView) findViewById(R.id.text2);

		errorIcon = (ImageView) findViewById(R.id.imageMenuServerError);

		logoImage = (ImageView) findViewById(R.id.image1);
		logoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When a custom logo is set, the tap runs saveLogo; otherwise it opens the image
				// picker.
				if (SettingsManager.getInstance().isCustomLogoSet(context)) {
					saveLogo();
				} else {
					Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
					// A null resolveActivity result means no picker can handle the intent, so the
					// tap does nothing and the progress indicator stays hidden.
					if (intent.resolveActivity(context.getPackageManager()) != null) {
						// Shown before launch; it is hidden again by onActivityResult on a
						// cancelled result, or at the end of loadLogo's worker.
						progressIndicator.show();
						// The context must be a MainActivity here; request code 100 is the only
						// code onActivityResult accepts.
						try {
							((MainActivity) context).startActivityForResult(intent, 100);
						} catch (ActivityNotFoundException e) {
							RemoteLogger.warn("DialogServer", e);
							// Undoes the show above, since no result will arrive.
							progressIndicator.hide();
						}
					}
				}
			}
		});

		// Restores the previously saved /logo.png under the storage doc root when the custom-logo
		// flag is on.
		if (SettingsManager.getInstance().isCustomLogoSet(context)) {
			BitmapUtils.setBitmapFromFile(context, logoImage, StorageDocRoot.docFile(context, "/logo.png"), 0, 0, false, null);
		}

		TextView serverLabel = (TextView) findViewById(R.id.text3);
		// The label opens the welcome-text dialog and is rewritten from SettingsManager when that
		// dialog closes.
		serverLabel.setOnClickListener(new ServerInfoClickListener(this, context, serverLabel));
		serverLabel.setText(SettingsManager.getInstance().getWelcomeText(context));

		lockIcon = (ImageView) findViewById(R.id.image2);

		actionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PortDialog dialog = new PortDialog(context);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// With random port enabled the typed port is not stored; the notifier's
						// failed state is reset either way before refreshState reads isFailed
						// again.
						if (!PreferenceStore.getInstance().isRandomPortEnabled(context)) {
							PreferenceStore.getInstance().setPortNumber(context, dialog.getPort());
						}
						MainController.getInstance().getNotifier().resetFailed();
						refreshState();
					}
				});
				dialog.show();
			}
		});

		lockIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final LockDialog dialog = new LockDialog(context);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// The password is saved before refreshState reads the hash, so the lock
						// icon reflects the new password.
						dialog.savePassword();
						refreshState();
					}
				});
				dialog.show();
			}
		});

		colorTimer = new RepeatTimer(1000L, new RepeatTimer.TimerListener() {
			@Override
			public void onTick() {
				actionText.setTextColor(ThemeColors.getInstance().whiteAlphaMedium);
			}

			@Override
			public void onFinish() {
				actionText.setTextColor(ThemeColors.getInstance().whiteAlphaMedium);
			}
		});

		refreshState();
		refreshColor();
	}

	/**
	 * Applies one of five states: no IP address, server open, no password, failed, or idle
	 * with a password. Order matters: an open server never shows the error icon.
	 */
	private void refreshState() {
		final LocalHost notifier = MainController.getInstance().getNotifier();
		final String ipAddress = notifier.getIpAddress(getContext());

		// A null address takes precedence over every other state, including an open server.
		if (ipAddress == null) {
			// no IP address
			addressText.setText(R.string.ip_zero);
			actionText.setEnabled(true);
			actionText.setTextColor(ThemeColors.getInstance().backgroundWhite);
			actionText.setText(notifier.getPortText(getContext()));
			errorIcon.setVisibility(View.GONE);
			lockIcon.setEnabled(true);

			// An empty password shows the open-lock icon.
			if (PreferenceStore.getInstance().getPasswordHash(getContext()).isEmpty()) {
				lockIcon.setImageResource(R.drawable.ic_icon_lock_open_w);
			} else {
				lockIcon.setImageResource(R.drawable.ic_icon_lock_w);
			}
			colorTimer.stop();
			return;
		}

		// have IP address
		addressText.setText(ipAddress);
		// An open server disables both the port and lock controls, so neither can be changed while
		// it runs.
		if (notifier.isOpen()) {
			actionText.setEnabled(false);
			actionText.setTextColor(ThemeColors.getInstance().whiteAlphaMedium);
			actionText.setText(notifier.getPortText(getContext()));
			errorIcon.setVisibility(View.GONE);
			lockIcon.setEnabled(false);
			lockIcon.setImageResource(R.drawable.ic_icon_lock_wi);
			colorTimer.stop();
			return;
		}
		// not open
		actionText.setEnabled(true);
		actionText.setTextColor(ThemeColors.getInstance().backgroundWhite);
		actionText.setText(notifier.getPortText(getContext()));
		lockIcon.setEnabled(true);

		if (PreferenceStore.getInstance().getPasswordHash(getContext()).isEmpty()) {
			errorIcon.setVisibility(View.GONE);
			lockIcon.setImageResource(R.drawable.ic_icon_lock_open_w);
			colorTimer.stop();
			return;
		}
		// Failure is checked only once a password is set, so a failure with an empty password
		// shows no error.
		if (notifier.isFailed()) {
			// show error icon
			errorIcon.setVisibility(View.VISIBLE);
			lockIcon.setImageResource(R.drawable.ic_icon_lock_w);
			// This error state is the only branch that starts colorTimer.
			colorTimer.start();
			return;
		}
		// not open, have library but not failed
		errorIcon.setVisibility(View.GONE);
		lockIcon.setImageResource(R.drawable.ic_icon_lock_w);
		colorTimer.stop();
	}

	private void showWriteError() {
		// Posting to the main handler lets the worker threads in saveLogo and loadLogo call this.
		AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
			@Override
			protected void execute() {
				Toast toast = Toast.makeText(getContext(), R.string.write_fail_reason_cannot_write, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	private void saveLogo() {
		// The copy runs on a worker thread; the finally block posts the hide whether or not the
		// copy throws.
		progressIndicator.show();
		new Thread(new BackgroundTask() {
			@Override
			protected void execute() {
				try {
					File target = StorageDocRoot.getInstance().copyLogo(getContext(), false);
					final Uri uri = Uri.fromFile(target);
					final Bitmap bitmap = BitmapUtils.fetchBitmap(getContext(), uri, -1, -1);
					BitmapUtils.setBitmap(logoImage, bitmap, AppLauncher.getInstance().mainHandler);
					// Clearing the flag means the next tap on the logo opens the picker instead of
					// calling saveLogo again.
					SettingsManager.getInstance().setCustomLogoSet(ServerDialog.this.getContext(), false);
					if (RemoteLogger.isActive()) {
						RemoteLogger.verbose("DialogServer", "bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + " uri=" + uri + " file=" + target + " " + target.length());
					}
				} catch (IOException e) {
					RemoteLogger.error("DialogServer", e);
					// An IOException from the copy or fetch is logged and shown as the
					// write-failure toast.
					showWriteError();
				} finally {
					AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
						@Override
						protected void execute() {
							progressIndicator.hide();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Ignores any request code other than 100; a non-OK result only hides the progress indicator.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 100) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			loadLogo(data.getData());
		} else {
			progressIndicator.hide();
		}
	}

	/**
	 * Stops colorTimer regardless of which state refreshState last applied.
	 */
	public void stopTimer() {
		colorTimer.stop();
	}

	@Override
	public void refreshColor() {
		// Paints the root layout with the theme's current primary color; the constructor calls
		// this once.
		findViewById(R.id.layout).setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(getContext()));
	}

	private void loadLogo(final Uri uri) {
		// A null picker result shows the write-failure toast without starting a worker.
		if (uri == null) {
			showWriteError();
			return;
		}
		new Thread(new BackgroundTask() {
			@Override
			protected void execute() {
				boolean failed = false;
				try {
					// The picked image is loaded as a thumbnail requested at 480 by 480, then
					// shown and saved.
					final Bitmap bitmap = BitmapUtils.loadThumbnail(getContext(), uri, 480, 480);
					if (bitmap != null) {
						BitmapUtils.setBitmap(logoImage, bitmap, AppLauncher.getInstance().mainHandler);
						File target = StorageDocRoot.docFile(getContext(), "/logo.png");
						// The bitmap is shown before it is written to /logo.png, and the
						// custom-logo flag is set only after saveBitmap returns without throwing.
						BitmapUtils.saveBitmap(target, bitmap);
						SettingsManager.getInstance().setCustomLogoSet(ServerDialog.this.getContext(), true);
						if (RemoteLogger.isActive()) {
							RemoteLogger.verbose("DialogServer", "bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + " uri=" + uri + " file=" + target + " " + target.length());
						}
					} else {
						// A null thumbnail counts as a failure, the same as an IOException.
						failed = true;
					}
				} catch (IOException e) {
					RemoteLogger.error("DialogServer", e);
					failed = true;
				} finally {
					AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
						@Override
						protected void execute() {
							progressIndicator.hide();
						}
					});
				}
				// The toast is posted after finally has posted the hide, so the main handler runs
				// the hide first.
				if (failed) {
					showWriteError();
				}
			}
		}).start();
	}
}
