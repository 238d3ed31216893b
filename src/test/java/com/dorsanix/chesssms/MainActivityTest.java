/*
 * Drives MainActivity under Robolectric against a local HTTP server, minSide, that holds two
 * accounts, with content providers registered for the contacts and sms authorities. Each test
 * stores credentials in the default SharedPreferences and builds the activity through setup(). It
 * then idles the main looper, because the AsyncTasks' background work runs inline (see setUp) but
 * their results are only posted to the main looper. Only after that idle do the views hold what
 * the assertions read. The tests cover login, sending, a new login after a lost session, network
 * loss, the stored refill date, the message counter, contact lookup and the menu.
 */
package com.dorsanix.chesssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ContactsProvider;
import standin.MinSideServer;
import standin.SmsProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MinSideServer minSide;
	private ContactsProvider contacts;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private NetworkInfo network;

	@Before
	public void setUp() throws Exception {
		// The tasks' background work runs at once; their results come with the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The second account has only 2 free SMS, so the counter test can spend all of them in one
		// 300-character message of 2 parts.
		minSide = new MinSideServer().addAccount("ola", "hemmelig", "Ola Nordmann", 10, "01.01.2030 12:00")
				.addAccount("kari", "passord", "Kari", 2, "01.01.2030 12:00").start();
		// The server binds port 0 on loopback, so every test gets a new port, and the property has
		// to be set again in each setUp, before any activity is built.
		System.setProperty("minside.url", minSide.url());
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
	}

	@After
	public void tearDown() {
		minSide.stop();
	}

	/**
	 * This is the store the activity is expected to read the credentials_username and
	 * credentials_password keys from.
	 */
	private SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * commit() writes synchronously, so the values are there before onCreate runs. Calling start
	 * twice in one test builds a second activity and replaces controller and activity, and the
	 * first one is left as it was.
	 */
	private void start(String username, String password) {
		settings().edit().putString("credentials_username", username).putString("credentials_password", password).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextView view(int id) {
		return (TextView) activity.findViewById(id);
	}

	private String text(int id) {
		return view(id).getText().toString();
	}

	/**
	 * The first call saves Robolectric's default active network so a later call with true can put
	 * it back. With false the active network becomes null, which the activity and AdView.loadAd
	 * both treat as having no connection.
	 */
	private void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(connected ? network : null);
	}

	/**
	 * doSendSMS is called directly as a click handler with a null View. The idle then delivers the
	 * send task's result to the labels.
	 */
	private void send(String receiver, String message) {
		view(R.id.txt_receiver).setText(receiver);
		view(R.id.txt_sms_content).setText(message);
		activity.doSendSMS(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startWithStoredCredentialsLogsIn() {
		start("ola", "hemmelig");
		// The expected label puts the account's name and '!' on the first line and the username in
		// angle brackets on the second. The server's welcome span holds the name followed by a
		// comma and more text.
		assertEquals("Ola Nordmann!\n<ola>", text(R.id.lbl_logging_result));
		assertEquals("MinSide SMS igjen 10", text(R.id.lbl_sms_remaining));
		assertEquals("Neste p\u00e5fylling 01.01.2030 12:00", text(R.id.lbl_refill_date));
		assertTrue(activity.findViewById(R.id.ib_send_sms).isEnabled());
	}

	/**
	 * The executor only collects the background work, so the activity can be paused, stopped and
	 * destroyed while the login is still pending. The work is run afterwards and its result idled
	 * in. The final assertion needs getLatestDialog() to be non-null, so some dialog must already
	 * have been created during setup.
	 */
	@Test
	public void closingTheScreenDuringLoginOpensNoDialogOnIt() {
		List<Runnable> background = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		settings().edit().putString("credentials_username", "ola").putString("credentials_password", "hemmelig").commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.pause().stop().destroy();
		// The list is copied because running a task may queue further work into background. Work
		// added during the loop is not run.
		for (Runnable work : new ArrayList<Runnable>(background)) {
			work.run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void firstStartOpensCredentialsAndSavingThemLogsIn() {
		// Empty strings are treated as having no credentials: the activity is expected to open
		// CredentialsActivity and keep the send button disabled.
		start("", "");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CredentialsActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(activity.findViewById(R.id.ib_send_sms).isEnabled());

		// This mirrors the user leaving for the credentials screen. EditTextPreference.setText
		// persists to the default preferences, and restarting the main activity is expected to
		// pick the values up and log in.
		controller.pause().stop();
		CredentialsActivity credentials = Robolectric.buildActivity(CredentialsActivity.class, next).setup().get();
		((EditTextPreference) credentials.findPreference("credentials_username")).setText("ola");
		((EditTextPreference) credentials.findPreference("credentials_password")).setText("hemmelig");
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("MinSide SMS igjen 10", text(R.id.lbl_sms_remaining));
	}

	@Test
	public void sendWashesTheNumberAndLowersTheCount() {
		start("ola", "hemmelig");
		// The +47 prefix, the spaces, the brackets and the dash are all expected to be gone by the
		// time the number reaches the server. "Hei" is at most 160 characters, so the server
		// charges 1 part and the count goes from 10 to 9. Both input fields are then expected to
		// be cleared.
		send("+47 (123) 45-678", "Hei");
		assertEquals("Melding sendt til 12345678", text(R.id.lbl_sms_send_response));
		assertEquals("12345678", minSide.sent().get(0)[0]);
		assertEquals("MinSide SMS igjen 9", text(R.id.lbl_sms_remaining));
		assertEquals("", text(R.id.txt_receiver));
		assertEquals("", text(R.id.txt_sms_content));

		// A successful send must also leave a copy with the cleaned number in the sent box of the
		// registered sms provider.
		Cursor stored = activity.getContentResolver().query(Uri.parse("content://sms/sent"), new String[] { "address", "body" }, null, null, null);
		assertTrue(stored.moveToFirst());
		assertEquals("12345678", stored.getString(0));
		assertEquals("Hei", stored.getString(1));
	}

	@Test
	public void expiredSessionLogsInAgainToSend() {
		start("ola", "hemmelig");
		// endSessions drops the server's session, so the cookie the activity holds no longer maps
		// to an account and the server answers with a redirect to the login page. The activity has
		// to log in again and send. A count of 9 shows the message was charged exactly once.
		minSide.endSessions();
		send("12345678", "Hei");
		assertEquals("Melding sendt til 12345678", text(R.id.lbl_sms_send_response));
		assertEquals(9, minSide.freeSms("ola"));
	}

	@Test
	public void refusedOrFailedSendKeepsTheMessage() {
		start("ola", "hemmelig");
		// The expected text is the status the server gives for an empty number. The message is
		// kept so the user can correct the number, and the label turns red.
		send("", "Hei");
		assertEquals("Du m\u00e5 skrive inn et telefonnummer.", text(R.id.lbl_sms_send_response));
		assertEquals(Color.RED, view(R.id.lbl_sms_send_response).getCurrentTextColor());
		assertEquals("Hei", text(R.id.txt_sms_content));

		// With the server stopped the send fails at the connection, which is expected to give the
		// generic failure text and leave the count at 10.
		minSide.stop();
		send("12345678", "Hei");
		assertEquals("Kunne ikke sende meldingen.", text(R.id.lbl_sms_send_response));
		assertEquals("MinSide SMS igjen 10", text(R.id.lbl_sms_remaining));
	}

	@Test
	public void failedLoginShowsWhyAndTheManualLoginButton() {
		// A wrong password is expected to show the same text ServiceException carries for a
		// refused login, show the manual login button and keep sending disabled.
		start("ola", "feil");
		assertEquals("Kunne ikke logge inn. Er brukernavn/passord riktig?", text(R.id.lbl_logging_result));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_manual_login).getVisibility());
		assertFalse(activity.findViewById(R.id.ib_send_sms).isEnabled());

		// A failed connection during a manual login gives a different text from a refused
		// password, so the two failures are told apart.
		minSide.stop();
		activity.manualLogIn(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kunne ikke logge inn. Vennligst pr\u00f8v igjen.", text(R.id.lbl_logging_result));
	}

	@Test
	public void noNetworkWaitsAndLogsInOnResumeOnceItIsBack() {
		// The network is switched off before start so that onCreate already sees no connection;
		// '#' is the expected placeholder for the count while not logged in.
		setNetwork(false);
		start("ola", "hemmelig");
		assertEquals("Ingen internet tilkobling!", text(R.id.lbl_logging_result));
		assertEquals("MinSide SMS igjen #", text(R.id.lbl_sms_remaining));

		setNetwork(true);
		// Only the pause/resume after the network comes back is expected to start the login.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("MinSide SMS igjen 10", text(R.id.lbl_sms_remaining));
	}

	@Test
	public void adBannerIsAddedOnlyWithNetwork() {
		start("ola", "hemmelig");
		// The banner is expected as a child with id 100 of ll_main_adview. AdView.loadAd reports
		// onAdFailedToLoad when there is no network, and the second activity then has no such
		// child.
		assertNotNull(activity.findViewById(R.id.ll_main_adview).findViewById(100));
		setNetwork(false);
		start("ola", "hemmelig");
		assertNull(activity.findViewById(R.id.ll_main_adview).findViewById(100));
	}

	@Test
	public void storedRefillDateIsUsedForTheSameUserUntilItPasses() {
		// 86400000 ms is one day, so the stored date is still in the future. For the same user the
		// stored string is expected to be shown instead of the server's date.
		long future = System.currentTimeMillis() + 86400000L;
		settings().edit().putLong("lRefillDate", future).putString("strRefillDate", "24.12.2029 08:00").putString("userRefillDate", "ola").commit();
		start("ola", "hemmelig");
		assertEquals("Neste p\u00e5fylling 24.12.2029 08:00", text(R.id.lbl_refill_date));

		// With a different stored user the date is fetched from the server again, and
		// userRefillDate is rewritten to the user now logged in.
		settings().edit().putString("userRefillDate", "kari").commit();
		start("ola", "hemmelig");
		assertEquals("Neste p\u00e5fylling 01.01.2030 12:00", text(R.id.lbl_refill_date));
		assertEquals("ola", settings().getString("userRefillDate", null));

		// An lRefillDate of 1000 ms lies in the past, so the stored date is ignored even for the
		// same user.
		settings().edit().putLong("lRefillDate", 1000L).putString("strRefillDate", "01.01.1970 01:00").commit();
		start("ola", "hemmelig");
		assertEquals("Neste p\u00e5fylling 01.01.2030 12:00", text(R.id.lbl_refill_date));
	}

	@Test
	public void counterShowsPartsAndTheQuotaLimitsTheMessage() {
		// The expected counter is "(3/300)" for the 3 characters of "Hei" on this 2-SMS account,
		// together with "1 SMS".
		start("kari", "passord");
		EditText message = (EditText) view(R.id.txt_sms_content);
		message.setText("Hei");
		assertEquals("1 SMS", text(R.id.lbl_sms_being_sent));
		assertEquals("(3/300)", text(R.id.lbl_chars_left));

		// new char[400] filled with 'a' builds 400 characters. The field is expected to cut them
		// to 300.
		message.setText(new String(new char[400]).replace('\0', 'a'));
		assertEquals(300, message.length());
		assertEquals("2 SMS", text(R.id.lbl_sms_being_sent));
		assertEquals(Color.RED, view(R.id.lbl_sms_being_sent).getCurrentTextColor());

		// The server charges (300 + 152) / 153 = 2 parts, which leaves the account at 0. Sending
		// is then disabled and the count turns red.
		send("12345678", message.getText().toString());
		assertEquals("MinSide SMS igjen 0", text(R.id.lbl_sms_remaining));
		assertFalse(activity.findViewById(R.id.ib_send_sms).isEnabled());
		assertEquals(Color.RED, view(R.id.lbl_sms_remaining).getCurrentTextColor());
	}

	@Test
	public void typingANameOffersPhoneBookRows() throws Exception {
		// Only the first two names begin with "Kar"; the third is there to check that the filter
		// leaves it out.
		contacts.addContact("Kari Nordmann", Phone.TYPE_MOBILE, "98765432");
		contacts.addContact("Karin Berg", Phone.TYPE_WORK, "22334455");
		contacts.addContact("Per Hansen", Phone.TYPE_MOBILE, "41414141");
		start("ola", "hemmelig");
		AutoCompleteTextView receiver = (AutoCompleteTextView) view(R.id.txt_receiver);
		receiver.setText("Kar");
		ListAdapter rows = receiver.getAdapter();
		// Filtering finishes off the main thread, so the loop polls for up to 100 × 20 ms before
		// it asserts.
		for (int i = 0; i < 100 && rows.getCount() != 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, rows.getCount());
		// Rows are maps keyed "Name" and "Type", and the phone type is shown as its label
		// ("Mobile", "Work").
		assertEquals("Kari Nordmann", ((Map<?, ?>) rows.getItem(0)).get("Name"));
		assertEquals("Mobile", ((Map<?, ?>) rows.getItem(0)).get("Type"));
		assertEquals("Work", ((Map<?, ?>) rows.getItem(1)).get("Type"));

		// The click listener gets a ListView that holds the same adapter as its parent argument.
		// Picking row 1 is expected to fill in "name <number>".
		ListView dropDown = new ListView(activity);
		dropDown.setAdapter(rows);
		receiver.getOnItemClickListener().onItemClick(dropDown, null, 1, 1);
		assertEquals("Karin Berg <22334455>", text(R.id.txt_receiver));
	}

	@Test
	public void pickingAContactFillsTheReceiver() {
		// The first contact has two numbers and the second has one, both written with dashes.
		long kari = contacts.addContact("Kari Nordmann", Phone.TYPE_MOBILE, "987-65-432", "22334455");
		long per = contacts.addContact("Per Hansen", Phone.TYPE_MOBILE, "414-14-141");
		start("ola", "hemmelig");

		activity.doLaunchContactPicker(null);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// receiveResult delivers the picked contact's URI as if the picker had returned it. A
		// contact with one number fills in "name <digits>" with the dashes removed.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, per)));
		assertEquals("Per Hansen <41414141>", text(R.id.txt_receiver));

		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, kari)));
		// A contact with two numbers is expected to open a chooser. Item 0 fills in only the bare
		// number, without dashes and without a name.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		shadowOf(chooser).clickOnItem(0);
		assertEquals("98765432", text(R.id.txt_receiver));
	}

	@Test
	public void menuOpensRatingSettingsAndAbout() {
		start("ola", "hemmelig");
		// The rating menu item is expected to add the dialog fragment under the tag
		// "ReConnectDialogFragment". executePendingTransactions makes it findable before the
		// positive click, which should open the market page for the app's package.
		shadowOf(activity).clickMenuItem(R.id.menu_rating);
		activity.getSupportFragmentManager().executePendingTransactions();
		DialogFragment rating = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ReConnectDialogFragment");
		((AlertDialog) rating.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.dorsanix.chesssms"), shadowOf(activity).getNextStartedActivity().getData());

		// The settings item opens CredentialsActivity and the about item opens AboutActivity.
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(CredentialsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
