/*
 * Fills PhoneProvider through the application's ContentResolver: install registers one provider
 * for both the contacts and the call log authorities, and the other methods insert the rows a test
 * needs. contact inserts a raw contact, then one group membership data row per given group and,
 * when a number is given, a non-primary phone row. The raw contact id it returns is the contact
 * that number and photo attach their data rows to. Every insert goes through insert, which turns
 * the returned URI back into the new row id.
 */
package phone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * Registers the phone stand-in and fills it as the phone's owner would: groups, contacts with
 * numbers and photos, calls.
 */
public class PhoneBook {
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	public static PhoneBook install() {
		ProviderInfo info = new ProviderInfo();
		// Android splits a provider's authority string at ';', so this single provider instance
		// answers on both authorities and its matcher tells them apart.
		info.authority = ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY;
		Robolectric.buildContentProvider(PhoneProvider.class).create(info);
		return new PhoneBook();
	}

	public long group(String title) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		return insert(ContactsContract.Groups.CONTENT_URI, v);
	}

	/** A contact in the given groups with one number of the given type, primary or not. */
	public long contact(String name, String number, int type, long... groups) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		long id = insert(ContactsContract.RawContacts.CONTENT_URI, v);
		for (long group : groups) {
			// The group id goes into data1, the column PhoneProvider's group view counts members
			// by.
			data(id, GroupMembership.CONTENT_ITEM_TYPE, group, null);
		}
		if (number != null) {
			number(id, number, type, false);
		}
		return id;
	}

	public void number(long contact, String number, int type, boolean primary) {
		ContentValues v = new ContentValues();
		v.put("data2", type);
		v.put("is_primary", primary ? 1 : 0);
		data(contact, Phone.CONTENT_ITEM_TYPE, number, v);
	}

	/** A solid photo of the given colour. */
	public void photo(long contact, int color) {
		Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The PNG bytes are stored in data15 of a photo data row, which the provider returns for a
		// contacts/#/photo query.
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues v = new ContentValues();
		v.put("data15", png.toByteArray());
		data(contact, Photo.CONTENT_ITEM_TYPE, null, v);
	}

	public void call(String number, long date) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("date", date);
		insert(CallLog.Calls.CONTENT_URI, v);
	}

	private void data(long contact, String mimetype, Object data1, ContentValues v) {
		if (v == null) {
			v = new ContentValues();
		}
		v.put("raw_contact_id", contact);
		v.put("mimetype", mimetype);
		// A null data1 is stored as SQL null rather than the string "null", as a photo row has no
		// data1.
		v.put("data1", data1 == null ? null : data1.toString());
		insert(ContactsContract.Data.CONTENT_URI, v);
	}

	private long insert(Uri uri, ContentValues v) {
		return ContentUris.parseId(mResolver.insert(uri, v));
	}
}
