/*
 * Builds an ACTION_INSERT_OR_EDIT intent for the contacts app from a JSON contact. Simple fields
 * go in as Insert extras. Nickname, birthday, e-mail, phone, fax and website values go into a list
 * of ContentValues rows, each tagged with its MIME type and kind, which is passed as Insert.DATA.
 * Missing string keys read as empty through optString, so each fixed row is added even when its
 * value is empty; only the website rows depend on the input, one per urls element.
 */
package app.android;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.text.StringUtils;

public abstract class ContactIntentBuilder {

	/**
	 * The only step that can throw JSONException is reading a urls element.
	 */
	public static Intent toContactIntent(JSONObject contact) throws JSONException {

		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);

		// Rows for Insert.DATA; the contacts editor adds each row as a data item of the contact
		// being saved.
		ArrayList<ContentValues> data = new ArrayList<ContentValues>();

		intent.putExtra(ContactsContract.Intents.Insert.NAME, StringUtils.join(new String[] { contact.optString("firstname"), contact.optString("lastname") }, " "));

		// first settings to fully write name. I assume if firstname is non-null, the format is first name, last name otherwise write just lastname on name

		intent.putExtra(ContactsContract.Intents.Insert.NAME, !TextUtils.isEmpty(contact.optString("firstname")) ? StringUtils.join(new String[] { contact.optString("firstname"), contact.optString("lastname") }, " ") : contact.optString("lastname"));

		ContentValues nick = new ContentValues();
		nick.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
		nick.put(ContactsContract.CommonDataKinds.Nickname.NAME, contact.optString("nickname"));
		data.add(nick);

		ContentValues dob = new ContentValues();
		dob.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		dob.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
		// The birthday string is passed on unparsed, so it keeps whatever format the JSON holds.
		dob.put(ContactsContract.CommonDataKinds.Event.START_DATE, contact.optString("dateofbirth"));
		data.add(dob);

		// Company, job title and note map straight onto Insert extras; position feeds JOB_TITLE.
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.optString("company"));

		intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.optString("position"));

		intent.putExtra(ContactsContract.Intents.Insert.NOTES, contact.optString("note"));


		// Postal address: zip and city are joined with a space, then street, that pair and the
		// country name are joined with commas.
		String address = StringUtils.join(new String[] { contact.optString("zip_work"), contact.optString("city_work") }, " ");
		String country = contact.optString("country_work");
		// country_work is read as a region code, and the Locale gives its name in the device's
		// language, so "de" shows as "Germany" on an English device. An empty code leaves country
		// null for the join.
		country = !TextUtils.isEmpty(country) ? new Locale("", country.toUpperCase()).getDisplayCountry() : null;
		address = StringUtils.join(new String[] { contact.optString("address_work"), address, country }, ",");
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
		// The single postal address is always filed as a work address.
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);

		// Three e-mail rows follow: home from email_private, work from email_work, other from
		// email_misc.
		ContentValues privateMail = new ContentValues();
		privateMail.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		privateMail.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
		privateMail.put(ContactsContract.CommonDataKinds.Email.DATA, contact.optString("email_private"));
		data.add(privateMail);

		ContentValues workMail = new ContentValues();
		workMail.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		workMail.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
		workMail.put(ContactsContract.CommonDataKinds.Email.DATA, contact.optString("email_work"));
		data.add(workMail);

		ContentValues otherMail = new ContentValues();
		otherMail.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		otherMail.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
		otherMail.put(ContactsContract.CommonDataKinds.Email.DATA, contact.optString("email_misc"));
		data.add(otherMail);

		// Four phone rows follow the same pattern (home, mobile, work, other); fax_work is stored
		// as a phone row of type fax work.
		ContentValues privatePhone = new ContentValues();
		privatePhone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		privatePhone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
		privatePhone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.optString("tel_private"));
		data.add(privatePhone);

		ContentValues mobilePhone = new ContentValues();
		mobilePhone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		mobilePhone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		mobilePhone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.optString("tel_mobile"));
		data.add(mobilePhone);

		ContentValues workPhone = new ContentValues();
		workPhone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		workPhone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		workPhone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.optString("tel_work"));
		data.add(workPhone);

		ContentValues otherPhone = new ContentValues();
		otherPhone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		otherPhone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
		otherPhone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.optString("tel_misc"));
		data.add(otherPhone);

		ContentValues faxWork = new ContentValues();
		faxWork.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		faxWork.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
		faxWork.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.optString("fax_work"));
		data.add(faxWork);

		// urls is optional; each element must be an object, since getJSONObject throws
		// JSONException otherwise. Each element becomes a website row of custom type that carries
		// its own label.
		JSONArray urls = contact.optJSONArray("urls");

		if (urls != null) {
			for (int i = 0; i < urls.length(); i++) {
				JSONObject url = urls.getJSONObject(i);
				ContentValues website = new ContentValues();
				website.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				website.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM);
				website.put(ContactsContract.CommonDataKinds.Website.LABEL, url.optString("label"));
				website.put(ContactsContract.CommonDataKinds.Website.URL, url.optString("url"));
				data.add(website);
			}
		}

		// Passed as a parcelable list because ContentValues is Parcelable.
		intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

		// Asks the contacts editor to finish after saving so that the user returns to this app.
		intent.putExtra("finishActivityOnSaveCompleted", true);

		return intent;
	}
}
