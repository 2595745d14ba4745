/*
 * Edits one person record for the meeting schedule database. onCreateView finds the widgets, hides
 * the sections that ProfileFlags does not allow, then fills the form from the arguments bundle
 * when it holds "_id", or from a few optional seed values otherwise. The gender switch and the
 * status spinner both drive updateVisibility, which shows privilege checkboxes by status position,
 * and each checkbox has a frequency button that keeps its percent as an Integer tag. hasChanges
 * compares every widget with the original arguments. validateAndSave checks the name and the
 * gender/status rule before saveStudent inserts or updates the row. The status position, dates and
 * button frequencies survive recreation through onSaveInstanceState and restoreState, which share
 * the same keys as the arguments.
 */
package com.service.meetingschedule;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static app.share.StringUtils.equalsNullSafe;
import static app.share.StringUtils.nullToEmpty;
import static com.service.common.AppUtils.booleanToInt;
import static com.service.common.AppUtils.dpToPx;
import static com.service.common.AppUtils.getFullNameFromFields;
import static com.service.common.AppUtils.getCheckedValue;
import static com.service.common.AppUtils.isOne;
import static com.service.common.AppUtils.validateNotEmpty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.BaseItemFragment;
import com.service.common.DateUtil.DateValue;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.MeetingScheduleUtil.ProfileFlags;

/**
 * Form fragment hosted only by StudentDetailSaveActivity; the host calls validateAndSave,
 * finishWithResult, hasChanges and the contact hooks.
 */
