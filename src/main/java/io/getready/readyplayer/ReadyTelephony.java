package io.getready.readyplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The phone's currency and address book. Contacts are loaded once and handed to Unity one at a
 * time through requestContactChunked.
 */
public class ReadyTelephony {
    private List<NativeAdressBookContact> contacts = new ArrayList<>();

    /**
     * One address book entry, read by Unity through its fields.
     */
    public static class NativeAdressBookContact {
        public String Name;
        public List<String> Phones = new ArrayList<>();
    }

    /**
     * The SIM's country decides; the default locale's country stands in when the SIM gives none.
     */
    public String getCurrency(Context context)
    {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony.getSimCountryIso();
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return Currency.getInstance(new Locale("", country.toUpperCase(Locale.ROOT))).getCurrencyCode();
    }

    /**
     * Without READ_CONTACTS the permission is asked for; ReadyPlayerActivity routes a granted
     * answer back to onLoadContactsAllowed.
     */
    public void loadContacts(Activity activity)
    {
        if (activity.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            onLoadContactsAllowed(activity);
        } else {
            activity.requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                    ReadyPlayerActivity.PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }

    public void onLoadContactsAllowed(Activity activity)
    {
        LinkedHashMap<Long, NativeAdressBookContact> byId = new LinkedHashMap<>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                NativeAdressBookContact contact = byId.get(cursor.getLong(0));
                if (contact == null) {
                    contact = new NativeAdressBookContact();
                    contact.Name = cursor.getString(1);
                    byId.put(cursor.getLong(0), contact);
                }
                contact.Phones.add(cursor.getString(2));
            }
        }
        contacts = new ArrayList<>(byId.values());
        Log.i("Unity", "contacts loaded: " + contacts.size());
    }

    /**
     * Null past the end of the loaded contacts.
     */
    public NativeAdressBookContact requestContactChunked(int index)
    {
        return index >= 0 && index < contacts.size() ? contacts.get(index) : null;
    }
}
