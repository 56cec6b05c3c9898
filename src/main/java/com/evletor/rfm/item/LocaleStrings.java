/*
 * Holds the string resources for one locale and can cache a fixed set of them up front. With
 * caching on, the constructor calls loadStrings, which creates a LanguageSwitcher over the
 * resources and locale, reads every listed id into a SparseArray and restores the locale when
 * done. getString then serves cached values and looks up any other id directly on the resources.
 * With caching off, every lookup goes straight to the resources.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.evletor.android.rfm.R;

import app.logging.RemoteLogger;
import app.util.LanguageSwitcher;

import java.util.Locale;

public class LocaleStrings
{
	private final Resources resources;
	private final Locale locale;
	/**
	 * Null when caching is off, which getString and clearCache both check for.
	 */
	private final SparseArray<String> strings;

	/**
	 * With cache set to true, all the listed resource reads happen here, during construction.
	 */
	public LocaleStrings(@NonNull Context context, Locale locale, boolean cache)
	{
		this.resources = context.getResources();
		this.locale = locale;
		strings = cache ? new SparseArray<>() : null;
		if (cache)
			loadStrings();
	}

	private void loadStrings()
	{
		// The switcher is created before any read and restoreLocale runs in finally, so the locale
		// is restored even if a lookup throws.
		LanguageSwitcher switcher = new LanguageSwitcher(resources, locale);
		try
		{
			// These two strings are cached only while remote logging is active; otherwise
			// getString's fallback reads them on demand.
			if (RemoteLogger.isActive())
			{
				RemoteLogger.verbose("Language", "setup started: " + this);
				cacheString(strings, R.string.media_type);
				cacheString(strings, R.string.parent);
			}
			cacheString(strings, R.string.home);
			cacheString(strings, R.string.storage);
			cacheString(strings, R.string.video);
			cacheString(strings, R.string.audio);
			cacheString(strings, R.string.images);
			cacheString(strings, R.string.apps);
			cacheString(strings, R.string.documents);
			cacheString(strings, R.string.downloads);
			cacheString(strings, R.string.recent);
			cacheString(strings, R.string.favorites);
			cacheString(strings, R.string.shares);
			cacheString(strings, R.string.recent_file_update);
			cacheString(strings, R.string.recent_app_update);
			cacheString(strings, R.string.welcome);
			cacheString(strings, R.string.set_password);
			cacheString(strings, R.string.guide1);
			cacheString(strings, R.string.guide2);
			cacheString(strings, R.string.wired_network);
			cacheString(strings, R.string.start);
			cacheString(strings, R.string.random);
			cacheString(strings, R.string.fixed);
			cacheString(strings, R.string.free);
			cacheString(strings, R.string.no_ads);
			cacheString(strings, R.string.setting_colors);
			cacheString(strings, R.string.setting_info);
			cacheString(strings, R.string.aerr_report);
			cacheString(strings, R.string.setting_home);
			cacheString(strings, R.string.option_max_number);
			cacheString(strings, R.string.option_weeks);
			cacheString(strings, R.string.setting_etc);
			cacheString(strings, R.string.option_etc_1);
			cacheString(strings, R.string.option_etc_2);
			cacheString(strings, R.string.option_etc_3);
			cacheString(strings, R.string.option_etc_4);
			cacheString(strings, R.string.option_etc_5);
			cacheString(strings, R.string.option_minutes);
			cacheString(strings, R.string.name);
			cacheString(strings, R.string.time);
			cacheString(strings, R.string.path);
			cacheString(strings, R.string.type);
			cacheString(strings, R.string.size);
			cacheString(strings, R.string.file);
			cacheString(strings, R.string.menu);
			cacheString(strings, R.string.package_name);
			cacheString(strings, R.string.version);
			cacheString(strings, R.string.date_installed);
			cacheString(strings, R.string.date_updated);
			cacheString(strings, R.string.date_modified);
			cacheString(strings, R.string.date_taken);
			cacheString(strings, R.string.title);
			cacheString(strings, R.string.height);
			cacheString(strings, R.string.width);
			cacheString(strings, R.string.album);
			cacheString(strings, R.string.artist);
			cacheString(strings, R.string.bucket);
			cacheString(strings, R.string.category);
			cacheString(strings, R.string.description);
			cacheString(strings, R.string.duration);
			cacheString(strings, R.string.bookmark);
			cacheString(strings, R.string.language);
			cacheString(strings, R.string.latitude);
			cacheString(strings, R.string.longitude);
			cacheString(strings, R.string.resolution);
			cacheString(strings, R.string.tags);
			cacheString(strings, R.string.composer);
			cacheString(strings, R.string.track);
			cacheString(strings, R.string.year);
			cacheString(strings, R.string.orientation);
			cacheString(strings, R.string.word_backward);
			cacheString(strings, R.string.word_favorite);
			cacheString(strings, R.string.word_share);
			cacheString(strings, R.string.word_sort);
			cacheString(strings, R.string.word_sort_up);
			cacheString(strings, R.string.word_sort_dn);
			cacheString(strings, R.string.word_sort_name);
			cacheString(strings, R.string.word_sort_size);
			cacheString(strings, R.string.word_sort_time);
			cacheString(strings, R.string.word_hidden);
			cacheString(strings, R.string.word_grid);
			cacheString(strings, R.string.word_album);
			cacheString(strings, R.string.word_select);
			cacheString(strings, R.string.word_all);
			cacheString(strings, R.string.word_download);
			cacheString(strings, R.string.word_copy);
			cacheString(strings, R.string.word_move);
			cacheString(strings, R.string.word_paste);
			cacheString(strings, R.string.word_cancel);
			cacheString(strings, R.string.word_remove);
			cacheString(strings, R.string.word_rename);
			cacheString(strings, R.string.word_folder_add);
			cacheString(strings, R.string.word_upload);
			cacheString(strings, R.string.word_preview_info);
			cacheString(strings, R.string.word_preview_popup_sync);
			cacheString(strings, R.string.word_preview_popup_list);
			cacheString(strings, R.string.word_preview_hide);

			cacheString(strings, R.string.word_no);
			cacheString(strings, R.string.word_yes);
			cacheString(strings, R.string.word_yes_all);
		} finally
		{
			switcher.restoreLocale();
			if (RemoteLogger.isActive())
				RemoteLogger.verbose("Language", "setup stopped: " + this);
		}
	}

	/**
	 * A cache miss, a cache that was never built or a cleared cache falls back to
	 * resources.getString, which resolves against the configuration the resources hold at call
	 * time.
	 */
	public String getString(int resId)
	{
		String string = (strings != null) ? strings.get(resId) : null;
		return (string != null) ? string : resources.getString(resId);
	}

	public String getLanguageCode()
	{
		// Gives an empty string when no locale was given; otherwise the language code, for example
		// en for Locale.ENGLISH.
		return (locale != null) ? locale.getLanguage() : "";
	}

	public Locale getLocale()
	{
		return locale;
	}

	@Override
	public String toString()
	{
		return "Language{" +
			locale +
			'}';
	}

	/**
	 * Reads the string now and stores it under its id; a repeated id overwrites the earlier entry.
	 */
	private void cacheString(@NonNull SparseArray<String> strings, int item)
	{
		strings.put(item, resources.getString(item));
	}

	/**
	 * Empties the cache without reloading it, so from then on each getString call goes to the
	 * resources.
	 */
	public void clearCache()
	{
		if (strings != null)
			strings.clear();
	}
}
