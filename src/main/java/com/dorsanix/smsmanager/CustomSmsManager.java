package com.dorsanix.smsmanager;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Keeps a copy of each SMS sent through the web pages in the phone's sent box, so it shows in
 * the messaging app beside the ones sent from the phone itself.
 */
public class CustomSmsManager {

	private static final Uri SENT_BOX = Uri.parse("content://sms/sent");
	private final Context _context;

	public CustomSmsManager(Context context) {
		_context = context;
	}

	/**
	 * Only records a copy; nothing is sent from here. Number and text are stored as given, with no
	 * other columns.
	 */
	public void saveSMS(String phoneNumber, String message) {
		ContentValues values = new ContentValues();
		values.put("address", phoneNumber);
		values.put("body", message);
		_context.getContentResolver().insert(SENT_BOX, values);
	}
}
