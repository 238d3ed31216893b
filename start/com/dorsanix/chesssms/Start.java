package com.dorsanix.chesssms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ContactsProvider;
import standin.MinSideServer;
import standin.SmsProvider;

/**
 * Starts the app the way its host does, with Robolectric as the host: the MinSide stand-in with
 * one account, that account's credentials stored, the contacts and SMS store stand-ins
 * registered, then MainActivity. Prints what the main screen shows once the login has finished.
 * Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Runs through JUnit so the Robolectric runner sets up Android; exits 0 on success, 1
	 * otherwise.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		// JUnitCore.run reports nothing itself, so failures are printed here.
		result.getFailures().forEach(failure -> failure.getException().printStackTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		MinSideServer minSide = new MinSideServer().addAccount("ola", "hemmelig", "Ola Nordmann", 10, "01.01.2027 00:00").start();
		System.setProperty("minside.url", minSide.url());
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		contacts.addContact("Kari Nordmann", Phone.TYPE_MOBILE, "98765432");
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Context app = RuntimeEnvironment.getApplication();
		// Uses the resource keys, which MainActivityTest writes as the literals
		// credentials_username and credentials_password.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.credentials_username_key), "ola")
				.putString(app.getString(R.string.credentials_password_key), "hemmelig").commit();

		// No executor override here, so the login runs on real background threads.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tasks run on background threads; a showing progress dialog means one is still busy.
		do {
			// The sleep gives the background threads time before the looper is drained; with no
			// dialog ever shown the loop runs once.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} while (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		System.out.println("MinSide stand-in: " + minSide.url());
		for (int id : new int[] { R.id.lbl_logging_result, R.id.lbl_sms_remaining, R.id.lbl_refill_date }) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
		minSide.stop();
	}
}
