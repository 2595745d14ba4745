/*
 * Describes where, by column and row number, each field of an S89 card is placed, and lets those
 * positions be edited as preferences. Each field has a pair of string keys. When a preference
 * screen is built, LoadPreferences hands every key to the base class together with one shared
 * change listener. GetSettingsCard reads the same keys from the default SharedPreferences and
 * parses each pair into a Position. A key that was never set falls back to an integer resource,
 * except StudyPoint, which has no default and may come back null.
 */
package com.service.meetingschedule.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import app.share.StringUtils;

import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;

public class ExportS89ExcelPreference extends PreferenceBase {

	/**
	 * Keys come in Col/Row pairs, and GetSettingsCard reads each pair together. Values are stored
	 * as strings and parsed to int only when a card is built, so any text saved here must be a
	 * whole number or card building fails.
	 */
	public static final String prefExport89StudentCol			= "prefExport89StudentCol";
	public static final String prefExport89StudentRow			= "prefExport89StudentRow";
	public static final String prefExport89AssistantCol			= "prefExport89AssistantCol";
	public static final String prefExport89AssistantRow			= "prefExport89AssistantRow";
	public static final String prefExport89DateCol				= "prefExport89DateCol";
	public static final String prefExport89DateRow				= "prefExport89DateRow";
	public static final String prefExport89StudyPointCol		= "prefExport89StudyPointCol";
	public static final String prefExport89StudyPointRow		= "prefExport89StudyPointRow";
	public static final String prefExport89BibleReadingCol		= "prefExport89BibleReadingCol";
	public static final String prefExport89BibleReadingRow		= "prefExport89BibleReadingRow";
	public static final String prefExport89InitialCallCol		= "prefExport89InitialCallCol";
	public static final String prefExport89InitialCallRow		= "prefExport89InitialCallRow";
	public static final String prefExport89ReturnVisitCol		= "prefExport89ReturnVisitCol";
	public static final String prefExport89ReturnVisitRow		= "prefExport89ReturnVisitRow";
	public static final String prefExport89BibleStudyCol		= "prefExport89BibleStudyCol";
	public static final String prefExport89BibleStudyRow		= "prefExport89BibleStudyRow";
	public static final String prefExport89TalkCol				= "prefExport89TalkCol";
	public static final String prefExport89TalkRow				= "prefExport89TalkRow";
	public static final String prefExport89OtherCol				= "prefExport89OtherCol";
	public static final String prefExport89OtherRow				= "prefExport89OtherRow";
	public static final String prefExport89OtherTxtCol			= "prefExport89OtherTxtCol";
	public static final String prefExport89OtherTxtRow			= "prefExport89OtherTxtRow";
	public static final String prefExport89Hall0Col				= "prefExport89Hall0Col";
	public static final String prefExport89Hall0Row				= "prefExport89Hall0Row";
	public static final String prefExport89Hall1Col				= "prefExport89Hall1Col";
	public static final String prefExport89Hall1Row				= "prefExport89Hall1Row";
	public static final String prefExport89Hall2Col				= "prefExport89Hall2Col";
	public static final String prefExport89Hall2Row				= "prefExport89Hall2Row";
	/**
	 * The separator pair is the only one also reachable on its own, through getSeparator(Context).
	 */
	public static final String prefExport89SepCol				= "prefExport89SepCol";
	public static final String prefExport89SepRow				= "prefExport89SepRow";

	/**
	 * Holds the positions read by GetSettingsCard in public, mutable fields. As that method fills
	 * it, StudyPoint is the only field that can be null.
	 */
	public static class SettingsCard {

		/**
		 * Holds a single column/row coordinate as ints.
		 */
		public static class Position {
			public int Row;
			public int Col;
			/**
			 * The arguments come column first, then row, which is the reverse of the field order.
			 * Integer.valueOf throws NumberFormatException for null or non-integer text, for
			 * example "12" gives 12 but "abc" throws, and the exception passes up to
			 * GetSettingsCard.
			 */
			public Position(String Col, String Row) {
				this.Col = Integer.valueOf(Col);
				this.Row = Integer.valueOf(Row);
			}
		}

		public Position Student;
		public Position Assistant;
		public Position Date;
		public Position StudyPoint;
		public Position BibleReading;
		public Position InitialCall;
		public Position ReturnVisit;
		public Position BibleStudy;
		public Position Talk;
		public Position Other;
		public Position OtherTxt;
		public Position Hall0;
		public Position Hall1;
		public Position Hall2;
		public Position Separator;

	}

