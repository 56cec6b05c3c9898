package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.logging.RemoteLogger;

import com.evletor.media.MimeTypes;

import java.util.ArrayList;

public class ShareUtils {
	/**
	 * Shares with no subject.
	 */
	public static boolean shareFile(
		final Context context,
		final String text,
		final Uri contentUri,
		final String mediaType,
		final CharSequence title
	) {
		return shareFileWithText(context, null, text, contentUri, mediaType, title);
	}

	public static boolean shareFileWithText(
			final Context context,
			final String subject,
			final String text,
			final Uri contentUri,
			final String mediaType,
			final CharSequence title
	) {
		String type = mediaType;

		// An empty media type means the type is looked up from the URI; if that lookup is also
		// empty, the wildcard type lets any share target match.
		if (type.isEmpty()) {
			type = MimeTypes.getMimeType(contentUri);
		}

		if (type.isEmpty()) {
			type = "*/*";
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		intent.putExtra(Intent.EXTRA_STREAM, contentUri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType(type);

		// startActivity would throw without a matching activity, so the intent is only started
		// when one resolves.
		final boolean result = intent.resolveActivity(context.getPackageManager()) != null;

		if (result) {
			try {
				if (title == null) {
					context.startActivity(intent);
				} else {
					Intent shareIntent = Intent.createChooser(intent, title);
					context.startActivity(shareIntent);
				}
				return true;
			} catch (Exception e) {
				RemoteLogger.error("JSShare", e);
			}
		}

		return false;
	}

	public static boolean shareFiles(
		final Context context,
		String text,
		final ArrayList<Uri> contentUris,
		final String mediaType,
		final CharSequence title
	) {
		String type = mediaType;

		// The type comes from MimeTypes.getCommonMimeType across all the URIs; an empty result
		// falls back to the wildcard.
		if (type.isEmpty()) {
			type = MimeTypes.getCommonMimeType(contentUris);
		}

		if (type.isEmpty()) {
			type = "*/*";
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		if (text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		// The URI list goes in as a parcelable list extra, as ACTION_SEND_MULTIPLE expects.
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentUris);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType(type);

		final boolean result = intent.resolveActivity(context.getPackageManager()) != null;

		if (result) {
			try {
				if (title == null) {
					context.startActivity(intent);
				} else {
					Intent shareIntent = Intent.createChooser(intent, title);
					context.startActivity(shareIntent);
				}
				return true;
			} catch (Exception e) {
				RemoteLogger.error("JSShare", e);
			}
		}

		return false;
	}
}
