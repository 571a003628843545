package apphost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts app (another program): a contacts provider at the contacts
 * authority with the people the tests and the start put in, answering the picked contact's row
 * and its phone numbers.
 */
public class StandInContacts extends ContentProvider {
    private static final List<Object[]> PEOPLE = new ArrayList<>();

    /**
     * Registers the provider with the host and empties it.
     */
    public static void install() {
        PEOPLE.clear();
        Robolectric.setupContentProvider(StandInContacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a person; returns the contact's URI, as the contact picker hands it back.
     */
    public static Uri add(String name, String... numbers) {
        PEOPLE.add(new Object[]{name, numbers});
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, PEOPLE.size());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
            // The projection is ignored, unlike the real contacts provider: these three columns
            // always come back.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            int id = (int) ContentUris.parseId(uri);
            if (id >= 1 && id <= PEOPLE.size()) {
                Object[] person = PEOPLE.get(id - 1);
                cursor.addRow(new Object[]{id, person[0], ((String[]) person[1]).length > 0 ? "1" : "0"});
            }
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER});
        // The contact id is read only from the selection text, and selectionArgs are ignored. So
        // "contact_id = ?" matches nothing and every person's numbers are returned, where the real
        // provider filters by the argument.
        Matcher contact = Pattern.compile(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "\\s*=\\s*(\\d+)").matcher(String.valueOf(selection));
        for (int id = 1; id <= PEOPLE.size(); id++) {
            if (!contact.find(0) || Integer.parseInt(contact.group(1)) == id) {
                for (String number : (String[]) PEOPLE.get(id - 1)[1]) {
                    cursor.addRow(new Object[]{id, number});
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
