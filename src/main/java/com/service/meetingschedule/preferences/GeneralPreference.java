/*
 * Builds the general settings screen. It wires listeners onto preferences that are already loaded,
 * edits public talk subjects and congregations through dialogs backed by MeetingScheduleDatabase,
 * and keeps a weekly public talk reminder alarm in step with a checkbox and a stored day index in
 * the default SharedPreferences. The static scheduling methods read only those values, so they can
 * be called with just a Context. Results from the folder picker and the two list activities come
 * back through onActivityResult, keyed by request code. One lazily opened database helper is
 * shared by the screen's listeners and is released in close.
 */
package com.service.meetingschedule.preferences;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.share.ShareHelper;

import com.service.common.AppUtils;
import com.service.common.BootReceiver;
import com.service.common.DateUtil;
import com.service.common.file.FileUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.AlarmReceiver;
import com.service.meetingschedule.MeetingScheduleDatabase;
import com.service.meetingschedule.MeetingScheduleUtil;
import com.service.meetingschedule.PublicTalkListActivity;
import com.service.meetingschedule.R;
import com.service.meetingschedule.SpeakerListActivity;

import java.util.Calendar;

public class GeneralPreference extends PreferenceBase {
	private PreferenceScreen prefOutlinesFolder;
	/**
	 * Created on first use by getDbHelper and closed and cleared in close.
	 */
	private MeetingScheduleDatabase mDbHelper;
	private  CheckBoxPreference prefGeralPublictalkReminder1;
	private static final String Key_prefGeralPublictalkReminder1 = "prefGeralPublictalkReminder1";
	/**
	 * Holds the dialog position of the chosen day, which is one less than the weekday number
	 * passed to the scheduler.
	 */
	private static final String Key_prefGeralPublictalkReminder1Day = "prefGeralPublictalkReminder1Day";
	/**
	 * Public so other code can use it; GetOutlinesFolder resolves the folder from this key
	 * together with Key_prefOutlinesFolder.
	 */
	public static final String Key_prefOutlinesUri = "prefOutlinesUri";
	private static final String Key_prefOutlinesFolder = "prefOutlinesFolder";

	/**
	 * Both constructors run LoadPreferences after super, so the preference XML must already be
	 * inflated or findPreference returns nothing to wire.
	 */
	public GeneralPreference(PreferenceActivity mActivity) {
		super(mActivity);
		LoadPreferences();
	}

