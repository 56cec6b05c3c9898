/*
 * Switches the app's Resources to another language and can switch them back. The constructor
 * applies the requested locale only when its language differs from the default and some available
 * locale shares that language, and it remembers the locale that was active before. restoreLocale
 * reapplies that remembered locale.
 */
package app.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import app.logging.RemoteLogger;

import java.util.Locale;

public class LanguageSwitcher {
	/**
	 * Holds the locale in force before the switch, or null when no switch happened, in which case
	 * restoreLocale does nothing.
	 */
	private final Locale appLocale;
	private final Resources originalLocaleResources;

	public LanguageSwitcher(Resources resources, Locale loadLocale) {
		originalLocaleResources = resources;

		if (!Locale.getDefault().getLanguage().equals(loadLocale.getLanguage()) && isLocaleAvailable(loadLocale)) {
			appLocale = applyLocale(loadLocale);
		} else {
			appLocale = null;
		}
	}

	/**
	 * Compares languages only, so a change of country alone is not applied; uses setLocale from
	 * API 17 and the public field before it. Returns the configuration's previous locale, or null
	 * for a null argument.
	 */
	private Locale applyLocale(Locale loadLocale) {
		Locale oldLocale = null;

		if (loadLocale != null) {
			Configuration currentConfiguration = originalLocaleResources.getConfiguration();
			oldLocale = currentConfiguration.locale;

			if (!oldLocale.getLanguage().equals(loadLocale.getLanguage())) {
				if (DeviceInfo.isApi17OrLater()) {
					currentConfiguration.setLocale(loadLocale);
				} else {
					currentConfiguration.locale = loadLocale;
				}
				originalLocaleResources.updateConfiguration(currentConfiguration, null);

				if (RemoteLogger.isActive()) {
					RemoteLogger.verbose("JSLanguage", oldLocale + " -> " + loadLocale);
				}
			}
		}

		return oldLocale;
	}

	public void restoreLocale() {
		applyLocale(appLocale);
	}

	/**
	 * Matches on language alone against every locale the runtime offers.
	 */
	public static boolean isLocaleAvailable(Locale loadLocale) {
		if (loadLocale != null) {
			for (Locale locale : Locale.getAvailableLocales()) {
				if (locale.getLanguage().equals(loadLocale.getLanguage())) {
					return true;
				}
			}

			if (RemoteLogger.isActive()) {
				RemoteLogger.verbose("JSLanguage", "unavailable: " + loadLocale);
			}
		}

		return false;
	}
}