	/**
	 * LoadPreferences depends on state that super sets up, such as mActivity, so it can only run
	 * after super has returned.
	 */
	public ExportS89ExcelPreference(PreferenceActivity PrefActivity) {
		super(PrefActivity);
		LoadPreferences();
	}

	public ExportS89ExcelPreference(PreferenceFragment PrefFragment) {
		super(PrefFragment);
		LoadPreferences();
	}

	/**
	 * Passes all 30 keys, in Col/Row pairs, to setPreparePreference with one shared listener, so
	 * every position field is wired the same way. A key that is added to the constants but not
	 * listed here gets none of that wiring.
	 */
	private void LoadPreferences() {

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
		final Preference.OnPreferenceChangeListener prefChangeListener = getPrefBackupChangeListener();

		setPreparePreference(settings, prefChangeListener, prefExport89StudentCol);
		setPreparePreference(settings, prefChangeListener, prefExport89StudentRow);
		setPreparePreference(settings, prefChangeListener, prefExport89AssistantCol);
		setPreparePreference(settings, prefChangeListener, prefExport89AssistantRow);
		setPreparePreference(settings, prefChangeListener, prefExport89DateCol);
		setPreparePreference(settings, prefChangeListener, prefExport89DateRow);
		setPreparePreference(settings, prefChangeListener, prefExport89StudyPointCol);
		setPreparePreference(settings, prefChangeListener, prefExport89StudyPointRow);
		setPreparePreference(settings, prefChangeListener, prefExport89BibleReadingCol);
		setPreparePreference(settings, prefChangeListener, prefExport89BibleReadingRow);
		setPreparePreference(settings, prefChangeListener, prefExport89InitialCallCol);
		setPreparePreference(settings, prefChangeListener, prefExport89InitialCallRow);
		setPreparePreference(settings, prefChangeListener, prefExport89ReturnVisitCol);
		setPreparePreference(settings, prefChangeListener, prefExport89ReturnVisitRow);
		setPreparePreference(settings, prefChangeListener, prefExport89BibleStudyCol);
		setPreparePreference(settings, prefChangeListener, prefExport89BibleStudyRow);
		setPreparePreference(settings, prefChangeListener, prefExport89TalkCol);
		setPreparePreference(settings, prefChangeListener, prefExport89TalkRow);
		setPreparePreference(settings, prefChangeListener, prefExport89OtherCol);
		setPreparePreference(settings, prefChangeListener, prefExport89OtherRow);
		setPreparePreference(settings, prefChangeListener, prefExport89OtherTxtCol);
		setPreparePreference(settings, prefChangeListener, prefExport89OtherTxtRow);
		setPreparePreference(settings, prefChangeListener, prefExport89Hall0Col);
		setPreparePreference(settings, prefChangeListener, prefExport89Hall0Row);
		setPreparePreference(settings, prefChangeListener, prefExport89Hall1Col);
		setPreparePreference(settings, prefChangeListener, prefExport89Hall1Row);
		setPreparePreference(settings, prefChangeListener, prefExport89Hall2Col);
		setPreparePreference(settings, prefChangeListener, prefExport89Hall2Row);
		setPreparePreference(settings, prefChangeListener, prefExport89SepCol);
		setPreparePreference(settings, prefChangeListener, prefExport89SepRow);

	}