	public GeneralPreference(PreferenceFragment mActivity) {
		super(mActivity);
		LoadPreferences();
	}
	/**
	 * Tells a folder-pick result apart in onActivityResult; the switch there needs it to differ
	 * from the MeetingScheduleUtil request codes.
	 */
	private static final int GET_OUTLINES_FOLDER = 10;
	private void LoadPreferences() {
		Preference.OnPreferenceChangeListener changeListener = getPrefBackupChangeListener();
		CheckBoxPreference prefConfLastNameFirst = (CheckBoxPreference) findPreference("prefConfLastNameFirst");
		prefConfLastNameFirst
				.setOnPreferenceChangeListener(changeListener);
		PreferenceScreen prefConfPublicTalksSubject = (PreferenceScreen) findPreference("prefConfPublicTalksSubject");
		prefConfPublicTalksSubject
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						// The first click opens the shared database helper, and later clicks reuse
						// it.
						OpenListPublicTalkSubject(getDbHelper(), mActivity);
						return true;
					}

				});
		PreferenceScreen prefConfCongregation = (PreferenceScreen) findPreference("prefConfCongregation");
		prefConfCongregation
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						OpenListCongregation(getDbHelper(), mActivity);
						return true;
					}

				});		
				
		prefGeralPublictalkReminder1 = (CheckBoxPreference) findPreference(Key_prefGeralPublictalkReminder1);
		// Shows the stored day before any change, so the summary is right when the screen opens.
		setSummaryGeralReminder1();
		prefGeralPublictalkReminder1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the Boolean the checkbox would take; equals(true) compares it with
				// an autoboxed true.
				if (newValue.equals(true)) {
			     
					//Create and show your dialog
					Resources res = mContext.getResources();
					
					// The week-day array is copied from index 1 onward, so entry 0 is left out and
					// the dialog lists six days. Dialog position "which" (0..5) matches
					// allWeekDays[which + 1].
					CharSequence[] allWeekDays = res.getTextArray(R.array.array_weekDaysLong);
					CharSequence[] weekDays;
					// Six slots for allWeekDays[1] through allWeekDays[6]. This needs the resource array to
					// hold at least 7 entries.
					weekDays = new CharSequence[6];
					for (int i = 1; i <=6; i++) {
						weekDays[i-1] = allWeekDays[i];
					}
					// Passing -1 as the checked item means the dialog opens with no day
					// preselected.
					new AlertDialog.Builder(mContext)
						.setTitle(R.string.loc_publictalk_remind_to)
						.setSingleChoiceItems(weekDays, -1, new DialogInterface.OnClickListener() {
								
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The checkbox is set by hand because the listener returns false
								// below, so the box becomes checked only once a day is picked;
								// cancelling leaves it unchecked.
								prefGeralPublictalkReminder1.setChecked(true);
								saveSettings(Key_prefGeralPublictalkReminder1Day,which);
								setSummaryGeralReminder1(which);
								// The position is shifted by one into a weekday number, e.g.
								// position 0 (allWeekDays[1]) schedules weekday 1.
								scheduleNotificationReminder(mContext, true, which + 1);
								dialog.dismiss();
								AppUtils.showBackgroundAppsPromptDefault(mContext);
							}
						})
						.setNegativeButton(android.R.string.cancel, null).show();
					// Returning false rejects the automatic change, so the preference stays
					// unchecked while the dialog is open.
					return false;
				}
				else {
					// Unchecking cancels the alarm and reports the change to the backup manager;
					// returning true lets the unchecked state be saved.
					scheduleNotificationReminder(mContext, false, 0);
					backupManagerDataChanged();
				}
				return true;
			}
		});
		
		prefOutlinesFolder = (PreferenceScreen) findPreference(Key_prefOutlinesFolder);
		SetSummaryOutlinesFolder();		
		prefOutlinesFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The picker intent gets both storage keys and the preference title, so the same
				// keys can later be read by saveSettingsFolderRead and GetOutlinesFolder.
				Intent intent = FileUtils.getDirectoryPickIntent(mContext,
						Key_prefOutlinesUri, Key_prefOutlinesFolder, (String) prefOutlinesFolder.getTitle());
				startActivityForResult(intent, GET_OUTLINES_FOLDER);
				return true;
			}
		});
		
	}
	
	/**
	 * Works out the next reminder time at 12:00:00 on the given weekday and sets the alarm, or
	 * cancels it when enable is false.
	 */
	private static void scheduleNotificationReminder(Context context, boolean enable, int weekDay) {
		if (enable) {
			DateUtil.DateValue dateNow = DateUtil.now();
			// If today is the chosen day and it is already noon or later, the reminder moves one
			// week ahead; e.g. weekday 3 checked at 14:00 on that day gives the same weekday next
			// week at noon.
			if (dateNow.getDayOfWeekIndex() == weekDay && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12) {
				dateNow.addDays(7);
			} else {
				// In every other case, including the chosen day before noon, DateUtil moves the
				// date to the requested weekday.
				dateNow.setDayOfWeek(DateUtil.DateValue.dayOfWeekOf(weekDay));
			}
			Calendar dateNotify = dateNow.toCalendar();
			dateNotify.set(Calendar.HOUR_OF_DAY, 12);
			dateNotify.set(Calendar.MINUTE, 0);
			dateNotify.set(Calendar.SECOND, 0);
			scheduleNotificationReminder(context, dateNotify);
		}
		else {
			cancelNotification(context);
		}
	}
	
	private void setSummaryGeralReminder1() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// A missing value reads as 0, which shows the name for weekday 1.
		int geralReminder1 = sharedPreferences.getInt(Key_prefGeralPublictalkReminder1Day, 0);
		
		setSummaryGeralReminder1(geralReminder1);
	}

	private void setSummaryGeralReminder1(int geralReminder1) {
		// Positions 0 to 6 map to day numbers 1 to 7 for getDayName; any other value clears the
		// checked summary.
		if (geralReminder1 >= 0 && geralReminder1 <= 6) {
			prefGeralPublictalkReminder1.setSummaryOn(DateUtil.getDayName(mContext, geralReminder1 + 1));
		}
		else {
			prefGeralPublictalkReminder1.setSummaryOn("");
		}
	}
	
	/**
	 * Rebuilds the alarm from stored settings alone, either rescheduling it or cancelling it. For
	 * example, a stored position of 4 schedules weekday 5.
	 */
	public static void scheduleNotificationReminder(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enable = isPublictalkReminderEnabled(sharedPreferences);
		// Applies the same +1 shift as the day dialog, so the stored position and the scheduled
		// weekday match.
		int weekDay = sharedPreferences.getInt(Key_prefGeralPublictalkReminder1Day, 0) + 1;
		scheduleNotificationReminder(context, enable, weekDay);
	}
	
	private static void scheduleNotificationReminder(Context context, Calendar newReminderDate) {
		BootReceiver.setAlarmAt(context, newReminderDate, AlarmReceiver.getNotifyPendingIntent(context));
	}
	
	public static boolean isPublictalkReminderEnabled(Context context) {
		return isPublictalkReminderEnabled(PreferenceManager
				.getDefaultSharedPreferences(context));
	}
	
	private static boolean isPublictalkReminderEnabled(SharedPreferences sharedPreferences) {
		// Defaults to true, so the reminder counts as enabled before the checkbox has ever been
		// saved.
		return sharedPreferences.getBoolean(Key_prefGeralPublictalkReminder1, true);
	}
	
	public static FileUtils.StorageFile GetOutlinesFolder(Context context) {
		return FileUtils.getStorageFile(context, Key_prefOutlinesUri, Key_prefOutlinesFolder);
	}

	private static void cancelNotification(Context context) {
		BootReceiver.cancelAlarm(context, AlarmReceiver.getNotifyPendingIntent(context));
	}
	
	/**
	 * withDefaultLimit is applied only when the helper is created, and the same instance is reused
	 * until close clears it.
	 */
	private MeetingScheduleDatabase getDbHelper() {
		if (mDbHelper == null) {
			mDbHelper = new MeetingScheduleDatabase(mActivity, false);
			mDbHelper.withDefaultLimit();
		}
		return mDbHelper;
	}

	/**
	 * Clears MeetingScheduleUtil.pendingListIds before the dialog opens; a new subject is then
	 * inserted through insertWithPendingListByName.
	 */
	public static void OpenListPublicTalkSubject(final MeetingScheduleDatabase mDbHelper, final Activity mActivity) {
		MeetingScheduleUtil.pendingListIds = "";
		Cursor cursor = mDbHelper.queryPublicTalkSubjects();
		
		AppUtils.showCursorDialog(cursor, R.string.loc_subject, mActivity, new AppUtils.OnSearchListener() {

			@Override
			public void onSearchClick(long _id) {
				// Opens the talk list in multi-selection mode for the chosen subject; its result
				// returns under SUBJECT_TALKS_REQUEST_CODE, which onActivityResult sends to
				// handleListResult.
				Intent intent = new Intent(mActivity, PublicTalkListActivity.class);
				intent.putExtra("ForMultiSelection", true);
				intent.putExtra("IdParent",
						_id);
				mActivity.startActivityForResult(intent, MeetingScheduleUtil.SUBJECT_TALKS_REQUEST_CODE);
			}

			@Override
			public long onNewGroup(String newName, View dialogView) {
				
				return MeetingScheduleUtil.insertWithPendingListByName(newName, mDbHelper);

			}

			@Override
			public boolean onEditGroup(long _id, String newName,
					View dialogView) {
								
				return mDbHelper.updateSubjectName(_id,  newName);
			}

			@Override
			public boolean onDeleteGroup(long _id) {
				return mDbHelper.deletePublicTalkSubject(_id);					
			}
		});
	}
	
	public static void InputCongregationNew(final Activity mActivity) {
		
		// An id of -2 marks a congregation not yet saved; the same value hides the star in
		// GetAdapterCongregation.
		final long id = -2;
		final String name = "";
		final int favorite = 0;
		InputCongregation(mActivity, id, name, favorite);		
	}
	
	private static void InputCongregation(final Activity mActivity,
			final long id, final String name,
			final int favorite) {

		View dialogView = ViewCongregation(mActivity);
		// New entries start marked as favourite; existing ones show their stored flag through
		// AppUtils.isOne.
		boolean checked = id == -2 ? true : AppUtils.isOne(favorite);
		
		CheckBox chkFavorite = (CheckBox) dialogView.findViewById(R.id.chkFavorite);
		chkFavorite.setChecked(checked);
		AppUtils.showGroupDialogForId(name, id, mActivity, R.string.loc_congregation, R.string.loc_congregation_new,
				dialogView, new AppUtils.OnSearchListener() {
					

					@Override
					public void onSearchClick(long _id) {
						Intent intent = new Intent(mActivity, SpeakerListActivity.class);
						intent.putExtra("ForMultiSelection", true);
						intent.putExtra("IdParent",
								_id);
						mActivity.startActivityForResult(intent, MeetingScheduleUtil.CONGREGATION_SPEAKERS_REQUEST_CODE);

					}

					@Override
					public long onNewGroup(String newName, View dialogView) {
						CheckBox chkFavorite = (CheckBox) dialogView.findViewById(R.id.chkFavorite);
						MeetingScheduleDatabase mDbHelper;
						mDbHelper = new MeetingScheduleDatabase(mActivity, false);
						try {
							mDbHelper.withDefaultLimit();
							return MeetingScheduleUtil.insertWithPendingList(newName, AppUtils.getCheckedValue(chkFavorite), mDbHelper);
						} finally {
							mDbHelper.closeHelper();
						}
					}

					@Override
					public boolean onEditGroup(long _id, String newName,
							View dialogView) {
						CheckBox chkFavorite = (CheckBox) dialogView.findViewById(R.id.chkFavorite);
						MeetingScheduleDatabase mDbHelper;
						mDbHelper = new MeetingScheduleDatabase(mActivity, false);
						try {
							mDbHelper.withDefaultLimit();							
							return mDbHelper.updateCongregationField(_id,
									newName, AppUtils.getCheckedValue(chkFavorite));
						} finally {
							mDbHelper.closeHelper();
						}
					}

					@Override
					public boolean onDeleteGroup(long _id) {
						MeetingScheduleDatabase mDbHelper;
						mDbHelper = new MeetingScheduleDatabase(mActivity, false);
						try {
							mDbHelper.withDefaultLimit();
							return mDbHelper.deleteCongregation(_id);
						} finally {
							mDbHelper.closeHelper();
						}					
					}
				});
			}
	


	/**
	 * Shows favourite congregations in a list dialog. Picking a row edits it, and the neutral
	 * button adds a new one. If the query returns null, nothing is shown.
	 */
	public static void OpenListCongregation(final MeetingScheduleDatabase mDbHelper, final Activity mActivity) {
		MeetingScheduleUtil.pendingListIds = "";
		Cursor cursor = mDbHelper.queryFavoriteCongregations();
		if (cursor != null) {
			final Cursor congregationCursor = cursor;
			
			new AlertDialog.Builder(mActivity)
				.setTitle(R.string.loc_congregations_other)
				.setIcon(AppUtils.getWarningIcon(mActivity))
				.setAdapter(GetAdapterCongregation(cursor, mActivity), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Moves the shared cursor to the clicked row before reading its id, name
						// and favourite flag.
						congregationCursor.moveToPosition(which);
						
						InputCongregation(mActivity, congregationCursor.getLong(congregationCursor.getColumnIndex("_id")),
								congregationCursor.getString(congregationCursor.getColumnIndex("Name")), congregationCursor.getInt(congregationCursor.getColumnIndex("Favorite")));
					}
				})
				.setNegativeButton(R.string.com_menu_close_2, null)
				.setNeutralButton(R.string.com_group_newEntry, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						InputCongregationNew(mActivity);
					}
				})
				.show()
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						congregationCursor.close();
					}
				});
		}
	}	
	
	
	public static View ViewCongregation(Context mContext) {
		return AppUtils.inflateLayout(mContext, R.layout.dialog_congregation);
	}
	
	/**
	 * Binds Name to text1 and Favorite to the star image in congregation_row; the view binder
	 * handles only the star.
	 */
	public static SimpleCursorAdapter GetAdapterCongregation(Cursor cursor, Activity mActivity) {

		String[] from = new String[] { "Name", "Favorite" };
		// the XML defined views which the data will be bound to
		int[] to = new int[] { android.R.id.text1,
				R.id.ImageFavorite };

		SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(mActivity,
				R.layout.congregation_row, cursor, from, to, 0);

		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				// Returning true means only the Favorite column is drawn here; other columns
				// return false and get SimpleCursorAdapter's default text binding.
				if (columnIndex == cursor.getColumnIndex("Favorite")) {					
					ImageView star = (ImageView) view;
					// The row with id -2 shows no star at all.
					if (cursor.getLong(cursor.getColumnIndex("_id")) == -2) {
						star.setImageDrawable(null);
					} else {
						int starOff = R.drawable.com_ic_star_border_24px;
						int starOn = R.drawable.ic_baseline_star_24px;
						int favorite = cursor.getInt(columnIndex);
						// A favourite value of 0 shows the outlined star, and any other value
						// shows the filled star.
						star.setImageResource((favorite == 0) ? starOff : starOn);
					}
					return true;
				}
				return false;
			}
		});
		return mAdapter;
	}
	/**
	 * Saves the picked folder under both outline keys, then refreshes the summary so the new
	 * location shows at once.
	 */
	private void saveOutLineFolder(Intent dirUri) {
		saveSettingsFolderRead(dirUri,
				Key_prefOutlinesUri, Key_prefOutlinesFolder);
		SetSummaryOutlinesFolder();
	}

	private void SetSummaryOutlinesFolder() {
		prefOutlinesFolder.setSummary(GetOutlinesFolder(mContext).getStorageLabel(mContext));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored. Errors in either branch are reported through
		// ShareHelper instead of being thrown.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case GET_OUTLINES_FOLDER:
				try {
					saveOutLineFolder(data);
				} catch (Exception e) {
					ShareHelper.reportActivityException(e, mActivity);
				}
				break;
			case MeetingScheduleUtil.SUBJECT_TALKS_REQUEST_CODE:
			// Both list request codes share one handler, which is given the request code to tell
			// them apart.
			case MeetingScheduleUtil.CONGREGATION_SPEAKERS_REQUEST_CODE:
				try {
					MeetingScheduleUtil.handleListResult(requestCode,
							resultCode, data, mActivity);
				} catch (Exception e) {
					ShareHelper.reportActivityException(e, mActivity);
				}
				break;
			}

		}
		
	}
	@Override
	public void close() {
		// The helper is set to null after closing so that getDbHelper opens a new one if the
		// screen is used again.
		dispose();
		if (mDbHelper != null) {
			mDbHelper.closeHelper();
			mDbHelper = null;
		}		
	}
}
