/*
 * Checks ReadyTelephony through ReadyPlayerActivity's static calls. It covers the currency taken
 * from the SIM or the locale, and contacts read from a ContactsProvider after the READ_CONTACTS
 * permission answer.
 */
package io.getready.readyplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ReadyTelephonyTest {

    @Test
    public void currencyFollowsTheSimCountryElseTheLocale() {
        ReadyPlayerActivity activity = Robolectric.setupActivity(ReadyPlayerActivity.class);
        // No SIM country is set, so the default locale's country decides.
        assertEquals("USD", ReadyPlayerActivity.GetCurrency());

        // A lowercase code works because getCurrency uppercases it.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        assertEquals("EUR", ReadyPlayerActivity.GetCurrency());
    }

    @Test
    public void contactsLoadOnceReadContactsIsGranted() {
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        contacts.addPhone(1, "Ann", "555-0101");
        contacts.addPhone(2, "Bob", "555-0202");
        contacts.addPhone(2, "Bob", "555-0203");
        ReadyPlayerActivity activity = Robolectric.setupActivity(ReadyPlayerActivity.class);

        ReadyPlayerActivity.LoadContacts();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 100 is the request code the activity sends for READ_CONTACTS.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);

        // A denied answer loads nothing, so index 0 is null.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ReadyPlayerActivity.RequestContactChunked(0));

        // The granted answer alone triggers the load. Bob's two rows share id 2 and become one
        // entry with both phones, and the query order is kept.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Ann", ReadyPlayerActivity.RequestContactChunked(0).Name);
        assertEquals("Bob", ReadyPlayerActivity.RequestContactChunked(1).Name);
        assertEquals(List.of("555-0202", "555-0203"), ReadyPlayerActivity.RequestContactChunked(1).Phones);
        // Index 2 is past the two loaded contacts.
        assertNull(ReadyPlayerActivity.RequestContactChunked(2));

        // Once granted, LoadContacts reads the address book again at once, in place of the last load.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.addPhone(3, "Cy", "555-0303");
        ReadyPlayerActivity.LoadContacts();
        // The list is replaced, so Cy comes third after Ann and Bob.
        assertEquals("Cy", ReadyPlayerActivity.RequestContactChunked(2).Name);
        assertNull(ReadyPlayerActivity.RequestContactChunked(3));
    }
}
