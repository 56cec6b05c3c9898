/*
 * Wraps the app's persisted settings: each getter or setter reads or writes one SharedPrefs entry
 * under an opaque key constant declared at the bottom of the class. The key strings are the stored
 * format, so changing one leaves the old value unread. Some keys are composite, built from a base
 * key plus a Section ordinal, a section name or a path. Defaults come either from the public
 * constants below or from an argument the caller supplies. The single instance has no fields, so
 * every call goes straight to SharedPrefs.
 */
package com.evletor.rfm.core;

import android.content.Context;

import app.util.SharedPrefs;

import com.evletor.rfm.item.SideMenu.Section;

public class PreferenceStore {
	/**
	 * Created eagerly when the class loads. With no state of its own, it only serves as the access
	 * point to the methods.
	 */
	private static PreferenceStore INSTANCE = new PreferenceStore();

	private PreferenceStore() {
	}

	public static PreferenceStore getInstance() {
		return INSTANCE;
	}

	/**
	 * Defaults to 0 when nothing is stored. Position and path live under separate keys and are
	 * written by separate setters, so a caller changing both must call both.
	 */
	public int getBookmarkPosition(Context context) {
		return SharedPrefs.getInt(context, V0C032, 0);
	}

	/**
	 * Defaults to an empty string when no path has been stored.
	 */
	public String getBookmarkPath(Context context) {
		return SharedPrefs.getString(context, V0C033, "");
	}

	/**
	 * Defaults to false through defaultSpeakerOn.
	 */
	public boolean isSpeakerOn(Context context) {
		return SharedPrefs.getBoolean(context, V0A009,
				defaultSpeakerOn);
	}

	public void setSpeakerOn(Context context, boolean value) {
		SharedPrefs.putBoolean(context, V0A009, value);
	}

	public void setBookmarkPosition(Context context, int position) {
		SharedPrefs.putInt(context, V0C032, position);
	}

	public void setBookmarkPath(Context context, String path) {
		SharedPrefs.putString(context, V0C033, path);
	}

	/**
	 * Defaults to true through defaultAdsEnabled. This stored value is separate from the static
	 * IntentActions.adsEnabled flag, and nothing in this class keeps the two in step.
	 */
	public boolean isAdsEnabled(Context context)
	{
		return SharedPrefs.getBoolean(context, V0C034, defaultAdsEnabled);
	}

	public void setAdsEnabled(Context context,boolean enabled)
	{
		SharedPrefs.putBoolean(context, V0C034, enabled);
	}
	
	/**
	 * The default is defaultPurchaseEnabled, which is true, so favorites show until they are
	 * turned off.
	 */
	public boolean isHomeFavoritesShown(Context context)
	{
		return SharedPrefs.getBoolean(context, V0C053, defaultPurchaseEnabled);
	}

	public void setHomeFavoritesShown(Context context,boolean enabled)
	{
		SharedPrefs.putBoolean(context, V0C053, enabled);
	}
	
	/**
	 * Defaults to true through defaultSearchEnabled.
	 */
	public boolean isHomeRecentAppsShown(Context context)
	{
		return SharedPrefs.getBoolean(context, V0C055, defaultSearchEnabled);
	}

	public void setHomeRecentAppsShown(Context context,boolean enabled)
	{
		SharedPrefs.putBoolean(context, V0C055, enabled);
	}
	
	/**
	 * Defaults to false through defaultRated.
	 */
	public boolean isDebugTextShown(Context context)
	{
		return SharedPrefs.getBoolean(context, V0A012, defaultRated);
	}

	public void setDebugTextShown(Context context,boolean enabled)
	{
		SharedPrefs.putBoolean(context, V0A012, enabled);
	}
	
	/**
	 * Defaults to true through defaultProxyEnabled.
	 */
	public boolean isHomeRecentFilesShown(Context context)
	{
		return SharedPrefs.getBoolean(context, V0C054, defaultProxyEnabled);
	}

