/*
 * Shows one week of a meeting schedule whose data lives in the hosting ScheduleActivity, looked up
 * by weekIndex as a ClassDay. onCreateView builds one AssignmentButton per entry, and both the add
 * button and each assignment button open a dialog that edits an Assignment and passes it back
 * through addEntry or removeEntry. Edits to the auxiliary field go to setClassType.
 * setWeekAndIndex must set the index before the date, because setWeek offsets the date by whole
 * weeks from it. The nested Assignment holds one entry and writes and reads it under bundle keys
 * suffixed with the week and position.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.share.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtil.DateValue;
import com.service.common.TabStateFragment;
import com.service.meetingschedule.ScheduleActivity.ClassDay;

public class WeekFragment extends TabStateFragment {
	private ScheduleActivity activity;
	private TextView weekText = null;
	private TextView weekTypeText;
	/**
	 * Date of this fragment's own week, already shifted by weekIndex in setWeek; the dialog title
	 * and button labels use it.
	 */
	private DateValue week;
	/**
	 * Selects the ClassDay in the activity and sets the date offset: index 1 adds no days, index 3
	 * adds 14.
	 */
	private int weekIndex;
	/**
	 * Starts true so the add controls begin enabled; onCreateView only has to apply the disabled
	 * case.
	 */
	private boolean weekHasAssignments = true;
	private LinearLayout assignmentsLayout;
	private EditText auxiliaryText;
	private View.OnClickListener assignmentClickListener;
	private Button addButton;
	private TextView auxiliaryCaption;
	private EditText studyPointText;
	private EditText numberText;
	private RadioButton bibleReadingRadio;
	private RadioButton initialCallRadio;
	private RadioButton returnVisit1Radio;
	private RadioButton returnVisit2Radio;
	private RadioButton returnVisit3Radio;
	private RadioButton bibleStudyRadio;
	private RadioButton talkRadio;
	private RadioButton otherRadio;
	private EditText otherText;
	private CheckBox videoCheckBox;
	private View numberRow;
	
	/**
	 * Uses Context.getDrawable on API 21 and later and the older Resources call below it; needs
	 * the fragment attached, since activity is cleared in onDetach.
	 */
	public Drawable loadDrawable( int id) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return activity.getDrawable(id);
		} else {
			return activity.getResources().getDrawable(id);
		}
	}

	// keeps the hosting schedule activity
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ScheduleActivity; any other activity makes this cast throw
		// ClassCastException.
		this.activity = (ScheduleActivity) activity;
	}

	// sets up the assignment click listener and restores the saved week state
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One listener serves every assignment button; it casts the clicked view's parent to
		// AssignmentButton, so it expects the click from a view placed directly inside one.
		assignmentClickListener = new View.OnClickListener() { 
			@Override
			public void onClick(View view) {
				AssignmentButton assignmentButton = (AssignmentButton) view.getParent();
				showAssignmentDialog(assignmentButton, assignmentButton.getAssignment());
			}
		};
		
		// Keys must match those written in onSaveInstanceState; without saved state the week comes from
		// setWeekAndIndex.
		if (savedInstanceState != null) {
			// DateValue rebuilds itself from the keys writeToBundle stored in onSaveInstanceState.
			week = new DateValue(savedInstanceState);
			weekIndex = savedInstanceState.getInt("Index");
			weekHasAssignments = savedInstanceState.getBoolean("weekHasAssignments");
		}
	}
	
	private void addAssignmentView(Assignment assignment) {
		AssignmentButton assignmentButton = new AssignmentButton(activity);
		// Binding uses the current week so the labels match its date; the shared click listener is
		// attached once the button is in the layout.
		assignmentButton.bind(assignment, week);
		assignmentsLayout.addView(assignmentButton);
		assignmentButton.setOnClickListener(assignmentClickListener);
	}

	private void addAssignmentViews(ClassDay classDay) {
		for (Assignment assignment : classDay.entries) {
			addAssignmentView(assignment);
		}
	}
	
	/**
	 * Enabling restores normal colours and the plain icon; disabling greys the button text and
	 * tints the icon. Either way every child of the assignments layout, not only assignment
	 * buttons, gets the same visibility.
	 */
	private void setAddEnabled(boolean enabled) {
		int visibility;
		
		if (enabled) {
			addButton.setEnabled(true);
			addButton.setTextColor(AppUtils.getColorCompat(activity, R.color.com_primary_text_dark));
			addButton.setCompoundDrawablesWithIntrinsicBounds(loadDrawable(R.drawable.com_ic_plus_grey_36dp), null, null, null);
			auxiliaryText.setEnabled(true);
			auxiliaryText.setTextColor(AppUtils.getColorCompat(activity, R.color.com_edittext_textcolor));
			visibility = View.VISIBLE;
		} else {
			addButton.setEnabled(false);
			addButton.setTextColor(AppUtils.getColorCompat(activity, R.color.com_tertiary_text_dark));
			addButton.setCompoundDrawablesWithIntrinsicBounds(
					AppUtils.getTintedDrawableColor(activity, R.drawable.com_ic_plus_grey_36dp, R.color.com_tertiary_text_dark),
					null, null, null);
			auxiliaryText.setEnabled(false);
			auxiliaryText.setTextColor(AppUtils.getColorCompat(activity, R.color.com_tertiary_text_dark));
			visibility = View.GONE;
		}
		
		for (int i = 0; i < assignmentsLayout.getChildCount(); i++) {
			assignmentsLayout.getChildAt(i).setVisibility(visibility);
		}
	}
	
	private void updateWeekHeader(ClassDay classDay) {
		// Skipped until onCreateView has found the views and a week is set; the local flag shadows
		// the field so a change can be detected.
		if (weekText != null && week != null) {
			weekText.setText(week.getFormattedDate(getContext()));
			boolean weekHasAssignments = classDay.hasAssignments;
			
			if (classDay.weekType == 0) {
				weekTypeText.setText("");
			} else {
				weekTypeText.setText(SpecialWeekFragment.weekTypeLabel(activity, classDay.weekType));
			}
					
			// setAddEnabled runs only on a change, so the first disabled state is applied in onCreateView.
			if (this.weekHasAssignments != weekHasAssignments) {
				this.weekHasAssignments = weekHasAssignments;
				setAddEnabled(this.weekHasAssignments);
			}
			// A week type of 1 hides the auxiliary field and its caption; every other type shows
			// them.
			int visibility = (classDay.weekType != 1) ? View.VISIBLE : View.GONE;
			auxiliaryText.setVisibility(visibility);
			auxiliaryCaption.setVisibility(visibility);
		}
	}
	
	private void setNumberRowVisible(boolean visible) {
		numberRow.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
			
	/**
	 * A null button means a new assignment, so nothing is prefilled and no delete button is
	 * offered. The view fields are reassigned on each call, so the listeners below always act on
	 * this dialog's widgets.
	 */
	private void showAssignmentDialog(final AssignmentButton assignmentButton, final Assignment assignment) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.schedule_dialog_assignment, null);
		studyPointText = (EditText) view.findViewById(R.id.txtStudyPoint);
		numberText = (EditText) view.findViewById(R.id.txtNumber);
		numberRow = view.findViewById(R.id.tableRowNumber);
		bibleReadingRadio = (RadioButton) view.findViewById(R.id.rdoBibleReading);
		initialCallRadio = (RadioButton) view.findViewById(R.id.rdoInitialCall);
		returnVisit1Radio = (RadioButton) view.findViewById(R.id.rdoReturnVisit1);
		returnVisit2Radio = (RadioButton) view.findViewById(R.id.rdoReturnVisit2);
		returnVisit3Radio = (RadioButton) view.findViewById(R.id.rdoReturnVisit3);
		bibleStudyRadio = (RadioButton) view.findViewById(R.id.rdoBibleStudy);
		talkRadio = (RadioButton) view.findViewById(R.id.rdoTalk);
		otherRadio = (RadioButton) view.findViewById(R.id.rdoOther);
		otherText = (EditText) view.findViewById(R.id.txtOther);
		videoCheckBox = (CheckBox) view.findViewById(R.id.chkVideo);
		
		// Exclusivity among the type radios is kept by these listeners: checking Other clears the
		// seven other radios and shows the free-text field and the number row.
		otherRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					bibleReadingRadio.setChecked(false);
					initialCallRadio.setChecked(false);
					returnVisit1Radio.setChecked(false);
					returnVisit2Radio.setChecked(false);
					returnVisit3Radio.setChecked(false);
					bibleStudyRadio.setChecked(false);
					talkRadio.setChecked(false);
					otherText.setVisibility(View.VISIBLE);
					setNumberRowVisible(true);
				}
			}
		});
		
		// Shared by the seven typed radios: checking one clears Other and hides its text, and the
		// number row shows only for the initial call or first return visit. Checking Talk, for
		// example, leaves the number row hidden.
		CompoundButton.OnCheckedChangeListener theListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					otherRadio.setChecked(false);
					otherText.setVisibility(View.GONE);
					boolean showNumberRow = 
							buttonView.getId() == initialCallRadio.getId()
							|| buttonView.getId() == returnVisit1Radio.getId();
					setNumberRowVisible(showNumberRow);
				}
			}
		};
		
		bibleReadingRadio.setOnCheckedChangeListener(theListener);
		initialCallRadio.setOnCheckedChangeListener(theListener);
		returnVisit1Radio.setOnCheckedChangeListener(theListener);
		returnVisit2Radio.setOnCheckedChangeListener(theListener);
		returnVisit3Radio.setOnCheckedChangeListener(theListener);
		bibleStudyRadio.setOnCheckedChangeListener(theListener);
		talkRadio.setOnCheckedChangeListener(theListener);
		
		// A video entry takes neither study point nor number, so both fields are disabled while it
		// is checked.
		videoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				studyPointText.setEnabled(!isChecked);
				numberText.setEnabled(!isChecked);
			}
		});
		
		if (AssignmentDetailSave.isNewFormat(week)) {
			returnVisit1Radio.setText(R.string.loc_ReturnVisit);
			returnVisit2Radio.setVisibility(View.GONE);
			returnVisit3Radio.setVisibility(View.GONE);
		} else {
			returnVisit1Radio.setText(R.string.loc_ReturnVisit_first);
			returnVisit2Radio.setVisibility(View.VISIBLE);
			// the helper returns the visibility to use
			returnVisit3Radio.setVisibility(AssignmentDetailSave.computeSpecialWeekFlags(week));
		}

		// Prefilling goes through setChecked, so the listeners above also set the Other text,
		// number row and enabled fields. A type outside 0 to 7 leaves every radio unchecked.
		if (assignmentButton != null) {
			switch (assignment.assignmentType) {
				case 1:
					bibleReadingRadio.setChecked(true);
					break;
				case 2:
					initialCallRadio.setChecked(true);
					break;
				case 3:
					returnVisit1Radio.setChecked(true);
					break;
				case 4:
					returnVisit2Radio.setChecked(true);
					break;
				case 5:
					returnVisit3Radio.setChecked(true);
					break;
				case 6:
					bibleStudyRadio.setChecked(true);
					break;
				case 7:
					talkRadio.setChecked(true);
					break;
				case 0:
					otherRadio.setChecked(true);
					break;
			}
			otherText.setText(assignment.otherText);
			videoCheckBox.setChecked(assignment.video);
			// A stored 0 means no value and is shown as an empty field.
			if (assignment.studyPoint == 0) {
				studyPointText.setText("");
			} else {
				studyPointText.setText(String.valueOf(assignment.studyPoint));
			}
			if (assignment.number == 0) {
				numberText.setText("");
			} else {
				numberText.setText(String.valueOf(assignment.number));
			}
		}
		
		// The positive button gets an empty listener here because its real handler is installed
		// after show(); not cancelable, so only the buttons close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(week.getFormattedDate(activity))
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// handled by the button's own click listener set after show()
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setCancelable(false);
		// Delete exists only for an existing entry and removes it from the activity's data and
		// from this layout.
		if (assignmentButton != null) {
			builder.setNeutralButton(activity.getString(R.string.com_menu_delete, ""), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.removeEntry(assignment, weekIndex);
							assignmentsLayout.removeView(assignmentButton);
						}
					});
		}
		final AlertDialog dialog = builder.create();
		dialog.show();
		// getButton works only after show(); replacing the button's own listener keeps the dialog
		// open on failed validation, as it closes only through dismiss below.
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean noErrors = true;
				
				// With no type chosen, the error is shown on the first radio and saving is
				// blocked.
				if (!bibleReadingRadio.isChecked() 
						&& !initialCallRadio.isChecked()
						&& !returnVisit1Radio.isChecked()
						&& !returnVisit2Radio.isChecked()
						&& !returnVisit3Radio.isChecked()
						&& !bibleStudyRadio.isChecked()
						&& !talkRadio.isChecked()
						&& !otherRadio.isChecked()) {
					bibleReadingRadio.setError(activity.getString(R.string.loc_Assignment_type));
					noErrors = false;
				}

				// A checked video box skips the study point check; otherwise the study point must
				// pass validateNotEmpty, and the type check must also have passed.
				if ((videoCheckBox.isChecked() || AppUtils.validateNotEmpty(studyPointText, activity, noErrors)) && noErrors) {
					// don't validate numberText

					// now set
					if (bibleReadingRadio.isChecked()) {
						assignment.assignmentType = 1;
					} else if (initialCallRadio.isChecked()) {
						assignment.assignmentType = 2;
					} else if (returnVisit1Radio.isChecked()) {
						assignment.assignmentType = 3;
					} else if (returnVisit2Radio.isChecked()) {
						assignment.assignmentType = 4;
					} else if (returnVisit3Radio.isChecked()) {
						assignment.assignmentType = 5;
					} else if (bibleStudyRadio.isChecked()) {
						assignment.assignmentType = 6;
					} else if (talkRadio.isChecked()) {
						assignment.assignmentType = 7;
					} else {
						// Free text is stored only for the Other type; other types keep whatever
						// text the entry had before.
						assignment.assignmentType = 0;
						assignment.otherText = otherText.getText().toString();
					}

					assignment.video = videoCheckBox.isChecked();
					assignment.studyPoint = AppUtils.getIntValue(studyPointText);
					assignment.number = AppUtils.getIntValue(numberText);
					// A new entry goes to the activity and gets a button; an existing one was
					// edited in place, so its button only needs new labels.
					if (assignmentButton == null) {
						activity.addEntry(assignment, weekIndex);
						addAssignmentView(assignment);
					} else {
						assignmentButton.updateLabels(week);
					}
					dialog.dismiss();
				}
			}
		});
	}

	// builds the week view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.schedule_fragment_week, container, false);
		weekText = (TextView) view.findViewById(R.id.txtWeek);
		weekTypeText = (TextView) view.findViewById(R.id.txtWeekType);
		assignmentsLayout = (LinearLayout) view.findViewById(R.id.viewAssignments);
		auxiliaryText = (EditText) view.findViewById(R.id.txtAuxiliary);
		auxiliaryCaption = (TextView) view.findViewById(R.id.txtAuxiliaryCaption);
		StringUtils.appendSuffixToView(activity, auxiliaryCaption);
		addButton = (Button) view.findViewById(R.id.btnAdd);
		
		// The week's entries come from the activity at the fragment's index.
		ClassDay classDay = activity.getClassDay(weekIndex);
		addAssignmentViews(classDay);
		// Applies the disabled state restored from saved state, which updateWeekHeader would not
		// apply because it sees no change.
		if (!weekHasAssignments) {
			setAddEnabled(weekHasAssignments);
		}
		updateWeekHeader(classDay);
		
		// Only a class count of 1 or 2 is shown; any other count leaves the field blank.
		switch (classDay.classCount) {
			case 1:
			case 2:
				auxiliaryText.setText(String.valueOf(classDay.classCount));
				break;
			default:
				auxiliaryText.setText("");
				break;
		}
		
		// Added after the text is filled in, so the initial value is not sent back to
		// setClassType.
		auxiliaryText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				activity.setClassType(weekIndex, s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new entry is numbered by the current child count of the layout, so with three
				// children it gets index 3.
				showAssignmentDialog(null, new Assignment(assignmentsLayout.getChildCount()));
			}
		});
		return view;
	}

	// drops the reference to the hosting activity
	@Override
	public void onDetach() {
		super.onDetach();
		// With no activity, refreshAssignments and setWeek leave the views alone.
		activity = null;
	}
	
	public void refreshAssignments() {
		if (activity != null && assignmentsLayout != null) {
			ClassDay classDay = activity.getClassDay(weekIndex);
			
			// Walks from the end so removing a child does not shift the ones still to visit; only
			// assignment buttons are removed before the entries are re-added.
			for (int i = assignmentsLayout.getChildCount() - 1; i >= 0; i--) {   
				View view = assignmentsLayout.getChildAt(i);
				if (view instanceof AssignmentButton) {
					assignmentsLayout.removeView(view);
				}
			}
			addAssignmentViews(classDay);
		}
	}
	
	public void setWeek(DateValue week) {
		// The offset is applied to the value returned by copy(), then the views update only when
		// the resulting date differs from the current one.
		week = week.copy();
		week.addDays((weekIndex - 1) * 7);
		
		if (this.week == null || !this.week.isSameDate(week)) {
			this.week = week;
			if (activity != null) {
				ClassDay classDay = activity.getClassDay(weekIndex);
				updateWeekHeader(classDay);
				if (assignmentsLayout != null) {
					for (int i = 0; i < assignmentsLayout.getChildCount(); i++) {
						View view = assignmentsLayout.getChildAt(i);
						if (view instanceof AssignmentButton) {
							AssignmentButton assignmentButton = (AssignmentButton) view;
							assignmentButton.updateLabels(this.week);
						}
					}
				}
			}
		}
	}
	
	public void setWeekAndIndex(DateValue week, int index) {
		// Must precede setWeek, which uses the index for both the date offset and the ClassDay
		// lookup.
		weekIndex = index;
		setWeek(week);
	}

	// saves the week state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the date, index and flag under the keys onCreate reads back.
		week.writeToBundle(outState);
		outState.putInt("Index", weekIndex);
		outState.putBoolean("weekHasAssignments", weekHasAssignments);
	}
	
	/**
	 * One schedule entry; its bundle keys carry the week and its position in the week.
	 */
	public static class Assignment {
		private int index;
		
		// 0 other, 1 Bible reading, 2 initial call, 3-5 return visits, 6 Bible study, 7 talk
		int assignmentType;
		String otherText;
		int studyPoint;
		int number;
		boolean video;

		public Assignment(int index) {
			this.index = index;
		}

		/**
		 * Maps a letter code to a type; any other letter leaves type 0, which is Other, and a null
		 * code makes the string switch throw NullPointerException. A number of "V" marks a video,
		 * otherwise it is parsed as the study point.
		 */
		public Assignment(int index, String starredType, String starredNumber) {
			this.index = index;

			switch (starredType) {
			case "C":
				assignmentType = 2;
				break;
			case "D":
				assignmentType = 7;
				break;
			case "E":
				assignmentType = 6;
				break;
			case "L":
				assignmentType = 1;
				break;
			case "R":
				assignmentType = 3;
				break;
			}
			
			if (StringUtils.equalsNullSafe(starredNumber, "V")) {
				video = true;
			} else {
				studyPoint = AppUtils.parseInt(starredNumber);
			}
		}

		private String keySuffix(int weekIndex, int classTypeIndex) {
			// Builds keys such as "_2_3" for week 2, position 3, so each entry's values stay apart
			// within one bundle.
			return "_".concat(String.valueOf(weekIndex)).concat("_").concat(String.valueOf(classTypeIndex));
		}

		protected Assignment(Bundle bundle, int weekIndex, int classTypeIndex) {
			// The position in the week is the key suffix saveToBundle writes;
			// missing keys read as 0, false or null.
			this.index = classTypeIndex;
			String suffix = keySuffix(weekIndex, classTypeIndex);
			// For week 2, position 3 the type is read from "Assignment_2_3".
			assignmentType = bundle.getInt("Assignment".concat(suffix));
			otherText = bundle.getString("OtherTxt".concat(suffix));
			studyPoint = bundle.getInt("StudyPoint".concat(suffix));
			number = bundle.getInt("Number".concat(suffix));
			video = bundle.getBoolean("Video".concat(suffix));
		}

		public void saveToBundle(Bundle bundle, int weekIndex, int position) {
			// Keyed by the entry's position in its week, the key restoreClasses reads back.
			String suffix = keySuffix(weekIndex, position);
			bundle.putInt("Assignment".concat(suffix), assignmentType);
			bundle.putString("OtherTxt".concat(suffix), otherText);
			bundle.putInt("StudyPoint".concat(suffix), studyPoint);
			bundle.putInt("Number".concat(suffix), number);
			bundle.putBoolean("Video".concat(suffix), video);
		}
	}
}
