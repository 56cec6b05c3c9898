/*
 * Chooses which localized string set serves the app and builds the localized word list that goes
 * into a ConfigSection. A single instance holds two LocaleStrings slots: slot 0 is the primary
 * language and slot 1 is the English fallback. setLocale or initIfNeeded must run before any
 * lookup, because the lookup methods read the slots directly. Each change of language clears the
 * caches of the old string sets before new ones are built. buildWordList pairs resource names with
 * words taken from the primary set.
 */
package com.evletor.rfm.item;

import android.content.Context;

import com.evletor.android.rfm.R;
import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.json.ConfigSection;

import app.logging.RemoteLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleManager
{
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static LocaleManager instance = new LocaleManager();

    /**
     * Slot 0 is the primary string set and slot 1 is the fallback. Both slots stay null until the
     * first setLocale call, and after that neither is null again.
     */
    private final LocaleStrings[] locales = new LocaleStrings[2];

    /**
     * Holds the last locale passed to setLocale and is null until then. initIfNeeded checks this
     * field to decide whether setup has already run.
     */
    private Locale locale;

    /**
     * Logs which string set is picked for the device default, English, Korean and two sample
     * Accept-Language headers. Each result comes from the substring test in matchAcceptLanguage.
     */
    private void logLocales()
    {
        LocaleStrings locale = forLocale(Locale.getDefault());
        RemoteLogger.verbose("Locales", locale + " " +
                locale.getString(R.string.date_modified));
        locale = forLocale(Locale.ENGLISH);
        RemoteLogger.verbose("Locales", locale + " " +
                locale.getString(R.string.date_modified));
        locale = forLocale(Locale.KOREAN);
        RemoteLogger.verbose("Locales", locale + " " +
                locale.getString(R.string.date_modified));

        locale = matchAcceptLanguage("ko,en-US;q=0.8,en;q=0.6");
        RemoteLogger.verbose("Locales", locale + " " +
                locale.getString(R.string.date_modified));
        locale = matchAcceptLanguage("fr,en-US;q=0.8,en;q=0.6");
        RemoteLogger.verbose("Locales", locale + " " +
                locale.getString(R.string.date_modified));
    }

    public void setLocale(Context context,
                          Locale locale)
    {
        // The first call fills both slots with one shared set built with a null locale. This lets
        // the later getLocale and clearCache calls run without null checks.
        if (locales[0] == null)
        {
            locales[0] = new LocaleStrings(context, null, false);
            locales[1] = locales[0];
        }
        // The locale is stored before the empty-language check. A locale with no language
        // therefore still counts as set, and initIfNeeded will not retry it.
        this.locale = locale;
        if (RemoteLogger.isActive()) RemoteLogger.verbose("Locales", "setup " + locale);
        // A locale with no language leaves the current string sets in place.
        if (locale.getLanguage().isEmpty())
        {
            if (RemoteLogger.isActive()) RemoteLogger.warn("Locales", "language is empty");
            return;
        }
        // If the primary already has this language, the sets are not rebuilt. Country is ignored,
        // so a switch from en-US to en-GB does nothing.
        if (sameLanguage(locales[0].getLocale(), locale)) return;

        // When both slots share one instance, its cache is cleared twice.
        for (LocaleStrings locale_item : this.locales) locale_item.clearCache();
        // The third argument is true only when the requested language differs from the device
        // default language.
        this.locales[0] = new LocaleStrings(context, locale, !sameLanguage(Locale.getDefault(), locale));
        // English doubles as the fallback; share the instance when it is already the primary
        if (sameLanguage(Locale.ENGLISH, locale))
        {
            locales[1] = locales[0];
        }
        else
        {
            // The English fallback gets a true flag only when the device default language is not
            // English.
            locales[1] = new LocaleStrings(context, Locale.ENGLISH, !sameLanguage(Locale.ENGLISH, Locale.getDefault()));
        }
        if (RemoteLogger.isActive())
        {
            RemoteLogger.verbose("Locales", "setup " + locales[0] + " " + locales[1] + " " + Locale.getDefault());
            logLocales();
        }
    }

    public void initIfNeeded(Context context)
    {
        if (locale == null) setLocale(context, Locale.getDefault());
    }

    /**
     * Null-tolerant and compares language only. For example, Locale.US and Locale.UK match, and a
     * null locale on either side gives false.
     */
    private static boolean sameLanguage(Locale a, Locale b)
    {
        return a != null && b != null && a.getLanguage().equals(b.getLanguage());
    }

    private LocaleManager()
    {
    }

    public static LocaleManager getInstance()
    {
        return instance;
    }

    /**
     * Reads from the primary set, so it throws if no setLocale call has filled the slots.
     */
    public String getString(int stringId)
    {
        return locales[0].getString(stringId);
    }

    public LocaleStrings getCurrent()
    {
        return locales[0];
    }

    /**
     * Uses a plain substring test and ignores quality values and order. With Korean primary,
     * "ko,en-US;q=0.8" contains "ko" and returns the primary. "fr,en-US;q=0.8" does not, so it
     * returns the fallback. A null header also returns the fallback.
     */
    private LocaleStrings matchAcceptLanguage(String accept_language)
    {
        if (accept_language != null && accept_language.contains(locales[0].getLanguageCode())) return locales[0];
        return locales[1];
    }

    private LocaleStrings forLocale(Locale locale)
    {
        // Treats the bare language code as a one-entry header, so only the language decides the
        // result.
        return matchAcceptLanguage(locale.getLanguage());
    }

    /**
     * Ignores the request and always returns the primary set.
     */
    public LocaleStrings forRequest(RequestInfo requestInfo)
    {
        return locales[0];
    }

    /**
     * Each entry pairs a name read from the context's resources with the word from the chosen
     * string set, followed by a key in angle brackets.
     */
    public ConfigSection.WordList buildWordList(Context context,
                                                RequestInfo requestInfo)
    {
        final LocaleStrings locale = forRequest(requestInfo);

        List<ConfigSection.WordList.WordEntry> words = new ArrayList<>();
        try
        {
            addWord(context, words, locale, R.string.name_home, R.string.home, R.string.key_home);
            addWord(context, words, locale, R.string.name_backward, R.string.word_backward, R.string.key_backward);
            addWord(context, words, locale, R.string.name_favorite, R.string.word_favorite, R.string.key_favorite);
            addWord(context, words, locale, R.string.name_share, R.string.word_share, R.string.key_share);
            addWord(context, words, locale, R.string.name_sort, R.string.word_sort, R.string.key_sort);
            addWord(context, words, locale, R.string.name_sort_up, R.string.word_sort_up, R.string.key_sort_up);
            addWord(context, words, locale, R.string.name_sort_dn, R.string.word_sort_dn, R.string.key_sort_dn);
            addWord(context, words, locale, R.string.name_sort_name, R.string.word_sort_name, R.string.key_sort_name);
            addWord(context, words, locale, R.string.name_sort_size, R.string.word_sort_size, R.string.key_sort_size);
            addWord(context, words, locale, R.string.name_sort_time, R.string.word_sort_time, R.string.key_sort_time);
            addWord(context, words, locale, R.string.name_hidden, R.string.word_hidden, R.string.key_hidden);
            addWord(context, words, locale, R.string.name_grid, R.string.word_grid, R.string.key_grid);
            addWord(context, words, locale, R.string.name_album, R.string.word_album, R.string.key_album);
            addWord(context, words, locale, R.string.name_select, R.string.word_select, R.string.key_select);
            addWord(context, words, locale, R.string.name_all, R.string.word_all, R.string.key_all);
            addWord(context, words, locale, R.string.name_download, R.string.word_download, R.string.key_download);
            addWord(context, words, locale, R.string.name_copy, R.string.word_copy, R.string.key_copy);
            addWord(context, words, locale, R.string.name_move, R.string.word_move, R.string.key_move);
            addWord(context, words, locale, R.string.name_paste, R.string.word_paste, R.string.key_paste);
            addWord(context, words, locale, R.string.name_cancel, R.string.word_cancel, R.string.key_cancel);
            addWord(context, words, locale, R.string.name_remove, R.string.word_remove, R.string.key_remove);
            addWord(context, words, locale, R.string.name_rename, R.string.word_rename, R.string.key_rename);
            addWord(context, words, locale, R.string.name_folder_add, R.string.word_folder_add, R.string.key_folder_add);
            addWord(context, words, locale, R.string.name_upload, R.string.word_upload, R.string.key_upload);
            addWord(context, words, locale, R.string.name_preview_info, R.string.word_preview_info, R.string.key_preview_info);
            addWord(context, words, locale, R.string.name_preview_popup_sync,
                    R.string.word_preview_popup_sync, R.string.key_preview_popup_sync);
            addWord(context, words, locale, R.string.name_preview_popup_list,
                    R.string.word_preview_popup_list, R.string.key_preview_popup_list);
            addWord(context, words, locale, R.string.name_preview_hide,
                    R.string.word_preview_hide, R.string.key_preview_hide);
            addWord(context, words, locale, R.string.name_no, R.string.word_no, R.string.key_no);
            addWord(context, words, locale, R.string.name_yes, R.string.word_yes, R.string.key_yes);
            // Passing key 0 gives an entry with no angle-bracket suffix.
            addWord(context, words, locale, R.string.name_yes_all, R.string.word_yes_all, 0);
            addWord(context, words, locale, R.string.name_colors, R.string.setting_colors, 0);
            // The one-slot array is too small for the entries, so toArray allocates a new array
            // that holds every entry.
            return new ConfigSection.WordList(
                    locale.getLanguageCode(),
                    words.toArray(new ConfigSection.WordList.WordEntry[1]));
        }
        finally
        {
            // Clearing the list after the array copy does not affect the returned WordList.
            words.clear();
        }
    }

    /**
     * A word id of 0 gives empty text and a key id of 0 gives no suffix. For ids 0 and 0 the value
     * is the empty string.
     */
    private void addWord(Context context,
                         List<ConfigSection.WordList.WordEntry> words,
                         LocaleStrings locale,
                         int name, int word, int key)
    {
        words.add(new ConfigSection.WordList.WordEntry(context.getString(name),
                (word==0 ? "" : locale.getString(word)) +
                        (key == 0 ? "" : "<" + context.getString(key) + ">")));
    }
}
