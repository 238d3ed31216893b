// Stand-in for the phone's SMS store, which Robolectric doesn't have. Registered for the "sms"
// authority, it keeps what is inserted under content://sms/<box> (sent, inbox, ...) in an
// in-memory SQLite database and answers queries on a box, as the messaging app would read it.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, box TEXT, address TEXT, body TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("box", uri.getLastPathSegment());
		return ContentUris.withAppendedId(uri, db.insert("sms", null, row));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] args = { uri.getLastPathSegment() };
		if (selectionArgs != null) {
			args = DatabaseUtils.appendSelectionArgs(args, selectionArgs);
		}
		return db.query("sms", projection, DatabaseUtils.concatenateWhere("box = ?", selection), args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Always throws, as update does, unlike the phone's SMS store, which deletes or updates
	 * matching messages.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
