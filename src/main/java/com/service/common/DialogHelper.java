/*
 * Collects shared dialog helpers: one app-wide progress dialog driven through a handler, choice
 * dialogs, contact-info dialogs assembled by a lettered builder, contact lookups by email or
 * phone, and date reading from spreadsheet cells. The progress dialog and its handler live in
 * static fields, so showProgressDialog must run before incrementProgress or updateProgress, and
 * each call to it replaces the previous pair. Callers post messages to the handler, which applies
 * them on the thread that created it. updateProgress closes the dialog and sends a summary that
 * the handler turns into a toast.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ListView;

import app.data.XlsxWorkbook;
import app.share.ShareHelper;
import app.share.StringUtils;
import com.service.common.DateUtil.DateValue;
import com.service.common.file.FileUtils;
import com.service.common.widgets.ButtonContact;

import java.lang.ref.WeakReference;

public class DialogHelper {
	
	/**
	 * Implemented by an activity that wants a callback after the final progress summary has been
	 * shown.
	 */
	public interface CompletionListener {
		void onComplete();
	}
	
	/**
	 * Shared by every progress call; only the latest dialog is kept.
	 */
	public static ProgressDialog progressDialog;
	private static Handler progressHandler;

	/**
	 * Holds the activity weakly, so pending messages don't keep a finished activity alive;
	 * messages that arrive after the activity is collected are dropped.
	 */
	private static class ProgressHandler extends Handler {
		private final WeakReference<Activity> activityRef;
        /**
         * The no-argument super constructor binds the handler to the looper of the thread that
         * calls showProgressDialog.
         */
        public ProgressHandler(Activity parent) {
			super();
			this.activityRef = new WeakReference<Activity>(parent);
		}
        @Override
        public void handleMessage(Message self) {
        	final Activity parent;
        	if ((parent = activityRef.get()) != null) {
	            final int number;
	            // A positive arg1 marks the final summary message, otherwise the progress advances by one
	            if ((number = self.arg1) > 0) {
	            	final int errorCount;
	            	String message = "";
					// arg2 carries the count passed to updateProgress and is shown as an error
					// count; when it is zero and the success count is also zero, the nothing-done
					// text is used instead.
					if ((errorCount = self.arg2) > 0) {
						final Resources res = parent.getResources();
				    	message = res.getQuantityString(ToolbarResourceIds.error_count, errorCount, errorCount);
					}
					else if ((number - 1) == 0) {
						message = parent.getString(ResourceIds.progress_nothing_done);
					}
					final int successCount;
					// The success count is arg1 minus one, which is the index given to
					// updateProgress. updateProgress(3, 0) yields only a three-successes line,
					// updateProgress(0, 2) only a two-errors line, and updateProgress(0, 0) the
					// nothing-done text.
					if ((successCount = number - 1) > 0) {
						if (message.length() > 0) {
							message += "\n";
						}
						final Resources res = parent.getResources();
				    	message += res.getQuantityString(ToolbarResourceIds.success_count, successCount, successCount);
					}
					ShareHelper.showLongToast(parent, message);
					if (parent instanceof CompletionListener) {
						((CompletionListener) parent).onComplete();
					}
	            }
	            else {
	            	progressDialog.incrementProgressBy(1);
	            }
        	}
        }
    }
		
	public static void showChoiceDialog(
		FileUtils.StorageFile storageFile, final Activity activity, 
		CharSequence[] choices, DialogInterface.OnClickListener listener
	) {
		// No item starts selected, so the listener has to read the choice from the dialog; the
		// title puts the file name on a second line under the options text.
		new AlertDialog.Builder(activity)
			.setIcon(AppUtils.getInfoIcon(activity))
			.setTitle(StringUtils.joinSuffixedResources(activity, ResourceIds.file_options_title, "\n".concat(storageFile.getName(activity))))
			.setSingleChoiceItems(choices, ListView.INVALID_POSITION, null)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, null)
			.setCancelable(true)
			.show()
			;
	}
	
	// Checks for a yyyyMMdd date written as a number
	private static boolean isDateString(String dateString) {
		// Only 8-digit values are checked, and only each part's range: the day is bounded by 31
		// whatever the month, so 19991131 is accepted.
		boolean isDate = StringUtils.isNumeric(dateString) && dateString.length() == 8;
		if (isDate) {
			final int year = Integer.parseInt(dateString.substring(0,4));
			final int month = Integer.parseInt(dateString.substring(4,6));
			final int day = Integer.parseInt(dateString.substring(6));
			if (!(year >= 1900 && year <= 2199 && month >= 1 && month <= 12 && day >= 1 && day <= 31)) {
				isDate = false;
			}
		}
		return isDate;
	}
	
	public static void showProgressDialog(final Activity activity, int title) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setIcon(AppUtils.getInfoIcon(activity));
		progressDialog.setTitle(title);
		progressDialog.setMessage(activity.getString(ResourceIds.progress_message));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.show();
		progressHandler = new ProgressHandler(activity);
	}

	public static void incrementProgress() {
		// An obtained message left empty has arg1 zero, which the handler treats as one progress
		// step.
		progressHandler.sendMessage(progressHandler.obtainMessage());
	}

	public static void showContactInfoDialog(Context context, ContactInfoBuilder builder) {
		// Builders flagged as errors get the compact layout, which puts their items before the
		// numbered list.
		if (builder.isError) {
			showCompactInfoDialog(context, builder.toString());
		}
		else {
			showInfoDialog(context, builder.toString());
		}
	}

	/**
	 * The builder's items go between point 2 and point 3 of the fixed numbered text.
	 */
	public static void showInfoDialog(Context context, String items) {
		final String supportedRoles = context.getString(ResourceIds.info_supported_roles);
		final String usedRoles = StringUtils.joinLinesResources(context, ResourceIds.info_used_roles, ResourceIds.info_used_roles_detail);
		final String address = context.getString(ResourceIds.info_address);
		final String birthday = context.getString(ResourceIds.info_birthday);
		final String mobile = context.getString(ResourceIds.info_mobile);
		final String email = context.getString(ResourceIds.info_email);
		final String vcard = context.getString(ResourceIds.info_vcard);
		final String notes = context.getString(ResourceIds.info_notes);
		final String hint = context.getString(ResourceIds.info_hint);
		new AlertDialog.Builder(context)
			.setTitle(ResourceIds.info_title)
			.setIcon(AppUtils.getWarningIcon(context))
			.setMessage(
				supportedRoles + "\n\n"
				+ "1- " + usedRoles + "\n\n"
				+ "2- " + address + "\n\n"
				+ items + "\n\n"
				+ "3- " + birthday + "\n\n"
				+ "4- " + mobile + "\n\n"
				+ "5- " + email + "\n\n"
				+ "6- " + vcard + "\n\n"
				+ "7- " + notes + "\n\n"
				+ "8- " + hint
			)
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(true)
			.show();
	}

	private static void showCompactInfoDialog(Context context, String items) {
		final String supportedRoles = context.getString(ResourceIds.info_supported_roles);
		final String mobile = context.getString(ResourceIds.info_mobile);
		final String email = context.getString(ResourceIds.info_email);
		final String vcard = context.getString(ResourceIds.info_vcard);
		final String notes = context.getString(ResourceIds.info_notes);
		new AlertDialog.Builder(context)
			.setTitle(ResourceIds.info_title)
			.setIcon(AppUtils.getWarningIcon(context))
			.setMessage(
				items + "\n\n"
				+ supportedRoles + "\n\n"
				+ "1- " + mobile + "\n\n"
				+ "2- " + email + "\n\n"
				+ "3- " + vcard + "\n\n"
				+ "4- " + notes
			)
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(true)
			.show();
	}
	
	/**
	 * The chosen position indexes infos directly, so infos needs an entry for each choice, in the
	 * same order; the first choice starts selected.
	 */
	public static void showOptionsDialog(final Activity activity, CharSequence[] choices, final ContactInfoBuilder... infos) {
		new AlertDialog.Builder(activity)
			.setTitle(ResourceIds.info_title)
			.setIcon(AppUtils.getWarningIcon(activity))
			.setSingleChoiceItems(choices, 0, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showContactInfoDialog(activity, infos[AppUtils.getSelectedItemIndex(dialog)]);
				}
			})
			.setCancelable(true)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	public static void updateProgress(int index, int count) {
		// The dialog is closed before the summary is posted; progressHandler must already exist,
		// or the next line throws NullPointerException.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		Message progress = progressHandler.obtainMessage();
		// arg1 is the index plus one, so the handler sees a positive value even for index 0; an
		// index below 0 would be read as a plain progress step.
		progress.arg1 = index + 1;
		progress.arg2 = count;
		progressHandler.sendMessage(progress);
	}

	/**
	 * Tries the email first, then each phone in order, and stops at the first match; returns a
	 * contact lookup URI string, not a name, or null when nothing matches.
	 */
	public static String lookupContactName(Context context, String email, String... phones) {
		String contactUri = null;
		if (!StringUtils.isEmpty(email)) {
			contactUri = lookupByEmail(email, context);
		}
		if (contactUri == null) {
			for (String phone : phones) {
				if (!StringUtils.isEmpty(phone)) {
					if ((contactUri = lookupByPhone(phone, context)) != null) {
						break;
					}
				}
			}
		}
		return contactUri;
	}
	
	/**
	 * Uses only the first row, building a lookup URI from its lookup key and contact id; a query
	 * error is shown in a dialog and yields null, and the cursor is closed on every path.
	 */
	private static String queryContactLookup(Uri contactUri, Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contactUri,
					new String[] {ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID},
					null, null, null);
			if (cursor.moveToFirst()) {
				return ContentUris.withAppendedId(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cursor.getString(0)), cursor.getInt(1)).toString();
			}
		}
		catch (Exception ex) {
			ShareHelper.showExceptionDialog(ex, context);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	public static String lookupByEmail(String email, Context context) {
		// Uri.encode keeps characters such as @ or + inside a single path segment of the filter
		// URI.
		return queryContactLookup(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email)), context);		
	}

	public static String lookupByPhone(String phone, Context context) {
		return queryContactLookup(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)), context);		
	}
	
	/**
	 * Turns dots and hyphens into spaces and trims, so "J.-P. Doe" becomes "J  P  Doe"; a result
	 * with nothing left, as from "-.", becomes null, while input that isEmpty rejects comes back
	 * unchanged.
	 */
	public static String normalizeName(String name) {
		if (!StringUtils.isEmpty(name)) {
			name = name.replace(".", " ").replace("-", " ").trim();
			if (name.equals("")) {
				name = null;
			}
		}
		return name;
	}
	
	/**
	 * Returns null for an empty string or when the thumbnail query gives no URI.
	 */
	public static String resolveContactUri(Context context, String uriString) {
		if (!StringUtils.isEmpty(uriString)) {
			Uri contactUri = ButtonContact.queryThumbnailUri(context, Uri.parse(uriString));
			if (contactUri != null) {
				return contactUri.toString();
			}
		}
		return null;
	}
	
	/**
	 * Returns an empty DateValue for a null row, a zero number, a date at time zero or a boolean
	 * cell.
	 */
	public static DateUtil.DateValue readDateCell(Context context, final XlsxWorkbook.Sheet.Row row, int column) {
		if (row != null) {
			switch (row.getType(column)) {
			case Number:
				final int date;
				// An integer that reads as yyyyMMdd, such as 20240115, is parsed as a calendar
				// date; any other non-zero value, such as 45000, is taken as a day count.
				if ((date = row.getInt(column, 0)) != 0) {
					final String dateString = String.valueOf(date);
					if (isDateString(dateString)) {
						return parseDateString(dateString);
					}
					// Serial day number counted from 1899-12-30
					DateValue dateValue = new DateValue(1899, 11, 30);
					dateValue.addDays(date);
					return dateValue;
				}
				break;
			case Date:
				// A date at epoch time zero counts as blank.
				if (row.getDate(column).getTime() != 0) {
					return new DateValue(row.getDate(column));
				}
				break;
			case Boolean:
				break;
			default:
				// A text cell not in yyyyMMdd form falls back to DateValue's own context-based
				// parsing.
				String dateString = row.getString(column, "");
				if (isDateString(dateString)) {
					return parseDateString(dateString);
				}
				else {
					return new DateValue(dateString, context);
				}
			}
		}
		return new DateValue();
	}

	/**
	 * DateValue months count from zero, as the 11 for December above shows, so "20240301" becomes
	 * (2024, 2, 1).
	 */
	private static DateValue parseDateString(String dateString) {
		return new DateValue(
			Integer.parseInt(dateString.substring(0,4)),
			Integer.parseInt(dateString.substring(4,6)) - 1,
			Integer.parseInt(dateString.substring(6))
		);
	}

	/**
	 * Does nothing before a progress dialog exists.
	 */
	public static void setProgressMax(int count) {
		if (progressDialog != null) {
			progressDialog.setMax(count);
		}
	}

	/**
	 * Builds a bullet list whose items are lettered A, B, C in order, with continuation lines and
	 * suffixes attached to the latest item; toString gives the text for the info dialogs.
	 */
	public static class ContactInfoBuilder {

		private final Context context;
		private final StringBuilder builder;
		/**
		 * Counts the added items and picks the next letter; with 26 letters, a 27th addItem
		 * indexes past the alphabet and throws.
		 */
		private int index;
		private final String alphabet;
		/**
		 * Starts false; showContactInfoDialog reads it to choose the compact dialog.
		 */
		private boolean isError;
		
		public ContactInfoBuilder(Context context) {
			super();
			isError = false;
			this.context = context;
			this.builder = new StringBuilder();
			this.index = 0;
			this.alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		}
		
		private String currentLetter() {
			return context.getString(ResourceIds.item_letter, alphabet.charAt(index));
		}
		
		public ContactInfoBuilder addResource(int resourceId) {
			return addItem(context.getString(resourceId));
		}

		public ContactInfoBuilder addItem(String value) {
			// Each item starts a new bulleted line: the letter formatted by the item_letter
			// resource, the label separator, a space, then the value.
			builder.append("\n \u2022 ").append(currentLetter()).append(context.getString(ResourceIds.label_separator))
				.append(" ").append(value);
			this.index++;
			return this;
		}
		
		/**
		 * Appends to the current line without a newline, so it qualifies the last item or line
		 * added.
		 */
		public ContactInfoBuilder addSuffix(int resourceId) {
			builder.append(" (").append(context.getString(resourceId)).append(")");
			return this;
		}
		
		public ContactInfoBuilder addResourceLine(int resourceId) {
			return addLine(context.getString(resourceId));
		}
		
		public ContactInfoBuilder addLine(String value) {
			// Ends the previous text with a semicolon and continues on an indented line, without
			// using up a letter.
			builder.append(";\n   ").append(value);
			return this;
		}

		public ContactInfoBuilder addNone() {
			return addResourceLine(ResourceIds.info_none);
		}

		public ContactInfoBuilder addPrefixedResource(int resourceId) {
			// Writes a label and its separator inline, ready for the next appended text.
			builder.append(context.getString(resourceId)).append(context.getString(ResourceIds.label_separator));
			return this;
		}

		public ContactInfoBuilder addNotice() {
			return addResourceLine(ResourceIds.info_notice);
		}
		
		@Override
		public String toString() {
			return builder.toString();
		}

	}

}