public class StudentSaveFragment extends BaseItemFragment {
	private EditText firstNameText, lastNameText, mobileText, emailText, notesText;
	private SwitchCompat genderSwitch;
	private Spinner statusSpinner;
	private CheckBox pioneerCheck, disabledCheck, bibleReadingCheck, assistantCheck, initialCallCheck, returnVisitsCheck, bibleStudyCheck, talkCheck,
			prayersCheck, chairmanLAMMCheck, treasuresCheck, gemsCheck, counselorCheck,
			livingCheck, congregationBSCheck, readerBSCheck, chairmanPMCheck, readerWCheck;
	private ButtonContact contactButton;
	private EditTextDate birthDate, baptDate;
	private ViewFrequency frequencyView;
	private TableRow baptismRow;
	private View othersCaption;
	private Button prayersButton, chairmanLAMMButton, treasuresButton, gemsButton, counselorButton,
			livingButton, congregationBSButton, readerBSButton, chairmanPMButton, readerWButton;
	/**
	 * Built in onCreateView before the spinner adapter, because StatusAdapter keeps this reference
	 * to decide which status entries are enabled.
	 */
	private ProfileFlags permissions;
	/**
	 * Set in onAttach and cleared in onDetach; used for the favorite flag, the result intent,
	 * contact callbacks and the database helper.
	 */
	private StudentDetailSaveActivity activity;
	/**
	 * Kept as a field so setGender can flip allowExtra, which enables or disables status positions
	 * 3 and 4.
	 */
	private StatusAdapter statusAdapter;

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);

		// The cast fails with ClassCastException if any other activity hosts this fragment.
		activity = (StudentDetailSaveActivity) act;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// context and args are inherited fields that the view setup and all later methods read.
		context = getActivity();
		args = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.student_fragment_save, container, false);

		// Must be set before setupStatusSpinner below, which passes it to the adapter.
		permissions = new ProfileFlags(context);

		firstNameText = (EditText) view.findViewById(R.id.txtFirstName);
		lastNameText = (EditText) view.findViewById(R.id.txtLastName);
		contactButton = (ButtonContact) view.findViewById(R.id.BtnContact);
		genderSwitch = (SwitchCompat) view.findViewById(R.id.switchGender);
		disabledCheck = (CheckBox) view.findViewById(R.id.chkDisabled);
		bibleReadingCheck = (CheckBox) view.findViewById(R.id.chkBibleReading);
		assistantCheck = (CheckBox) view.findViewById(R.id.chkAssistant);
		initialCallCheck = (CheckBox) view.findViewById(R.id.chkInitialCall);
		returnVisitsCheck = (CheckBox) view.findViewById(R.id.chkReturnVisits);
		bibleStudyCheck = (CheckBox) view.findViewById(R.id.chkBibleStudy);
		talkCheck = (CheckBox) view.findViewById(R.id.chkTalk);
		frequencyView = (ViewFrequency) view.findViewById(R.id.viewFrequency);
		othersCaption = view.findViewById(R.id.ViewAssignmentOthersCaption);
		prayersCheck = (CheckBox) view.findViewById(R.id.chkPrayers);
		chairmanLAMMCheck = (CheckBox) view.findViewById(R.id.chkChairmanLAMM);
		treasuresCheck = (CheckBox) view.findViewById(R.id.chkTreasures);
		gemsCheck = (CheckBox) view.findViewById(R.id.chkGems);
		counselorCheck = (CheckBox) view.findViewById(R.id.chkCounselor);
		livingCheck = (CheckBox) view.findViewById(R.id.chkLiving);
		congregationBSCheck = (CheckBox) view.findViewById(R.id.chkCongregationBS);
		readerBSCheck = (CheckBox) view.findViewById(R.id.chkReaderBS);
		chairmanPMCheck = (CheckBox) view.findViewById(R.id.chkChairmanPM);
		readerWCheck = (CheckBox) view.findViewById(R.id.chkReaderW);

		// Buttons must be bound before restoreState runs, because restoreState writes frequency
		// tags into them.
		bindFrequencyButtons(view);

		statusSpinner = (Spinner) view.findViewById(R.id.spinnerBox);
		// The adapter must exist before any call to setGender, which writes
		// statusAdapter.allowExtra.
		setupStatusSpinner();

		birthDate = (EditTextDate) view.findViewById(R.id.txtDateBirth);
		baptismRow = (TableRow) view.findViewById(R.id.tableRowBaptism);
		baptDate = (EditTextDate) view.findViewById(R.id.txtDateBapt);
		pioneerCheck = (CheckBox) view.findViewById(R.id.chkPioneer);

		mobileText = (EditText) view.findViewById(R.id.txtMobile);
		emailText = (EditText) view.findViewById(R.id.txtEmail);
		notesText = (EditText) view.findViewById(R.id.TxtNotes);

		// When a contact is picked, the names are synced both ways; for phone and email, a
		// non-null contact value overwrites the form, otherwise a non-blank form value is copied
		// into newContact.
		contactButton.setCallbacks(activity, new ButtonContact.ContactMergeListener() {
			public void merge(ButtonContact.ContactInfo oldContact, ButtonContact.ContactInfo newContact) {
				ButtonContact.syncFields(oldContact, newContact, firstNameText, lastNameText, true);

				if (oldContact.mobilePhone != null)
					mobileText.setText(oldContact.mobilePhone);

				else if (!StringUtils.isBlank(mobileText))
					newContact.mobilePhone = mobileText.getText().toString();

				if (oldContact.email != null)
					emailText.setText(oldContact.email);

				else if (!StringUtils.isBlank(emailText))
					newContact.email = emailText.getText().toString();
			}
		});

		// A checked switch means male; the label, the extra status entries and the privilege rows
		// all follow it.
		genderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setGender(isChecked);
				updateVisibility();
			}
		});

		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Positions 2 and above show the baptism row and the pioneer check;
				// updateVisibility then applies the per-privilege thresholds for the new position.
				boolean isPublisher = pos >= 2;
				baptismRow.setVisibility(isPublisher ? VISIBLE : GONE);
				pioneerCheck.setVisibility(isPublisher ? VISIBLE : GONE);
				updateVisibility();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Without lmmoProfile the student assignment block and the gender switch are hidden, and
		// StatusAdapter also disables positions 0 and 1.
		if (!permissions.lmmoProfile) {
			view.findViewById(R.id.viewAssignmentsStudent).setVisibility(GONE);
			genderSwitch.setVisibility(GONE);
		}

		// Neither ptc nor cbe hides the whole other-assignments block; ptc without cbe hides only
		// the two CBA sub-blocks; cbe shows everything.
		if (!permissions.ptcProfile && !permissions.cbeProfile)
			view.findViewById(R.id.viewAssignmentsOther).setVisibility(GONE);
		else if (permissions.ptcProfile && !permissions.cbeProfile) {
			view.findViewById(R.id.viewAssignmentsCBA1).setVisibility(GONE);
			view.findViewById(R.id.viewAssignmentsCBA2).setVisibility(GONE);
		}

		// Only on first creation; after recreation, onActivityCreated restores from the saved
		// bundle instead.
		if (savedInstanceState == null) {
			// An "_id" key means an existing record; the arguments use the saved-state key format,
			// so restoreState reads Status, Birth, Bapt and the frequency keys straight from them.
			if (args.containsKey("_id")) {
				restoreState(args);

				contactButton.setContactIds(args.getString("IdContact"), args.getString("thumbnailUri"));
				firstNameText.setText(args.getString("FirstName"));
				lastNameText.setText(args.getString("LastName"));
				// SexMF defaults to 1, so a record without the key loads as male, the same default
				// hasChanges uses.
				genderSwitch.setChecked(args.getInt("SexMF", 1) == 1);
				// Called directly because setChecked notifies the listener only when the state
				// actually changes, so an unchanged switch would leave the label and allowExtra
				// unset.
				setGender(genderSwitch.isChecked());
				disabledCheck.setChecked(isOne(args.getInt("Disabled")));
				bibleReadingCheck.setChecked(isOne(args.getInt("BibleReading")));
				assistantCheck.setChecked(isOne(args.getInt("Assistant")));
				initialCallCheck.setChecked(isOne(args.getInt("InitialCall")));
				returnVisitsCheck.setChecked(isOne(args.getInt("ReturnVisits")));
				bibleStudyCheck.setChecked(isOne(args.getInt("BibleStudy")));
				talkCheck.setChecked(isOne(args.getInt("Talk")));
				frequencyView.setFrequency(args.getInt("Frequency"));

				// Runs after gender and status are set so the privilege rows match them;
				// loadPrivileges then ticks the boxes.
				updateVisibility();
				loadPrivileges();

				pioneerCheck.setChecked(isOne(args.getInt("Pioneer")));
				mobileText.setText(args.getString("PhoneMobile"));
				emailText.setText(args.getString("Email"));
				notesText.setText(args.getString("Notes"));

				AppUtils.setKeyboardAdjustResize(activity);

			} else {
				// New record: the switch starts as male, the frequency view takes its default, and
				// loadPrivileges reads keys that are normally absent, so each box gets isOne of
				// getInt's default 0.
				contactButton.clearSelection();
				genderSwitch.setChecked(true);
				resetFrequency();
				loadPrivileges();

				if (args.containsKey("FirstName"))
					firstNameText.setText(args.getString("FirstName"));

				// Seed values let a caller prefill a new record; the selection change later
				// triggers the spinner listener and updates visibility.
				if (args.containsKey("Status"))
					statusSpinner.setSelection(args.getInt("Status", 0));

				if (args.containsKey("Pioneer"))
					pioneerCheck.setChecked(isOne(args.getInt("Pioneer")));
			}
		}

		// A record that is not saved yet cannot be marked disabled.
		if (isNewItem())
			disabledCheck.setEnabled(false);

		return view;
	}

	@Override
	protected void reload() {
	}

	/**
	 * Call after a successful save, so that itemId holds the new row id for inserts; the favorite
	 * flag is sent as an int via booleanToInt.
	 */
	public void finishWithResult() {
		Intent intent = activity.createResultIntent();
		intent.putExtra("_id", itemId);
		intent.putExtra("FullName", getFullName());
		intent.putExtra("Favorite", booleanToInt(activity.favorite));

		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	private String getFullName() {
		return getFullNameFromFields(context, firstNameText, lastNameText);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	public void clearContact() {
		contactButton.resolveContactId();
	}

	public void refreshContact() {
		contactButton.reloadContact();
	}

	/**
	 * Keys must match those read by restoreState and those in the arguments; note chairmanPMButton
	 * uses "ChairmanFrequency", not a PM-suffixed key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Status", getStatusPosition());

		contactButton.saveState(outState);
		birthDate.saveState(outState, "Birth");
		baptDate.saveState(outState, "Bapt");

		saveFrequency(prayersButton, "PrayersFrequency", outState);
		saveFrequency(chairmanLAMMButton, "ChairmanLAMMFrequency", outState);
		saveFrequency(treasuresButton, "TreasuresFrequency", outState);
		saveFrequency(gemsButton, "GemsFrequency", outState);
		saveFrequency(counselorButton, "CounselorFrequency", outState);
		saveFrequency(livingButton, "LivingFrequency", outState);
		saveFrequency(congregationBSButton, "CongregationBSFrequency", outState);
		saveFrequency(readerBSButton, "ReaderBSFrequency", outState);
		saveFrequency(chairmanPMButton, "ChairmanFrequency", outState);
		saveFrequency(readerWButton, "ReaderWFrequency", outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The bundle exists only on recreation; first-time loading was already done in
		// onCreateView.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);

			contactButton.restoreState(savedInstanceState);
		}
	}

	/**
	 * Shared by first load from the arguments and by recreation; a missing Status gives position 0
	 * and each missing frequency key gives 100.
	 */
	private void restoreState(Bundle state) {
		statusSpinner.setSelection(state.getInt("Status", 0));
		birthDate.restoreState(state, "Birth");
		baptDate.restoreState(state, "Bapt");

		restoreFrequency(prayersButton, "PrayersFrequency", state);
		restoreFrequency(chairmanLAMMButton, "ChairmanLAMMFrequency", state);
		restoreFrequency(treasuresButton, "TreasuresFrequency", state);
		restoreFrequency(gemsButton, "GemsFrequency", state);
		restoreFrequency(counselorButton, "CounselorFrequency", state);
		restoreFrequency(livingButton, "LivingFrequency", state);
		restoreFrequency(congregationBSButton, "CongregationBSFrequency", state);
		restoreFrequency(readerBSButton, "ReaderBSFrequency", state);
		restoreFrequency(chairmanPMButton, "ChairmanFrequency", state);
		restoreFrequency(readerWButton, "ReaderWFrequency", state);
	}

	/**
	 * The ORs short-circuit at the first difference, and each missing-key default matches the one
	 * used when loading (SexMF 1, Frequency 100, Status 0, unchecked 0), so an untouched new form
	 * compares equal on those fields.
	 */
	public boolean hasChanges() {
		return (isTextChanged(firstNameText, "FirstName") ||
					isTextChanged(lastNameText, "LastName") ||
					!equalsNullSafe(contactButton.getContactUri(), args.getString("IdContact")) ||
					!equalsNullSafe(contactButton.getThumbnailUri(), args.getString("thumbnailUri")) ||
					(genderSwitch.isChecked() != (args.getInt("SexMF", 1) == 1)) ||
					isCheckChanged(disabledCheck, "Disabled") ||
					isCheckChanged(bibleReadingCheck, "BibleReading") ||
					isCheckChanged(assistantCheck, "Assistant") ||
					isCheckChanged(initialCallCheck, "InitialCall") ||
					isCheckChanged(returnVisitsCheck, "ReturnVisits") ||
					isCheckChanged(bibleStudyCheck, "BibleStudy") ||
					isCheckChanged(talkCheck, "Talk") ||
					(frequencyView.getFrequencyValue() != args.getInt("Frequency", 100)) ||
					isCheckChanged(prayersCheck, "Prayers") ||
					isCheckChanged(chairmanLAMMCheck, "ChairmanLAMM") ||
					isCheckChanged(treasuresCheck, "Treasures") ||
					isCheckChanged(gemsCheck, "Gems") ||
					isCheckChanged(counselorCheck, "Counselor") ||
					isCheckChanged(livingCheck, "Living") ||
					isCheckChanged(congregationBSCheck, "CongregationBS") ||
					isCheckChanged(readerBSCheck, "ReaderBS") ||
					isCheckChanged(chairmanPMCheck, "Chairman") ||
					isCheckChanged(readerWCheck, "ReaderW") ||
					(getStatusPosition() != args.getInt("Status", 0)) ||
					isCheckChanged(pioneerCheck, "Pioneer") ||
					isDateChanged(birthDate, "Birth") ||
					isDateChanged(baptDate, "Bapt") ||
					isTextChanged(mobileText, "PhoneMobile") ||
					isTextChanged(emailText, "Email") ||
					isTextChanged(notesText, "Notes")
				);
	}

	/**
	 * Position index in the resource array, which is also the stored status value.
	 */
	private int getStatusPosition() {
		return statusSpinner.getSelectedItemPosition();
	}

	private boolean isTextChanged(EditText view, String key) {
		// A null argument becomes "", so an empty field against a missing key counts as unchanged.
		return !equalsNullSafe(view.getText().toString(), nullToEmpty(args.getString(key)));
	}

	private boolean isCheckChanged(CheckBox check, String key) {
		// A missing key reads as 0 through Bundle.getInt, matching an unticked box.
		return check.isChecked() != isOne(args.getInt(key));
	}

	private boolean isDateChanged(EditTextDate date, String key) {
		// Builds a DateValue from the same key the date widget uses in restoreState, so Birth and
		// Bapt round-trip through the arguments.
		return !date.getValidDate().isSameDate(new DateValue(args, key));
	}

	/**
	 * Saving happens only when validation passes; either failure returns false so the host can
	 * stay open.
	 */
	public boolean validateAndSave() {
		if (validate())
			return saveStudent();
		else
			return false;
	}

	public boolean validate() {
		// validateNotEmpty's result is kept even if the gender check below passes.
		boolean valid = validateNotEmpty(firstNameText, context, true);

		// Female with status position 3 or more fails, e.g. female at position 3 gives valid
		// false, while position 2 passes; the error goes on both the switch and the spinner's
		// selected TextView.
		if (!genderSwitch.isChecked() && getStatusPosition() >= 3) {
			valid = false;

			genderSwitch.setError(context.getString(R.string.gender_message_error));
			TextView selectedView = (TextView) statusSpinner.getSelectedView();

			if (selectedView != null)
				selectedView.setError(context.getString(R.string.gender_message_error));

		} else {
			// Clears stale errors left by an earlier failed attempt.
			genderSwitch.setError(null);
			TextView selectedView = (TextView) statusSpinner.getSelectedView();

			if (selectedView != null)
				selectedView.setError(null);
		}

		return valid;
	}

	public boolean saveStudent() {
		// A helper is opened per save and closed in finally, even after the return inside try.
		MeetingScheduleDatabase dbHelper = new MeetingScheduleDatabase(activity, false);
		try {
			dbHelper.withDefaultLimit();

			String firstName = firstNameText.getText().toString();
			String lastName = lastNameText.getText().toString();
			String idContact = contactButton.getContactUri();
			String thumbUri = contactButton.getThumbnailUri();
			boolean sexMF = genderSwitch.isChecked();
			Integer isDisabled = booleanToInt(disabledCheck.isChecked());
			int bibleReading = getCheckedValue(bibleReadingCheck);
			int assistant = getCheckedValue(assistantCheck);
			int initialCall = getCheckedValue(initialCallCheck);
			int returnVisits = getCheckedValue(returnVisitsCheck);
			int bibleStudy = getCheckedValue(bibleStudyCheck);
			int talk = getCheckedValue(talkCheck);
			// The frequency view gives the base frequency; the ten per-privilege values come from
			// button tags, which default to 100.
			int frequency = frequencyView.getFrequencyValue();
			int prayers = getCheckedValue(prayersCheck);
			int chairmanLAMM = getCheckedValue(chairmanLAMMCheck);
			int treasures = getCheckedValue(treasuresCheck);
			int gems = getCheckedValue(gemsCheck);
			int counselor = getCheckedValue(counselorCheck);
			int living = getCheckedValue(livingCheck);
			int congregationBS = getCheckedValue(congregationBSCheck);
			int readerBS = getCheckedValue(readerBSCheck);
			int chairman = getCheckedValue(chairmanPMCheck);
			int readerW = getCheckedValue(readerWCheck);
			int prayersFrequency = getButtonFrequency(prayersButton);
			int chairmanLAMMFrequency = getButtonFrequency(chairmanLAMMButton);
			int treasuresFrequency = getButtonFrequency(treasuresButton);
			int gemsFrequency = getButtonFrequency(gemsButton);
			int counselorFrequency = getButtonFrequency(counselorButton);
			int livingFrequency = getButtonFrequency(livingButton);
			int congregationBSFrequency = getButtonFrequency(congregationBSButton);
			int readerBSFrequency = getButtonFrequency(readerBSButton);
			int chairmanFrequency = getButtonFrequency(chairmanPMButton);
			int readerWFrequency = getButtonFrequency(readerWButton);
			int status = getStatusPosition();
			DateValue dateValue = birthDate.getValidDate();
			DateValue baptValue = baptDate.getValidDate();
			int isPioneer = getCheckedValue(pioneerCheck);
			// Favorite lives on the host activity, not in this form.
			int tag = booleanToInt(activity.favorite);
			String primaryNumber = mobileText.getText().toString();
			String secondaryEmail = emailText.getText().toString();
			String comments = notesText.getText().toString();

			ContentValues values = dbHelper.buildPersonValues(firstName, lastName, idContact, thumbUri, sexMF,
					isDisabled, bibleReading, assistant, initialCall, returnVisits, bibleStudy,
					talk, frequency, prayers, chairmanLAMM, treasures, gems, counselor, living,
					congregationBS, readerBS, chairman, readerW, prayersFrequency,
					chairmanLAMMFrequency, treasuresFrequency, gemsFrequency, counselorFrequency,
					livingFrequency, congregationBSFrequency, readerBSFrequency,
					chairmanFrequency, readerWFrequency, status, dateValue, baptValue, isPioneer,
					tag, primaryNumber, secondaryEmail, comments);

			if (isNewItem()) {
				itemId = dbHelper.insertStudent(values);
				// A row id of -1 from the insert means it failed; on success itemId now holds the
				// new id for finishWithResult.
				return itemId != -1L;

			} else
				return dbHelper.updateStudent(itemId, values);

		} catch (Exception e) {
			// Any exception is shown in a dialog and the method falls through to return false.
			ShareHelper.showExceptionDialog(e, context);
		} finally {
			dbHelper.closeHelper();
		}

		return false;
	}

	private void setupStatusSpinner() {
		// Entries come from the status string array; the adapter decides which of them can be
		// picked.
		statusAdapter = new StatusAdapter(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.status), permissions);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		statusSpinner.setAdapter(statusAdapter);
	}

	private void resetFrequency() {
		frequencyView.resetToDefault();
	}

	/**
	 * Male shows bible reading and talk, sets the switch label, and lets status positions 3 and 4
	 * be chosen.
	 */
	private void setGender(boolean isMale) {
		bibleReadingCheck.setVisibility(isMale ? VISIBLE : GONE);
		talkCheck.setVisibility(isMale ? VISIBLE : GONE);
		genderSwitch.setText(isMale ? R.string.male : R.string.female);
		statusAdapter.allowExtra = isMale;
	}

	/**
	 * Keys match hasChanges; chairmanPMCheck uses "Chairman".
	 */
	private void loadPrivileges() {
		prayersCheck.setChecked(isOne(args.getInt("Prayers")));
		chairmanLAMMCheck.setChecked(isOne(args.getInt("ChairmanLAMM")));
		treasuresCheck.setChecked(isOne(args.getInt("Treasures")));
		gemsCheck.setChecked(isOne(args.getInt("Gems")));
		counselorCheck.setChecked(isOne(args.getInt("Counselor")));
		livingCheck.setChecked(isOne(args.getInt("Living")));
		congregationBSCheck.setChecked(isOne(args.getInt("CongregationBS")));
		readerBSCheck.setChecked(isOne(args.getInt("ReaderBS")));
		chairmanPMCheck.setChecked(isOne(args.getInt("Chairman")));
		readerWCheck.setChecked(isOne(args.getInt("ReaderW")));
	}

	/**
	 * For male, status position 2 shows the caption, prayers, readerBS and readerW, and position 3
	 * or more also shows the other seven checks; female hides all of them.
	 */
	private void updateVisibility() {
		if (genderSwitch.isChecked()) {
			int status = getStatusPosition();

			othersCaption.setVisibility(status >= 2 ? VISIBLE : GONE);
			prayersCheck.setVisibility(status >= 2 ? VISIBLE : GONE);
			chairmanLAMMCheck.setVisibility(status >= 3 ? VISIBLE : GONE);
			treasuresCheck.setVisibility(status >= 3 ? VISIBLE : GONE);
			gemsCheck.setVisibility(status >= 3 ? VISIBLE : GONE);
			counselorCheck.setVisibility(status >= 3 ? VISIBLE : GONE);
			livingCheck.setVisibility(status >= 3 ? VISIBLE : GONE);
			congregationBSCheck.setVisibility(status >= 3 ? VISIBLE : GONE);
			readerBSCheck.setVisibility(status >= 2 ? VISIBLE : GONE);
			chairmanPMCheck.setVisibility(status >= 3 ? VISIBLE : GONE);
			readerWCheck.setVisibility(status >= 2 ? VISIBLE : GONE);

		} else {
			othersCaption.setVisibility(GONE);
			prayersCheck.setVisibility(GONE);
			chairmanLAMMCheck.setVisibility(GONE);
			treasuresCheck.setVisibility(GONE);
			gemsCheck.setVisibility(GONE);
			counselorCheck.setVisibility(GONE);
			livingCheck.setVisibility(GONE);
			congregationBSCheck.setVisibility(GONE);
			readerBSCheck.setVisibility(GONE);
			chairmanPMCheck.setVisibility(GONE);
			readerWCheck.setVisibility(GONE);
		}

		// Each frequency button copies its checkbox's visibility, so the pair always shows or
		// hides together.
		prayersButton.setVisibility(prayersCheck.getVisibility());
		chairmanLAMMButton.setVisibility(chairmanLAMMCheck.getVisibility());
		treasuresButton.setVisibility(treasuresCheck.getVisibility());
		gemsButton.setVisibility(gemsCheck.getVisibility());
		counselorButton.setVisibility(counselorCheck.getVisibility());
		livingButton.setVisibility(livingCheck.getVisibility());
		congregationBSButton.setVisibility(congregationBSCheck.getVisibility());
		readerBSButton.setVisibility(readerBSCheck.getVisibility());
		chairmanPMButton.setVisibility(chairmanPMCheck.getVisibility());
		readerWButton.setVisibility(readerWCheck.getVisibility());
	}

	public void onContactResult(int resultCode, Intent data) {
		contactButton.onPickResult(resultCode, data);
	}

	/**
	 * Configures all the frequency buttons' click handler.
	 *
	 * @param view the parent view of all buttons.
	 */
	private void bindFrequencyButtons(View view) {
		prayersButton = (Button) view.findViewById(R.id.btnPrayersFrequency);
		chairmanLAMMButton = (Button) view.findViewById(R.id.btnChairmanLAMMFrequency);
		treasuresButton = (Button) view.findViewById(R.id.btnTreasuresFrequency);
		gemsButton = (Button) view.findViewById(R.id.btnGemsFrequency);
		counselorButton = (Button) view.findViewById(R.id.btnCounselorFrequency);
		livingButton = (Button) view.findViewById(R.id.btnLivingFrequency);
		congregationBSButton = (Button) view.findViewById(R.id.btnCongregationBSFrequency);
		readerBSButton = (Button) view.findViewById(R.id.btnReaderBSFrequency);
		chairmanPMButton = (Button) view.findViewById(R.id.btnChairmanPMFrequency);
		readerWButton = (Button) view.findViewById(R.id.btnReaderWFrequency);

		// One listener serves all ten buttons: it seeds a fresh ViewFrequency with the clicked
		// button's value, and OK writes the new value back while cancel discards it.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View e) {
				final Button button = (Button) e;
				final ViewFrequency frequency = new ViewFrequency(context);
				frequency.setFrequency(getButtonFrequency(button));

				// Padding is 8dp on the sides and bottom and 16dp on top, converted to pixels.
				int h = (int) dpToPx(context, 8);
				int v = (int) dpToPx(context, 16);
				frequency.setPadding(h, v, h, h);

				new AlertDialog.Builder(context)
						.setTitle(getButtonLabel(button))
						.setView(frequency)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										setButtonFrequency(button, frequency.getFrequencyValue());
									}
								})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		};

		prayersButton.setOnClickListener(listener);
		chairmanLAMMButton.setOnClickListener(listener);
		treasuresButton.setOnClickListener(listener);
		gemsButton.setOnClickListener(listener);
		counselorButton.setOnClickListener(listener);
		livingButton.setOnClickListener(listener);
		congregationBSButton.setOnClickListener(listener);
		readerBSButton.setOnClickListener(listener);
		chairmanPMButton.setOnClickListener(listener);
		readerWButton.setOnClickListener(listener);
	}

	/**
	 * Sets the specified button's text to its frequency value.
	 *
	 * @param button    the button to modify the text.
	 * @param frequency the value to be formatted
	 */
	private void setButtonFrequency(Button button, int frequency) {
		button.setText(MeetingScheduleUtil.formatPercent(frequency));
		// The tag is the stored value; the text is only its formatted display.
		button.setTag(frequency);
	}

	/**
	 * Gets the frequency value stored as a tag on the specified button.
	 *
	 * @param button the button of its value to be returned.
	 * @return the frequency value.
	 */
	private int getButtonFrequency(Button button) {
		Object tag = button.getTag();
		// A button whose tag was never set reads as 100, e.g. on a new record that skipped
		// restoreState.
		return tag == null ? 100 : (Integer) tag;
	}

	/**
	 * Gets the localized string label for for the specified button.
	 *
	 * @param button the button to search.
	 * @return the localize label of the specifeid button.
	 */
	private CharSequence getButtonLabel(Button button) {
		CheckBox check;

		// Matches the button by identity to its checkbox so the dialog title reuses the checkbox
		// text; an unknown button gives a null title.
		if (prayersButton.equals(button)) check = prayersCheck;
		else if (chairmanLAMMButton.equals(button)) check = chairmanLAMMCheck;
		else if (treasuresButton.equals(button)) check = treasuresCheck;
		else if (gemsButton.equals(button)) check = gemsCheck;
		else if (counselorButton.equals(button)) check = counselorCheck;
		else if (livingButton.equals(button)) check = livingCheck;
		else if (congregationBSButton.equals(button)) check = congregationBSCheck;
		else if (readerBSButton.equals(button)) check = readerBSCheck;
		else if (chairmanPMButton.equals(button)) check = chairmanPMCheck;
		else if (readerWButton.equals(button)) check = readerWCheck;
		else return null;

		return check.getText();
	}

	/**
	 * Persists frequency value of the specified button to the bundle.
	 *
	 * @param button the button to get the value from.
	 * @param key    the key to save in the bundle.
	 * @param bundle the bundle to persist the value.
	 */
	private void saveFrequency(Button button, String key, Bundle bundle) {
		bundle.putInt(key, getButtonFrequency(button));
	}

	/**
	 * Restores the persisted frequency from the bundle to the specified button.
	 *
	 * @param button the button to restore the value.
	 * @param key    the key of the value to be restored.
	 * @param bundle the bundle to restore the value from.
	 */
	private void restoreFrequency(Button button, String key, Bundle bundle) {
		// A missing key falls back to 100, the same default as getButtonFrequency.
		setButtonFrequency(button, bundle.containsKey(key) ? bundle.getInt(key) : 100);
	}

	/**
	 * Enables status entries by rule: positions 0 and 1 only with lmmoProfile, positions 3 and 4
	 * only while allowExtra is true, and every other position always.
	 */
	private static class StatusAdapter extends ArrayAdapter<String> {
		ProfileFlags permissions;
		public boolean allowExtra = false;

		public StatusAdapter(Context context, int resource, String[] objects, ProfileFlags permissions) {
			super(context, resource, objects);

			this.permissions = permissions;
		}

		public boolean areAllItemsEnabled() {
			// Returning false makes the list ask isEnabled for each row.
			return false;
		}

		public boolean isEnabled(int position) {
			if (position == 0 || position == 1)
				return permissions.lmmoProfile;

			if (position == 3 || position == 4)
				return allowExtra;

			return true;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
			// Disabled rows are drawn in their disabled state in the drop-down, using the same
			// rule as isEnabled.
			view.setEnabled(isEnabled(position));

			return view;
		}
	}
}
