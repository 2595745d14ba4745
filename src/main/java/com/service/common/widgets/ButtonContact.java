/*
 * Lets the user pick a device contact, shows its thumbnail on the button, and loads that contact's
 * name, phone, email, postal address and event rows from the contacts provider. A click opens the
 * system contact picker when no contact is set, and otherwise offers to change, clear or refresh
 * it. The host forwards the picker result to onPickResult; reloadContact then turns the picked URI
 * into contactUri and calls loadContact. loadContact fills a ContactInfo from the rows and passes
 * it, with a second ContactInfo that carries only ids and URIs, to the ContactMergeListener, and
 * saveContactChanges writes back whatever the listener put into that second object. Static helpers
 * bind QuickContactBadge views and crop thumbnails to circles, and saveState and restoreState
 * carry the URIs in a Bundle.
 */
package com.service.common.widgets;

import androidx.fragment.app.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;

import app.share.ShareHelper;
import app.share.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.DrawableRes;
import com.service.common.ResourceIds;

import java.util.ArrayList;

public class ButtonContact extends ImageButton {

    /**
     * The contact currently shown. Null means no contact, which makes a click open the picker
     * instead of the change/clear/refresh menu.
     */
    private Uri contactUri;
    /**
     * The raw URI from the last successful pick; reloadContact rebuilds contactUri from it, and
     * saveState keeps it under "dataResult".
     */
    private Uri pickedUri;
    /**
     * The thumbnail currently displayed, set only through setThumbnail so the field and the image
     * stay in step.
     */
    private Uri thumbnailUri;
    private Context context;

    /**
     * The pick request and permission requests go to fragment when it is non-null, and to activity
     * otherwise.
     */
    private Activity activity;
    private Fragment fragment;
    /**
     * Set by setCallbacks; loadContact calls it once per successful load.
     */
    private ContactMergeListener listener = null;

    /**
     * This is the only constructor, the two-argument one used when inflating from a layout; it
     * wires the click behaviour immediately.
     */
    public ButtonContact(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        setupClickListener();
    }

