/*
 * Builds a developer test dialog at runtime: each control is a TextView made by addButton and
 * appended to one layout, and most of them flip static flags in IntentActions, send local
 * broadcasts, or open DebugDialog views of stored records. Media deletion, setup, cache release
 * and file writing run on new threads, and their results come back through the handler, which
 * belongs to the thread that built the dialog. The web button drives a LocalHttpServer whose
 * ServerListener posts status updates through the same handler. setSource supplies the
 * StorageFragment that the message button uses.
 */
package com.evletor.rfm.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.media.MediaScanner;
import com.evletor.rfm.MainController;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.item.BitmapCache;
import com.evletor.rfm.item.FavoriteManager;
import com.evletor.rfm.item.FavoriteTable;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.ScanIndex;
import com.evletor.rfm.item.ScanRecord;
import com.evletor.rfm.item.ShareRecord;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.iab.SkuStateTracker;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.server.RequestHandler;
import com.evletor.rfm.view.storage.StorageFragment;
import app.http.LocalHttpServer;
import app.logging.AppInfo;
import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.usage.UsageRecord;
import app.usage.UsageTracker;
import app.util.FileUtils;
import app.util.ScreenUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class TestDialog extends Dialog {
	
	/**
	 * Null until setSource is called; while it is null the message button ignores taps.
	 */
	private StorageFragment source;
	/**
	 * Null before the first start and after a stop; toggleServer creates and replaces it.
	 */
	private LocalHttpServer server;

	/**
	 * Created in the field initializer, so it is bound to the looper of the thread running the
	 * constructor; worker threads and server callbacks post their UI updates here.
	 */
	final Handler handler = new Handler();

	public TestDialog(final Context context) {
		super(context);

		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_test);
		PromptManager.getInstance().trackEvent("dialog", "test", null, null);
		// Every control is appended to this group in call order, so the on-screen order matches
		// the sequence below.
		final ViewGroup layout = (ViewGroup) findViewById(R.id.layout);

		// Only this label uses wrapped height, so the appended configuration dump can make it
		// grow; the locale buttons later replace its text.
		final TextView text = addButton(context, layout, LocaleManager.getInstance().getString(R.string.app_name) + " 1", true);
		final Configuration config = context.getResources().getConfiguration();
		// Appends the Configuration's toString, which shows the locale and screen values in effect
		// when the dialog opened.
		text.append("\n" + config);

		// Each locale button is labelled with Locale.toString, e.g. "en" here, "zh" for CHINESE
		// and "zh_CN" for SIMPLIFIED_CHINESE.
		addLocaleButton(context, layout, Locale.ENGLISH, text);
		addLocaleButton(context, layout, Locale.GERMAN, text);
		addLocaleButton(context, layout, new Locale("es"), text);
		addLocaleButton(context, layout, Locale.FRENCH, text);
		addLocaleButton(context, layout, Locale.ITALIAN, text);
		addLocaleButton(context, layout, Locale.JAPANESE, text);
		addLocaleButton(context, layout, Locale.KOREAN, text);
		addLocaleButton(context, layout, new Locale("pt"), text);
		addLocaleButton(context, layout, new Locale("ru"), text);
		addLocaleButton(context, layout, Locale.CHINESE, text);
		addLocaleButton(context, layout, Locale.SIMPLIFIED_CHINESE, text);

		addButton(context, layout, "Toggle Messages").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Sent through LocalBroadcastManager, so only receivers registered in this process
				// for the COMMAND action get it.
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.android.rfm.COMMAND")
						.putExtra(IntentActions.UiEvent.getExtraName(), IntentActions.UiEvent.TEST_MESSAGES));
			}
		});

		// Consume
		final boolean purchased = SkuStateTracker.getInstance().isFlagSet("premium");
		// The flag is read once, while the dialog is built; the consume button does not appear or
		// vanish if the flag changes while the dialog is open.
		if (purchased) {
			final TextView view = addButton(context, layout, null);
			view.setText(R.string.consume);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Asks for confirmation first; only the positive button sends the consume
					// command and then closes this test dialog.
					final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setIcon(R.mipmap.ic_launcher);
					builder.setTitle(R.string.app_name);
					builder.setPositiveButton(R.string.consume, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// The sku extra is "premium", the same flag checked above.
							LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
									new Intent("com.evletor.android.rfm.COMMAND")
											.putExtra(IntentActions.UiEvent.getExtraName(), IntentActions.UiEvent.BILLING_CONSUME)
											.putExtra("sku", "premium")
							);
							dismiss();
						}
					});
					builder.create().show();
				}
			});
		}

		// Orientation
		final TextView orientation = addButton(context, layout, "orientation");
		// Built but hidden; its handler casts the context to Activity, so it needs the dialog to
		// be created with an Activity context.
		orientation.setVisibility(View.GONE);
		orientation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				ScreenUtils.invertCurrentOrientation((Activity) context);
			}
		});

		// Message
		final TextView message = addButton(context, layout, "message");
		message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Creates a new stamp from the source's stamp source and applies it to the
				// source's stamp target.
				if (source != null) {
					final String stampNew = source.getStampSource().createStamp();
					source.getStampTarget().applyStamp(stampNew);
				}
			}
		});

		// Web button
		final TextView button = addButton(context, layout, null);
		// Hidden; it still gets its first label, which is "localhost" because no server exists
		// yet.
		button.setVisibility(View.GONE);
		updateServerStatus(button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleServer(button);
			}
		});

		// Encode switch
		final TextView encodeButton = addButton(context, layout, IntentActions.decodeEnabled ? "Encode ON" : "Encode OFF");
		encodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is static and outlives this dialog, which is why every label here is
				// read back from the flag when the dialog is built.
				IntentActions.decodeEnabled = !IntentActions.decodeEnabled;
				encodeButton.setText(IntentActions.decodeEnabled ? "Encode ON" : "Encode OFF");
			}
		});

		// Web button
		final TextView debuggerButton = addButton(context, layout, IntentActions.playing ? "Debug Web ON" : "Debug Web OFF");
		debuggerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentActions.playing = !IntentActions.playing;
				debuggerButton.setText(IntentActions.playing ? "Debug Web ON" : "Debug Web OFF");
			}
		});

		// Web button
		final TextView serverButton = addButton(context, layout, IntentActions.serverRunning ? "Test Web ON" : "Test Web OFF");
		serverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentActions.serverRunning = !IntentActions.serverRunning;
				serverButton.setText(IntentActions.serverRunning ? "Test Web ON" : "Test Web OFF");
			}
		});

		final TextView infoButton = addButton(context, layout, IntentActions.loggingEnabled ? "Test Info45 ON" : "Test Info45 OFF");
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentActions.loggingEnabled = !IntentActions.loggingEnabled;
				infoButton.setText(IntentActions.loggingEnabled ? "Test Info45 ON" : "Test Info45 OFF");
			}
		});

		// Dialog
		addButton(context, layout, "Debug Dialog").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final DebugDialog dialog = new DebugDialog(context);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(final DialogInterface dialog) {
					}
				});
				dialog.show();
			}
		});

		// DB button
		addButton(context, layout, "DB").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Shows the dialog first and then fills its text view on the UI thread with scans,
				// favorites, shares and usage records, logging each one verbosely as well.
				final DebugDialog dialog = new DebugDialog(context);
				dialog.show();
				final TextView text = dialog.getTextView();
				text.append("\nScans");
				for (final ScanRecord record : ScanIndex.getInstance().loadAll(context)) {
					text.append("\n" + record);
					RemoteLogger.verbose("DialogTest", record + "");
				}
				{
					text.append("\n\nFavorites");
					final List<FavoriteTable> list = FavoriteManager.getInstance().getFavorites(context, true, true, null);
					for (final FavoriteTable record : list) {
						text.append("\n" + record);
						RemoteLogger.verbose("DialogTest", record + "");
					}
				}
				{
					text.append("\n\nShares");
					final List<ShareRecord> list = ShareRepository.getInstance().listRecords(context, true, true, null);
					for (final ShareRecord record : list) {
						text.append("\n" + record);
						RemoteLogger.verbose("DialogTest", record + "");
					}
				}
				{
					text.append("\n\nAnalyses");
					final List<UsageRecord> list = UsageTracker.getInstance().loadAll(context);
					for (final UsageRecord record : list) {
						text.append("\n" + record);
						RemoteLogger.verbose("DialogTest", record + "");
					}
				}
			}
		});

		// Reset button
		final TextView rescanButton = addButton(context, layout, "Reset Scan DB");
		// Hidden; once made visible, a tap labels it "Resetting", deletes every media row on a new
		// thread, then posts "Resetting Done" back.
		rescanButton.setVisibility(View.GONE);
		rescanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				rescanButton.setText("Resetting");
				// deleteAllMedia runs off the UI thread; only the text change returns through the
				// handler, because the view must be changed on its own thread.
				new Thread(new BackgroundTask() {
					@Override
					protected void execute() {
						deleteAllMedia();
						handler.post(new BackgroundTask() {
							@Override
							protected void execute() {
								rescanButton.setText("Resetting Done");
							}
						});
					}
				}).start();
			}
		});

		// Make a file
		final TextView filesButton = addButton(context, layout, "Make a file");
		// Hidden; once made visible, a tap writes TestFiles/test.txt on a new thread and prints
		// any IOException.
		filesButton.setVisibility(View.GONE);
		filesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				new Thread(new BackgroundTask() {
					@Override
					protected void execute() {
						try {
							writeTestFile();
						} catch (IOException x) {
							x.printStackTrace();
						}
					}
				}).start();
			}
		});

		// Analytics switch
		final TextView addButton = addButton(context, layout, "Analytics " + IntentActions.adsEnabled);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				IntentActions.adsEnabled = !IntentActions.adsEnabled;
				addButton.setText("Analytics " + IntentActions.adsEnabled);
			}
		});

		// Setup button
		final TextView setupButton = addButton(context, layout, "setUp");
		setupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The label changes at once, and changes to "Setting Done" only when the scan
				// listener reports onScanEnd; the other progress callbacks do nothing.
				setupButton.setText("Setting Up");
				new Thread(new BackgroundTask() {
					@Override
					protected void execute() {
						MainController.getInstance().setup(context, false, true, new MediaScanner.ScanProgressListener() {
							@Override
							public void onScanStart() {
							}

							@Override
							public void onScanCount(final int count) {
							}

							@Override
							public void onFileScanned(final int saved, final int count, final String filename, final Uri uri) {
							}

							@Override
							public void onScanEnd() {
								// Posting here keeps the label change on the handler's thread,
								// whichever thread setup uses to call the listener.
								handler.post(new BackgroundTask() {
									@Override
									protected void execute() {
										setupButton.setText("Setting Done");
									}
								});
							}
						}, handler);
					}
				}).start();
			}
		});

		// Clear Cache button
		final TextView clearButton = addButton(context, layout, "Clear Cache");
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The bitmap cache is released on a new thread, and completion is reported through
				// the handler.
				clearButton.setText("Clear Cache ...");
				new Thread(new BackgroundTask() {
					@Override
					protected void execute() {
						BitmapCache.getInstance().release();
						handler.post(new BackgroundTask() {
							@Override
							protected void execute() {
								clearButton.setText("Clear Cache Done");
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Reads the live server state: a running server shows "open " followed by its bound local
	 * port, and a null or stopped server shows "localhost". It sets view text, so it must run on
	 * the handler's thread.
	 */
	final void updateServerStatus(final TextView button) {
		if (server != null && server.isRunning()) {
			button.setText("open " + server.getServerSocket().getLocalPort());
		}
		else {
			button.setText("localhost");
		}
	}

	public void setSource(final StorageFragment source) {
		this.source = source;
	}

	private TextView addButton(final Context context, final ViewGroup layout, final String title) {
		return addButton(context, layout, title, false);
	}

	/**
	 * Creates a centered TextView with a fixed width and equal margins on all four sides; its
	 * height is fixed unless wrapped is set, in which case it grows with its content. A null title
	 * leaves the text empty so the caller can set it, for example from a string resource.
	 */
	private TextView addButton(final Context context, final ViewGroup layout, final String title, final boolean wrapped) {
		final TextView button = new TextView(context);
		if (title != null) {
			button.setText(title);
		}
		button.setGravity(Gravity.CENTER);
		final Resources res = context.getResources();
		final int width = res.getDimensionPixelSize(R.dimen.test_width);
		final int margin = res.getDimensionPixelSize(R.dimen.base_margin);
		final int height = wrapped ? ViewGroup.LayoutParams.WRAP_CONTENT : res.getDimensionPixelSize(R.dimen.test_height);
		final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
		params.setMargins(margin, margin, margin, margin);
		button.setLayoutParams(params);

		// Appending here decides the on-screen order; the caller gets the same instance back to
		// attach listeners.
		layout.addView(button);

		return button;
	}

	private void deleteAllMedia() {
		final Cursor cursor = MediaScanner.FileStore.queryAll(getContext());
		// A null cursor means there are no rows to walk, so nothing is deleted.
		if (cursor != null) {
			try {
				// moveToFirst is false on an empty result, which skips the loop; otherwise the
				// do-while visits each row once.
				if (cursor.moveToFirst()) {
					do {
						final long id = MediaScanner.getLongColumn(cursor, MediaStore.Files.FileColumns._ID);
						final Uri uri = MediaScanner.FileStore.uriForId(id);
						// Each row's _ID becomes a content Uri, and the rows are deleted one at a
						// time with no selection arguments.
						MediaScanner.deleteMedia(getContext(), uri, null, null);
					} while (cursor.moveToNext());
				}
			} finally {
				// Closing in finally frees the cursor even if a delete throws.
				cursor.close();
			}
		}
	}

	private void addLocaleButton(final Context context, final ViewGroup layout, final Locale locale, final TextView text) {
		addButton(context, layout, locale.toString()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				applyLocale(locale, text);
			}
		});
	}

	/**
	 * Switches the app locale through LocaleManager, sets the top label to app_name in the new
	 * locale, then broadcasts UPDATE_COLOR on the color event action to listeners in this process.
	 */
	private void applyLocale(final Locale locale, final TextView text) {
		final LocaleManager manager = LocaleManager.getInstance();
		manager.setLocale(getContext(), locale);

		text.setText(manager.getString(R.string.app_name));
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.android.rfm.COLOR_EVENT")
				.putExtra(IntentActions.ColorUpdateAction.getExtraName(), IntentActions.ColorUpdateAction.UPDATE_COLOR));
	}

	private void toggleServer(final TextView button) {
		// Starts a new server when none exists or the last one is no longer running; otherwise
		// stops it and clears the field.
		if (server == null || !server.isRunning()) {
			// The listener holds this dialog and the button, so the label changes to the port only
			// when the server reports listening; nothing changes it here at start.
			final LocalHttpServer.ServerCallback callback = new ServerListener(TestDialog.this, button);
			server = new LocalHttpServer(getContext(), true, 55555, 0, 10 * 1000, callback);
			// The server name is "rfm" followed by the app's version name.
			server.setServerName("rfm" + AppInfo.getVersionName());
			server.addHandler(null, new RequestHandler(getContext(), null));
			server.start();
		}
		else {
			try {
				if (server != null) {
					server.stop();
					// Clearing the field makes the next tap build a new server instead of reusing
					// the stopped one.
					server = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// No listener callback updates the label on stop, so the status is refreshed directly
			// here.
			updateServerStatus(button);
		}
	}

	private void writeTestFile() throws IOException {
		// Creates TestFiles under the external storage dir if it is missing; if mkdir fails the
		// method returns without writing.
		final File dir = new File(FileUtils.externalStorageDir, "TestFiles");
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				return;
			}
		}

		final File file = new File(dir, "test.txt");

		// FileWriter replaces any existing test.txt, so after each run the file holds one line:
		// the current time in milliseconds, a space, and the file's path.
		final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		final String line = System.currentTimeMillis() + " " + file;
		writer.write(line);
		writer.flush();
		writer.close();
	}
}