	public void setHomeRecentFilesShown(Context context,boolean enabled)
	{
		SharedPrefs.putBoolean(context, V0C054, enabled);
	}
	
	public void setEqualizerEnabled(Context context, boolean enabled) {
		SharedPrefs.putBoolean(context, V0C012, enabled);
	}

	/**
	 * The caller supplies the default, so two callers passing different defaults can read
	 * different values until a value is stored.
	 */
	public boolean getEqualizerEnabled(Context context, boolean isEnabled) {
		return SharedPrefs.getBoolean(context, V0C012, isEnabled);
	}

	public void setRandomPortEnabled(Context context, boolean enabled) {
		SharedPrefs.putBoolean(context, V0C014, enabled);
	}

	/**
	 * Defaults to false through defaultShowCover.
	 */
	public boolean isRandomPortEnabled(Context context) {
		return SharedPrefs.getBoolean(context, V0C014, defaultShowCover);
	}

	/**
	 * The key is V0C009 plus "." plus the section ordinal: a Section whose ordinal is 2 uses
	 * "v0C009.2". Reordering the Section constants therefore remaps which stored value each
	 * section reads.
	 */
	public boolean getSortAscending(Context context, Section section, boolean b) {
		return SharedPrefs.getBoolean(context, V0C009 + "." + section.ordinal(), b);
	}

	public void setSortAscending(Context context, Section section, boolean b) {
		SharedPrefs.putBoolean(context, V0C009 + "." + section.ordinal(), b);
	}

	/**
	 * Uses the same per-section key scheme, with V0C015 as the base.
	 */
	public void setPlayerOverride(Context context, Section section, boolean show) {
		SharedPrefs.putBoolean(context, V0C015 + "." + section.ordinal(), show);
	}

	public boolean getPlayerOverride(Context context, Section section,
			boolean show) {
		return SharedPrefs.getBoolean(context, V0C015 + "." + section.ordinal(), show);
	}

	/**
	 * Uses the same per-section key scheme, with V0C011 as the base.
	 */
	public void setPlayerOption(Context context, Section section, boolean b) {
		SharedPrefs.putBoolean(context, V0C011 + "." + section.ordinal(), b);
	}

	public boolean getPlayerOption(Context context, Section section, boolean b) {
		return SharedPrefs.getBoolean(context, V0C011 + "." + section.ordinal(), b);
	}

	public void setLastVersionCode(Context context, int versionCode) {
		SharedPrefs.putInt(context, V0A000, versionCode);
	}

	/**
	 * Returns 0 through defaultVersionCode when no version code was ever stored.
	 */
	public int getLastVersionCode(Context context) {
		return SharedPrefs.getInt(context, V0A000, defaultVersionCode);
	}

	public void setReportedThemeIndex(Context context, int index) {
		SharedPrefs.putInt(context, V0A013, index);
	}

	/**
	 * The caller supplies the default index.
	 */
	public int getReportedThemeIndex(Context context, int startIndex) {
		return SharedPrefs.getInt(context, V0A013, startIndex);
	}

	/**
	 * Package-private, so only classes in this package such as ThemeColors read or write it.
	 * ThemeColors indexes its palette array with this value directly, so it must stay within
	 * 0..19.
	 */
	void setThemeColorIndex(Context context, int index) {
		SharedPrefs.putInt(context, V0A008, index);
	}

	int getThemeColorIndex(Context context, int defaultValue) {
		return SharedPrefs.getInt(context, V0A008, defaultValue);
	}

	public void setNextRatePromptLaunch(Context context, long launch) {
		SharedPrefs.putLong(context, V0A004, launch);
	}

	/**
	 * The caller supplies the default time.
	 */
	public long getNextRatePromptLaunch(Context context, long defaultTime) {
		return SharedPrefs.getLong(context, V0A004, defaultTime);
	}

	/**
	 * Defaults to false through defaultAutoPlay.
	 */
	public boolean isAutoPlay(Context context) {
		return SharedPrefs.getBoolean(context, V0A010, defaultAutoPlay);
	}

