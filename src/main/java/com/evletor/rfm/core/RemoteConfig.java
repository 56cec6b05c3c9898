/*
 * Wraps Firebase Remote Config. The singleton is created when the class is initialized; it turns
 * developer mode off and installs defaults from R.xml.config. Static getters read values under
 * keys formed from "rfm3_" plus a RemoteKey name or a given string. Calling any static method
 * initializes the class first, so those defaults are in place before the first read.
 * fetchRemoteConfig pulls new values and activates them only when the fetch succeeds.
 */
package com.evletor.rfm.core;

import app.logging.AppInfo;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.evletor.android.rfm.R;

public class RemoteConfig {
	private static RemoteConfig INSTANCE = new RemoteConfig();
	
	private RemoteConfig() {
		applyDefaults();
	}

	public static RemoteConfig getInstance() {
		return INSTANCE;
	}

	private void applyDefaults() {
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings.Builder builder=new FirebaseRemoteConfigSettings.Builder();
		builder.setDeveloperModeEnabled(false);
		remoteConfig.setConfigSettings(builder.build());
		remoteConfig.setDefaults(R.xml.config);
	}

	public static boolean isTestMode() {
		return false;
	}

	public static boolean isProductionBuild() {
		return true;
	}
	
	public static boolean isDebugOverride()
	{
		return false;
	}

	public static boolean isGoodbyeRequired() {
		// True when the installed version code is below the remote goodbye_version. For example,
		// version 40 against goodbye_version 41 gives true.
		return AppInfo.getVersionCode() < getRemoteLong(RemoteKey.goodbye_version);
	}

	/**
	 * Same comparison against update_version: version 41 against update_version 41 gives false.
	 */
	public static boolean isUpdateRequired() {
		return AppInfo.getVersionCode() < getRemoteLong(RemoteKey.update_version);
	}
	
	public void fetchRemoteConfig() {
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		// cache expiration in seconds: none in developer mode, else 12 hours plus the remote offset
		long cacheExpiration = 0L;
		if (!remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
			// applyDefaults turns developer mode off, so this branch runs. A cache_offset of 0
			// gives 3600 * 12 = 43200 seconds, and a cache_offset of 6 gives 64800.
			cacheExpiration = 3600L * (getRemoteLong(RemoteKey.cache_offset) + 12L);
		}
		remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (task.isSuccessful()) {
					// Fetched values reach the getters only after activation, so reads before this
					// point return the earlier values. A failed fetch leaves those values as they
					// were.
					FirebaseRemoteConfig.getInstance().activateFetched();
				}
			}
		});
	}
	
	public static boolean getRemoteBoolean(RemoteKey name) 
	{
		// Each getter adds the "rfm3_" prefix itself; callers pass only the suffix.
		return FirebaseRemoteConfig.getInstance().getBoolean("rfm3_"+name.name());
	}

	public static long getRemoteLong(RemoteKey name) 
	{
		return FirebaseRemoteConfig.getInstance().getLong("rfm3_"+name.name());
	}

	public static String getRemoteString(RemoteKey name) 
	{
		return FirebaseRemoteConfig.getInstance().getString("rfm3_" +name.name());
	}

	public static long getRemoteLong(String name)
	{
		return FirebaseRemoteConfig.getInstance().getLong("rfm3_" +name);
	}

	public static String getRemoteText(String name) 
	{
		return FirebaseRemoteConfig.getInstance().getString("rfm3_" +name);
	}
	
	/**
	 * Each constant's name() becomes the key suffix, so renaming a constant changes which remote
	 * value it reads.
	 */
	public enum RemoteKey 
	{
		name,
		feedback,
		cache_offset,
		user_consent,
		goodbye_version,
		goodbye_message,
		goodbye_message_new,
		goodbye_package,
		update_version,
		update_message,
		update_forced,
		g_anal_version,
		f_anal_version,
		f_perf_version,
		rate_space,
		rate_margin,
		emulator_limit,
		package_limit,
		license_version,
		license_limit,
		license_finish,
		license,
		ad_app_id,
		ad_unit_id_banner,
		ad_unit_id_full,
		iab,
		iab_version,
		iab_hide,
		iab_limit,
		iab_finish,
		ads_version,
		ads,
		ad_banner_top,
		ad_full_period,
		houses_number,
		houses_period,
		houses,
		intro_progress
	}
}
