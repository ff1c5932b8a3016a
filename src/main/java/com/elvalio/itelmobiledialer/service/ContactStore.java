package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's contacts: their numbers, and the names under each number, read afresh each time.
 */
public final class ContactStore {
    private final Context context;

    ContactStore(Context context) {
        this.context = context;
    }

    private Map<String, List<String>> load() {
        Map<String, List<String>> contacts = new HashMap<>();
        // Without the contacts permission the query throws SecurityException and the map comes
        // back empty.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Numbers are keys exactly as stored, so one number written two ways gives two
                // entries. A number shared by several contacts collects all their names.
                List<String> names = contacts.get(cursor.getString(0));
                if (names == null) {
                    contacts.put(cursor.getString(0), names = new ArrayList<>());
                }
                if (cursor.getString(1) != null) {
                    names.add(cursor.getString(1));
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return contacts;
    }

    public Set<String> getContactAddresses() {
        return load().keySet();
    }

    /**
     * An unknown address gives a new empty list. Each call queries the provider again.
     */
    public List<String> getContactNames(String address) {
        List<String> names = load().get(address);
        return names == null ? new ArrayList<String>() : names;
    }
}