	public void setAutoPlay(Context context, boolean enabled) {
		SharedPrefs.putBoolean(context, V0A010, enabled);
	}

	/**
	 * Defaults to false through defaultAutoScan.
	 */
	public boolean isDeveloperMode(Context context) {
		return SharedPrefs.getBoolean(context, V0A011, defaultAutoScan);
	}

	public void setDeveloperMode(Context context, boolean enabled) {
		SharedPrefs.putBoolean(context, V0A011, enabled);
	}

	/**
	 * Defaults to false through defaultTutorialShown.
	 */
	public boolean isConsentAccepted(Context context) {
		return SharedPrefs.getBoolean(context, V0A003, defaultTutorialShown);
	}

	public void setConsentAccepted(Context context, boolean accepted) {
		SharedPrefs.putBoolean(context, V0A003, accepted);
	}

	/**
	 * Defaults to true through defaultNotificationsEnabled. A fresh install therefore reads as a
	 * first launch until setFirstLaunch(context, false) is stored.
	 */
	public boolean isFirstLaunch(Context context) {
		return SharedPrefs.getBoolean(context, V0A001, defaultNotificationsEnabled);
	}

	public void setFirstLaunch(Context context, boolean first) {
		SharedPrefs.putBoolean(context, V0A001, first);
	}

	/**
	 * Defaults to 0 through defaultLastUpdateTime.
	 */
	public long getLastLaunchTime(Context context) {
		return SharedPrefs.getLong(context, V0A007, defaultLastUpdateTime);
	}

	public void setLastLaunchTime(Context context, long time) {
		SharedPrefs.putLong(context, V0A007, time);
	}

	/**
	 * Stores an index, not a count, and defaults to 0. The recent-files pair at 462 and 470 works
	 * the same way.
	 */
	public int getRecentAppsCountIndex(Context context) {
		return SharedPrefs.getInt(context, V0C048, 0);
	}

	public void setRecentAppsCountIndex(Context context, int value) {
		SharedPrefs.putInt(context, V0C048, value);
	}

	public int getRecentAppsWeeksIndex(Context context) {
		return SharedPrefs.getInt(context, V0C049, 0);
	}

	public void setRecentAppsWeeksIndex(Context context, int value) {
		SharedPrefs.putInt(context, V0C049, value);
	}

	/**
	 * The caller supplies the default.
	 */
	public boolean isSyncEnabled(Context context, boolean value) {
		return SharedPrefs.getBoolean(context, V0C050, value);
	}

	public void setSyncEnabled(Context context, boolean value) {
		SharedPrefs.putBoolean(context, V0C050, value);
	}

	/**
	 * The key is V0C051 plus "." plus the name: the name "apps" uses "v0C051.apps". Defaults to
	 * false, so a section is expanded until it is marked collapsed.
	 */
	public boolean getHomeSectionCollapsed(Context context, String name) {
		return SharedPrefs.getBoolean(context, V0C051 + "." + name, false);
	}

	public void setHomeSectionCollapsed(Context context, String name, boolean value) {
		SharedPrefs.putBoolean(context, V0C051 + "." + name, value);
	}

	/**
	 * Defaults to 0.
	 */
	public int getUserAppCount(Context context) {
		return SharedPrefs.getInt(context, V0C052, 0);
	}

	public void setUserAppCount(Context context, int value) {
		SharedPrefs.putInt(context, V0C052, value);
	}
	
	public int getRecentFilesCountIndex(Context context) {
		return SharedPrefs.getInt(context, V0C046, 0);
	}

	public void setRecentFilesCountIndex(Context context, int value) {
		SharedPrefs.putInt(context, V0C046, value);
	}

	public int getRecentFilesWeeksIndex(Context context) {
		return SharedPrefs.getInt(context, V0C047, 0);
	}

	public void setRecentFilesWeeksIndex(Context context, int value) {
		SharedPrefs.putInt(context, V0C047, value);
	}

	public void setNextNotificationId(Context context, int index) {
		SharedPrefs.putInt(context, V0C018, index);
	}