	/**
	 * Builds a new card on every call from the default SharedPreferences of the given context.
	 * Each missing key falls back to its integer resource, turned into a string so that both paths
	 * go through the same parse. For example, with DefaultStudentCol = 3 and no stored value, "3"
	 * is parsed back to 3.
	 */
	public static SettingsCard GetSettingsCard(Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final Resources res = context.getResources();
		final SettingsCard Card = new SettingsCard();
		Card.Student = new SettingsCard.Position(
				settings.getString(prefExport89StudentCol, String.valueOf(res.getInteger(R.integer.DefaultStudentCol))),
				settings.getString(prefExport89StudentRow, String.valueOf(res.getInteger(R.integer.DefaultStudentRow))));
		Card.Assistant = new SettingsCard.Position(
				settings.getString(prefExport89AssistantCol, String.valueOf(res.getInteger(R.integer.DefaultAssistantCol))),
				settings.getString(prefExport89AssistantRow, String.valueOf(res.getInteger(R.integer.DefaultAssistantRow))));
		Card.Date = new SettingsCard.Position(
				settings.getString(prefExport89DateCol, String.valueOf(res.getInteger(R.integer.DefaultDateCol))),
				settings.getString(prefExport89DateRow, String.valueOf(res.getInteger(R.integer.DefaultDateRow))));
		// StudyPoint is the only pair read with an empty default instead of a resource. An unset
		// key therefore never reaches Integer.valueOf directly, only the isNumeric check below.
		final String StudyPointCol = settings.getString(prefExport89StudyPointCol, "");
		final String StudyPointRow = settings.getString(prefExport89StudyPointRow, "");
		// Both halves must pass for the position to exist. If only the column is numeric, the
		// whole position is dropped, so callers must check StudyPoint for null.
		if (StringUtils.isNumeric(StudyPointCol) && StringUtils.isNumeric(StudyPointRow)) {
			Card.StudyPoint = new SettingsCard.Position(StudyPointCol, StudyPointRow);
		} else {
			Card.StudyPoint = null;
		}
		Card.BibleReading = new SettingsCard.Position(
				settings.getString(prefExport89BibleReadingCol, String.valueOf(res.getInteger(R.integer.DefaultBibleReadingCol))),
				settings.getString(prefExport89BibleReadingRow, String.valueOf(res.getInteger(R.integer.DefaultBibleReadingRow))));
		Card.InitialCall = new SettingsCard.Position(
				settings.getString(prefExport89InitialCallCol, String.valueOf(res.getInteger(R.integer.DefaultInitialCallCol))),
				settings.getString(prefExport89InitialCallRow, String.valueOf(res.getInteger(R.integer.DefaultInitialCallRow))));
		Card.ReturnVisit = new SettingsCard.Position(
				settings.getString(prefExport89ReturnVisitCol, String.valueOf(res.getInteger(R.integer.DefaultReturnVisitCol))),
				settings.getString(prefExport89ReturnVisitRow, String.valueOf(res.getInteger(R.integer.DefaultReturnVisitRow))));
		Card.BibleStudy = new SettingsCard.Position(
				settings.getString(prefExport89BibleStudyCol, String.valueOf(res.getInteger(R.integer.DefaultBibleStudyCol))),
				settings.getString(prefExport89BibleStudyRow, String.valueOf(res.getInteger(R.integer.DefaultBibleStudyRow))));
		Card.Talk = new SettingsCard.Position(
				settings.getString(prefExport89TalkCol, String.valueOf(res.getInteger(R.integer.DefaultTalkCol))),
				settings.getString(prefExport89TalkRow, String.valueOf(res.getInteger(R.integer.DefaultTalkRow))));
		Card.Other = new SettingsCard.Position(
				settings.getString(prefExport89OtherCol, String.valueOf(res.getInteger(R.integer.DefaultOtherCol))),
				settings.getString(prefExport89OtherRow, String.valueOf(res.getInteger(R.integer.DefaultOtherRow))));
		Card.OtherTxt = new SettingsCard.Position(
				settings.getString(prefExport89OtherTxtCol, String.valueOf(res.getInteger(R.integer.DefaultOtherTxtCol))),
				settings.getString(prefExport89OtherTxtRow, String.valueOf(res.getInteger(R.integer.DefaultOtherTxtRow))));
		Card.Hall0 = new SettingsCard.Position(
				settings.getString(prefExport89Hall0Col, String.valueOf(res.getInteger(R.integer.DefaultHall0Col))),
				settings.getString(prefExport89Hall0Row, String.valueOf(res.getInteger(R.integer.DefaultHall0Row))));
		Card.Hall1 = new SettingsCard.Position(
				settings.getString(prefExport89Hall1Col, String.valueOf(res.getInteger(R.integer.DefaultHall1Col))),
				settings.getString(prefExport89Hall1Row, String.valueOf(res.getInteger(R.integer.DefaultHall1Row))));
		Card.Hall2 = new SettingsCard.Position(
				settings.getString(prefExport89Hall2Col, String.valueOf(res.getInteger(R.integer.DefaultHall2Col))),
				settings.getString(prefExport89Hall2Row, String.valueOf(res.getInteger(R.integer.DefaultHall2Row))));
		// Goes through the same helper as the public getSeparator, so both paths apply the same
		// keys and defaults.
		Card.Separator = getSeparator(settings, res);

		return Card;
	}

	/**
	 * Lets callers fetch only the separator position without reading every other pair.
	 */
	public static SettingsCard.Position getSeparator(final Context context) {
		return getSeparator(PreferenceManager.getDefaultSharedPreferences(context), context.getResources());
	}

	/**
	 * Reads the separator pair with its resource defaults. A stored value that is not an integer
	 * throws from the Position constructor.
	 */
	private static SettingsCard.Position getSeparator(final SharedPreferences settings, final Resources res) {
		return new SettingsCard.Position(
				settings.getString(prefExport89SepCol, String.valueOf(res.getInteger(R.integer.DefaultSepCol))),
				settings.getString(prefExport89SepRow, String.valueOf(res.getInteger(R.integer.DefaultSepRow))));
	}

}
