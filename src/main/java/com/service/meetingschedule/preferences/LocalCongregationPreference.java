/*
 * Binds six preference screens for the local congregation to click handlers. Each handler opens an
 * input dialog, passes the entered text to saveSettings under the screen's key, and refreshes that
 * screen's summary. Meeting times are kept in the database instead. Their screen opens a list over
 * a cursor from a shared helper, and picking or adding an entry opens an edit dialog that writes
 * through a short-lived helper and then recomputes the summary. Static getters read the same keys
 * from default shared preferences with an empty default, so other code can use the values without
 * an instance. close releases the shared helper.
 */
package com.service.meetingschedule.preferences;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.share.StringUtils;

import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.DateUtil.DateValue.DayOfWeek;
import com.service.common.AppUtils;
import com.service.common.AppUtils.OnTextEntered;
import com.service.common.preferences.PreferenceBase;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.meetingschedule.MeetingScheduleDatabase;
import com.service.meetingschedule.R;

@SuppressWarnings("deprecation")
public class LocalCongregationPreference extends PreferenceBase {

	/**
	 * Each key is used twice: findPreference looks up the screen by it, and the static getters
	 * read the stored value by it. Renaming one breaks both.
	 */
	private static final String KEY_prefLocalCongregationName = "prefLocalCongregationName";
	private static final String KEY_prefLocalCongregationMeetingTimes = "prefLocalCongregationMeetingTimes";
	private static final String KEY_prefLocalCongregationAddress = "prefLocalCongregationAddress";
	private static final String KEY_prefLocalZoom = "prefLocalZoom";
	private static final String KEY_prefLocalWatchtowerConductor = "prefLocalWatchtowerConductor";
	private static final String KEY_prefLocalResponsibleName = "prefLocalResponsibleName";

	/**
	 * These are assigned once in LoadPreferences and used without null checks, so the loaded
	 * preference XML must define all six keys as PreferenceScreen entries.
	 */
	private PreferenceScreen prefLocalCongregationName;
	private PreferenceScreen prefLocalCongregationMeetingTimes;
	private PreferenceScreen prefLocalCongregationAddress;
	private PreferenceScreen prefLocalZoom;
	private PreferenceScreen prefLocalWatchtowerConductor;
	private PreferenceScreen prefLocalResponsibleName;

	/**
	 * Opened lazily by getDbHelper and kept open while the list dialog's cursor is in use. It is
	 * closed and cleared in close.
	 */
	private MeetingScheduleDatabase mDbHelper;