	/**
	 * The caller supplies the default ID.
	 */
	public int getNextNotificationId(Context context, int index) {
		return SharedPrefs.getInt(context, V0C018, index);
	}

	/**
	 * The caller supplies the default index.
	 */
	public int getPlayModeIndex(Context context, int index) {
		return SharedPrefs.getInt(context, V0C017, index);
	}

	public void setPlayModeIndex(Context context, int index) {
		SharedPrefs.putInt(context, V0C017, index);
	}

	/**
	 * Defaults to 0, so counting starts from zero on a fresh install.
	 */
	public int getInterstitialCallCount(Context context) {
		return SharedPrefs.getInt(context, V0A014, 0);
	}

	public void setInterstitialCallCount(Context context, int value) {
		SharedPrefs.putInt(context, V0A014, value);
	}

	/**
	 * Defaults to false through DEFAULT_LOOP_ENABLED.
	 */
	public boolean isLoopEnabled(Context context) {
		return SharedPrefs.getBoolean(context, V0C056,
				DEFAULT_LOOP_ENABLED);
	}

	public void setLoopEnabled(Context context, boolean value) {
		SharedPrefs.putBoolean(context, V0C056, value);
	}

	/**
	 * Defaults to 0, as do the video, image and file album sizes below.
	 */
	public long getAudioAlbumsSize(Context context) {
		return SharedPrefs.getLong(context, V0C023,
				0L);
	}

	public void setAudioAlbumsSize(Context context, long value) {
		SharedPrefs.putLong(context, V0C023, value);
	}
	
	public long getVideoAlbumsSize(Context context) {
		return SharedPrefs.getLong(context, V0C022,
				0L);
	}

	public void setVideoAlbumsSize(Context context, long value) {
		SharedPrefs.putLong(context, V0C022, value);
	}
	
	public long getImageAlbumsSize(Context context) {
		return SharedPrefs.getLong(context, V0C024,
				0L);
	}

	public void setImageAlbumsSize(Context context, long value) {
		SharedPrefs.putLong(context, V0C024, value);
	}
	
	/**
	 * Defaults to index 3 through DEFAULT_SLEEP_TIMER.
	 */
	public int getIdleTimeoutIndex(Context context) {
		return SharedPrefs.getInt(context, V0C058,
				DEFAULT_SLEEP_TIMER);
	}

	public void setIdleTimeoutIndex(Context context, int value) {
		SharedPrefs.putInt(context, V0C058, value);
	}
	
	/**
	 * Defaults to true through DEFAULT_CROSSFADE_ENABLED.
	 */
	public boolean isRestoreLastPathEnabled(Context context) {
		return SharedPrefs.getBoolean(context, V0C038,
				DEFAULT_CROSSFADE_ENABLED);
	}

	public void setRestoreLastPathEnabled(Context context, boolean value) {
		SharedPrefs.putBoolean(context, V0C038, value);
	}
	
	/**
	 * The caller supplies the default path.
	 */
	public String getLastPath(Context context, String defaultValue) {
		return SharedPrefs.getString(context, V0C039, defaultValue);
	}

	public void setLastPath(Context context, String value) {
		SharedPrefs.putString(context, V0C039, value);
	}
	
	/**
	 * Defaults to false through DEFAULT_LYRICS_SHOWN.
	 */
	public boolean isPermissionDeniedNoticeShown(Context context) {
		return SharedPrefs.getBoolean(context, V0C064,
				DEFAULT_LYRICS_SHOWN);
	}

	public void setPermissionDeniedNoticeShown(Context context, boolean isShown) {
		SharedPrefs.putBoolean(context, V0C064, isShown);
	}
	
	/**
	 * Defaults to false through DEFAULT_COVER_SHOWN.
	 */
	public boolean isPermissionRationaleShown(Context context) {
		return SharedPrefs.getBoolean(context, V0C063,
				DEFAULT_COVER_SHOWN);
	}

	public void setPermissionRationaleShown(Context context, boolean isShown) {
		SharedPrefs.putBoolean(context, V0C063, isShown);
	}
	
