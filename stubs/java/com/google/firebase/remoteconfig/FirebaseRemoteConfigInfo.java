package com.google.firebase.remoteconfig;

/**
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo (Firebase Remote Config,
 * pre-v20 API): the state of the config, here only its settings.
 */
public class FirebaseRemoteConfigInfo {
	private final FirebaseRemoteConfigSettings configSettings;

	FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings configSettings) {
		this.configSettings = configSettings;
	}

	public FirebaseRemoteConfigSettings getConfigSettings() {
		return configSettings;
	}
}
