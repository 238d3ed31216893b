package com.dorsanix.chesssms;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The username and password for MinSide, kept in the default SharedPreferences under the keys
 * that MainActivity reads.
 */
public class CredentialsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each edited preference saves itself; MainActivity logs in with the new values when it is
		// shown again.
		addPreferencesFromResource(R.xml.credentials);
	}
}
