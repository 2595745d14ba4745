/*
 * Edits one speaker record in an activity, either a new one or one whose fields arrive as intent
 * extras, and writes it back through MeetingScheduleDatabase. Loader 0 fills the congregation
 * spinner and reselects the remembered congregationId. Loader 1 returns talk numbers chosen in
 * PublicTalkListActivity, and they are appended to the talks field. Checkbox listeners keep
 * servant/elder and visiting/symposium mutually exclusive, and the spinner selection decides
 * whether the visiting and symposium boxes are shown. Save returns the id, full name and favorite
 * flag to the caller; cancel or back first asks for confirmation when hasChanges finds any field
 * that differs from the extras.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.share.ShareHelper;
import app.share.StringUtils;
import com.service.common.AppUtils;
import com.service.common.widgets.ButtonContact;
import com.service.meetingschedule.preferences.GeneralPreference;

public class SpeakerDetailSave extends AppCompatActivity implements
		androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Toggled by menu item 2, stored as 0/1 under "Favorite" in saved state and in the save
	 * result.
	 */
	public boolean isFavorite;
	private EditText firstName;
	private EditText lastName;
	private ButtonContact contactButton;
	private CheckBox approvedCheck;
	private CheckBox servantCheck;
	private CheckBox elderCheck;
	private CheckBox visitingCheck;
	private CheckBox disabledCheck;
	private CheckBox pioneerCheck;
	private CheckBox symposiumCheck;
	private EditText mobileEdit;
	private EditText emailEdit;
	private EditText talksEdit;
	private EditText notesEdit;
	/**
	 * Set once in onCreate from speakerId and never changed, so a record saved once keeps being
	 * treated as new inside saveSpeaker.
	 */
	private boolean isNew = false;
	/**
	 * -1 means no record yet; a successful insert replaces it with the new row id, which
	 * onOptionsItemSelected returns.
	 */
	private long speakerId = -1;
	/**
	 * Intent extras, never null after onCreate; hasChanges and the isXChanged helpers compare the
	 * form against these original values.
	 */
	private Bundle args;
	private androidx.cursoradapter.widget.SimpleCursorAdapter congregationAdapter;
	private Spinner congregationSpinner;
	private SeekBar ratingSeekBar;
	private RatingBar ratingBar;
	private TextView ratingCaption;
	/**
	 * Congregation to select once loader 0 delivers its cursor; -1 leaves the spinner unselected.
	 */
	private long congregationId = -1;
	/**
	 * Assigned in setupCongregationSpinner, so reloadLoader must not run before that method.
	 */
	private androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	private MenuItem favoriteMenuItem;
	/**
	 * Ids returned by the talk picker, handed once to loader 1 and then cleared by
	 * buildLoaderArgs.
	 */
	private String talkIds;
	private String talkList;

	/**
	 * Restarts the loader with fresh args so a new query runs even when a loader with this id
	 * already exists; a running loader is destroyed first.
	 */
	private void reloadLoader(final int id, Bundle args) {
		androidx.loader.app.LoaderManager mgr = getSupportLoaderManager();
		if (mgr.hasRunningLoaders()) {
			mgr.destroyLoader(id);
		}
		mgr.restartLoader(id, args, loaderCallbacks);
	}

	/**
	 * Returns true only when validation passes and the insert or update succeeds; any exception is
	 * reported and yields false.
	 */
	private boolean saveSpeaker() {
		boolean success = false;
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
		try {
			// The early return still runs the finally block, so the database is closed on failed
			// validation too.
			if (!validateInput())
				return false;
			db.withDefaultLimit();

			String firstNameEntered = firstName.getText().toString();
			String lastNameEntered = lastName.getText().toString();
			String idContact = contactButton.getContactUri();
			String thumbnailUri = contactButton.getThumbnailUri();
			int approved = AppUtils.getCheckedValue(approvedCheck);
			int symposium = AppUtils.getCheckedValue(symposiumCheck);
			int visiting = AppUtils.getCheckedValue(visitingCheck);
			int disabled = AppUtils.getCheckedValue(disabledCheck);
			int rating = getRating();
			String talks = talksEdit.getText().toString();
			String listTalks = talkList;
			// The spinner's current item id is saved, not the congregationId field, which only
			// drives reselection.
			long idCongregation = AppUtils.getSpinnerItemId(congregationSpinner);
			int servant = AppUtils.getCheckedValue(servantCheck);
			int elder = AppUtils.getCheckedValue(elderCheck);
			int pioneer = AppUtils.getCheckedValue(pioneerCheck);
			int favorite = AppUtils.booleanToInt(isFavorite);
			String mobile = mobileEdit.getText().toString();
			String email = emailEdit.getText().toString();
			String notes = notesEdit.getText().toString();

			ContentValues values = db.buildStudentValues(firstNameEntered,
					lastNameEntered, idContact, thumbnailUri, approved,
					symposium, visiting, disabled, rating, talks, listTalks,
					idCongregation, servant, elder, pioneer, favorite, mobile, email, notes);

			// insert a new speaker or update the existing one
			if (isNew) {
				speakerId = db.insertSpeaker(values);
				// insertSpeaker signals failure with -1. A failed insert therefore leaves
				// speakerId at -1 and returns false.
				success = speakerId != -1;
			} else {
				success = db.updateSpeaker(speakerId, values);
			}

		} catch (Exception e) {
			ShareHelper.reportActivityException(e, this);
		} finally {
			// Closed on every path, including exceptions from building the values.
			db.close();
		}
		return success;
	}

	/**
	 * Applies the subset of state shared by the intent extras and the saved-instance bundle.
	 * Status 3 checks the servant box and 4 the elder box; any other value leaves both unchanged.
	 */
	private void restoreFromBundle(Bundle savedState) {
		isFavorite = AppUtils.isOne(savedState.getInt("Favorite"));
		talkList = savedState.getString("ListTalks");
		congregationId = savedState.getLong("idCongregation");
		int status = savedState.getInt("Status", 0);
		switch (status) {
			case 3:
				servantCheck.setChecked(true);
				break;
			case 4:
				elderCheck.setChecked(true);
				break;
		}
	}

	/**
	 * A blank talks field passes. Otherwise the text must match a public talk in the database, or
	 * the field gets an error and focus and the method returns false.
	 */
	private boolean validateTalks() {
		if (!StringUtils.isBlank(talksEdit)) {
			MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, true);
			try {
				db.withDefaultLimit();
				if (! db.publicTalkExists(talksEdit.getText().toString())) {
					talksEdit.setError(getString(
						R.string.com_Invalid));
					talksEdit.requestFocus();
					return false;
				}
			} catch (Exception e) {
				ShareHelper.reportActivityException(e, this);
			} finally {
				db.close();
			}
		}
		// Reached on success or a blank field, clearing any earlier error mark.
		talksEdit.setError(null);
		return true;
	}

	/**
	 * Bundle for loader 1: the numbers already typed and the ids just picked, so the query can
	 * exclude talks that are already listed.
	 */
	private Bundle buildLoaderArgs() {
		Bundle args = new Bundle();
		args.putString("ListNumbers", talksEdit.getText().toString());
		args.putString("ListIds", talkIds);
		// Cleared after copying so a later restart of loader 1 does not reuse an old selection.
		talkIds = "";
		return args;
	}

	/**
	 * Maps ratings 1 to 10 onto grades from E to A+, two steps per letter; for example 7 gives "B"
	 * and 8 gives "B+". 0 or any value outside 1..10 gives null.
	 */
	public static String toGradeLabel(int rating) {
		switch (rating) {
			case 1: return "E";
			case 2: return "E+";
			case 3: return "D";
			case 4: return "D+";
			case 5: return "C";
			case 6: return "C+";
			case 7: return "B";
			case 8: return "B+";
			case 9: return "A";
			case 10: return "A+";
		}
		return null;
	}

	/**
	 * The saved rating is read from the RatingBar's progress, not from the SeekBar.
	 */
	private int getRating() {
		return ratingBar.getProgress();
	}

	/**
	 * Caption text built from the rating resource and the grade label, which is null for an
	 * unrated 0.
	 */
	public static String formatRating(Context context, int rating) {
		return StringUtils.joinSuffixedResources(
			context, R.string.loc_Rating, toGradeLabel(rating));
	}

	private void updateFavoriteIcon() {
		favoriteMenuItem.setIcon(isFavorite ?
			R.drawable.ic_star_white : R.drawable.ic_star_outline_white);
	}

	private void setRating(int value) {
		ratingBar.setProgress(value);
		updateRatingCaption(value);
	}

	private void updateServantState(long id) {
		updateSymposiumVisibility(id, servantCheck.isChecked());
	}

	/**
	 * The symposium box is shown only when the selected congregation id is 0 and the servant box
	 * is checked.
	 */
	private void updateSymposiumVisibility(long id, boolean isServant) {
		final boolean show = id == 0L && isServant;
		symposiumCheck.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void updateSymposiumForServant(boolean checked) {
		updateSymposiumVisibility(AppUtils.getSpinnerItemId(congregationSpinner), checked);
	}

	private void updateRatingCaption(int value) {
		ratingCaption.setText(formatRating(this, value));
	}

	/**
	 * The visiting box is shown only when the congregation id is 0, the id onNothingSelected also
	 * passes.
	 */
	private void updateVisitingVisibility(long id) {
		final boolean show = id == 0L;
		visitingCheck.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void cancelAndFinish() {
		setCancelledResult();
		finish();
	}

	private String getFullName() {
		return AppUtils.getFullNameFromFields(this, firstName, lastName);
	}

	/**
	 * A missing key reads as 0, so an absent flag compares as unchecked.
	 */
	private boolean isCheckChanged(CheckBox checkBox, String fieldName) {
		return checkBox.isChecked() != AppUtils.isOne(args.getInt(fieldName));
	}

	/**
	 * A missing string is treated as empty, so an untouched blank field counts as unchanged.
	 */
	private boolean isTextChanged(EditText edit, String fieldName) {
		return !StringUtils.equalsNullSafe(edit.getText().toString(), StringUtils.nullToEmpty(args.getString(fieldName)));
	}

	/**
	 * Opens the create-congregation dialog with its favorite box preset. The callback inserts the
	 * row, remembers its id, then restarts loader 0 so onLoadFinished selects the new
	 * congregation.
	 */
	private void promptNewCongregation() {
		final View form = GeneralPreference.ViewCongregation(this);
		CheckBox checkBox = (CheckBox)form.findViewById(R.id.chkFavorite);
		checkBox.setChecked(true);
		AppUtils.showGroupEditDialog(null, -2L, this,
			getString(R.string.loc_congregation_new), form, new AppUtils.OnGroupCreateListener() {

				@Override
				public long onNewGroup(String groupName, View dialog) {
					MeetingScheduleDatabase db = new MeetingScheduleDatabase(SpeakerDetailSave.this, false);
					try {
						db.withDefaultLimit();
						CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.chkFavorite);
						int favorite = AppUtils.getCheckedValue(checkBox);
						// Storing the id before the reload is what lets onLoadFinished find and
						// select the new row.
						congregationId = MeetingScheduleUtil.insertWithPendingList(groupName, favorite, db);
						reloadLoader(0, null);
						return congregationId;
					} finally {
						db.close();
					}
				}
		});

		// Moves the spinner off the "new congregation" entry that opened this dialog.
		congregationSpinner.setSelection(Spinner.INVALID_POSITION);
	}

	/**
	 * Returns true when the activity finishes at once. It returns false when edits exist and a
	 * yes/no dialog is shown instead; choosing yes cancels and finishes, choosing no keeps
	 * editing.
	 */
	private boolean confirmDiscard() {
		if (hasChanges()) {
			new AlertDialog.Builder(this)
					.setTitle(getTitle())
					.setIcon(AppUtils.getAppIcon(this))
					.setMessage(R.string.com_cancelRecord_2)
					.setPositiveButton(R.string.com_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelAndFinish();
						}
					})
					.setNegativeButton(R.string.com_no, null).show();
			return false;
		} else {
			cancelAndFinish();
		}
		return true;
	}

	/**
	 * The first name must not be empty, and typed talks must exist.
	 */
	public boolean validateInput() {
		boolean valid = AppUtils.validateNotEmpty(firstName, this, true);
		// validateTalks is called first so it runs even when the name check already failed,
		// letting both fields show their errors together.
		valid = validateTalks() && valid;
		return valid;
	}

	public Intent createResultIntent() {
		return new Intent();
	}

	/**
	 * Loader 0 carries congregations and loader 1 carries talk rows, as chosen by the args given
	 * to CongregationLoader.
	 */
	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case 0:
			congregationAdapter.swapCursor(data);
			int position = Spinner.INVALID_POSITION;
			// select the remembered congregation, if it is in the list
			if (congregationId != -1 && data != null && data.moveToFirst()) {
				// Scans rows by _id for congregationId and keeps the first matching position.
				int index = data.getColumnIndex("_id");
				do {
					if (congregationId == data.getLong(index)) {
						position = data.getPosition();
						break;
					}
				} while (data.moveToNext());
				// With no match the method returns without calling setSelection, so the spinner
				// keeps its current selection.
				if (position == Spinner.INVALID_POSITION) {
					break;
				}
			}
		    congregationSpinner.setSelection(position);
			break;
		case 1:
			// Each number is prefixed with ", "; for talks 12 and 45 the builder holds ", 12, 45".
			StringBuilder builder = new StringBuilder();
			if (data != null && data.moveToFirst()) {
				int index = data.getColumnIndex("Number");
				do {
					builder.append(", ").append(data.getInt(index));
				} while (data.moveToNext());
			}
			if (builder.length() > 0) {
				if (StringUtils.isBlank(talksEdit)) {
					// A blank field drops the leading separator, giving "12, 45".
					talksEdit.setText(builder.toString().substring(2));
				} else {
					// A filled field such as "3" keeps the separator, becoming "3, 12, 45".
					talksEdit.getText().append(builder);
				}
			}
			break;
		}
	}

	public void setCancelledResult() {
		setResult(RESULT_CANCELED, createResultIntent());
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CongregationLoader(this, args);
	}

	/**
	 * Clears the congregation adapter whichever loader is reset.
	 */
	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		congregationAdapter.swapCursor(null);
	}

	/**
	 * Cursor loader shared by both loader ids: null args query the congregation list, and non-null
	 * args query talks excluding the given ids and numbers.
	 */
	private static final class CongregationLoader extends androidx.loader.content.CursorLoader {
		private final Bundle args;
		private final Context context;

		public CongregationLoader(Context context, Bundle args) {
			super(context);
			this.args = args;
			this.context = context;
		}

		@Override
		public Cursor loadInBackground() {
			MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
			Cursor cursor = null;
			try {
				db.withDefaultLimit();
				// Loader 0 is always started with null args; loader 1 always receives
				// buildLoaderArgs.
				if (args == null) {
					cursor = db.queryCongregationList();
				} else {
					cursor = db.getTalksExcluding(
						args.getString("ListIds"),
						args.getString("ListNumbers"));
				}
				// ensure the content window is filled
				if (cursor != null) {
					cursor.getCount();
				}
			} finally {
				db.close();
			}
			return cursor;
		}
	}

	/**
	 * Request 78 goes to the contact button. Request 1055 is the talk picker: on OK its ids
	 * restart loader 1, which appends the chosen numbers to the talks field.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 78:
				forwardContactResult(resultCode, data);
				break;
			case 1055:
				if (resultCode == RESULT_OK) {
					// Relies on a RESULT_OK reply carrying extras; the ids are cleared again
					// inside buildLoaderArgs.
					talkIds = data.getExtras().getString("ListIds");
					reloadLoader(1, buildLoaderArgs());
				}
				break;
		}
	}

	/**
	 * Binds the views and listeners, then fills the form only on first creation; recreated
	 * activities get their values through onRestoreInstanceState. The congregation loader starts
	 * on every creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate and replaced by an empty bundle when absent, so later args
		// lookups never dereference null.
		args = getIntent().getExtras();
		if (args == null) {
			args = new Bundle();
		}
		super.onCreate(savedInstanceState);
		AppUtils.setTitleLocalized(this, R.string.loc_Speaker_plural);
		setContentView(R.layout.speaker_save);
		firstName = (EditText) findViewById(R.id.txtFirstName);
		lastName = (EditText) findViewById(R.id.txtLastName);
		contactButton = (ButtonContact) findViewById(R.id.BtnContact);
		approvedCheck = (CheckBox) findViewById(R.id.chkApproved);
		symposiumCheck = (CheckBox) findViewById(R.id.chkSymposium);
		visitingCheck = (CheckBox) findViewById(R.id.chkVisiting);
		disabledCheck = (CheckBox) findViewById(R.id.chkDisabled);
		talksEdit = (EditText) findViewById(R.id.txtTalks);
		ratingCaption = (TextView) findViewById(R.id.txtRatingCaption);
		ratingSeekBar = (SeekBar) findViewById(R.id.seekBarRating);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		congregationSpinner = (Spinner) findViewById(R.id.spinnerBox);
		servantCheck = (CheckBox) findViewById(R.id.chkServant);
		elderCheck = (CheckBox) findViewById(R.id.chkElder);
		pioneerCheck = (CheckBox) findViewById(R.id.chkPioneer);
		mobileEdit = (EditText) findViewById(R.id.txtMobile);
		emailEdit = (EditText) findViewById(R.id.txtEmail);
		notesEdit = (EditText) findViewById(R.id.TxtNotes);

		// When a contact is picked, names are synced, and phone and email follow the same rule: a
		// value on the existing contact overwrites the field, else non-blank field text is copied
		// into the picked contact.
		contactButton.setCallbacks(this, new ButtonContact.ContactMergeListener() {

			@Override
			public void merge(ButtonContact.ContactInfo existing, ButtonContact.ContactInfo picked) {
				ButtonContact.syncFields(existing, picked,
					firstName, lastName, true);
				if (existing.mobilePhone != null) {
					mobileEdit.setText(existing.mobilePhone);
				} else if (!StringUtils.isBlank(mobileEdit)) {
					picked.mobilePhone = mobileEdit.getText().toString();
				}
				if (existing.email != null) {
					emailEdit.setText(existing.email);
				} else if (!StringUtils.isBlank(emailEdit)) {
					picked.email = emailEdit.getText().toString();
				}
			}
		});

		ImageButton buttonSelect = (ImageButton) findViewById(R.id.BtnAdd);

		buttonSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens only when the talks already typed are valid, because their
				// numbers are later sent to loader 1 for exclusion.
				if (validateTalks()) {
					Intent intent = new Intent(SpeakerDetailSave.this, PublicTalkListActivity.class);
					intent.putExtra("ForMultiSelection", true);
					startActivityForResult(intent, 1055);
				}
			}
		});

		ratingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateRatingCaption(progress);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		});

		// Both rating widgets update the caption; the SeekBar passes its progress and the
		// RatingBar its own progress.
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				updateRatingCaption(ratingBar.getProgress());
			}
		});

		// Checking servant unchecks elder and re-evaluates symposium visibility against the
		// current congregation.
		servantCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					elderCheck.setChecked(false);
				}
				updateSymposiumForServant(isChecked);
			}
		});

		elderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					servantCheck.setChecked(false);
				}
			}
		});

		// Visiting and symposium exclude each other in the same way as servant and elder.
		visitingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					symposiumCheck.setChecked(false);
				}
			}
		});

		symposiumCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					visitingCheck.setChecked(false);
				}
			}
		});

		if (args.containsKey("_id")) {
			speakerId = args.getLong("_id");
		}

		// An "_id" extra means edit mode; without it speakerId stays -1.
		isNew = (speakerId == -1);

		if (savedInstanceState == null) {
			// New-speaker defaults: approved and elder checked, rating 0, congregation from the
			// "idCongregation" extra, which reads 0 if absent.
			if (isNew) {
				contactButton.clearSelection();
				setRating(0);
				approvedCheck.setChecked(true);
				elderCheck.setChecked(true);
				congregationId = args.getLong("idCongregation");
			} else {
				// Sets favorite, talk list, congregation and status before the other fields are
				// copied from the extras.
				restoreFromBundle(args);
				contactButton.setContactIds(args.getString("IdContact"),
					args.getString("thumbnailUri")
				);
				firstName.setText(args.getString("FirstName"));
				lastName.setText(args.getString("LastName"));
				approvedCheck.setChecked(AppUtils.isOne(
					args.getInt("Approved", 1)));
				symposiumCheck.setChecked(AppUtils.isOne(
					args.getInt("Symposium")));
				visitingCheck.setChecked(AppUtils.isOne(
					args.getInt("Visiting")));
				disabledCheck.setChecked(AppUtils.isOne(
					args.getInt("Disabled")));
				talksEdit.setText(
					args.getString("ListTalks"));
				setRating(args.getInt("Rating"));
				pioneerCheck.setChecked(AppUtils.isOne(
					args.getInt("Pioneer")));
				mobileEdit.setText(args.getString("PhoneMobile"));
				emailEdit.setText(args.getString("Email"));
				notesEdit.setText(
					args.getString("Notes"));
				AppUtils.setKeyboardAdjustResize(this);
			}
		}

		setupCongregationSpinner();

		// Disabling is only possible for an existing speaker.
		if (isNew) {
			disabledCheck.setEnabled(false);
		}

		if (isNew) {
			getSupportActionBar().setTitle(R.string.com_new_2);
		} else {
			getSupportActionBar().setTitle(
					getResources().getString(R.string.com_menu_edit, ""));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.com_save_cancel, menu);
		// Item id 2 is the favorite toggle handled in onOptionsItemSelected; its icon reflects
		// isFavorite.
		favoriteMenuItem = menu.add(
			Menu.NONE, 2, Menu.NONE, R.string.com_favorite);
		androidx.core.view.MenuItemCompat.setShowAsAction(favoriteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		updateFavoriteIcon();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through the discard confirmation instead of closing directly.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return confirmDiscard();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// After a successful save, the caller receives the row id, the full name and the favorite
		// flag; a failed save shows the app info screen and keeps the activity open.
		switch (item.getItemId()) {
		case R.id.com_menu_save:
			if (saveSpeaker()) {
				Intent intent = new Intent();
				intent.putExtra("_id", speakerId);
				intent.putExtra("FullName", getFullName());
				intent.putExtra("Favorite", AppUtils.booleanToInt(isFavorite));
				setResult(RESULT_OK, intent);
				finish();
			} else {
				ShareHelper.showAppInfo(this);
			}
			return true;
		case R.id.com_menu_cancel:
			confirmDiscard();
			return true;
		// Only flips the flag and icon; nothing is written until save.
		case 2:
			isFavorite = !isFavorite;
			updateFavoriteIcon();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Runs only when the permission result is a grant: 78 reloads the contact and 780 resolves
		// the contact id.
		if (AppUtils.checkPermissionResult(this, grantResults)) {
			switch (requestCode) {
				case 78:
					launchContactPicker();
					break;
				case 780:
					handleContactPermission();
					break;
			}
		}
	}

	/**
	 * Called after onCreate, so restored favorite, talk list, status and congregation override
	 * whatever onCreate set.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			contactButton.restoreState(savedInstanceState);
			restoreFromBundle(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		contactButton.saveState(outState);
		outState.putInt("Favorite",
			AppUtils.booleanToInt(isFavorite));
		// Saves the spinner's current id so loader 0 can reselect it after recreation.
		outState.putLong("idCongregation",
			AppUtils.getSpinnerItemId(congregationSpinner));
		outState.putString("ListTalks",
			talkList);
	}

	public void handleContactPermission() {
		contactButton.resolveContactId();
	}

	/**
	 * The adapter starts without a cursor and is filled when loader 0 finishes. Choosing the -2
	 * entry opens the create dialog; every selection refreshes the visibility of the symposium and
	 * visiting boxes.
	 */
	public void setupCongregationSpinner() {
		try {
			congregationAdapter = AppUtils.createCursorAdapterLayout(this, null);
			congregationSpinner.setAdapter(congregationAdapter);
			congregationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// the "new congregation" entry
					if (id == -2L) {
						promptNewCongregation();
					}
					updateServantState(id);
					updateVisitingVisibility(id);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					updateServantState(0L);
					updateVisitingVisibility(0L);
				}
			});
			// Must be set before initLoader and before any reloadLoader call, which reuses this
			// field.
			loaderCallbacks = this;
			getSupportLoaderManager().initLoader(
				0, null, loaderCallbacks);
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, this);
		}
	}

	/**
	 * True as soon as any listed field differs from its value in the intent extras; approved,
	 * symposium, visiting and the talks text are not compared.
	 */
	public boolean hasChanges() {
		// A missing "Status" extra is compared as 4, the value restoreFromBundle maps to the elder
		// box.
		return isTextChanged(firstName, "FirstName")
			|| isTextChanged(lastName, "LastName")
			|| !StringUtils.equalsNullSafe(contactButton.getContactUri(),
				args.getString("IdContact"))
			|| !StringUtils.equalsNullSafe(contactButton.getThumbnailUri(),
				args.getString("thumbnailUri"))
			|| isCheckChanged(disabledCheck, "Disabled")
			|| getRating() != args.getInt("Rating", 0)
			|| AppUtils.getSpinnerItemId(congregationSpinner) != args.getLong("idCongregation", 0)
			|| MeetingScheduleDatabase.statusFor(AppUtils.getCheckedValue(servantCheck),
				AppUtils.getCheckedValue(elderCheck)) != args.getInt("Status",
				4)
			|| isCheckChanged(pioneerCheck, "Pioneer")
			|| AppUtils.booleanToInt(isFavorite) != args.getInt("Favorite")
			|| isTextChanged(mobileEdit, "PhoneMobile")
			|| isTextChanged(emailEdit, "Email")
			|| isTextChanged(notesEdit, "Notes");
	}

	public void launchContactPicker() {
		contactButton.reloadContact();
	}

	public void forwardContactResult(int resultCode, Intent data) {
		contactButton.onPickResult(resultCode, data);
	}
}