    /**
     * Request code 78 is reused by onPickResult for its READ_CONTACTS request, so the host must
     * route both back to this button.
     */
    private void startPickContact() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            if (fragment != null) fragment.startActivityForResult(intent, 78);
            else activity.startActivityForResult(intent, 78);
        } catch (Exception e) {
            ShareHelper.showExceptionDialog(e, context);
        }
    }

    /**
     * Clearing both URIs shows the placeholder avatar and makes the next click open the picker
     * again.
     */
    private void clearContact() {
        setUris(null, null);
    }

    /**
     * Catches Throwable, so even an OutOfMemoryError while decoding yields null, and
     * applyCircleMask then returns null as well.
     */
    private static Bitmap decodeBitmap(Context context, Uri file) {
        try {
            return MediaStore.Images.Media.getBitmap(context.getContentResolver(), file);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null whenever decoding fails, since the mask step passes null through.
     */
    public static Bitmap circularBitmap(Context context, Uri uri) {
        Bitmap bitmap = decodeBitmap(context, uri);
        return applyCircleMask(context, bitmap);
    }

    public static Bitmap circularBitmapFromString(Context context, String uri) {
        // Null or empty strings return null before Uri.parse is reached.
        if (StringUtils.isEmpty((uri)))
            return null;
        return circularBitmap(context, Uri.parse(uri));
    }

    private void setupClickListener() {
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no contact, a click goes straight to the picker without showing a menu.
                if (contactUri == null) {
                    startPickContact();
                } else {
                    // The item order fixes the indices in the switch below: 0 is change, 1 is
                    // clear, 2 is refresh.
                    CharSequence[] items = new CharSequence[]{context.getString(ResourceIds.CHANGE_CONTACT),
                            context.getString(ResourceIds.CLEAR_CONTACT), context.getString(ResourceIds.REFRESH_CONTACT)};

                    new AlertDialog.Builder(context).setTitle(ResourceIds.EDIT_CONTACT)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            startPickContact();
                                            break;
                                        case 1:
                                            clearContact();
                                            break;
                                        // Index 2 (refresh) lands here; it re-resolves the contact
                                        // id and reloads the data.
                                        default:
                                            resolveContactId();
                                            break;
                                    }
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * The badge's tag stores the contact id it was last bound to, so binding the same id again
     * does nothing; an id that differs from the tag gets a full rebind.
     */
    private static void bindBadge(Context context, QuickContactBadge badge, String contactId, String uriThumbnail, int mode, boolean isFromSelectedContact) {
        try {
            // The tag is cast to String, so any other tag type set elsewhere fails here and is
            // shown in a dialog.
            if (badge.getTag() != null && StringUtils.equalsNullSafe((String) badge.getTag(), contactId)) {
                // quickContactBadge current
                Log.d("TAG", "LoadContactQuickContact: ");
            } else {
                // The tag is written before the rest of the binding, so a later failure still
                // leaves it marked as bound to this id.
                badge.setTag(contactId);
                badge.setMode(mode);
                badge.assignContactUri(AppUtils.toUri(contactId));
                // Null or empty thumbnail strings fall back to the placeholder avatar.
                if (StringUtils.isEmpty(uriThumbnail))
                    badge.setImageResource(DrawableRes.AVATAR);
                else {
                    // Thumbnails for the selected contact are decoded and cropped to a circle;
                    // others are handed to the badge as a URI.
                    if (isFromSelectedContact)
                        badge.setImageBitmap(circularBitmap(context, Uri.parse(uriThumbnail)));
                    else
                        badge.setImageURI(AppUtils.toUri(uriThumbnail));
                }
            }
        } catch (SecurityException sex) {
            ShareHelper.logException(sex);
        } catch (Exception e) {
            ShareHelper.showExceptionDialog(e, context);
        }
    }

    /**
     * Hides the badge when there is no id or READ_CONTACTS is not granted; otherwise binds in
     * large mode with isFromSelectedContact false, so the thumbnail is shown by URI without
     * circular cropping.
     */
    public static void showBadge(Context context, QuickContactBadge badge, String contactId, String uriThumbnail) {
        boolean show = contactId != null
                && AppUtils.hasPermission(context, android.Manifest.permission.READ_CONTACTS);
        if (show) {
            badge.setVisibility(View.VISIBLE);
            bindBadge(context, badge, contactId, uriThumbnail, ContactsContract.QuickContact.MODE_LARGE, false);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * A null field means no value. loadContact fills it from provider rows, and in
     * saveContactChanges each non-null field produces one write.
     */
    public static class ContactInfo {
        public String contactId;
        public String rawContactId;
        public Uri contactUri;
        public Uri thumbnailUri;

        public String givenName, middleName, familyName;
        public String mobilePhone, homePhone, workPhone;
        public String email;
        public String street, city;

        public DateUtil.DateValue event;
    }

    /**
     * Builds one provider operation per non-null field and applies them all in a single applyBatch
     * call. Name parts update the existing StructuredName row found by contact id and MIME type,
     * while phones, email, address and birthday are inserted as new data rows under rawContactId.
     * For example, with only familyName and homePhone set, the batch holds one update and one
     * insert.
     */
    private void saveContactChanges(ContactInfo info) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ContentProviderOperation.Builder builder;

        // Each name part is a separate update against the same row, so only the parts that are set
        // change.
        if (info.givenName != null) {
            builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            builder.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?"
                    , new String[]{info.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, info.givenName);
            ops.add(builder.build());
        }

        if (info.middleName != null) {
            builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            builder.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?"
                    , new String[]{info.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, info.middleName);
            ops.add(builder.build());
        }

        if (info.familyName != null) {
            builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            builder.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?"
                    , new String[]{info.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, info.familyName);
            ops.add(builder.build());
        }

        // Phone type constants are written as strings, like the other typed rows below.
        if (info.homePhone != null) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(info.rawContactId));
            builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_HOME));
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, info.homePhone);
            ops.add(builder.build());
        }

        if (info.mobilePhone != null) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(info.rawContactId));
            builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, info.mobilePhone);
            ops.add(builder.build());
        }

        if (info.workPhone != null) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(info.rawContactId));
            builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK));
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, info.workPhone);
            ops.add(builder.build());
        }

        if (info.email != null) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(info.rawContactId));
            builder.withValue(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_HOME));
            builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, info.email);
            ops.add(builder.build());
        }

        // Street and city share one home postal row, and either one alone is enough to insert it.
        if (info.street != null || info.city != null) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(info.rawContactId));
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME));
            if (info.street != null)
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, info.street);
            if (info.city != null)
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, info.city);
            ops.add(builder.build());
        }

        // The birthday row is skipped when event is null or unset; the date is stored in dashed
        // form.
        if (info.event != null && !info.event.isUnset()) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(info.rawContactId));
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY));
            builder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, info.event.toDashedString());
            ops.add(builder.build());
        }

        // When nothing was set, the provider is not called at all; a failed batch is reported in a
        // dialog.
        if (!ops.isEmpty()) {
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                ShareHelper.showExceptionDialog(e, context);
            }
        }
    }

    /**
     * If the given name ends with the field's text, that tail is cut off and trimmed, and updated
     * takes the result. For example, "Anna Smith" with field "Smith" becomes "Anna".
     */
    private static void mergeName(ContactInfo contact, ContactInfo updated, EditText familyNameEdit) {
        if (contact.givenName != null && familyNameEdit.getText().length() > 0 && contact.givenName.endsWith(familyNameEdit.getText().toString())) {
            contact.givenName = contact.givenName.substring(0, contact.givenName.length() - familyNameEdit.getText().length()).trim();
            updated.givenName = contact.givenName;
        }
    }

    /**
     * A contact value fills a field when the field is blank or updateEditText is false. If the
     * contact lacks the value but the field has text, updated takes the field text so it is written
     * back. The middle name fills the first field only when the given name is missing and the
     * field is blank.
     */
    public static void syncFields(ContactInfo contact, ContactInfo updated, EditText givenNameEdit, EditText familyNameEdit, boolean updateEditText) {
        mergeName(contact, updated, familyNameEdit);
        if (contact.givenName != null) {
            if (StringUtils.isBlank(givenNameEdit) || !updateEditText)
                givenNameEdit.setText(contact.givenName);
        } else {
            if (!StringUtils.isBlank(givenNameEdit))
                updated.givenName = givenNameEdit.getText().toString();
            else if (contact.middleName != null)
                givenNameEdit.setText(contact.middleName);
        }
        if (contact.familyName != null) {
            if (StringUtils.isBlank(familyNameEdit) || !updateEditText)
                familyNameEdit.setText(contact.familyName);
        } else {
            if (!StringUtils.isBlank(familyNameEdit))
                updated.familyName = familyNameEdit.getText().toString();
        }
    }

    /**
     * The argument is bound to Data.CONTACT_ID, and the raw contact id used for later inserts is
     * read from the first returned row.
     */
    private void loadContact(String rawContactId) {
        // One query selects rows whose MIME type is one of four kinds, or rows matching the fifth
        // MIME parameter whose type column equals the Phone.TYPE_WORK value. The parameters below
        // are bound in that order.
        String where = ContactsContract.Data.CONTACT_ID + "=? " + " AND ("
                + ContactsContract.Data.MIMETYPE + " IN (?, ?, ?, ?) "
                + " Or (" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " =? " + " And "
                + ContactsContract.CommonDataKinds.Event.TYPE + "= ?)"
                + ")";

        String[] whereParameters = new String[]{rawContactId,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK)};
        String[] columns = new String[]{ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE,//index 3
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,// index 4
                ContactsContract.CommonDataKinds.Phone.NUMBER,// index 5
                ContactsContract.CommonDataKinds.Phone.TYPE,//index 6
                ContactsContract.CommonDataKinds.Phone.NUMBER,//index 7
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,//index 8
                ContactsContract.CommonDataKinds.StructuredPostal.POBOX,//index 9
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,//index 10
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,//index 11
                ContactsContract.CommonDataKinds.Event.START_DATE};//index 12
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, where, whereParameters, null);
            // With no matching rows, nothing is loaded, the listener is not called and nothing is
            // written.
            if (cursor.moveToFirst()) {
                // contact collects what the provider holds; updated starts with only ids and URIs,
                // so only fields the listener fills are written back.
                ContactInfo contact = new ContactInfo(), updated = new ContactInfo();
                contact.contactId = rawContactId;
                updated.contactId = rawContactId;

                contact.contactUri = contactUri;
                updated.contactUri = contactUri;

                // This must come before the next two assignments, because setThumbnail sets the
                // thumbnailUri field they copy; it also updates the image on the button.
                setThumbnail(AppUtils.toUri(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))));

                contact.thumbnailUri = thumbnailUri;
                updated.thumbnailUri = thumbnailUri;

                // saveContactChanges attaches its inserted rows to this raw contact id.
                contact.rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                updated.rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

                // The indexes are looked up once, since every row of the cursor shares the same
                // columns.
                int idxMimeType = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int idxPhoneType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int idxMiddleName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                int idxFamilyName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                int idxGivenName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int idxMobilePhone = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int idxEmail = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                int idxStreet = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                int idxPoBox = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
                int idxCity = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                int idxPostcode = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                int idxStartDate = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);

                // Each row's MIME type maps to a code from 0 to 4, and rows of any other type keep
                // -1 and match no case below. When several rows share a kind, the last one read
                // overwrites the earlier ones.
                do {
                    int type = -1;
                    switch (cursor.getString(idxMimeType)) {
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                            type = 0;
                            break;
                        case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                            type = 1;
                            break;
                        case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                            type = 2;
                            break;
                        case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                            type = 3;
                            break;
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                            type = 4;
                            break;
                    }

                    switch (type) {
                        case 0:
                            if (!cursor.isNull(idxGivenName))
                                contact.givenName = cursor.getString(idxGivenName);
                            if (!cursor.isNull(idxMiddleName))
                                contact.middleName = cursor.getString(idxMiddleName);
                            if (!cursor.isNull(idxFamilyName))
                                contact.familyName = cursor.getString(idxFamilyName);
                            break;
                        case 1:
                            // Street and PO box are joined with a space and trimmed. For example,
                            // "Main St 5" and "12" give "Main St 5 12", PO box "12" alone gives
                            // "12", and neither gives an empty string rather than null.
                            StringBuilder builder = new StringBuilder();
                            if (!cursor.isNull(idxStreet))
                                builder.append(cursor.getString(idxStreet));
                            if (!cursor.isNull(idxPoBox)) {
                                builder.append(" ");
                                builder.append(cursor.getString(idxPoBox));
                            }
                            contact.street = builder.toString().trim();

                            // City and postcode are combined the same way, for example
                            // "Springfield" and "12345" give "Springfield 12345".
                            builder = new StringBuilder();
                            if (!cursor.isNull(idxCity))
                                builder.append(cursor.getString(idxCity));
                            if (!cursor.isNull(idxPostcode)) {
                                builder.append(" ");
                                builder.append(cursor.getString(idxPostcode));
                            }
                            contact.city = builder.toString().trim();
                            break;
                        case 2:
                            // The event is parsed with the context, and only when its start date
                            // is not null.
                            if (!cursor.isNull(idxStartDate))
                                contact.event =
                                        new DateUtil.DateValue(cursor.getString(idxStartDate), context);
                            break;
                        case 3:
                            if (!cursor.isNull(idxEmail))
                                contact.email = cursor.getString(idxEmail);
                            break;
                        case 4:
                            // The phone type decides which field gets the number; numbers of other
                            // types are dropped.
                            switch (cursor.getInt(idxPhoneType)) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    contact.mobilePhone = cursor.getString(idxMobilePhone);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    contact.homePhone = cursor.getString(idxMobilePhone);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    contact.workPhone = cursor.getString(idxMobilePhone);
                                    break;
                            }
                            break;
                    }
                } while (cursor.moveToNext());

                // The listener must be set through setCallbacks before a load. It decides which
                // values go into updated, and only updated is written back.
                listener.merge(contact, updated);

                // Without WRITE_CONTACTS the merge still runs, but nothing is saved.
                if (AppUtils.hasPermission(context, android.Manifest.permission.WRITE_CONTACTS))
                    saveContactChanges(updated);
            }
        } catch (Exception e) {
            ShareHelper.showExceptionDialog(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Looks up the thumbnail for the new URI first, then stores both through setUris.
     */
    private void setContactUri(Uri lookupURI) {
        setUris(lookupURI, queryThumbnailUri(context, lookupURI));
    }

    private void setThumbnail(Uri uri) {
        try {
            thumbnailUri = uri;

            // The image is shown only when there is a URI and READ_CONTACTS is granted; otherwise
            // the placeholder avatar is used.
            boolean isShowImg = thumbnailUri != null
                    && AppUtils.hasPermission(context, android.Manifest.permission.READ_CONTACTS);
            if (isShowImg)
                setImageURI(uri);
            else
                setImageResource(DrawableRes.AVATAR);

            // Copying the height into the width keeps the button square whatever the thumbnail's
            // shape.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = params.height;
            setLayoutParams(params);
        } catch (Exception e1) {
            ShareHelper.showExceptionDialog(e1, context);
            setVisibility(View.GONE);
        }
    }

    /**
     * Draws an opaque disc, then draws the source with SRC_IN so that only source pixels inside
     * the disc stay and the rest become transparent. Only the disc's alpha matters, so its colour
     * never shows in the result.
     */
    private static Bitmap applyCircleMask(Context context, Bitmap source) {
        if (source == null)
            return null;

        try {
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

            paint.setAntiAlias(true);
            // Starts from a fully transparent canvas so that the area outside the disc stays
            // clear.
            canvas.drawARGB(0, 0, 0, 0);

            paint.setColor(color);
            // The centre is half the width and height and the radius is half the width, using
            // integer division. A 100x60 source gets centre (50,30) and radius 50, so the disc
            // runs past the top and bottom and only the left and right sides are cut.
            canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2,
                    source.getWidth() / 2, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);
            return output;
        } catch (OutOfMemoryError ignored) {
            ShareHelper.showShortToast(context, ResourceIds.ERR_OUT_OF_MEM);
        }

        return null;
    }

    /**
     * Returns the thumbnail URI from the first row, or null when there is no row, the column is
     * null or the query fails.
     */
    public static Uri queryThumbnailUri(Context baseCtx, Uri contactUri) {
        Cursor c = null;

        Log.d("** contactUri ** ", contactUri.toString());
        String[] columns = new String[]{ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        try {
            c = baseCtx.getContentResolver().query(contactUri, columns, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    if (!c.isNull(0))
                        return Uri.parse(c.getString(0));
                }
            }
        } catch (IllegalArgumentException ignored) {
        } catch (Exception e) {
            ShareHelper.showExceptionDialog(e, baseCtx);
        } finally {
            if (c != null)
                c.close();
        }

        return null;
    }

    /**
     * The contact and thumbnail URIs are always replaced together, and setThumbnail redraws the
     * image.
     */
    private void setUris(Uri uniqueContactUri, Uri thumbnailUri) {
        contactUri = uniqueContactUri;
        setThumbnail(thumbnailUri);
    }

    /**
     * Supplies the activity used for starting the picker and for permission requests, together
     * with the listener that loadContact calls.
     */
    public void setCallbacks(Activity activity, ContactMergeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }


    /**
     * Proceeds only when the permission helper returns true for READ_CONTACTS and WRITE_CONTACTS,
     * using request code 780. contactUri must be non-null; the click menu reaches this only when
     * it is.
     */
    public void resolveContactId() {
        if (AppUtils.requestPermissionsFromFragment(activity, fragment, 780,
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS)) {
            // This stays the id passed to loadContact if the query below fails or returns no row.
            String rawContactId = contactUri.getLastPathSegment();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(contactUri,
                        new String[]{ContactsContract.Contacts._ID}, null, null, null);
                if (cursor.moveToFirst()) {
                    rawContactId = cursor
                            .getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    // Replaces the URI's last path segment with the queried _ID. For example,
                    // ".../abc/17" with _ID 42 loses "/17" and becomes ".../abc/42".
                    String thumbnail = contactUri.toString();
                    thumbnail = thumbnail.substring(0, thumbnail.length() - contactUri.getLastPathSegment().length() - 1) + "/"
                            + rawContactId;
                    contactUri = Uri.parse(thumbnail);
                }
            } catch (Exception e) {
                ShareHelper.showExceptionDialog(e, context);
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            loadContact(rawContactId);
        }
    }

    public String getContactUri() {
        return contactUri == null ? null : contactUri.toString();
    }

    public String getThumbnailUri() {
        return thumbnailUri == null ? null : thumbnailUri.toString();
    }

    /**
     * pickedUri must be non-null. Its thumbnail is fetched into the button, and its last path
     * segment is then used as the contact id for loading.
     */
    public void reloadContact() {
        setContactUri(pickedUri);

        String contactId = contactUri.getLastPathSegment();
        loadContact(contactId);
    }

    /**
     * Cancelled picks are ignored. pickedUri is stored before the permission check, so saveState
     * keeps it even when permission has to be requested first.
     */
    public void onPickResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            pickedUri = data.getData();
            if (AppUtils.requestPermissionsFromFragment(activity, fragment, 78,
                    android.Manifest.permission.READ_CONTACTS))
                reloadContact();
        }
    }

    /**
     * Receives the loaded contact and its partly filled copy; whatever it sets on the copy is what
     * gets saved.
     */
    public interface ContactMergeListener {
        void merge(ContactInfo contact, ContactInfo updated);
    }

    /**
     * The keys match saveState. The contact and thumbnail go through setContactIds, which also
     * redraws the image, and an empty "dataResult" leaves pickedUri unchanged.
     */
    public void restoreState(Bundle savedInstanceState) {
        setContactIds(savedInstanceState.getString("IdContact"),
                savedInstanceState.getString("thumbnailUri"));
        String selectedUri = savedInstanceState.getString("dataResult");
        if (!StringUtils.isEmpty(selectedUri))
            pickedUri = Uri.parse(selectedUri);
    }

    /**
     * Null URIs are stored as null strings, which setContactIds turns back into null URIs on
     * restore.
     */
    public void saveState(Bundle outState) {
        outState.putString("IdContact", getContactUri());
        outState.putString("thumbnailUri", getThumbnailUri());
        if (pickedUri != null)
            outState.putString("dataResult", pickedUri.toString());
    }

    /**
     * Public counterpart of clearContact: both URIs are cleared and the avatar placeholder is
     * shown.
     */
    public void clearSelection() {
        setContactIds(null, null);
    }

    /**
     * Converts the strings with AppUtils.toUri and redraws the image through setUris.
     */
    public void setContactIds(String contactUri, String thumbnailUri) {
        setUris(AppUtils.toUri(contactUri), AppUtils.toUri(thumbnailUri));
    }
}
