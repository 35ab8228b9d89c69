/*
 * Stand-in for the phone's contacts and call log providers (Android's own are absent under
 * Robolectric; this is not the real phone). One SQLite-backed provider answers the queries the
 * plug-in makes on the authorities com.android.contacts and call_log, running their selections
 * and sort orders as given through SQLiteQueryBuilder. Rows are inserted through it too: groups,
 * raw_contacts, data (group membership, phone and photo rows) and calls.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

public class PhoneProvider extends ContentProvider {
	private static final String[] TABLES = {
		"groups", "view_groups", "raw_contacts", "view_contacts", "view_data", "view_data",
		"view_phones", "view_lookup", "calls" };
	/**
	 * Contact ids here equal raw contact ids, one contact per raw contact, whereas Android's
	 * provider aggregates raw contacts into contacts with their own ids.
	 */
	private static final int GROUPS = 0, GROUPS_SUMMARY = 1, RAW_CONTACTS = 2, CONTACTS = 3,
			PHOTO = 4, DATA = 5, PHONES = 6, LOOKUP = 7, CALLS = 8;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("com.android.contacts", "groups", GROUPS);
		MATCHER.addURI("com.android.contacts", "groups_summary", GROUPS_SUMMARY);
		MATCHER.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
		MATCHER.addURI("com.android.contacts", "contacts/#/photo", PHOTO);
		MATCHER.addURI("com.android.contacts", "data", DATA);
		MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
		MATCHER.addURI("com.android.contacts", "phone_lookup/*", LOOKUP);
		MATCHER.addURI("call_log", "calls", CALLS);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, system_id TEXT)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
						+ " is_primary INTEGER DEFAULT 0, data1 TEXT, data2 INTEGER, data15 BLOB)");
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER)");
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, display_name"
						+ " FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
				db.execSQL("CREATE VIEW view_phones AS SELECT * FROM view_data WHERE mimetype = '"
						+ Phone.CONTENT_ITEM_TYPE + "'");
				db.execSQL("CREATE VIEW view_lookup AS SELECT contact_id AS _id, display_name, data1 AS number,"
						+ " data2 AS type FROM view_phones");
				db.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name, EXISTS (SELECT 1 FROM"
						+ " view_phones WHERE contact_id = raw_contacts._id) AS has_phone_number FROM raw_contacts");
				db.execSQL("CREATE VIEW view_groups AS SELECT _id, title, system_id, (SELECT COUNT(*) FROM data"
						+ " WHERE mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "' AND data1 = groups._id)"
						+ " AS summ_count FROM groups");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = MATCHER.match(uri);
		if (match == PHOTO) {
			selection = "contact_id = ? AND mimetype = ?";
			selectionArgs = new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE };
		} else if (match == LOOKUP) {
			// The number must match the stored text exactly, whereas Android's phone lookup also
			// matches the same number written in another format.
			selection = "number = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table(uri, match));
		return builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		String table = match == DATA ? "data" : table(uri, match);
		return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insertOrThrow(table, null, values));
	}

	private static String table(Uri uri, int match) {
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI, whereas Android's providers return a directory or
		// item type.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletion and update are refused here, while Android's providers support both.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
