/*
 * Gives the app under test one contact to pick by phone number. install stores the name and number
 * in static fields, registers this class as the provider for the contacts authority, and adds a
 * picker activity that ACTION_PICK intents resolve to. Robolectric creates the provider instance
 * itself, so query reads the statics that install set. install must therefore run before the app
 * picks, and a later install replaces the contact for every query.
 */
package com.garvora.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the phone's contacts app and contacts provider: one contact (name and number) that the
 * contact picker offers for ACTION_PICK of phone numbers; the app reads the picked row through this provider.
 */
public class HostContacts extends ContentProvider {
    /**
     * Shared between install and the provider instance Robolectric builds; both are null until
     * install runs and are then returned as they are.
     */
    static String name;
    static String phone;

    /** Puts the contact on the phone and a picker app that offers it. */
    static void install(Activity activity, String contactName, String contactPhone) throws Exception {
        name = contactName;
        phone = contactPhone;
        Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
        // The picker only needs to be known to the package manager for ACTION_PICK to resolve; it
        // is registered by component name.
        ComponentName picker = new ComponentName("host.contacts", "host.contacts.Picker");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(Phone.CONTENT_TYPE);
        pm.addIntentFilterForActivity(picker, filter);
        // The system finds the picker by the type the provider gives the URI; Robolectric matches by the URI itself.
        IntentFilter byUri = new IntentFilter(Intent.ACTION_PICK);
        byUri.addCategory(Intent.CATEGORY_DEFAULT);
        byUri.addDataScheme("content");
        byUri.addDataAuthority(ContactsContract.AUTHORITY, null);
        pm.addIntentFilterForActivity(picker, byUri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The URI, selection, arguments and sort are ignored, and every query yields exactly one
        // row. With no projection the row has the name and number columns. Any requested column
        // other than those two reads as null, so projection {NUMBER, _ID} gives {phone, null}.
        String[] columns = projection != null ? projection : new String[] {Phone.DISPLAY_NAME, Phone.NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = columns[i].equals(Phone.DISPLAY_NAME) ? name : columns[i].equals(Phone.NUMBER) ? phone : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only the whole phone directory URI gets the list type; any other URI, such as a picked
        // row, reports the single-item type.
        return uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_TYPE : Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
