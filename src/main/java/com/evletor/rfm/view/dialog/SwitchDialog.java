/*
 * Sends an incoming media intent either straight to PlayerActivity or, in developer mode for http
 * and https links, to a choice between replaying the link and saving it through DownloadService.
 * For that choice the constructor builds a Download, wires the controls and starts a DownloadTask
 * on a worker thread. When that task succeeds, FinishTask calls prepareItem on the main thread to
 * fill in the file name and target folder. isDownloadMode, set by the two select images, drives
 * updateViews and the icon helpers. The listeners change the captured Download in place until OK
 * sends it off.
 */
package com.evletor.rfm.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.DownloadService;
import com.evletor.rfm.PlayerActivity;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.download.Download;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.prompts.PromptManager;
import app.logging.RemoteLogger;
import app.util.DeviceInfo;
import android.app.ProgressDialog;

public class SwitchDialog extends Dialog {
	/**
	 * Static and shared by every instance; when true the constructor replaces the intent with a
	 * fixed audio/mp4 link, DownloadTask skips the download, and the content type is set to
	 * audio/mp4.
	 */
	static boolean forceAudio = false;
	/**
	 * Per-instance log tag; the hex hash code keeps lines from separate dialogs apart.
	 */
	private final String tag = "DialogSwitch@" + Integer.toHexString
			(hashCode());
	private ImageView selectDownloadView;
	private ImageView selectReplayView;
	private TextView titleText;
	private EditText nameEditText;
	private ImageView mediaIcon;
	private ImageView downloadIcon;
	private ImageView wifiIcon;
	private ImageView cellIcon;
	/**
	 * Starts false, so the dialog opens in replay mode; true routes OK to startDownload.
	 */
	private boolean isDownloadMode;
	/**
	 * Set by dismiss(). The constructor may close the dialog before the host shows it, which
	 * Dialog ignores, so show() closes it again at once and the host's dismiss listener runs.
	 */
	private boolean dismissed;
	
