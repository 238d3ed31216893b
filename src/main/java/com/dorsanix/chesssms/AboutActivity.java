/*
 * Shows the about screen: inflates the activity_about layout and does nothing else.
 */
package com.dorsanix.chesssms;

import android.app.Activity;
import android.os.Bundle;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}