	/**
	 * Defaults to 0 through DEFAULT_BITRATE.
	 */
	public int getSystemAppCount(Context context) {
		return SharedPrefs.getInt(context, V0C044, DEFAULT_BITRATE);
	}

	public void setSystemAppCount(Context context, int count) {
		SharedPrefs.putInt(context, V0C044, count);
	}
	
	/**
	 * Defaults to false through DEFAULT_GAPLESS_ENABLED.
	 */
	public boolean isReplayOptionsShown(Context context) {
		return SharedPrefs.getBoolean(context, V0C040, DEFAULT_GAPLESS_ENABLED);
	}

	public void setReplayOptionsShown(Context context, boolean enabled) {
		SharedPrefs.putBoolean(context, V0C040, enabled);
	}
	
	public long getFileAlbumsSize(Context context) {
		return SharedPrefs.getLong(context, V0C035, 0);
	}

	public void setFileAlbumsSize(Context context, long value) {
		SharedPrefs.putLong(context, V0C035, value);
	}
	
	/**
	 * Defaults to 10 through DEFAULT_VOLUME_LEVEL.
	 */
	public int getVolumeLevel(Context context) {
		return SharedPrefs.getInt(context, V0C041, DEFAULT_VOLUME_LEVEL );
	}

	public void setVolumeLevel(Context context, int value) {
		SharedPrefs.putInt(context, V0C041, value);
	}
	
	/**
	 * Defaults to true through DEFAULT_REPLAY_GAIN_ENABLED.
	 */
	public boolean isResumeAudioEnabled(Context context) {
		return SharedPrefs.getBoolean(context, V0C045, DEFAULT_REPLAY_GAIN_ENABLED);
	}

	public void setResumeAudioEnabled(Context context, boolean enabled) {
		SharedPrefs.putBoolean(context, V0C045, enabled);
	}
	
	/**
	 * Defaults to true through DEFAULT_FADE_ENABLED.
	 */
	public boolean isResumeVideoEnabled(Context context) {
		return SharedPrefs.getBoolean(context, V0C042, DEFAULT_FADE_ENABLED);
	}

	public void setResumeVideoEnabled(Context context, boolean enabled) {
		SharedPrefs.putBoolean(context, V0C042, enabled);
	}
	
	/**
	 * Defaults to false through DEFAULT_MENU_SHOWN. This persisted flag is separate from the
	 * static IntentActions.serverRunning, and this class does not touch that field.
	 */
	public boolean isServerRunning(Context context) {
		return SharedPrefs.getBoolean(context, V0C008, DEFAULT_MENU_SHOWN);
	}

	public void setServerRunning(Context context, boolean running) {
		SharedPrefs.putBoolean(context, V0C008, running);
	}
	
	/**
	 * Defaults to true through DEFAULT_SCROBBLE_ENABLED.
	 */
	public boolean isStopWhenIdleEnabled(Context context) {
		return SharedPrefs.getBoolean(context, V0C059, DEFAULT_SCROBBLE_ENABLED);
	}

	public void setStopWhenIdleEnabled(Context context, boolean enabled) {
		SharedPrefs.putBoolean(context, V0C059, enabled);
	}
	
	public long getResourceTimestamp(Context context) {
		return SharedPrefs.getLong(context, V0C007, 0);
	}

	public void setResourceTimestamp(Context context, long time) {
		SharedPrefs.putLong(context, V0C007, time);
	}
	
	/**
	 * Defaults to an empty string, as do the used prompt codes, password hash and shown house ad
	 * IDs. The format of each string is left to the caller.
	 */
	public String getDocRootRevision(Context context) {
		return SharedPrefs.getString(context, V0C006, "");
	}

	public void setDocRootRevision(Context context, String revision) {
		SharedPrefs.putString(context, V0C006, revision);
	}
	
	public String getUsedPromptCodes(Context context) {
		return SharedPrefs.getString(context, V0C062, "");
	}

