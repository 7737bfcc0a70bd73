package com.ixvatro.common.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Offers the postal addresses of the phone's contacts as places to travel to.
 */
public class ContactManager {
	private final Context context;

	public ContactManager(Context context) {
		this.context = context;
	}

	/** Addresses whose contact name or address contains the text, named "contact: address". */
	public ArrayList<Odv> getMatchingContactAddresses(String text) {
		ArrayList<Odv> result = new ArrayList<Odv>();
		String like = "%" + text + "%";
		Cursor c = context.getContentResolver().query(StructuredPostal.CONTENT_URI,
				new String[] { StructuredPostal.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS },
				StructuredPostal.DISPLAY_NAME + " LIKE ? OR " + StructuredPostal.FORMATTED_ADDRESS + " LIKE ?",
				new String[] { like, like }, null);
		if (c == null) {
			return result;
		}
		try {
			while (c.moveToNext()) {
				String address = c.getString(1);
				if (address == null) {
					continue;
				}
				Odv odv = new Odv();
				odv.setType(Odv.TYPE_ODV_CONTACT);
				odv.setName(c.getString(0) + ": " + address.replace('\n', ' '));
				result.add(odv);
			}
		} finally {
			c.close();
		}
		return result;
	}
}