	public LocalCongregationPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public LocalCongregationPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}
	
	/**
	 * Maps DayOfWeek to text1 and Year to text2, then lets the binder replace the raw values. The
	 * Year column builds a DateValue from the whole row and shows it as a "starting in" title.
	 * DayOfWeek shows the weekday name plus the hour. Any other column returns false so default
	 * binding applies. Like any CursorAdapter, it needs an _id column in the cursor.
	 */
	private static SimpleCursorAdapter GetAdapterMeetingTime(Cursor cursor, final Context context) {
		String[] from = new String[] { 
				"DayOfWeek", 
				"Year" };
		
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		
		SimpleCursorAdapter ret = new SimpleCursorAdapter(context, R.layout.com_simple_list_item_2, cursor, from, to, 0);
		ret.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				String text = null;
				if (columnIndex == cursor.getColumnIndex("Year")) {
					// DateValue is built from the cursor's current row, not from this column
					// alone, so the adapter must already have moved the cursor to the row being
					// drawn.
					DateValue date = new DateValue(cursor);
					text = getMeetingTimeTitle(context, date);
				} else if (columnIndex == cursor.getColumnIndex("DayOfWeek")) {
					text = getMeetingTimeSummary(context, cursor, columnIndex);
				} else 
					return false;
				TextView textView = (TextView) view;
				textView.setText(text);
				return true;
			}
		});
		return ret;
	};
	
	/**
	 * A rowId of -1 means a new entry. Any other value edits that row and also offers deletion.
	 * Any dayOfWeek other than Sunday's ordinal preselects Saturday, since the dialog offers only
	 * those two days.
	 */
	private void InputMeetingTime(final long rowId, DateValue date, int dayOfWeek, String hour, String notes) {
		View view = ViewMeetingTime(mActivity);
		
		((EditTextDate)view.findViewById(R.id.txtDate)).setDate(date);
		
		((RadioButton)view.findViewById(dayOfWeek == DayOfWeek.sunday.ordinal() ? R.id.rdoSunday : R.id.rdoSaturday)).setChecked(true);
		
		((EditTextHour)view.findViewById(R.id.txtHour)).setText(hour);
		
		((EditText)view.findViewById(R.id.TxtNotes)).setText(notes);
		
		// Not cancelable, so the dialog closes only through its buttons and a tap outside cannot
		// discard input.
		AlertDialog.Builder builder = new AlertDialog
			.Builder(mActivity)
			.setTitle(R.string.loc_meeting_weekend)
			.setView(view)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// handled by the button's own click listener below, so the dialog stays open on invalid input
				}
			})
			.setNegativeButton(android.R.string.cancel, null);
		
		// Delete is offered only for an existing row, because a new entry has nothing to remove.
		if (rowId != -1)
			builder.setNeutralButton(mActivity.getResources().getString(R.string.com_menu_delete, ""), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The neutral button closes the edit dialog, but its views are still
					// reachable, so the date field can supply the confirmation text.
					final AlertDialog subDialog = (AlertDialog)dialog;
					EditTextDate dateField = (EditTextDate)subDialog.findViewById(R.id.txtDate);
					
					// The row is deleted only when the confirmation's OK is pressed. The summary
					// is recomputed only if deleteMeetingTime reports success.
					AppUtils.showOkDialog(mActivity, getMeetingTimeTitle(mActivity, dateField.getValidDate()), new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A separate helper, closed in finally, so this write never touches
							// the shared helper that may still back an open list cursor.
							MeetingScheduleDatabase dbHelper = new MeetingScheduleDatabase(mActivity, false);
							try	{
								dbHelper.withDefaultLimit();
								if (dbHelper.deleteMeetingTime(rowId))
									setSummaryMeetingTimes();
							} finally {
								dbHelper.closeHelper();
							}
						}
					});
				}
			});
		
		final AlertDialog dialog = builder.create();
		
		// getButton returns the button only after show. That is why the listener is replaced here
		// and not on the builder.
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A fresh helper is opened per click and closed in finally, even when validation
				// fails and the dialog stays open.
				MeetingScheduleDatabase dbHelper = new MeetingScheduleDatabase(mActivity, false);
				try	{
					dbHelper.withDefaultLimit();
					
					boolean ok = true;
					
					EditTextDate dateField = (EditTextDate)dialog.findViewById(R.id.txtDate);
					
					int dayOfWeek = (((RadioButton)dialog.findViewById(R.id.rdoSunday)).isChecked() ? DayOfWeek.sunday : DayOfWeek.saturday).ordinal();
					
					EditTextHour hourField = (EditTextHour)dialog.findViewById(R.id.txtHour);
					
					EditText txtNotes = (EditText)dialog.findViewById(R.id.TxtNotes);
					
					// Because of the && below, the hour is validated only when the date passed.
					// This stops at the first bad field.
					ok = dateField.validate(true, true);
					
					ok = ok && hourField.validate(true, false);
					
					if (ok) {
						ContentValues contentValues = dbHelper.buildMeetingValues(dateField.getValidDate(), dayOfWeek, hourField.getText().toString(), txtNotes.getText().toString());
						// -1 selects insert and any other id selects update, matching how
						// InputMeetingTime was called.
						if (rowId != -1)
							dbHelper.updateMeetingTime(rowId, contentValues);
						else
							dbHelper.addMeetingTime(contentValues);
						// The summary is recomputed before dismissing, so the screen reflects the
						// saved row as soon as the dialog closes.
						setSummaryMeetingTimes();
						dialog.dismiss();
					}
				} finally {
					dbHelper.closeHelper();
				}				
			}
		});
	}
	
	/**
	 * Proposes a new entry starting at month 0, day 1 of the next year, with Saturday checked and
	 * empty hour and notes. For example, when the current year is Y, the date is month 0, day 1 of
	 * Y+1.
	 */
	private void InsertMeetingTime() {
		DateValue date = DateUtil.now();
		date.year = date.year + 1;
		date.month = 0;
		date.day = 1;
		InputMeetingTime(-1, date, DayOfWeek.saturday.ordinal(), null, null);
	}

	/**
	 * Runs from both constructors. For each screen it fetches the screen, shows its current
	 * summary, and installs a click handler.
	 */
	private void LoadPreferences() {

		prefLocalCongregationName = (PreferenceScreen) findPreference(KEY_prefLocalCongregationName);
		setSummaryCongregationName();
        
		prefLocalCongregationName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(
					final Preference prefScreen) {
				
				OnTextEntered onTextEnteredListener = new OnTextEntered() {

					@Override
					public void onOkClicked(int dialogIdentifier,
							String text) {
						
						// Saves under the clicked screen's own key and sets the summary from the
						// entered text, without rereading storage.
						saveSettings(prefScreen.getKey(), text);
						setSummaryCongregationName(text);
					} 
				};
				
		        // The dialog is prefilled with the stored name. Identifier 0 is ignored by the
		        // listener.
		        AppUtils.showInputDialog(getCongregationName(mContext), R.string.loc_congregation, R.string.com_name_2, 
		        		mActivity,
		        		0, 
		        		onTextEnteredListener);
		        
				return true;
			}
		});
		
		// The summary comes from the database rather than shared preferences; see
		// setSummaryMeetingTimes.
		prefLocalCongregationMeetingTimes = (PreferenceScreen) findPreference(KEY_prefLocalCongregationMeetingTimes);
		setSummaryMeetingTimes();
        
		prefLocalCongregationMeetingTimes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(
					Preference prefScreen) {
		        // Uses the shared helper rather than a short-lived one, since the list's cursor
		        // must stay readable after this returns; the list dialog closes it when dismissed.
		        OpenListMeetingTimes(getDbHelper());
				return true;
			}
		});
		
		prefLocalCongregationAddress = (PreferenceScreen) findPreference(KEY_prefLocalCongregationAddress);
		setSummaryCongregationAddress();
        
		prefLocalCongregationAddress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(
					final Preference prefScreen) {
				
				OnTextEntered onTextEnteredListener = new OnTextEntered() {

					@Override
					public void onOkClicked(int dialogIdentifier,
							String text) {
						
						saveSettings(prefScreen.getKey(), text);
						setSummaryCongregationAddress(text);
					} 
				};
				
		        // The address uses the multi-line dialog, so entered line breaks are kept in the
		        // stored text.
		        AppUtils.showMultiLineInputDialog(getCongregationAddress(mContext), R.string.loc_congregationAddressSummary, R.string.com_address, 
		        		mActivity,
		        		0,
		        		onTextEnteredListener);
		        
				return true;
			}
		});
		
		prefLocalZoom = (PreferenceScreen) findPreference(KEY_prefLocalZoom);
		setSummaryZoom();
        
		prefLocalZoom.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(
					final Preference prefScreen) {
				
				OnTextEntered onTextEnteredListener = new OnTextEntered() {

					@Override
					public void onOkClicked(int dialogIdentifier,
							String text) {
						
						saveSettings(prefScreen.getKey(), text);
						setSummaryZoom(text);
					} 
				};
				
		        // The Zoom value also uses the multi-line dialog. An empty value shows the id
		        // label as its summary.
		        AppUtils.showMultiLineInputDialog(getZoomId(mContext), R.string.loc_zoom, R.string.loc_zoom_id, 
		        		mActivity,
		        		0,
		        		onTextEnteredListener);
		        
				return true;
			}
		});
		
		prefLocalWatchtowerConductor = (PreferenceScreen) findPreference(KEY_prefLocalWatchtowerConductor);
		setSummaryWatchtowerConductor();
        
		prefLocalWatchtowerConductor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(
					final Preference prefScreen) {
				
				OnTextEntered onTextEnteredListener = new OnTextEntered() {

					@Override
					public void onOkClicked(int dialogIdentifier,
							String text) {
						
						saveSettings(prefScreen.getKey(), text);
						setSummaryWatchtowerConductor(text);
					} 
				};
				
		        // The dialog is prefilled with the stored conductor name and saves under the
		        // clicked screen's key.
		        AppUtils.showInputDialog(getWatchtowerConductor(mContext), R.string.loc_WatchtowerConductor_abrev, R.string.com_name_2, 
		        		mActivity,
		        		0,
		        		onTextEnteredListener);
		        
				return true;
			}
		});
		
		prefLocalResponsibleName = (PreferenceScreen) findPreference(KEY_prefLocalResponsibleName);
		setSummaryResponsibleName();
        
		prefLocalResponsibleName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(
					final Preference prefScreen) {
				
				OnTextEntered onTextEnteredListener = new OnTextEntered() {

					@Override
					public void onOkClicked(int dialogIdentifier,
							String text) {
						
						saveSettings(prefScreen.getKey(), text);
						setSummaryResponsibleName(text);
					} 
				};
				
		        // The dialog is prefilled with the stored responsible name.
		        AppUtils.showInputDialog(getResponsibleName(mContext), R.string.loc_responsible, R.string.com_name_2, 
		        		mActivity,
		        		0,
		        		onTextEnteredListener);
		        
				return true;
			}
		});		
	}
	
	/**
	 * A null cursor does nothing. An empty one is closed at once and goes straight to the
	 * new-entry dialog. Otherwise the cursor backs the list and is closed when the list dialog is
	 * dismissed.
	 */
	private void OpenListMeetingTimes(MeetingScheduleDatabase dbHelper) {
		final Cursor cursor = dbHelper.getAllMeetingTimes();
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				InsertMeetingTime();
			} else {
		        AlertDialog listDialog = new AlertDialog.Builder(mActivity)
		            .setTitle(R.string.loc_meeting_times_plural)
		            .setIcon(AppUtils.getWarningIcon(mActivity))
		            .setAdapter(GetAdapterMeetingTime(cursor, mActivity), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int item) {
				            	   // The row's values are copied into InputMeetingTime's arguments
				            	   // here, before the list dialog's dismissal closes the cursor.
				            	   cursor.moveToPosition(item);
				            	   InputMeetingTime(cursor.getLong(cursor.getColumnIndex("_id")),
				        				   new DateValue(cursor), 
				        				   cursor.getInt(cursor.getColumnIndex("DayOfWeek")),
				        				   cursor.getString(cursor.getColumnIndex("Hour")),
				        				   cursor.getString(cursor.getColumnIndex("Notes")));
				               }
				            })
	               .setNegativeButton(R.string.com_menu_close_2, null)
	               .setNeutralButton(R.string.com_group_newEntry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
			            	InsertMeetingTime();
						}
					})
	                 .show();
		        // Attached after show. Every way the list closes ends up here: Close, a tapped
		        // item, or New entry.
		        listDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						cursor.close();
					}
				});
			}                   
		}
	}
	
	public static View ViewMeetingTime(Context context) {
		  return AppUtils.inflateLayout(context, R.layout.dialog_meetingtime);
	}

	public static String getCongregationAddress(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefLocalCongregationAddress, "");
	}
	
	public static String getCongregationName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefLocalCongregationName, "");
	}

	/**
	 * The cursor must sit on a row that has an Hour column. A day value from 0 to 6 indexes the
	 * long weekday names, so 0 picks the first entry. Values outside that range leave the day text
	 * null.
	 */
	public static String getMeetingTimeSummary(final Context context, Cursor cursor, int columnIndex) {
		int dayOfWeek = cursor.getInt(columnIndex);
		
		String dayOfWeekString = null;
		
		if (dayOfWeek >= 0 && dayOfWeek <= 6)
			dayOfWeekString = context.getResources().getStringArray(R.array.array_weekDaysLong)[dayOfWeek];
		
		return StringUtils.joinSpaced(dayOfWeekString, cursor.getString(cursor.getColumnIndex("Hour")));
	}
	
	private static String getMeetingTimeTitle(Context context, DateValue date) {
		return StringUtils.joinSpaced(context.getString(R.string.loc_StartingIn), date.getFormattedDate(context));
	}

	/**
	 * Works on a copy, so the caller's DateValue is unchanged. The copy gets the weekday of the
	 * meeting time the database returns for that date. isFirst is false for a null or empty
	 * result, so the date then falls back to Saturday. The cursor and helper are closed in finally
	 * even if a read throws.
	 */
	public static DateValue getPublictalkAssignmentDate(final Context context,
			final DateValue dateValue) {
		
		DateValue ret = dateValue.copy();

		MeetingScheduleDatabase dbHelper = new MeetingScheduleDatabase(context, true);
		Cursor meetingTime = null;
		try	{
			dbHelper.withDefaultLimit();
			meetingTime = dbHelper.getMeetingTimesCursor(dateValue);
        
			ret.setDayOfWeek((meetingTime != null && meetingTime.isFirst()) ? DateValue.dayOfWeekOf(meetingTime.getInt(meetingTime.getColumnIndex("DayOfWeek"))) 
					: DayOfWeek.saturday);
		} finally {
			if (meetingTime != null)
				meetingTime.close();
			dbHelper.closeHelper();
		}

		return ret;
	}

	public static String getResponsibleName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefLocalResponsibleName, "");
	}
	
	public static String getWatchtowerConductor(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefLocalWatchtowerConductor, "");
	}
	
	public static String getZoomId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefLocalZoom, "");
	}

	/**
	 * Created once and reused until close clears it. withDefaultLimit is applied only on creation.
	 */
	private MeetingScheduleDatabase getDbHelper() {
		if (mDbHelper == null) {
			mDbHelper = new MeetingScheduleDatabase(mActivity, false);
			mDbHelper.withDefaultLimit();
		}
		return mDbHelper;
	}
	
	private void setSummaryCongregationAddress() {
		setSummaryCongregationAddress(getCongregationAddress(mContext));
	}

	/**
	 * An empty or missing value shows the field's label as a placeholder summary. The other
	 * single-argument summary setters follow the same rule with their own labels.
	 */
	private void setSummaryCongregationAddress(String summary) {
		if (StringUtils.isEmpty(summary))
			prefLocalCongregationAddress.setSummary(R.string.com_address);
		else
			prefLocalCongregationAddress.setSummary(summary);
	}
	
	private void setSummaryCongregationName() {
		setSummaryCongregationName(getCongregationName(mContext));
	}

	private void setSummaryCongregationName(String summary) {
		if (StringUtils.isEmpty(summary))
			prefLocalCongregationName.setSummary(R.string.com_name_2);
		else
			prefLocalCongregationName.setSummary(summary);
	}

	/**
	 * Shows the weekday and hour of the meeting time the database returns for today. If there is
	 * none, it shows the plural meeting-times label. It uses its own helper, closed in finally, so
	 * it is safe to call from the dialogs' write paths.
	 */
	private void setSummaryMeetingTimes() {
		MeetingScheduleDatabase dbHelper = new MeetingScheduleDatabase(mContext, true);
		Cursor meetingTime = null;
		try	{
			dbHelper.withDefaultLimit();
			meetingTime = dbHelper.getMeetingTimesCursor(DateUtil.now());

			String summary = (meetingTime != null && meetingTime.isFirst()) ? getMeetingTimeSummary(mContext, meetingTime, meetingTime.getColumnIndex("DayOfWeek")) 
					: mContext.getString(R.string.loc_meeting_times_plural); 
			
			prefLocalCongregationMeetingTimes.setSummary(summary);
		} finally {
			if (meetingTime != null)
				meetingTime.close();
			dbHelper.closeHelper();
		}
	}
	
	private void setSummaryResponsibleName() {
		setSummaryResponsibleName(getResponsibleName(mContext));
	}

	private void setSummaryResponsibleName(String summary) {
		if (StringUtils.isEmpty(summary))
			prefLocalResponsibleName.setSummary(R.string.com_name_2);
		else
			prefLocalResponsibleName.setSummary(summary);
	}

	private void setSummaryWatchtowerConductor() {
		setSummaryWatchtowerConductor(getWatchtowerConductor(mContext));
	}

	private void setSummaryWatchtowerConductor(String summary) {
		if (StringUtils.isEmpty(summary))
			prefLocalWatchtowerConductor.setSummary(R.string.com_name_2);
		else
			prefLocalWatchtowerConductor.setSummary(summary);
	}
	
	private void setSummaryZoom() {
		setSummaryZoom(getZoomId(mContext));
	}

	private void setSummaryZoom(String summary) {
		if (StringUtils.isEmpty(summary))
			prefLocalZoom.setSummary(R.string.loc_zoom_id);
		else
			prefLocalZoom.setSummary(summary);
	}
	
	/**
	 * Clearing mDbHelper lets a later getDbHelper call open a fresh helper.
	 */
	@Override
	public void close() {
		// The base class cleanup runs first. The shared helper is then closed only if getDbHelper
		// ever opened it.
		dispose();

		if (mDbHelper != null) {
			mDbHelper.closeHelper();
			mDbHelper = null;
		}		
	}
}