	public void setUsedPromptCodes(Context context, String codes) {
		SharedPrefs.putString(context, V0C062, codes);
	}
	
	public long getLastScanTime(Context context) {
		return SharedPrefs.getLong(context, V0C060, 0);
	}

	public void setLastScanTime(Context context, long date) {
		SharedPrefs.putLong(context, V0C060, date);
	}
	
	public long getRecentAppsRefreshTime(Context context) {
		return SharedPrefs.getLong(context, V0C061, 0);
	}

	public void setRecentAppsRefreshTime(Context context, long time) {
		SharedPrefs.putLong(context, V0C061, time);
	}
	
	/**
	 * Stores a per-section string under V0C010 plus "." plus the ordinal. The caller supplies the
	 * default.
	 */
	public String getSortBy(Context context, Section section,String text) {
		return SharedPrefs.getString(context, V0C010 + "." + section.ordinal(), text);
	}

	public void setSortBy(Context context, Section section, String text) {
		SharedPrefs.putString(context, V0C010 + "." + section.ordinal(), text);
	}
	
	/**
	 * Defaults to port 55555 through defaultServerPort.
	 */
	public int getPortNumber(Context context) {
		return SharedPrefs.getInt(context, V0C004,defaultServerPort);
	}

	public void setPortNumber(Context context, int number) {
		SharedPrefs.putInt(context, V0C004, number);
	}
	
	/**
	 * The path is appended straight to V0C005 with no separator: "/music" uses "v0C005/music".
	 * Defaults to 0, and this class has no matching setter.
	 */
	public int getItemCount(Context context,String path) {
		return SharedPrefs.getInt(context, V0C005+path,0);
	}
	
	public String getPasswordHash(Context context) {
		return SharedPrefs.getString(context, V0C003,"");
	}

	public void setPasswordHash(Context context, String value) {
		SharedPrefs.putString(context, V0C003, value);
	}
	
	/**
	 * The caller supplies the default, as it does for the welcome text and shuffle getters below.
	 */
	public boolean isCustomLogoSet(Context context, boolean defaultEnabled) {
		return SharedPrefs.getBoolean(context, V0C020, defaultEnabled);
	}

	public void setCustomLogoSet(Context context, boolean value) {
		SharedPrefs.putBoolean(context, V0C020, value);
	}
	
	public String getWelcomeText(Context context, String defaultName) {
		return SharedPrefs.getString(context, V0C019, defaultName);
	}

	public void setWelcomeText(Context context, String text) {
		SharedPrefs.putString(context, V0C019, text);
	}

	public boolean isShuffleEnabled(Context context,boolean defaultValue) {
		return SharedPrefs.getBoolean(context, V0C013, defaultValue);
	}

	public void setShuffleEnabled(Context context, boolean value) {
		SharedPrefs.putBoolean(context, V0C013, value);
	}

	public String getShownHouseAdIds(Context context) {
		return SharedPrefs.getString(context, V0A006, "");
	}

	public void setShownHouseAdIds(Context context, String value) {
		SharedPrefs.putString(context, V0A006, value);
	}

	/**
	 * Each default is tied to a getter by where it is used, not by its name. For example,
	 * defaultRated is the default for isDebugTextShown, and DEFAULT_BITRATE is the default for
	 * getSystemAppCount.
	 */
	public static final int DEFAULT_SLEEP_TIMER=3;
	public static final boolean DEFAULT_LOOP_ENABLED=false;
	public static final boolean DEFAULT_CROSSFADE_ENABLED=true;	
	public static final boolean DEFAULT_FADE_ENABLED=true;	
	public static final boolean DEFAULT_GAPLESS_ENABLED=false;
	public static final boolean DEFAULT_REPLAY_GAIN_ENABLED=true;
	public static final boolean DEFAULT_SCROBBLE_ENABLED=true;
	public static final boolean DEFAULT_LYRICS_SHOWN=false;
	public static final boolean DEFAULT_COVER_SHOWN=false;
	public static final boolean defaultNotificationsEnabled = true;
	public static final boolean defaultRated = false;
	public static final boolean defaultTutorialShown = false;
	public static final long defaultLastUpdateTime = 0;
	public static final int defaultServerPort = 55555;
	public static final int DEFAULT_BITRATE=0;
	public static final boolean defaultAutoPlay = false;
	public static final boolean defaultAutoScan = false;
	public static final boolean defaultSearchEnabled = true;
	public static final boolean defaultProxyEnabled = true;
	public static final boolean defaultShowCover = false;
	public static final boolean defaultPurchaseEnabled = true;
	public static final boolean defaultAdsEnabled = true;
	public static final boolean defaultSpeakerOn=false;
	public static final int DEFAULT_VOLUME_LEVEL=10;
	public static final boolean DEFAULT_MENU_SHOWN=false;
	
