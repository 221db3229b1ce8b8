/*
 * Looks up an address-book contact, either from a contact URI or from a phone number, and packs
 * its name, phone numbers with localized type labels, and photo into a ContactInfo. Both lookups
 * return null unless a name and at least one number were found. Query errors inside their try
 * blocks are logged and swallowed. loadContactPhoto tries the contact's own photo stream, then the
 * photo row in the data table, and finally a bundled placeholder.
 */
package jp.synero.PremiumDialer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Callable;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;

/**
 * アドレス帳データベースの検索を行うクラスです。
 */
class ContactLookup {
	
	/**
	 * 連絡先を検索し、連絡先情報を返します。
	 * @param uri 連絡先を指すURI
	 * @return ContactInfo
	 */
	static ContactInfo lookupContactFromUri(Context context, Uri uri) {
		DebugLog.trace();
		ContactInfo info = null;
		String name = null;
		String [] phoneNumbers = null;
		String [] phoneTypes = null;
		Drawable photo = null;
		try {
			// Reads the row ID, display name and photo ID from the given URI; only the first row
			// is used.
			Cursor cursor = context.getContentResolver().query(uri, new String [] { BaseColumns._ID, PhoneLookup.DISPLAY_NAME, Callable.PHOTO_ID }, null, null, null);
			if (cursor != null) {
				// -1 means no row was found, so the phone query below runs only when the URI
				// matched a contact.
				long id = -1;
				if (cursor.moveToFirst()) {
					id = cursor.getLong(0);
					name = cursor.getString(1);
					photo = loadContactPhoto(context, id, cursor.getLong(2));
				}
				cursor.close();
				if (id >= 0) {
					// Collects every phone row whose contact_id equals the ID found above.
					cursor = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, new String [] { CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL }, "contact_id = " + id, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							// Both arrays are sized from the row count and filled with the same
							// index, so phoneTypes[i] labels phoneNumbers[i]. getTypeLabel gives
							// the localized name for the type code, or the LABEL text for a custom
							// type.
							phoneNumbers = new String [cursor.getCount()];
							phoneTypes = new String [cursor.getCount()];
							int count = 0;
							do {
								phoneNumbers [count] = cursor.getString(0);
								phoneTypes [count] = (String)CommonDataKinds.Phone.getTypeLabel(context.getResources(),
										cursor.getInt(1), cursor.getString(2));
								count ++;
							} while (cursor.moveToNext());
						}
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			DebugLog.error(e.toString());
		}
		// A contact with a name but no phone rows yields null, as does any caught failure.
		if (name != null && phoneNumbers != null) {
			info = new ContactInfo(name, phoneNumbers, phoneTypes, photo);
		}
		return info;
	}
	
	/**
	 * 連絡先を検索し、連絡先情報を返します。
	 * @param phoneNumber 電話番号
	 * @return ContactInfo
	 */
	static ContactInfo lookupContactByNumber(Context context, String phoneNumber) {
		DebugLog.trace();
		ContactInfo info = null;
		long id = -1, contactId = -1, photoId = -1;
		String name = null;
		String [] phoneNumbers = null;
		String [] phoneTypes = null;
		Drawable photo = null;
		// The query compares data1 with spaces, hyphens, slashes, dots and parentheses removed
		// against the argument exactly as passed. A stored "03-1234-5678" therefore matches
		// "0312345678" but not "03-1234-5678".
		try {
			// 区切り文字（空白、-、/、.、括弧）を除いた番号で一致を判定します。
			Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, new String [] { CommonDataKinds.Phone._ID, CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.PHOTO_ID }, "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, ' ', ''), '-', ''), '/', ''), '.', ''), '(', ''), ')', '') = ?", new String [] { phoneNumber }, null);
			if (cursor != null) {
				// Only the first matching data row is used. Its _ID is a data-row ID, and the
				// number and type are read back from that same row.
				if (cursor.moveToFirst()) {
					id = cursor.getLong(0);
					name = cursor.getString(1);
					contactId = cursor.getLong(2);
					photoId = cursor.getLong(3);
				}
				cursor.close();
			}
		} catch (Exception e) {
			DebugLog.error(e.toString());
		}
		// Number, type and photo are fetched only when none of the IDs is still -1. Otherwise
		// phoneNumbers stays null and the method returns null.
		if (id >= 0 && name != null && contactId >= 0 && photoId >= 0) {
			// The result holds exactly one number: the stored form from the matched row, not the
			// argument.
			phoneNumbers = new String [] { getPhoneNumber(context, id) };
			phoneTypes = new String [] { getPhoneTypeLabel(context, id) };
			photo = loadContactPhoto(context, contactId, photoId);
		}
		if (name != null && phoneNumbers != null) {
			info = new ContactInfo(name, phoneNumbers, phoneTypes, photo);
		}
		return info;
	}
	
	/**
	 * Reads TYPE and LABEL of one data row by its ID and turns them into a localized label;
	 * returns null when the row is absent.
	 */
	private static String getPhoneTypeLabel(Context context, long id) {
		DebugLog.trace();
		String type = null;
		Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(Data.CONTENT_URI, id), new String [] { CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				type = (String)CommonDataKinds.Phone.getTypeLabel(context.getResources(),
						cursor.getInt(0), cursor.getString(1));
			}
			cursor.close();
		}
		return type;
	}
	
	/**
	 * Returns the raw NUMBER column of one data row, or null when the row is absent.
	 */
	private static String getPhoneNumber(Context context, long id) {
		DebugLog.trace();
		String number = null;
		Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(Data.CONTENT_URI, id), new String [] { CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				number = cursor.getString(0);
			}
			cursor.close();
		}
		return number;
	}
	
	/**
	 * 連絡先の画像を読み出します。
	 * @param context コンテキスト
	 * @param contactId 連絡先のID
	 * @param photoId 連絡先の画像のID
	 * @return 画像
	 */
	private static Drawable loadContactPhoto(Context context, long contactId, long photoId) {
		DebugLog.trace();
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		// First source: the contact's photo stream from the contacts provider; try-with-resources
		// closes it after decoding.
		InputStream photo = Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
		if (photo != null) {
			try (InputStream stream = photo) {
				return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(stream));
			} catch (IOException e) {
				DebugLog.error(e.toString());
			}
		} else {
			DebugLog.info("Can't load contact photo from contact ID");
		}
		// Second source: the PHOTO blob of the data row with this photo ID. A negative ID skips
		// straight to the placeholder.
		if (photoId >= 0) {
			byte [] blob = null;
			Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(Data.CONTENT_URI, photoId), new String [] { Photo.PHOTO }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					blob = cursor.getBlob(0);
				}
				cursor.close();
			}
			if (blob != null) {
				return new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(blob, 0, blob.length));
			}
		}
		DebugLog.info("Can't load contact photo from photo ID");
		// Placeholder used when neither source produced data.
		return context.getResources().getDrawable(R.mipmap.ic_contact_picture);
	}

	
	/**
	 * 連絡先情報
	 */
	static class ContactInfo {
		/**
		 * Stores the arrays as passed, so phoneTypes[i] describes phoneNumbers[i]. toString
		 * returns only the name.
		 */
		ContactInfo(String name, String [] phoneNumbers, String [] phoneTypes, Drawable photo) {
			this.name = name;
			this.phoneNumbers = phoneNumbers;
			this.phoneTypes = phoneTypes;
			this.photo = photo;
		}
		String name;
		String [] phoneNumbers;
		String [] phoneTypes;
		Drawable photo;
		@Override
		public String toString() {
			return name;
		}
	}
}
