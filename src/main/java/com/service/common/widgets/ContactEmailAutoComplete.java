/*
 * Sets up an auto-complete text field for e-mail addresses that suggests matching contacts when
 * the app may read them, and offers a search button that opens the system e-mail picker. The
 * constructor calls setupContactsAdapter, and its boolean decides whether the search click
 * listener is installed. Typed text flows through the adapter's filter into queryEmailContacts,
 * and a chosen row is turned back into its address. The picker result reaches the hosting activity
 * under request code requestCodeOffset + 30003.
 */
package com.service.common.widgets;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FilterQueryProvider;

import app.share.ShareHelper;

import com.service.common.AppUtils;
import com.service.common.LayoutRes;

public class ContactEmailAutoComplete extends EditTextAutoComplete {

    private SimpleCursorAdapter contactsAdapter;
    /**
     * Added to 30003 to form the picker's request code, so an activity hosting several of these
     * fields can tell their results apart.
     */
    public int requestCodeOffset = 0;
    private Activity activity;

    public ContactEmailAutoComplete(Activity activity, AttributeSet attrs) {
        super(activity, attrs);

        this.activity  = activity;

        // Before Android M, without the contacts permission, the search button is hidden and no
        // listener is set.
        if(setupContactsAdapter()) {
            setOnClickSearchListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startPickEmail();
                }
            });
        }
    }

    public static Intent getIntentPickEmail() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        return intent;
    }

    private boolean setupContactsAdapter() {
        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Without READ_CONTACTS no adapter is set, so no suggestions appear; on Android M and
        // later the method still returns true and the picker button stays.
        if(AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            // The adapter starts with a null cursor and maps the display name and address columns
            // to the two text lines of each row.
            contactsAdapter = new SimpleCursorAdapter(context, LayoutRes.twoLineListItem, null,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS},
                    new int[]{android.R.id.text1, android.R.id.text2},
                    0);
            contactsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    return queryEmailContacts(constraint);
                }
            });
            // Picking a suggestion writes the row's address, not the name, into the field.
            contactsAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

                @Override
                public CharSequence convertToString(Cursor cursor) {
                    return cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                }
            });
            setAdapter(contactsAdapter);
        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                hideSearch();
                return false;
            }
        }

        return true;
    }

    private Cursor queryEmailContacts(CharSequence constraint) {

        // GLOB is case sensitive, so both sides are upper-cased. Addresses match by prefix and
        // names match anywhere: input "an" gives the arguments "AN*" and "*AN*".
        String searchCriteria = "UPPER(" + ContactsContract.CommonDataKinds.Email.ADDRESS + ") GLOB ?" +
                " OR UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") GLOB ?";

        String queryTerm = toUpperAscii(constraint.toString());
        String[] selectArgs = {queryTerm + "*", "*" + queryTerm + "*"};

        String[] projection = new String[] { ContactsContract.Contacts._ID ,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS };

        ContentResolver resolver = context.getContentResolver();
        return resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI , projection,
                searchCriteria , selectArgs , null);
    }

    /**
     * Upper-cases only a to z, matching SQLite's UPPER, which by default folds ASCII letters only;
     * "jé" becomes "Jé".
     */
    private static String toUpperAscii(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c >= 'a' && c <= 'z' ? (char) (c - 'a' + 'A') : c);
        }
        return sb.toString();
    }

    public boolean startPickEmail() {
        try {
            activity.startActivityForResult(getIntentPickEmail(), requestCodeOffset + 30003);
            return true;
        } catch (Exception e) {
            ShareHelper.reportActivityException(e, activity);
            return false;
        }
    }
}