	/**
	 * These strings are the actual stored keys, and each constant's name matches its value.
	 * Editing a value orphans data already saved under the old key.
	 */
	private static final String V0A000 = "v0A000";
	private static final String V0A001 = "v0A001";
	private static final String V0A003 = "v0A003";
	private static final String V0A004 = "v0A004";
	private static final String V0A006 = "v0A006";
	private static final String V0A007 = "v0A007";
	private static final String V0A008 = "v0A008";
	private static final String V0A009 = "v0A009";
	private static final String V0A010 = "v0A010";
	private static final String V0A011 = "v0A011";
	private static final String V0A012 = "v0A012";
	private static final String V0A013 = "v0A013";
	private static final String V0A014 = "v0A014";
	private static final String V0C003 = "v0C003";
	private static final String V0C004 = "v0C004";
	private static final String V0C005 = "v0C005";
	private static final String V0C006 = "v0C006";
	private static final String V0C007 = "v0C007";
	private static final String V0C008 = "v0C008";
	private static final String V0C009 = "v0C009";
	private static final String V0C010 = "v0C010";
	private static final String V0C011 = "v0C011";
	private static final String V0C012 = "v0C012";
	private static final String V0C013 = "v0C013";
	private static final String V0C014 = "v0C014";
	private static final String V0C015 = "v0C015";
	private static final String V0C017 = "v0C017";
	private static final String V0C018 = "v0C018";
	private static final String V0C019 = "v0C019";
	private static final String V0C020 = "v0C020";
	private static final String V0C022 = "v0C022";
	private static final String V0C023 = "v0C023";
	private static final String V0C024 = "v0C024";
	private static final String V0C032 = "v0C032";
	private static final String V0C033 = "v0C033";
	private static final String V0C034 = "v0C034";
	private static final String V0C035 = "v0C035";
	private static final String V0C038 = "v0C038";
	private static final String V0C039 = "v0C039";
	private static final String V0C040 = "v0C040";
	private static final String V0C041 = "v0C041";
	private static final String V0C042 = "v0C042";
	private static final String V0C044 = "v0C044";
	private static final String V0C045 = "v0C045";
	private static final String V0C046 = "v0C046";
	private static final String V0C047 = "v0C047";
	private static final String V0C048 = "v0C048";
	private static final String V0C049 = "v0C049";
	private static final String V0C050 = "v0C050";
	private static final String V0C051 = "v0C051";
	private static final String V0C052 = "v0C052";
	private static final String V0C053 = "v0C053";
	private static final String V0C054 = "v0C054";
	private static final String V0C055 = "v0C055";
	private static final String V0C056 = "v0C056";
	private static final String V0C058 = "v0C058";
	private static final String V0C059 = "v0C059";
	private static final String V0C060 = "v0C060";
	private static final String V0C061 = "v0C061";
	private static final String V0C062 = "v0C062";
	private static final String V0C063 = "v0C063";
	private static final String V0C064 = "v0C064";
	/**
	 * Used by getLastVersionCode when no version code is stored.
	 */
	private static final int defaultVersionCode = 0;

	/**
	 * Always returns true; the context is not read and nothing is looked up in SharedPrefs.
	 */
	public boolean isKeepNotificationEnabled(Context context) {
		return true;
	}
}
