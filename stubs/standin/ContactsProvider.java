// Stand-in for the phone's contacts provider, which Robolectric doesn't have. Registered for
// ContactsContract's authority, it answers the Contacts and CommonDataKinds.Phone queries from
// the contacts it is given, kept in an in-memory SQLite database, so selections work as on a phone.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER)");
		return true;
	}

	/** Adds a contact with its numbers, all of one Phone.TYPE_ type, and returns its id. */
	public long addContact(String name, int type, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put(Contacts.DISPLAY_NAME, name);
		contact.put(Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
		long id = db.insert("contacts", null, contact);
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put(Phone.CONTACT_ID, id);
			phone.put(Phone.DISPLAY_NAME, name);
			phone.put(Phone.NUMBER, number);
			phone.put(Phone.TYPE, type);
			db.insert("phones", null, phone);
		}
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Any other URI, a single contact's too, gives the whole contacts table; the real provider
		// keeps to the id in the path.
		String table = uri.equals(Phone.CONTENT_URI) ? "phones" : "contacts";
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