	public SwitchDialog(final Context context, final Intent intent) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_switch);
		
		if (forceAudio) {
			intent.setDataAndType(Uri.parse("http://a.b/c.d"), "audio/mp4");
		}
		
		if (RemoteLogger.isActive()) {
			RemoteLogger.verbose(tag, "download: " + intent);
		}
		
		// With no data there is nothing to play or download, so the event is tracked and the
		// dialog closes before any control is wired.
		if (intent.getData() == null) {
			PromptManager.getInstance().trackEvent("cloud", "null", null, null);
			dismiss();
			return;
		}
		
		// Outside developer mode, and in developer mode for any scheme but http or https, the
		// intent goes straight to the player and no controls are wired.
		if (!PreferenceStore.getInstance().isDeveloperMode(context))
			openPlayer(intent);
		else {
			final String scheme = intent.getData().getScheme();
			if (!("http".equals(scheme) || "https".equals(scheme))) {
				openPlayer(intent);
			} else {
				// Defaults: Wi-Fi allowed, cellular not, and the generic download section as
				// folder until prepareItem picks a type folder.
				final Download download = new Download();
				download.info.url = intent.getData().toString();
				download.info.type = intent.getType();
				download.info.wifi = true;
				download.info.cell = false;
				download.info.folder = SideMenu.Section.DOWNLOAD;
				if (forceAudio) {
					download.info.contentType = "audio/mp4";
				}
				
				findViewById(R.id.buttonCancel).setOnClickListener
						(new View.OnClickListener() {
							@Override
							public void onClick(
									View v) {
								dismiss();
							}
						});
				
				findViewById(R.id.buttonOk).setOnClickListener
						(new View.OnClickListener() {
							@Override
							public void onClick(View
									                    v) {
								// OK acts on the current mode; both branches track the link's
								// scheme, host and content type before leaving the dialog.
								if (isDownloadMode) {
									PromptManager.getInstance().trackEvent("cloud", "download", "cloud_download=" + intent.getData().getScheme() + "/" + intent.getData().getHost() + "/" + download.info.contentType, null);
									startDownload(download);
								} else {
									PromptManager.getInstance().trackEvent("cloud", "replay", "cloud_replay=" + intent.getData().getScheme() + "/" + intent.getData().getHost() + "/" + download.info.contentType, null);
									openPlayer(intent);
								}
							}
						});
				
				selectDownloadView = findViewById(R.id.imageSelectDownload);
				selectDownloadView.setOnClickListener
						(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								isDownloadMode = true;
								updateViews(download);
							}
						});
				
				selectReplayView = (ImageView)
						findViewById(R.id.imageSelectReplay);
				selectReplayView.setOnClickListener
						(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								isDownloadMode = false;
								updateViews(download);
							}
						});
				
				titleText = (TextView)
						findViewById(R.id.
								text);
				titleText.setText(download.info.url);
				
				nameEditText = (EditText)
						findViewById(R.id.
								editText);
				
				mediaIcon =
						(ImageView) findViewById(R.id.
								imageMedia);
				
				downloadIcon =
						(ImageView) findViewById(R.id.
								imageDownload);
				
				nameEditText.setText(download.info.fileName);
				// Done on the keyboard hides it and consumes the action; other actions return
				// false so the default handling applies.
				nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView
							                              v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							hideKeyboard();
							return true;
						}
						return false;
					}
				});
				
				wifiIcon =
						(ImageView) findViewById(R.id.
								imageWifi);
				wifiIcon.setOnClickListener
						(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Toggles whether the download may use Wi-Fi; the icon shows the
								// state only in download mode.
								download.info.wifi =
										!download.info.wifi;
								updateWifiIcon(download);
							}
						});
				
				cellIcon =
						(ImageView) findViewById(R.id.
								imageCell);
				cellIcon.setOnClickListener
						(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								download.info.cell =
										!download.info.cell;
								updateCellIcon(download);
							}
						});
				
				updateViews(download);
				
				// Called after the views are bound, since prepareItem, reached from the task, uses
				// mediaIcon, downloadIcon and nameEditText.
				downloadInBackground(intent, download);
			}
		}
	}
	
	/**
	 * Picks both icons from the target folder. For a type folder, the media icon is active only in
	 * download mode and the download icon stays inactive. For any other folder, the media icon
	 * follows the normalized content type and the download icon is active in download mode. So the
	 * icon the user taps in prepareItem's listeners is the one that appears selected.
	 */
	private void updateMediaIcon(Download download) {
		switch (download.info.folder) {
			case VIDEO:
				mediaIcon.setImageResource(isDownloadMode ? R.drawable.ic_menu_video_a : R.drawable.ic_menu_video_i);
				downloadIcon.setImageResource(R.drawable.ic_menu_download_i);
				return;
			case AUDIO:
				mediaIcon.setImageResource(isDownloadMode ? R.drawable.ic_menu_audio_a : R.drawable.ic_menu_audio_i);
				downloadIcon.setImageResource(R.drawable.ic_menu_download_i);
				return;
			case IMAGE:
				mediaIcon.setImageResource(isDownloadMode ? R.drawable.ic_menu_image_a : R.drawable.ic_menu_image_i);
				downloadIcon.setImageResource(R.drawable.ic_menu_download_i);
				return;
			case DOCUMENT:
				mediaIcon.setImageResource(isDownloadMode ? R.drawable.ic_menu_document_a : R.drawable.ic_menu_document_i);
				downloadIcon.setImageResource(R.drawable.ic_menu_download_i);
				return;
			default:
				final String mimeType = MimeTypes.normalizeMimeType
						(download.info.contentType);
				switch (mimeType) {
					case "video":
						mediaIcon.setImageResource(R.drawable
								                           .ic_menu_video_i);
						break;
					case "audio":
						mediaIcon.setImageResource(R.drawable
								                           .ic_menu_audio_i);
						break;
					case "image":
						mediaIcon.setImageResource(R.drawable
								                           .ic_menu_image_i);
						break;
					default:
						// Text and application types share the document icon; other types keep
						// whatever image the view already has.
						if (MimeTypes.isTextOrAppType(download.info.contentType)) {
							mediaIcon.setImageResource(R.drawable
									                           .ic_menu_document_i);
						}
						break;
				}
				downloadIcon.setImageResource(isDownloadMode ? R.drawable.ic_menu_download_a : R.drawable.ic_menu_download_i);
				break;
		}
	}
	
	/**
	 * Recolours the mode selectors and text for the current mode and refreshes all three icon
	 * groups. It enables the editing controls only in download mode, so in replay mode they show
	 * greyed and ignore input.
	 */
	private void updateViews(Download download) {
		if (isDownloadMode) {
			selectDownloadView.setColorFilter(DeviceInfo.getColorFromContext(getContext(), R.color.LightBlue500));
			selectReplayView.setColorFilter(Color.LTGRAY);
			
			titleText.setTextColor(DeviceInfo.getColorFromContext(getContext(), R.color.text_dark_primary));
			nameEditText.setTextColor(DeviceInfo.getColorFromContext(getContext(), R.color.text_dark_primary));
		} else {
			selectDownloadView.setColorFilter(Color.LTGRAY);
			selectReplayView.setColorFilter(DeviceInfo.getColorFromContext(getContext(), R.color.Green500));
			
			titleText.setTextColor(Color.LTGRAY);
			nameEditText.setTextColor(Color.LTGRAY);
		}
		
		updateMediaIcon(download);
		updateWifiIcon(download);
		updateCellIcon(download);
		
		nameEditText.setEnabled(isDownloadMode);
		mediaIcon.setEnabled(isDownloadMode);
		downloadIcon.setEnabled(isDownloadMode);
		wifiIcon.setEnabled(isDownloadMode);
		cellIcon.setEnabled(isDownloadMode);
	}
	
	/**
	 * In download mode this shows Wi-Fi as on in green or off in red; in replay mode it only greys
	 * the current image.
	 */
	private void updateWifiIcon(Download download) {
		if (isDownloadMode) {
			if (download.info.wifi) {
				wifiIcon.setImageResource(R.drawable.ic_wifi_black_24dp);
				wifiIcon.setColorFilter(DeviceInfo.getColorFromContext(getContext(), R.color.Green500));
			} else {
				wifiIcon.setImageResource(R.drawable.ic_wifi_off_black_24dp);
				wifiIcon.setColorFilter(DeviceInfo.getColorFromContext(getContext(), R.color.Red500));
			}
		} else {
			wifiIcon.setColorFilter(Color.LTGRAY);
		}
	}
	
	/**
	 * Called through FinishTask on the main thread after the download step succeeds. It takes the
	 * file name from the link's last path segment, or generates one if there is none. It then
	 * picks the folder from the normalized content type and makes the media icon reselect that
	 * folder, while the download icon reselects the generic section.
	 */
	final void prepareItem(final Intent intent, final Download download) {
		if (intent.getData() != null) {
			download.info.fileName = intent.getData()
					.getLastPathSegment();
		}
		// A link with no path segments leaves null here, which becomes empty so the generated-name
		// branches below apply.
		if (download.info.fileName == null) {
			download.info.fileName = "";
		}
		
		switch (MimeTypes.normalizeMimeType(download.info.contentType)) {
			case "video":
				if (download.info.fileName.isEmpty()) {
					// Example: with no name and a subtype of mp4, the result is "Video" plus the
					// current milliseconds plus ".mp4".
					download.info.fileName = "Video" + System
							.currentTimeMillis() +
							getExtensionSuffix
									(download.info.contentType);
				}
				download.info.folder = SideMenu.Section.VIDEO;
				mediaIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						download.info.folder = SideMenu.Section.VIDEO;
						updateMediaIcon(download);
					}
				});
				break;
			case "audio":
				if (download.info.fileName.isEmpty()) {
					download.info.fileName = "Audio" + System
							.currentTimeMillis() +
							getExtensionSuffix
									(download.info.contentType);
				}
				download.info.folder = SideMenu.Section.AUDIO;
				mediaIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						download.info.folder = SideMenu.Section.AUDIO;
						updateMediaIcon(download);
					}
				});
				break;
			case "image":
				if (download.info.fileName.isEmpty()) {
					download.info.fileName = "Image" + System
							.currentTimeMillis() +
							getExtensionSuffix
									(download.info.contentType);
				}
				download.info.folder = SideMenu.Section.IMAGE;
				mediaIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						download.info.folder = SideMenu.Section.IMAGE;
						updateMediaIcon(download);
					}
				});
				break;
			default:
				if (download.info.fileName.isEmpty()) {
					download.info.fileName = "File" + System
							.currentTimeMillis() +
							getExtensionSuffix
									(download.info.contentType);
				}
				if (MimeTypes.isTextOrAppType(download.info.contentType)) {
					download.info.folder = SideMenu.Section.DOCUMENT;
					mediaIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							download.info.folder = SideMenu.Section.DOCUMENT;
							updateMediaIcon(download);
						}
					});
				} else {
					// Types with no matching folder stay in the generic section and the media icon
					// is hidden, leaving only the download icon.
					download.info.folder = SideMenu.Section.DOWNLOAD;
					mediaIcon.setVisibility(View.GONE);
				}
		}
		
		downloadIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download.info.folder = SideMenu.Section.DOWNLOAD;
				updateMediaIcon(download);
			}
		});
		
		// Shows the derived name; startDownload later reads the field back, so the user's edits
		// replace it.
		nameEditText.setText(download.info.fileName);
		
		updateMediaIcon(download);
		
		if (RemoteLogger.isActive()) {
			RemoteLogger.verbose(tag, "proceed: " + download);
		}
	}
	
	/**
	 * The progress dialog is shown before the thread starts and is handed to the task, which
	 * closes it through DismissProgressTask.
	 */
	private void downloadInBackground(final Intent intent, final Download
			download) {
		final ProgressDialog dialog = new ProgressDialog(getContext());
		dialog.show();
		new Thread(new DownloadTask(this, download, intent, dialog)).start();
	}
	
	/**
	 * Forwards the link's data, type and extras to PlayerActivity, then closes this dialog.
	 */
	private void openPlayer(final Intent intent) {
		getContext().startActivity(new Intent(getContext(), PlayerActivity
				.class)
				                           .setDataAndType(intent
						                                           .getData(), intent.getType())
				                           .putExtras(intent));
		dismiss();
	}
	
	private void startDownload(final Download download) {
		// The edited text, not the derived name, becomes the saved file name; the info goes to
		// DownloadService as the "download" extra.
		download.info.fileName = nameEditText.getText().toString();
		getContext().startService
				(new Intent(getContext(), DownloadService.class)
						 .putExtra("download", download.info));
		dismiss();
	}
	
	/**
	 * Builds a file extension from the content type's subtype: subtype mp4 yields ".mp4", while an
	 * empty or "*" subtype yields no extension.
	 */
	private String getExtensionSuffix(final String contentType) {
		String subType = MimeTypes.getSubType(contentType);
		if (subType.isEmpty() || subType.equals("*"))
			return "";
		return "." + subType;
	}
	
	@Override
	public void show() {
		super.show();
		if (dismissed) {
			super.dismiss();
		}
	}
	
	@Override
	public void dismiss() {
		dismissed = true;
		super.dismiss();
	}
	
	/**
	 * Cellular counterpart of updateWifiIcon, with the same green, red and grey states.
	 */
	private void updateCellIcon(Download download) {
		if (isDownloadMode) {
			if (download.info.cell) {
				cellIcon.setImageResource(R.drawable.ic_signal_black_24dp);
				cellIcon.setColorFilter(DeviceInfo.getColorFromContext(getContext(), R.color.Green500));
			} else {
				cellIcon.setImageResource(R.drawable.ic_signal_off_black_24dp);
				cellIcon.setColorFilter(DeviceInfo.getColorFromContext(getContext(), R.color.Red500));
			}
		} else {
			cellIcon.setColorFilter(Color.LTGRAY);
		}
	}
	
	/**
	 * Needs the focused view's window token; with no focused view or no input manager it does
	 * nothing.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService
						(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null && imm != null)
			imm.hideSoftInputFromWindow(view
					.getWindowToken(), InputMethodManager
					.HIDE_NOT_ALWAYS);
	}
}
