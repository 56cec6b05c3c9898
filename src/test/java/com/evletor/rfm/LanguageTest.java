/*
 * Checks that LocaleManager switches both the app's own strings and the word list built for the
 * web pages, while the application's resources stay in the device language. The test sets German
 * and then English on the shared singleton, and tearDown sets English again so that a failed
 * assertion cannot leave German for later tests.
 */
package com.evletor.rfm;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evletor.android.rfm.R;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.json.ConfigSection;

/** Switching the language of the app's strings and of the web pages' words. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @After
    public void tearDown() {
        // LocaleManager.getInstance is shared by every test in the process, so the locale must be
        // reset even when a test fails halfway.
        LocaleManager.getInstance().setLocale(RuntimeEnvironment.getApplication(), Locale.ENGLISH);
    }

    /**
     * Resolves nameRes with the application's resources and uses that text as the key; returns
     * null when no entry matches, so a caller that chains startsWith fails with a
     * NullPointerException instead of an assertion.
     */
    private static String word(ConfigSection.WordList list, int nameRes) {
        String name = RuntimeEnvironment.getApplication().getString(nameRes);
        for (ConfigSection.WordList.WordEntry entry : list.entries) if (entry.key.equals(name)) return entry.value;
        return null;
    }

    @Test
    public void setLocaleSwitchesStringsAndWordList() {
        LocaleManager manager = LocaleManager.getInstance();
        manager.setLocale(RuntimeEnvironment.getApplication(), Locale.GERMAN);
        assertEquals("Startseite", manager.getString(R.string.home));
        ConfigSection.WordList words = manager.buildWordList(RuntimeEnvironment.getApplication(), null);
        assertEquals("de", words.lang);
        // The first argument is the failure message and shows the actual entry; only the part
        // before the first "<" is compared.
        assertTrue(word(words, R.string.name_copy), word(words, R.string.name_copy).startsWith("Kopieren<"));
        // The device's own language is untouched.
        assertEquals("Home", RuntimeEnvironment.getApplication().getString(R.string.home));

        manager.setLocale(RuntimeEnvironment.getApplication(), Locale.ENGLISH);
        assertEquals("Home", manager.getString(R.string.home));
        assertTrue(word(manager.buildWordList(RuntimeEnvironment.getApplication(), null), R.string.name_copy).startsWith("Copy<"));
    }
}
