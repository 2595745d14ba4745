/*
 * Stores and queries the meeting-schedule SQLite database on top of DatabaseAdapter: createTables
 * and onUpgradeVersion define the schema, and the query methods assemble SQL text with ColumnList,
 * SortOrder and join helpers. Bind values go into lists whose order must follow the placeholders
 * in that text. Where-builders are paired with argument builders (buildAssignmentWhere with
 * buildAssignmentArgs, buildCongregationWhere with buildPartArgs, buildStudentWhere with
 * buildWeekArgs), so changing one side shifts every later argument. Loaders such as loadCardData
 * and loadPublicTalkAssignments walk raw cursors into lists with header rows and filler weeks.
 * Family links carry a pending operation flag that resetFamilyOperation keeps or discards, and
 * favorite students are mirrored as launcher shortcuts.
 */
package com.service.meetingschedule;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;

import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.DateUtil.DateValue.DayOfWeek;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.GroupAdapter;
import com.service.common.widgets.ButtonContact;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import app.share.ShareHelper;
import app.share.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Overrides the DatabaseAdapter hooks onCreateSchema, onUpgradeVersion, onOpened, reopen, isReady,
 * isSecured, canDowngrade and onDataReset. The context and database fields come from the
 * superclass and are used throughout. onOpened is also called after student edits, so the launcher
 * shortcuts follow changes to favorites.
 */
public class MeetingScheduleDatabase extends DatabaseAdapter {

  /**
   * Column names formed from a date-part prefix and a suffix, e.g. "YearWeek". YEAR_WEEK is the
   * join column in queryInvitationDates and a cursor column name in loadPublicTalkAssignments, and
   * lastYearKey gives "YearLast".
   */
  public static final String YEAR_BIRTH = "Year".concat("Birth");
  public static final String YEAR_BAPT = "Year".concat("Bapt");
  public static final String YEAR_WEEK = "Year".concat("Week");
  public static final String lastYearKey = "Year".concat("Last");

  /**
   * Passes context and the initialize flag straight to DatabaseAdapter; the tables themselves are
   * created through onCreateSchema.
   */
  public MeetingScheduleDatabase(Context context, boolean initialize) {
    super(context, initialize);
  }

  /**
   * Appends the public talk assignment columns after whatever the list already holds and returns
   * the same list; publicTalkAssignmentsColumns puts _id first and then calls this. The loaders
   * read these columns by name, so a column added here does them no harm, but a column removed
   * here disappears from every public talk query built on this list.
   */
  private DatabaseAdapter.ColumnList addAssignmentColumns(DatabaseAdapter.ColumnList columns) {
    columns.addDateColumns("Week");
    columns.addAllDates();
    columns.addColumn("idStudent");
    columns.addColumn("idSymposium");
    columns.addColumn("idTalk");
    columns.addColumn("Confirmed");
    columns.addColumn("Prayer");
    columns.addColumn("idChairman");
    columns.addColumn("Song");
    columns.addColumn("idCongregation");
    columns.addColumn("idReader");
    columns.addColumn("idPrayerC");
    columns.addColumn("Notes");
    return columns;
  }

      // Inserts a meeting student with default values, taking only the name.
      private long insertStudentByName(String name) {
        // PersonName splits the single name into first and last parts, which are passed in that
        // order.
        PersonName parts = new PersonName(context, name);
        // The long positional list passes empty contact data and defaults. The integer right
        // before the two dates is status 2, so buildPersonValues keeps Pioneer (0 here) and writes
        // Approved as NULL, since it clears Approved below status 3. Favorite is 0, so
        // insertStudent's updateShortcut call pushes no shortcut.
        return insertStudent(buildPersonValues(parts.firstName, parts.lastName, null, null, true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 100, 2, new DateValue(), new DateValue(), 0, 0, null,
                null, null));
    }

    /**
     * Column list for one student: the full-name expression aliased FullName, plus flags, rating,
     * congregation and contact fields. queryStudentWithCongregation and queryStudentsByName append
     * the congregation name after it.
     */
    private static ColumnList studentsQuery(Context context) {
      ColumnList cols = new ColumnList("students");
      cols.addColumn("_id");
      cols.addColumnAs(null, getFullNameSql(context), "FullName");
      cols.addColumn("FirstName");
      cols.addColumn("LastName");
      cols.addColumn("Approved");
      cols.addColumn("Visiting");
      cols.addColumn("Symposium");
      cols.addColumn("Chairman");
      cols.addColumn("Disabled");
      cols.addColumn("IdContact");
      cols.addColumn("thumbnailUri");
      cols.addColumn("ListTalks");
      cols.addColumn("Rating");
      cols.addColumn("idCongregation");
      cols.addColumn("Status");
      cols.addColumn("Pioneer");
      cols.addColumn("Favorite");
      cols.addColumn("PhoneMobile");
      cols.addColumn("Email");
      cols.addColumn("Notes");
      return cols;
    }

    /**
     * Creates a student row from a free-text name. The 19 arguments trace as: approved 1,
     * symposium 0, disabled 0, rating 0 (stored as NULL), both talk lists null (so ListTalks is
     * not written), servant 0 and elder 1, which gives Status 4 through statusFor. With
     * congregationId 0 the row is local with Visiting 1; otherwise idCongregation is set and
     * Visiting is NULL. insertSpeaker then forces SexMF to 1.
     */
    private long saveStudentValue(String name, long congregationId) {
      PersonName parts = new PersonName(context, name);
      // When congregationId is 0 this argument is 1, otherwise 0; congregationId is also passed on.
      ContentValues vals = buildStudentValues(parts.firstName, parts.lastName, null, null, 1, 0, congregationId == 0L ? 1 : 0, 0, 0, null,
              null, congregationId, 0, 1, 0, 0, null, null, null);
      return insertSpeaker(vals);
    }

    /**
     * Student columns for speaker lists. The schedule flag adds three contact columns at the end,
     * and queryStudents pads its group-header row with three extra Nulls in exactly that case, so
     * the two column counts have to stay equal.
     */
    private static ColumnList studentsSummaryQuery(Context context, boolean schedule) {
      ColumnList cols = new ColumnList("students");
      cols.addColumn("_id");
      cols.addColumnAs(null, getFullNameSql(context), "FullName");
      cols.addColumn("FirstName");
      cols.addColumn("LastName");
      cols.addColumn("IdContact");
      cols.addColumn("thumbnailUri");
      cols.addColumn("ListTalks");
      cols.addColumn("Rating");
      cols.addColumn("Symposium");
      cols.addColumn("idCongregation");
      cols.addColumn("Status");
      cols.addColumn("Pioneer");
      if (schedule) {
        cols.addColumn("PhoneMobile");
        cols.addColumn("Email");
        cols.addColumn("Notes");
      }
      return cols;
    }

    /**
     * Columns of specialweeks in the order _id, the date columns, the week columns, WeekType,
     * Notes. Assignment's cursor constructor reads the week by position from a list built in this
     * same order in querySpecialWeeksRaw.
     */
    private ColumnList specialWeeksQuery() {
      ColumnList cols = new ColumnList("specialweeks");
      cols.addColumn("_id");
      cols.addAllDates();
      cols.addDateColumns("Week");
      cols.addColumn("WeekType");
      cols.addColumn("Notes");
      return cols;
    }

    /**
     * Special weeks with no public talk assignment, for the range that dir selects around in.
     * orderSqlFor writes the condition and sortKeys supplies its values. The condition is passed
     * without stripPrefix because querySpecialWeeksRaw places it after its own Is Null test. dated
     * sets the sort direction.
     */
    private Cursor querySpecialWeeks(DateValue in, int dir, boolean dated) {
      String sortKey = orderSqlFor("specialweeks", "Week", in, dir);
      List<String> args = new ArrayList<>();
      addAll(args, sortKeys(in, dir));
      return querySpecialWeeksRaw(sortKey, args, dated);
    }

    /**
     * Chooses between two column sets over the same student base. otherParts gives the role flags
     * with their own frequency columns; otherwise the midweek part flags with a single Frequency.
     * withContact adds phone, email and notes last. In the otherParts form, the header row in
     * queryPublicTalkList is padded with Nulls to this exact order, with Status in seventh place,
     * so inserting or moving a column here means changing those pads too.
     */
    private static ColumnList studentsByFieldQuery(Context context, boolean otherParts, boolean withContact) {
      ColumnList cols = new ColumnList("students");
      cols.addColumn("_id");
      cols.addColumnAs(null, getFullName(context), "FullName");
      cols.addColumn("FirstName");
      cols.addColumn("LastName");
      cols.addColumn("IdContact");
      cols.addColumn("thumbnailUri");
      cols.addColumn("Status");
      cols.addDateColumns("Bapt");
      cols.addDateColumns("Birth");
      cols.addColumn("Pioneer");
      if (otherParts) {
        cols.addColumn("Prayers");
        cols.addColumn("PrayersFrequency");
        cols.addColumn("ChairmanLAMM");
        cols.addColumn("ChairmanLAMMFrequency");
        cols.addColumn("Treasures");
        cols.addColumn("TreasuresFrequency");
        cols.addColumn("Gems");
        cols.addColumn("GemsFrequency");
        cols.addColumn("Counselor");
        cols.addColumn("CounselorFrequency");
        cols.addColumn("Living");
        cols.addColumn("LivingFrequency");
        cols.addColumn("CongregationBS");
        cols.addColumn("CongregationBSFrequency");
        cols.addColumn("ReaderBS");
        cols.addColumn("ReaderBSFrequency");
        cols.addColumn("Chairman");
        cols.addColumn("ChairmanFrequency");
        cols.addColumn("ReaderW");
        cols.addColumn("ReaderWFrequency");
      } else {
        cols.addColumn("SexMF");
        cols.addColumn("BibleReading");
        cols.addColumn("Assistant");
        cols.addColumn("InitialCall");
        cols.addColumn("ReturnVisits");
        cols.addColumn("BibleStudy");
        cols.addColumn("Talk");
        cols.addColumn("Frequency");
      }

      if (withContact) {
        cols.addColumn("PhoneMobile");
        cols.addColumn("Email");
        cols.addColumn("Notes");
      }
      return cols;
    }

    /**
     * Every student column, used by getStudent for a single row.
     */
    private static ColumnList fullStudentsQuery(Context context) {
      ColumnList cols = new ColumnList("students");
      cols.addColumn("_id");
      cols.addColumnAs(null, getFullName(context), "FullName");
      cols.addColumn("FirstName");
      cols.addColumn("LastName");
      cols.addColumn("SexMF");
      cols.addColumn("Disabled");
      cols.addColumn("IdContact");
      cols.addColumn("thumbnailUri");
      cols.addColumn("BibleReading");
      cols.addColumn("Assistant");
      cols.addColumn("InitialCall");
      cols.addColumn("ReturnVisits");
      cols.addColumn("BibleStudy");
      cols.addColumn("Talk");
      cols.addColumn("Frequency");
      cols.addColumn("Prayers");
      cols.addColumn("PrayersFrequency");
      cols.addColumn("ChairmanLAMM");
      cols.addColumn("ChairmanLAMMFrequency");
      cols.addColumn("Treasures");
      cols.addColumn("TreasuresFrequency");
      cols.addColumn("Gems");
      cols.addColumn("GemsFrequency");
      cols.addColumn("Counselor");
      cols.addColumn("CounselorFrequency");
      cols.addColumn("Living");
      cols.addColumn("LivingFrequency");
      cols.addColumn("CongregationBS");
      cols.addColumn("CongregationBSFrequency");
      cols.addColumn("ReaderBS");
      cols.addColumn("ReaderBSFrequency");
      cols.addColumn("Chairman");
      cols.addColumn("ChairmanFrequency");
      cols.addColumn("ReaderW");
      cols.addColumn("ReaderWFrequency");
      cols.addColumn("Status");
      cols.addDateColumns("Bapt");
      cols.addDateColumns("Birth");
      cols.addColumn("Pioneer");
      cols.addColumn("Favorite");
      cols.addColumn("PhoneMobile");
      cols.addColumn("Email");
      cols.addColumn("Notes");
      return cols;
    }

    // Special weeks that have no public talk assignment in the same week.
    private Cursor querySpecialWeeksRaw(String args, List<String> sortKeys, boolean dated) {
      // The column order built here is read by position in Assignment's cursor constructor
      // (positions 4 to 6 for the week), so it has to stay as it is. The first parameter is a raw
      // SQL fragment that carries its own leading connective, and the list holds the values it
      // binds.
      ColumnList cols = new ColumnList("specialweeks");
      cols.addColumn("_id");
      cols.addAllDates();
      cols.addDateColumns("Week");
      cols.addColumn("WeekType");
      cols.addColumn("Notes");
      StringBuilder query = new StringBuilder();
      query.append(" SELECT ");
      query.append(cols.toString());
      query.append(" FROM ");
      query.append("specialweeks");
      // Left join on the YearWeek, MonthWeek and DayWeek pairs with no alias; a special week with
      // no match gets a NULL assignment _id, which the WHERE test below keeps.
      query.append(leftJoinAs("specialweeks", "publictalks_assignments", null, "Year".concat("Week"), "Year".concat("Week"),
              "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")));
      query.append(" WHERE ").append("publictalks_assignments").append('.').append("_id").append(" Is Null ");
      // The caller's fragment is appended as is, so it must begin with " AND"; loadCardData builds
      // its fragment starting with " AND ".
      query.append(args);
      query.append(" ORDER BY ");
      // dated is passed as buildOrderClause's ascending flag.
      query.append(buildOrderClause("specialweeks", "", dated));
      return rawQueryWithList(query.toString(), sortKeys);
    }

    /**
     * Bind values for buildStudentWhere, in the order its placeholders appear: first the group's
     * own values from addArgs, then the values for the filter chosen by filter. Each case mirrors
     * a case in buildStudentWhere, so the two switches must change together.
     */
    private List<String> buildWeekArgs(String nameColumn, GroupFilter group, int filter) {
      List<String> groupArgs = new ArrayList<>();
      // Group -5 makes buildStudentWhere write a NOT ... IS NULL test on idCongregation, which has
      // no placeholder, so no group values are added.
      if (group.id != -5L) {
        group.addArgs(groupArgs);
      }
      // The default "1" binds the single Approved=? of approvedClause for filters 0 and 7, and the
      // Visiting=? and Favorite=? tests of filters 2 and 3.
      String value = "1";
      switch (filter) {
        case 0:
        case 2:
        case 3:
        case 7:
          break;
        // Filter 1 tests Approved=? directly and binds 0, selecting students not approved.
        case 1: {
          value = "0";
          break;
        }
        // Filters 8 and 9 bind "1" for approvedClause and then the Status value, 3 or 4.
        case 8: {
          groupArgs.add("1");
          value = String.valueOf(3);
          break;
        }
        case 9: {
          groupArgs.add("1");
          value = String.valueOf(4);
          break;
        }
        // Filter 10 binds "1" for approvedClause and keeps value "1" for the Pioneer=? test.
        case 10: {
          groupArgs.add("1");
          break;
        }
        // Filters 11 to 14 bind "1" for approvedClause and then the minimum Rating: 9, 7, 5 and 3
        // in turn. For example, filter 13 adds "1" and then "5".
        case 11: {
          groupArgs.add("1");
          value = "9";
          break;
        }
        case 12: {
          groupArgs.add("1");
          value = "7";
          break;
        }
        case 13: {
          groupArgs.add("1");
          value = "5";
          break;
        }
        case 14: {
          groupArgs.add("1");
          value = "3";
          break;
        }
        // Filter 4 lands here: its invitations subquery has no placeholder, so only the group
        // values are returned. Any other unlisted filter also adds nothing.
        default:
          return groupArgs;
      }
      groupArgs.add(value);
      return groupArgs;
    }


  /**
   * Bind values for buildAssignmentWhere with the same weekFilter and bundle, followed by the
   * disabled and group values from buildScheduleArgs. Several cases fall through to share their
   * last values, so the count each case adds must equal the placeholders that buildAssignmentWhere
   * writes for it.
   */
  private String[] buildAssignmentArgs(String nameColumn, GroupFilter group, int weekFilter, Bundle bundle) {
    List<String> args = new ArrayList<>();
    switch (weekFilter) {
      case 1:
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        // Filters 1, 2 and 5 to 10 each write one test (Favorite, SexMF, one part flag or
        // Assistant) that binds 1.
        args.add("1");
        break;
      // Filter 4 binds five zeros for the BibleReading, InitialCall, ReturnVisits, BibleStudy and
      // Talk tests, then falls into the next case for a sixth zero on Assistant.
      case 4:
        args.add("0");
        args.add("0");
        args.add("0");
        args.add("0");
        args.add("0");
      // Filter 3 binds SexMF=0, and filter 12 binds Frequency = 0.
      case 3:
      case 12:
        args.add("0");
        break;
      // Filter 11 uses the same five zero tests as filter 4 but binds 1 for Assistant.
      case 11:
        args.add("0");
        args.add("0");
        args.add("0");
        args.add("0");
        args.add("0");
        args.add("1");
        break;
      // Filter 13 binds 0 for Frequency > ? and falls through to add 100 for Frequency < ?, so it
      // selects frequencies strictly between 0 and 100, e.g. 50 or 75.
      case 13:
        args.add("0");
      // Filters 14 and 15 bind 100: Frequency = 100 for filter 14 and Frequency > 100 for filter
      // 15.
      case 14:
      case 15:
        args.add("100");
        break;
      // Filter 20 picks a partner for one assignment. The values follow buildAssignmentWhere's
      // bundle branch: the role flag, the id to exclude, SexMF (plus the student id twice for the
      // family test when Assignment is 2), the Frequency threshold, and then the week key for each
      // of the two NOT IN subqueries.
      case 20: {
        boolean boolArg = bundle.getBoolean("AssignmentAssistant");
        String studentId = null;
        String paramName;
        // When an assistant is being picked: 1 for Assistant=? and, when present, idStudent for
        // the _id<>? test, so the student is not offered as their own assistant.
        if (boolArg) {
          args.add("1");
          paramName = "idStudent";
          if (bundle.containsKey("idStudent")) {
            studentId = String.valueOf(bundle.getLong(paramName));
            args.add(studentId);
          }
        } else {
          // Assignment values 1 to 7 each add one part-flag test in buildAssignmentWhere, bound to
          // 1; other values add none.
          if (bundle.containsKey("Assignment")) {
            switch (bundle.getInt("Assignment")) {
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
              case 7:
                args.add("1");
                break;
              default:
                break;
            }
          }
          paramName = "idAssistant";
          if (bundle.containsKey("idAssistant")) {
            studentId = String.valueOf(bundle.getLong(paramName));
            args.add(studentId);
          }
        }

        // When Assignment is 2 the SexMF test also admits family members linked in either
        // direction, which needs studentId twice; studentId is the id read above from the bundle.
        if (bundle.containsKey("SexMF")) {
          args.add(String.valueOf(bundle.getInt("SexMF")));
          if (bundle.getInt("Assignment") == 2) {
            args.add(studentId);
            args.add(studentId);
          }
        }
        // Binds the Frequency > ? test, so students with frequency 0 are left out.
        args.add("0");
        // The week comes from the bundle's date, or today when that is unset, moved to its week
        // start. Its key, plus the bundle _id when present for the <> ? test, is added twice,
        // because the same subquery shape is written once for idStudent and once for idAssistant.
        DateValue date = new DateValue(bundle);
        String[] addArgs = dateKeyYmdArgs(DateUtil.toWeekStart(date.isUnset() ? DateUtil.now() : date));
        addAllTwice(args, bundle.containsKey("_id") ? concatAll(addArgs, String.valueOf(bundle.getLong("_id")))
                : addArgs);
        break;
      }
      default:
        break;
    }
    // Appends the Disabled and group values and merges the whole list with the name-filter values
    // through selectArgs.
    return buildScheduleArgs(nameColumn, group, args);
  }

    /**
     * Holds one week's id, week date, week type, hall, period type and assignments; entries starts
     * as an empty list rather than null.
     */
    public static class WeekSchedule {
      /**
       * 0 for month headers; for day headers, the date's Unix seconds.
       */
      public long id;
      public DateValue week;
      /**
       * WeekType of the first row of that date and hall; month headers leave it at 0.
       */
      public int weekType;
      /**
       * Hall of a day header; a new header starts when the hall changes on the same date.
       */
      public int hall;
      /**
       * Copied unchanged from the caller of loadWeekSchedule.
       */
      public int periodType;
      public List<Assignment> entries = new ArrayList<>();

      /**
       * loadWeekSchedule creates instances through this constructor and fills the fields directly.
       */
      WeekSchedule() {}

      /**
       * One row under a day header. studentName doubles as the display text for video rows and for
       * rows with a negative assignment type.
       */
      public static class Assignment {
        public int assignmentType;
        public String otherText;
        public int studyPoint;
        public String studentName;
        public String assistantName;
        /**
         * 0 for video rows and negative-type rows; otherwise -1, or 1 when the student or the
         * assistant is a favorite.
         */
        public int favorite;
      }

    }
;

	/**
	 * Lists candidate students for one assignment. Path 20 wraps the filtered students in a
	 * derived table and adds, per student, the previous and next non-absent assignment in the same
	 * role, the nearest assignment in the other role within 15 days of the target date, and
	 * frequency-weighted distances. Other paths run a plain filtered query. whereClause and
	 * selectionArgs come from buildAssignmentWhere and buildAssignmentArgs; the extra subquery
	 * values are bound ahead of selectionArgs because those subqueries appear earlier in the SQL
	 * text.
	 */
	private Cursor queryStudentSchedule(String order, int path, Bundle intentBundle, boolean queryAll,
										StringBuilder whereClause, String[] selectionArgs) {

		Cursor cursor = null;
		if (path == 20) {

			// The date comes from the bundle, and an unset date falls back to today. nowSeconds is
			// written into the SQL text as a literal, not bound.
			DateValue today = new DateValue(intentBundle);
			if (today.isUnset())
				today = DateUtil.now();
			long nowSeconds = today.toUnixSeconds();
			boolean asAssistant = intentBundle.getBoolean("AssignmentAssistant");
			boolean hasId = intentBundle.containsKey("_id");
			// When the bundle has an _id, that assignment is excluded from the previous and next
			// lookups, so the row being edited is not counted against itself.
			long excludeId = hasId ? intentBundle.getLong("_id") : 0;

			// Sort ascending after today
			SortOrder sortAscAfter = new SortOrder("assignments", true);
			sortAscAfter.addDefault();

			// Sort descending till today
			SortOrder sortDescBefore = new SortOrder("assignments", false);
			sortDescBefore.addDefault();

			// Find the most recent assignment before today
			StringBuilder lastAssignmentBefore = new StringBuilder();
			lastAssignmentBefore.append("(Select ");
			lastAssignmentBefore.append("_id");
			lastAssignmentBefore.append(" From ");
			lastAssignmentBefore.append("assignments");
			lastAssignmentBefore.append(" Where ");
			lastAssignmentBefore.append(beforeDateSql("assignments"));
			lastAssignmentBefore.append("   And ");
			lastAssignmentBefore.append("assignments");
			lastAssignmentBefore.append(".");
			lastAssignmentBefore.append("Absent");
			lastAssignmentBefore.append("=? ");
			lastAssignmentBefore.append("   And ");
			lastAssignmentBefore.append("assignments");
			lastAssignmentBefore.append(".");
			// Previous and next are looked up in the role being filled: idAssistant when picking
			// an assistant, idStudent otherwise.
			if (asAssistant) {
				lastAssignmentBefore.append("idAssistant");
			} else {
				lastAssignmentBefore.append("idStudent");
			}
			lastAssignmentBefore.append("=");
			lastAssignmentBefore.append("students");
			lastAssignmentBefore.append(".");
			lastAssignmentBefore.append("_id");
			// The placeholder is added only when an _id exists; the bind list below adds excludeId
			// under the same condition.
			if (hasId) {
				lastAssignmentBefore.append("   And ");
				lastAssignmentBefore.append("assignments");
				lastAssignmentBefore.append(".");
				lastAssignmentBefore.append("_id");
				lastAssignmentBefore.append(" <> ? ");
			}
			lastAssignmentBefore.append(" Order by ");
			lastAssignmentBefore.append(sortDescBefore.toString());
			lastAssignmentBefore.append(" Limit 1)");

			// Find the next assignment after today
			StringBuilder nextAssignmentAfter = new StringBuilder();
			nextAssignmentAfter.append("(Select ");
			nextAssignmentAfter.append("_id");
			nextAssignmentAfter.append(" From ");
			nextAssignmentAfter.append("assignments");
			nextAssignmentAfter.append(" Where ");
			nextAssignmentAfter.append(afterOrEqualSql("assignments"));
			nextAssignmentAfter.append("   And ");
			nextAssignmentAfter.append("assignments");
			nextAssignmentAfter.append(".");
			nextAssignmentAfter.append("Absent");
			nextAssignmentAfter.append("=? ");
			nextAssignmentAfter.append("   And ");
			nextAssignmentAfter.append("assignments");
			nextAssignmentAfter.append(".");
			if (asAssistant) {
				nextAssignmentAfter.append("idAssistant");
			} else {
				nextAssignmentAfter.append("idStudent");
			}
			nextAssignmentAfter.append("=");
			nextAssignmentAfter.append("students");
			nextAssignmentAfter.append(".");
			nextAssignmentAfter.append("_id");
			if (hasId) {
				nextAssignmentAfter.append("   And ");
				nextAssignmentAfter.append("assignments");
				nextAssignmentAfter.append(".");
				nextAssignmentAfter.append("_id");
				nextAssignmentAfter.append(" <> ? ");
			}
			nextAssignmentAfter.append(" Order by ");
			nextAssignmentAfter.append(sortAscAfter.toString());
			nextAssignmentAfter.append(" Limit 1)");

			// add sql to find most recent assignment
			StringBuilder queryRecent = new StringBuilder();
			queryRecent.append("(Select ");
			queryRecent.append("_id");
			queryRecent.append(" From ");
			queryRecent.append("assignments");
			queryRecent.append(" Where ");
			queryRecent.append(afterOrEqualSql("assignments"));
			queryRecent.append("   And ");
			queryRecent.append(beforeOrEqualSql("assignments"));
			queryRecent.append("   And ");
			queryRecent.append("assignments");
			queryRecent.append(".");
			// The recent lookup uses the opposite role column, so it finds an assignment where the
			// candidate holds the other part near the target date.
			if (asAssistant) {
				queryRecent.append("idStudent");
			} else {
				queryRecent.append("idAssistant");
			}
			queryRecent.append("=");
			queryRecent.append("students");
			queryRecent.append(".");
			queryRecent.append("_id");
			// Ordered by distance from nowSeconds, nearest first, and limited to one row. Unlike
			// the previous and next lookups, it ignores Absent and the edited _id.
			queryRecent.append(" Order by ");
			queryRecent.append(" ABS(");
			queryRecent.append(nowSeconds);
			queryRecent.append(" - ");
			queryRecent.append(dateKeySql("assignments"));
			queryRecent.append(") ");
			queryRecent.append(" Limit 1)");

			List<String> bindValues = new ArrayList<>();

			// Midweek student columns without contact fields, plus the three lookup ids that the
			// outer query joins back to assignments.
			ColumnList columns = studentsByFieldQuery(context, false, false);
			columns.addExpression(lastAssignmentBefore.toString(), "IdPrev");
			columns.addExpression(nextAssignmentAfter.toString(), "IdNext");
			columns.addExpression(queryRecent.toString(), "IdRecent");

			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT ");
			sql.append("students");
			sql.append(".* ");

			// Previous assignment first
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("Assignment");
			sql.append(" AS ");
			sql.append("AssignmentPrev");
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("OtherTxt");
			sql.append(" AS ");
			sql.append("OtherTxt");
			sql.append("Prev");
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("Year");
			sql.append(" AS ");
			sql.append("Year");
			sql.append("Prev");
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("Month");
			sql.append(" AS ");
			sql.append("Month");
			sql.append("Prev");
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("Day");
			sql.append(" AS ");
			sql.append("Day");
			sql.append("Prev");
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("Hall");
			sql.append(" AS ");
			sql.append("Hall");
			sql.append("Prev");

			// 1 when the candidate was the assistant in the previous row; 0 otherwise, including
			// when there is no previous row, since the comparison with NULL is not true.
			sql.append(", Case when ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("idAssistant");
			sql.append(" = ");
			sql.append("students");
			sql.append(".");
			sql.append("_id");
			sql.append(" Then 1 Else 0 End AS ");
			sql.append("Assistant");
			sql.append("Prev");

			// Next assignment second
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("Assignment");
			sql.append(" AS ");
			sql.append("AssignmentNext");
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("OtherTxt");
			sql.append(" AS ");
			sql.append("OtherTxt");
			sql.append("Next");
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("Year");
			sql.append(" AS ");
			sql.append("Year");
			sql.append("Next");
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("Month");
			sql.append(" AS ");
			sql.append("Month");
			sql.append("Next");
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("Day");
			sql.append(" AS ");
			sql.append("Day");
			sql.append("Next");
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("Hall");
			sql.append(" AS ");
			sql.append("Hall");
			sql.append("Next");

			sql.append(", Case when ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("idAssistant");
			sql.append(" = ");
			sql.append("students");
			sql.append(".");
			sql.append("_id");
			sql.append(" Then 1 Else 0 End AS ");
			sql.append("Assistant");
			sql.append("Next");

			// Most recent assignment
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("Assignment");
			sql.append(" AS ");
			sql.append("AssignmentRecent");
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("OtherTxt");
			sql.append(" AS ");
			sql.append("OtherTxt");
			sql.append("Recent");
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("Year");
			sql.append(" AS ");
			sql.append("Year");
			sql.append("Recent");
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("Month");
			sql.append(" AS ");
			sql.append("Month");
			sql.append("Recent");
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("Day");
			sql.append(" AS ");
			sql.append("Day");
			sql.append("Recent");
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("Hall");
			sql.append(" AS ");
			sql.append("Hall");
			sql.append("Recent");

			sql.append(", Case when ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("idAssistant");
			sql.append(" = ");
			sql.append("students");
			sql.append(".");
			sql.append("_id");
			sql.append(" Then 1 Else 0 End AS ");
			sql.append("Assistant");
			sql.append("Recent");

			// save time spans
			sql.append(", ABS(");
			// Distance from the target date scaled by Frequency as a percentage, with integer
			// division: a distance of 1000 with Frequency 50 gives 500, and with Frequency 200
			// gives 2000. The result is NULL when there is no previous row.
			sql.append(nowSeconds);
			sql.append(" - ");
			sql.append(dateKeySql("AssignmentPrev"));
			sql.append(") * ");
			sql.append("Frequency");
			sql.append(" / 100 AS ");
			sql.append("TimePrev");

			sql.append(", ABS(");
			sql.append(nowSeconds);
			sql.append(" - ");
			sql.append(dateKeySql("AssignmentNext"));
			sql.append(") * ");
			sql.append("Frequency");
			sql.append(" / 100 AS ");
			sql.append("TimeNext");

			// Count assistant assignments
			if (asAssistant) {
				// Counts how often the candidate has already assisted the student named in the
				// bundle, ignoring absent rows. The other branch reports 0 under the same name, so
				// the column exists either way.
				sql.append(", (Select Count(");
				sql.append("_id");
				sql.append(") ");
				sql.append(" From ");
				sql.append("assignments");
				sql.append(" Where ");
				sql.append("assignments");
				sql.append(".");
				sql.append("idStudent");
				sql.append("=? ");
				sql.append("   And ");
				sql.append("assignments");
				sql.append(".");
				sql.append("idAssistant");
				sql.append("=");
				sql.append("students");
				sql.append(".");
				sql.append("_id");
				sql.append("   And ");
				sql.append("assignments");
				sql.append(".");
				sql.append("Absent");
				sql.append("=? ");
				sql.append(") AS ");
				sql.append("AssignmentAssistant");

				// These two values are bound first because this subquery sits in the outer select
				// list, ahead of the derived table.
				bindValues.add(String.valueOf(intentBundle.getLong("idStudent")));
				bindValues.add("0");
			} else {
				sql.append(", 0 AS ");
				sql.append("AssignmentAssistant");
			}

			// The derived table is aliased students, so students.* and the joins below see the
			// filtered rows together with IdPrev, IdNext and IdRecent.
			sql.append(" FROM (");

			// * replaced with the column list
			sql.append(" SELECT ");
			sql.append(columns.toString());
			sql.append(" FROM ");
			sql.append("students");
			sql.append(" WHERE ");
			sql.append(whereClause);
			sql.append(" ) AS ");
			sql.append("students");

			// Each lookup id is joined to its own alias of assignments, which exposes that row's
			// columns.
			sql.append(leftJoinAs("students", "assignments", "AssignmentPrev", "IdPrev", "_id"));
			sql.append(leftJoinAs("students", "assignments", "AssignmentNext", "IdNext", "_id"));
			sql.append(leftJoinAs("students", "assignments", "AssignmentRecent", "IdRecent", "_id"));

			if (!StringUtils.isEmpty(order)) {
				sql.append(" ORDER BY ");
				sql.append(order);
			}

			// Bind values in text order: the date key, absent flag 0 and optional _id for the
			// previous lookup; the same again for the next lookup; then the lower and upper window
			// dates for the recent lookup; and last the caller's where values.
			String dateNow[] = dateKeyArgs(today);
			addAll(bindValues, dateNow);
			bindValues.add("0");
			if (hasId)
				bindValues.add(String.valueOf(excludeId));

			addAll(bindValues, dateNow);
			bindValues.add("0");
			if (hasId)
				bindValues.add(String.valueOf(excludeId));

			// Recent window of 15 days before and after the target: for example, a target of 20
			// March gives 5 March to 4 April.
			DateValue dateDamp = today.copy();
			DateValue dateAdvance = today.copy();
			dateDamp.addDays(-15);
			dateAdvance.addDays(15);

			addAll(bindValues, dateKeyArgs(dateDamp));
			addAll(bindValues, dateKeyArgs(dateAdvance));

			addAll(bindValues, selectionArgs);

			cursor = rawQueryWithList(sql.toString(), bindValues);
		} else {
			// Plain query: queryAll adds the contact columns, and whereClause must hold only
			// placeholders that selectionArgs fills.
			ColumnList columns = studentsByFieldQuery(context, false, queryAll);
			cursor = queryTable("students", columns.toArray(), whereClause.toString(),
					selectionArgs, null, null, order);
		}
		return cursor;
	}

	/**
	 * Adds the values for appendDisabledFilter's tests and merges the list with the name-filter
	 * values. A null group binds only Disabled=0. A group whose isDisabled() is true binds
	 * Disabled=1 and -1 for the _id<>? test, which keeps out the _id -1 row from
	 * insertDummyStudent. Otherwise it binds Disabled=0, then 1 for the Pioneer test of group 5,
	 * or the group id itself as the Status value unless the group is isAll.
	 */
	private String[] buildScheduleArgs(String whereClause, GroupFilter groupInfo, List<String> bindValues) {

		if (groupInfo == null) {
			bindValues.add("0");
		} else if (groupInfo.isDisabled()) {
			bindValues.add("1");
			bindValues.add(String.valueOf(-1));
		} else {
			bindValues.add("0");
			if (groupInfo.id == 5L) {
				bindValues.add("1");
			} else if (!groupInfo.isAll()) {
				bindValues.add(String.valueOf(groupInfo.id));
			}
		}
		return selectArgs(whereClause, bindValues.toArray(new String[0]));
	}

	/**
	 * Values for buildCongregationWhere: 2 for Status >= ?, 1 for SexMF = ?, and for the role
	 * paths 1 for the role column, followed by the disabled and group values. Unlisted paths add
	 * no role value, matching buildCongregationWhere, which then writes no role test.
	 */
	private String[] buildPartArgs(String whereClause, GroupFilter groupInfo, int path, Bundle intentBundle) {

		List<String> bindValues;
		bindValues = new ArrayList<>();

		bindValues.add(String.valueOf(2));

		bindValues.add("1");

		switch (path) {
			case 1:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
				bindValues.add("1");
				break;

			default:
				return buildScheduleArgs(whereClause, groupInfo, bindValues);
		}

		return buildScheduleArgs(whereClause, groupInfo, bindValues);
	}

	/**
	 * Wraps SortOrder for one table: fieldKey is passed to addTableTermKey and asc sets the
	 * direction. Callers pass "Week" or an empty key.
	 */
	public static String buildOrderClause(String tableName, String fieldKey, boolean asc) {

		SortOrder sortOrder = new SortOrder(tableName, asc);
		sortOrder.addTableTermKey(fieldKey);
		return sortOrder.toString();
	}

	/**
	 * Adds a row with _id -1, an empty first name and Disabled 1. Lists of disabled students
	 * exclude _id -1, and unlinkStudentFromFamily moves family rows whose idStudent is -1 to a
	 * newly inserted student.
	 */
	private void insertDummyStudent(SQLiteDatabase mDb) {

		mDb.execSQL("Insert into students (_id, FirstName, Disabled) Values (-1,'',1);");
	}

	/**
	 * Same expression as getFullName, under a second name.
	 */
	public static String getFullNameSql(Context context) {

		return getFullName(context);
	}

	/**
	 * True when getDayOfWeekIndex is 1 to 5. isAssignable and the special-week checks use it to
	 * decide how a type 2 week counts, and isOtherMeetingType is its exact negation.
	 */
	private static boolean isStatusInRange(DateValue monday) {

		boolean result = false;

		int weekOfWeek = monday.getDayOfWeekIndex();
		if (weekOfWeek == 1 || weekOfWeek == 2
				|| weekOfWeek == 3 || weekOfWeek == 4
				|| weekOfWeek == 5) {

			result = true;
		}

		return result;
	}

	/**
	 * Seeds publictalks with numbers 1 to 194. Number 1 carries a hint text as its title and the
	 * others have no title. Numbers 26, 34, 40, 47 and 140 are stored disabled. Each insert
	 * failure is printed and the loop goes on, so one failed row does not stop the rest.
	 */
	private void insertPublicTalks(SQLiteDatabase mDb) {

		ContentValues cv = new ContentValues();

		// First talk carries its title
		cv.put("Number", 1);
		cv.put("Disabled", 0);
		cv.put("Title", context.getString(R.string.loc_import_publictalks_hint));

		try {
			mDb.insert("publictalks", null, cv);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Continue with the rest
		cv = new ContentValues();
		// A fresh ContentValues without Title; Number and Disabled are overwritten on each pass.
		for (int i = 2; i <= 194; i++) {
			cv.put("Number", i);
			cv.put("Disabled", (i == 26 || i == 34 || i == 40 || i == 47 || i == 140) ? 1 : 0);

			try {
				mDb.insert("publictalks", null, cv);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private String getLocalFullName() {

		return getFullName(context);
	}

	/**
	 * Lists students for a role. With a bundle (filled by buildCongregationWhere), each student
	 * gets the date of their last assignment in the column named by IdLast and a distance scaled
	 * by the role's own frequency column. Without a bundle, students are grouped by Status and,
	 * for the others group, one header row per Status is added. whereClause and selectionArgs come
	 * from buildCongregationWhere and buildPartArgs.
	 */
	private Cursor queryPublicTalkList(String order, long groupId, int path, Bundle intentBundle, boolean queryAll,
									   StringBuilder whereClause, String[] selectionArgs) {

		Cursor cursor = null;
		StringBuilder sql = new StringBuilder();

		if (intentBundle != null) {
			DateValue today = new DateValue(intentBundle);
			if (today.isUnset())
				today = DateUtil.now();
			long nowSeconds = today.toUnixSeconds();
			boolean hasId = intentBundle.containsKey("_id");
			long excludeId = hasId ? intentBundle.getLong("_id") : 0;

			// Sort descending till today
			SortOrder sortDescBefore = new SortOrder("publictalks_assignments", false);
			sortDescBefore.addDefault();

			// Find the last assignment
			StringBuilder queryLast = new StringBuilder();
			queryLast.append("(Select ");
			queryLast.append("_id");
			queryLast.append(" From ");
			queryLast.append("publictalks_assignments");
			queryLast.append(" Where ");
			queryLast.append(beforeDateSql("publictalks_assignments"));
			queryLast.append("   And ");

			queryLast.append("publictalks_assignments");
			queryLast.append(".");
			// Column compared with the student, as written by buildCongregationWhere: idChairman,
			// idReader, idPrayerC or, by default, idStudent.
			queryLast.append(intentBundle.getString("IdLast", "idStudent"));
			queryLast.append("=");
			queryLast.append("students");
			queryLast.append(".");
			queryLast.append("_id");
			if (hasId) {
				queryLast.append("   And ");
				queryLast.append("publictalks_assignments");
				queryLast.append(".");
				queryLast.append("_id");
				queryLast.append(" <> ? ");
			}
			queryLast.append(" Order by ");
			queryLast.append(sortDescBefore.toString());
			queryLast.append(" Limit 1)");

			List<String> bindValues = new ArrayList<>();

			// Role columns are listed by hand here, so only the fields this query needs are
			// present in the derived table.
			ColumnList columns = new ColumnList("students");

			columns.addColumn("_id");
			columns.addColumnAs(null, getFullName(context), "FullName");
			columns.addColumn("FirstName");
			columns.addColumn("LastName");
			columns.addColumn("IdContact");

			columns.addColumn("thumbnailUri");
			columns.addColumn("Status");
			columns.addColumn("Pioneer");

			columns.addDateColumns("Bapt");
			columns.addDateColumns("Birth");

			// The role's frequency column from the bundle, e.g. "PrayersFrequency", is exposed as
			// Frequency so that TimeLast below uses it; without the key, plain Frequency is used.
			columns.addAliased(intentBundle.getString("Frequency", "Frequency"), "Frequency");

			// Id of the last assignment, joined later as 'TableLast'
			columns.addExpression(queryLast.toString(), "IdLast");

			sql.append(" SELECT ");
			sql.append("students");
			sql.append(".* ");

			// Append the date columns of the last assignment table as 'TableLast'
			sql.append(", ");
			sql.append("TableLast");
			sql.append(".");
			sql.append("Year");
			sql.append(" AS ");
			sql.append("Year");
			sql.append("Last");
			sql.append(", ");
			sql.append("TableLast");
			sql.append(".");
			sql.append("Month");
			sql.append(" AS ");
			sql.append("Month");
			sql.append("Last");
			sql.append(", ");
			sql.append("TableLast");
			sql.append(".");
			sql.append("Day");
			sql.append(" AS ");
			sql.append("Day");
			sql.append("Last");

			// save time spans
			sql.append(", ABS(");
			// Distance from the target date scaled by that frequency in percent, with integer
			// division, e.g. 1000 at 75 gives 750; NULL when the student has never had the role.
			sql.append(nowSeconds);
			sql.append(" - ");
			sql.append(dateKeySql("TableLast"));
			sql.append(") * ");
			sql.append("Frequency");
			sql.append(" / 100 AS ");
			sql.append("TimeLast");

			sql.append(" FROM (");

			// * replaced with the column list
			sql.append(" SELECT ");
			sql.append(columns.toString());
			sql.append(" FROM ");
			sql.append("students");
			sql.append(" WHERE ");
			sql.append(whereClause);
			sql.append(" ) AS ");
			sql.append("students");

			// TableLast is the assignment picked by IdLast; students without one keep NULL dates.
			sql.append(leftJoinAs("students", "publictalks_assignments", "TableLast", "IdLast", "_id"));

			if (!StringUtils.isEmpty(order)) {
				sql.append(" ORDER BY ");
				sql.append(order);
			}

			// The last-assignment subquery sits in the inner select list before the WHERE, so its
			// date key and optional _id come before selectionArgs.
			String dateNow[] = dateKeyArgs(today);
			addAll(bindValues, dateNow);
			if (hasId)
				bindValues.add(String.valueOf(excludeId));
			addAll(bindValues, selectionArgs);

			cursor = rawQueryWithList(sql.toString(), bindValues);
		} else {
			StringBuilder sort = new StringBuilder();
			// GroupDesc turns Status into a label: 4 and 3 each get their own plural label and
			// every other value gets the third label. getEscapedString makes the text usable
			// inside the quoted literal.
			sort.append(", Case ");
			sort.append("Status");
			sort.append(" When ");
			sort.append(4);
			sort.append(" Then '");
			sort.append(getEscapedString(R.string.loc_Elders_plural));
			sort.append("' ");

			sort.append(" When ");
			sort.append(3);
			sort.append(" Then '");
			sort.append(getEscapedString(R.string.loc_Servants_plural));
			sort.append("' ");

			sort.append(" Else '");
			sort.append(getEscapedString(R.string.loc_baptized_brothers_plural));
			sort.append("' End AS ");
			sort.append("GroupDesc");

			ColumnList columns = studentsByFieldQuery(context, true, queryAll);

			// Main Queries
			sql.append(" SELECT ");
			sql.append(columns.toString());
			// GroupSort 1 marks member rows. Header rows get 0 and therefore sort ahead of the
			// members of their Status.
			sql.append(", 1 AS ");
			sql.append("GroupSort");

			sql.append(sort);

			sql.append(" FROM ");
			sql.append("students");
			sql.append(" WHERE ");
			sql.append(whereClause);
			// For the others group, a second SELECT DISTINCT yields one header row per Status
			// present. It puts _id 0 and Status in the seventh column, with Nulls elsewhere, to
			// match studentsByFieldQuery with otherParts, plus three Nulls when queryAll adds
			// contact columns.
			if (StudentListFragment.isOthersGroup(true, groupId)) {

				sql.append(" UNION ALL SELECT DISTINCT ");
				sql.append(0);

				// placeholder columns for the group header row
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", ");
				sql.append("Status");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");

				if (queryAll) {
					sql.append(", Null");
					sql.append(", Null");
					sql.append(", Null");
				}

				sql.append(", 0 AS ");
				sql.append("GroupSort");
				sql.append(sort);

				sql.append(" FROM ");
				sql.append("students");
				sql.append(" WHERE ");
				sql.append(whereClause);
				// whereClause now appears twice, so its values are repeated for the second copy.
				selectionArgs = doubleArray(selectionArgs);
			}

			// Status descending first, then GroupSort, then the caller's order: for example, the
			// Status 4 header, its members, then the Status 3 header.
			sql.append(" ORDER BY ");
			sql.append("Status");
			sql.append(" Desc, ");
			sql.append("GroupSort");
			sql.append(", ");
			sql.append(order);

			cursor = rawQuery(sql.toString(), selectionArgs);
		}

		return cursor;
	}

	/**
	 * SQL expression for a student's display name over the students table, built by shortNameSql
	 * with the context.
	 */
	public static String getFullName(Context context) {

		return shortNameSql(context, "students");
	}




    /**
     * Values for a congregation row: name and Favorite.
     */
    private ContentValues buildNameValues(String name, int favorite) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Favorite", Integer.valueOf(favorite));
        return values;
    }

    /**
     * True on day indexes outside 1 to 5, the negation of isStatusInRange; isAssignmentDate uses
     * it for type 2 weeks.
     */
    public static boolean isOtherMeetingType(DateUtil.DateValue date_value) {
        int day_id = date_value.getDayOfWeekIndex();
        return !(day_id == 1 || day_id == 2 || day_id == 3 || day_id == 4 || day_id == 5);
    }

    /**
     * Rebuilds publictalks_speakers for every student from the comma list in ListTalks, removing
     * links that are no longer listed. Runs as upgrade step 35. Any exception is shown in a dialog
     * and the remaining students are skipped; the cursor is closed either way.
     */
    private void migrateListTalks(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            DatabaseAdapter.ColumnList student_cols = new DatabaseAdapter.ColumnList("students");
            student_cols.addColumn("_id");
            student_cols.addColumn("ListTalks");
            // An empty selection reads every student.
            cursor = db.query("students", student_cols.toArray(), "", null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int col_id = cursor.getColumnIndex("_id");
                    int col_list = cursor.getColumnIndex("ListTalks");
                    do {
                        resetTalkSpeakers(db, cursor.getLong(col_id), cursor.getString(col_list), false);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Copies each unconfirmed public talk week that has a speaker into an invitation of that
     * speaker for that week and talk. The assignment rows are kept as they are.
     */
    private void migrateToInvitations(SQLiteDatabase db) {
        // Picks the misspelled column name while it still exists, since step 34 can run before
        // step 49 renames it.
        String confirmed = tableDefines(db, "publictalks_assignments", "Confimed") ? "Confimed" : "Confirmed";
        Cursor cursor = null;
        try {
            // Column indexes below follow this array: 0 idStudent, 1 idTalk, 2 to 4 the week key,
            // 5 to 7 the date.
            cursor = db.query("publictalks_assignments", new String[]{"idStudent", "idTalk", "DayWeek", "MonthWeek", "YearWeek", "Day", "Month", "Year"},
                    "idStudent Is Not Null AND IfNull(" + confirmed + ",0)=0", null, null, null, null);
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("idStudent", cursor.getLong(0));
                values.put("Day", cursor.getInt(5));
                values.put("Month", cursor.getInt(6));
                values.put("Year", cursor.getInt(7));
                // The invitation keeps the speaker and the assignment's date; the week key goes
                // into its own child row.
                long idInvitation = db.insert("invitations", null, values);
                values = new ContentValues();
                values.put("idInvitation", idInvitation);
                values.put("DayWeek", cursor.getInt(2));
                values.put("MonthWeek", cursor.getInt(3));
                values.put("YearWeek", cursor.getInt(4));
                db.insert("invitations_dates", null, values);
                // A talk link is added only when the assignment names a talk.
                if (!cursor.isNull(1)) {
                    values = new ContentValues();
                    values.put("idInvitation", idInvitation);
                    values.put("idTalk", cursor.getLong(1));
                    db.insert("invitations_talks", null, values);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Step 38 of the upgrade. No data change of this version is known, so the step changes
     * nothing and only keeps its number in the sequence.
     */
    private void migrateVersion38(SQLiteDatabase db) {
    }

    /**
     * Values for buildAssignmentFilter with the same group item and order code: the orderSqlFor
     * keys, or for code -10 the WeekType value 1 and Hall value 0. Then the hall for the group:
     * -5, -4 and -3 bind halls 2, 1 and 0, while -2 adds nothing because buildAssignmentFilter
     * writes no hall test for it.
     */
    private List<String> buildAssignmentArgs(GroupAdapter.GroupItem group_item, DateUtil.DateValue date, int order_by) {
        List<String> args = new ArrayList<>();
        if (order_by != -10) {
            addAll(args, sortKeys(date, order_by));
        } else {
            args.add(String.valueOf(1));
            args.add("0");
        }
        switch (group_item.getId()) {
            case -5:
                args.add("2");
                break;
            case -4:
                args.add("1");
                break;
            case -3:
                args.add("0");
                break;
            default:
                break;
        }

        return args;
    }

    /**
     * Collects the values that the group filter's where text needs; a null filter gives an empty
     * list.
     */
    private List<String> collectTalkArgs(AppUtils.GroupFilter study_filter, String top_name) {
        List<String> args = new ArrayList<>();
        if (study_filter != null) {
            study_filter.addArgs(args);
        }

        return args;
    }

    /**
     * Types 1 and 2 are passed through. Type 5 yields the arguments "3" and "4", and any other
     * type is replaced by the date's year, so type 7 in 2024 gives "2024". The notes filter binds
     * no argument.
     */
    private List<String> buildWeekArgs(int type_id, DateUtil.DateValue date, String filter_name) {
        List<String> args = new ArrayList<>();

        if (type_id != 1 && type_id != 2) {
            if (type_id != 5) {
                type_id = date.year;
            } else {
                args.add(String.valueOf(3));
                type_id = 4;
            }
        }
        args.add(String.valueOf(type_id));

        return args;
    }

    /**
     * Builds the student filter for list screens, paired with the string form of buildWeekArgs.
     * After the name filter come the congregation test and then one filter chosen by future_id.
     * stripPrefixBuilder removes the leading connective so the text can follow WHERE.
     */
    private StringBuilder buildStudentWhere(String filter_name, AppUtils.GroupFilter study_filter, int future_id) {
        StringBuilder builder = new StringBuilder();
        builder.append(filterFor("students", filter_name, false));
        if (study_filter.id != -5L) {
            study_filter.appendWhereColumn(builder, "students", "idCongregation");
        } else {
            // Group -5 keeps only students that belong to some congregation.
            builder.append(" AND NOT ").append("students").append(".").append("idCongregation").append(" IS NULL ");
        }
        switch (future_id) {
            case 0:
                builder.append(approvedClause());
                break;
            case 1:
                builder.append(" AND ").append("Approved").append("=? ");
                break;
            case 2:
                builder.append(" AND ").append("Visiting").append("=? ");
                break;
            case 3:
                // Filter 3: favorites that either have Status 3 or 4 or belong to a congregation.
                builder.append(" AND ").append("students").append(".").append("Favorite").append("=? ").append(" AND (").append("Status").append(" IN (3,4) ").append(" Or not ").append("idCongregation").append(" Is Null) ");
                break;
            case 4:
                // Filter 4: students named in at least one invitation; no value is bound.
                builder.append(" AND ").append("students").append(".").append("_id").append(" IN (Select ").append("idStudent").append(" From ").append("invitations").append(")");
                break;
            case 7:
                // Filter 7: approved students without a rating.
                builder.append(approvedClause()).append(" AND ").append("Rating").append(" Is Null ");
                break;
            case 8:
            case 9:
                builder.append(approvedClause()).append(" AND ").append("Status").append("=? ");
                break;
            case 10:
                builder.append(approvedClause()).append(" AND ").append("Pioneer").append("=? ");
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                // Filters 11 to 14: approved students with at least the bound rating.
                builder.append(approvedClause()).append(" AND ").append("Rating").append(">=? ");
                break;
            default:
                break;
        }

        return stripPrefixBuilder(builder);
    }

    /**
     * Favorite students for shortcuts, ordered by congregation and then by first and last name.
     * limit caps the count; null means no cap, which is what queryCurrentSchedule passes.
     */
    private static Cursor queryFavoriteStudents(Context context, SQLiteDatabase db, String limit) {
        DatabaseAdapter.ColumnList student_cols = new DatabaseAdapter.ColumnList("students");
        student_cols.addColumn("_id");
        student_cols.addColumnAs(null, getFullName(context), "FullName");
        student_cols.addColumn("thumbnailUri");
        student_cols.addColumn("Approved");
        student_cols.addColumn("idCongregation");
        SortOrder sort_order = new SortOrder("students", true);
        sort_order.addTerm("idCongregation");
        sort_order.addFirstNameTerm(Boolean.FALSE);
        sort_order.addLastNameTerm(Boolean.FALSE);

        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        selection.append("Favorite").append("=?");
        // The favorite flag is bound in the text form that AppUtils.booleanToString gives for
        // true.
        args.add(AppUtils.booleanToString(Boolean.TRUE));

        return db.query("students", student_cols.toArray(), selection.toString(), toArray(args), null, null, sort_order.toString(), limit);
    }

    /**
     * One placeholder: Approved equals the bound value, or Approved is NULL and Status is 3 or 4.
     * With "1" bound, a row with Approved NULL and Status 4 passes, but one with Approved NULL and
     * Status 2 does not.
     */
    private StringBuilder approvedClause() {
        return new StringBuilder()
                .append(" AND (").append("Approved").append("=? ")
                .append(" Or (").append("Approved").append(" Is Null ")
                .append(" And ").append("Status").append(" IN (3,4))) ");
    }

    /**
     * Role-candidate filter for local students, paired with buildPartArgs: Status >= ?, SexMF = ?,
     * one role column = ?, then the disabled and group tests. For role types it also writes the
     * role's frequency column and last-assignment column into the bundle for queryPublicTalkList.
     */
    private StringBuilder buildCongregationWhere(String filter_name, AppUtils.GroupFilter study_filter, int student_type, Bundle bundle) {
        StringBuilder builder = new StringBuilder();
        builder.append(filterFor("students", filter_name, false));
        builder.append(" AND ").append("idCongregation").append(" IS NULL ");
        builder.append(" AND ").append("students").append(".").append("Status").append(">=? ");
        builder.append(" AND ").append("students").append(".").append("SexMF").append("=? ");

        switch (student_type) {
            case 1:
                builder.append(" AND ").append("students").append(".").append("Favorite");
                break;
            case 25:
                builder.append(" AND ").append("students").append(".").append("Prayers");
                break;
            case 26:
                builder.append(" AND ").append("students").append(".").append("ChairmanLAMM");
                break;
            case 27:
                builder.append(" AND ").append("students").append(".").append("Treasures");
                break;
            case 28:
                builder.append(" AND ").append("students").append(".").append("Gems");
                break;
            case 29:
                builder.append(" AND ").append("students").append(".").append("Counselor");
                break;
            case 40:
                builder.append(" AND ").append("students").append(".").append("Living");
                break;
            case 41:
                builder.append(" AND ").append("students").append(".").append("CongregationBS");
                break;
            case 42:
                builder.append(" AND ").append("students").append(".").append("ReaderBS");
                break;
            case 43:
                builder.append(" AND ").append("students").append(".").append("Chairman");
                break;
            case 44:
                builder.append(" AND ").append("students").append(".").append("ReaderW");
                break;
            default:
                return appendDisabledFilter(study_filter, builder, true);
        }

        if (bundle != null) {
            // The role column just appended names the frequency column, and the weekend roles
            // name the publictalks_assignments column of the last assignment. queryPublicTalkList
            // reads both keys.
            String role = builder.substring(builder.lastIndexOf(".") + 1);
            // Everything after the last dot is the role column just appended: "students.Prayers"
            // gives "Prayers", and so "PrayersFrequency". Type 1 uses plain Frequency.
            bundle.putString("Frequency", student_type == 1 ? "Frequency" : role.concat("Frequency"));
            bundle.putString("IdLast", student_type == 43 ? "idChairman" : student_type == 44 ? "idReader" : student_type == 25 ? "idPrayerC" : "idStudent");
        }
        // Appended only after the bundle keys are written, so the substring above holds the bare
        // column name.
        builder.append("=?");

        return appendDisabledFilter(study_filter, builder, true);
    }

    /**
     * Midweek candidate filter for local students, paired with buildAssignmentArgs. Types other
     * than 20 append one column and then the shared operator, which is why those cases end on a
     * bare column name; types 13 and 15 write their own comparisons. Type 20 builds the partner
     * filter from the bundle and excludes anyone already used in that week.
     */
    private StringBuilder buildAssignmentWhere(String filter_name, AppUtils.GroupFilter study_filter, int student_type, Bundle bundle) {
        StringBuilder builder = new StringBuilder();
        builder.append(filterFor("students", filter_name, false));
        builder.append(" AND ").append("idCongregation").append(" IS NULL ");
        if (student_type != 20) {
            String operator = " = ? ";
            switch (student_type) {
                case 1:
                    builder.append(" AND ").append("students").append(".").append("Favorite");
                    operator = "=?";
                    break;
                case 2:
                case 3:
                    builder.append(" AND ").append("SexMF");
                    operator = "=?";
                    break;
                case 4:
                case 11:
                    builder.append(" AND (").append("BibleReading").append(" = ? Or ").append("BibleReading").append(" Is Null) ");
                    builder.append(" AND ").append("InitialCall").append(" = ? ");
                    builder.append(" AND ").append("ReturnVisits").append(" = ? ");
                    builder.append(" AND ").append("BibleStudy").append(" = ? ");
                    builder.append(" AND (").append("Talk").append(" = ? Or ").append("Talk").append(" Is Null) ");
                    // falls through to the Assistant condition
                case 10:
                    builder.append(" AND ").append("Assistant");
                    break;
                case 5:
                    builder.append(" AND ").append("BibleReading");
                    break;
                case 6:
                    builder.append(" AND ").append("InitialCall");
                    break;
                case 7:
                    builder.append(" AND ").append("ReturnVisits");
                    break;
                case 8:
                    builder.append(" AND ").append("BibleStudy");
                    break;
                case 9:
                    builder.append(" AND ").append("Talk");
                    break;
                case 12:
                case 14:
                    builder.append(" AND ").append("Frequency");
                    break;
                case 13:
                    // Type 13: Frequency strictly between the two bound values, 0 and 100.
                    builder.append(" AND ").append("Frequency").append(" > ? ");
                    builder.append(" AND ").append("Frequency");
                    operator = " < ? ";
                    break;
                case 15:
                    // Type 15: only Frequency above 100. It returns early because its comparison
                    // is already complete.
                    builder.append(" AND ").append("Frequency").append(" > ? ");
                    return appendDisabledFilter(study_filter, builder, false);
                default:
                    return appendDisabledFilter(study_filter, builder, false);
            }
            builder.append(operator);
        } else {
            if (bundle.getBoolean("AssignmentAssistant")) {
                builder.append(" AND ").append("Assistant").append("=?");
                // The student already chosen is left out of the assistant candidates.
                if (bundle.containsKey("idStudent")) {
                    builder.append(" AND ").append("_id").append("<>?");
                }
            } else {
                if (bundle.containsKey("Assignment")) {
                    switch (bundle.getInt("Assignment")) {
                        case 1:
                            builder.append(" AND ").append("BibleReading").append("=?");
                            break;
                        case 2:
                            builder.append(" AND ").append("InitialCall").append("=?");
                            break;
                        case 3:
                        case 4:
                        case 5:
                            builder.append(" AND ").append("ReturnVisits").append("=?");
                            break;
                        case 6:
                            builder.append(" AND ").append("BibleStudy").append("=?");
                            break;
                        case 7:
                            builder.append(" AND ").append("Talk").append("=?");
                            break;
                        default:
                            break;
                    }
                }
                if (bundle.containsKey("idAssistant")) {
                    builder.append(" AND ").append("students").append(".").append("_id").append("<>?");
                }
            }
            // For Assignment 2, the SexMF test is widened to family members linked either way in
            // the family table.
            if (bundle.containsKey("SexMF")) {
                if (bundle.getInt("Assignment") == 2) {
                    builder.append(" AND (").append("SexMF").append("=? ")
                            .append(" Or ").append("students").append(".").append("_id").append(" IN (Select ").append("idStudent").append(" From ").append("family").append(" Where ").append("idFamily").append(" = ?)")
                            .append(" Or ").append("students").append(".").append("_id").append(" IN (Select ").append("idFamily").append(" From ").append("family").append(" Where ").append("idStudent").append(" = ?)")
                            .append(")");
                } else {
                    builder.append(" AND ").append("SexMF").append("=? ");
                }
            }
            builder.append(" AND ").append("Frequency").append(" > ? ");
            boolean by_id = bundle.containsKey("_id");
            // Excludes candidates who already hold a part in that week as student (and, in the
            // next statement, as assistant), not counting the row being edited when its _id is
            // given.
            builder.append(" AND ").append("students").append(".").append("_id").append(" NOT IN (Select ").append("idStudent").append(" From ").append("assignments").append(" Where ").append(dateMatchSql("assignments", "Week")).append("   And Not ").append("idStudent").append(" Is Null ");
            if (by_id) builder.append("   And ").append("_id").append(" <> ? ");
            builder.append(")");
            builder.append(" AND ").append("students").append(".").append("_id").append(" NOT IN (Select ").append("idAssistant").append(" From ").append("assignments").append(" Where ").append(dateMatchSql("assignments", "Week")).append("   And Not ").append("idAssistant").append(" Is Null ");
            if (by_id) builder.append("   And ").append("_id").append(" <> ? ");
            builder.append(")");
        }

        return appendDisabledFilter(study_filter, builder, false);
    }

    /**
     * Rewrites publictalks_speakers only when ListTalks is among the values; buildStudentValues
     * leaves it out when the list is unchanged. flag true keeps existing links, which suits a new
     * row that has none.
     */
    private void updateListTalks(long student_id, ContentValues values, boolean flag) {
        if (values.containsKey("ListTalks")) {
            String list_talks = values.getAsString("ListTalks");
            resetTalkSpeakers(database, student_id, list_talks, flag);
        }
    }

    /**
     * Appends the Disabled test and one group test, matched value for value by buildScheduleArgs.
     * For group 2, excluded_disabled selects = (as buildCongregationWhere asks) or >= (as
     * buildAssignmentWhere asks), e.g. Status = 2 versus Status >= 2 when 2 is bound.
     */
    private StringBuilder appendDisabledFilter(AppUtils.GroupFilter study_filter, StringBuilder builder, boolean excluded_disabled) {
        builder.append(" AND ").append("students").append(".").append("Disabled").append("=?");
        if (study_filter == null || study_filter.isDisabled()) {
            builder.append(" AND ").append("students").append(".").append("_id").append("<>?");
        } else if (study_filter.id == 5L) {
            builder.append(" AND ").append("students").append(".").append("Pioneer").append("=?");
        } else if (study_filter.id == 2L) {
            builder.append(" AND ").append("students").append(".").append("Status").append(excluded_disabled ? "=?" : ">=?");
        } else {
            if (!study_filter.isAll()) {
                builder.append(" AND ").append("students").append(".").append("Status").append("=?");
            }
        }

        return stripPrefixBuilder(builder);
    }

    /**
     * Turns assignment rows into WeekSchedule items for ScheduleCursor: a month header (id 0) when
     * the month changes, a day header when the date or hall changes, and each row as an entry of
     * the latest header. Rows must arrive sorted by date and hall, or headers repeat. Any
     * exception shows a dialog, and what was built so far is returned.
     */
    private Cursor loadWeekSchedule(DateUtil.DateValue start_week, int periodType, String sql, List<String> args) {
        List<WeekSchedule> list = new ArrayList<>();
        WeekSchedule week_item = new WeekSchedule();
        Cursor cursor = null;
        try {
            cursor = rawQueryWithList(sql, args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int col_y = cursor.getColumnIndex("YearWeek");
                    int col_m = cursor.getColumnIndex("MonthWeek");
                    int col_d = cursor.getColumnIndex("DayWeek");
                    int col_type = cursor.getColumnIndex("WeekType");
                    int col_assignment = cursor.getColumnIndex("Assignment");
                    int col_other_text = cursor.getColumnIndex("OtherTxt");
                    int col_study_point = cursor.getColumnIndex("StudyPoint");
                    int col_video = cursor.getColumnIndex("Video");
                    int col_hall = cursor.getColumnIndex("Hall");
                    int col_student_name = cursor.getColumnIndex("StudentName");
                    int col_student_fav = cursor.getColumnIndex("StudentFavorite");
                    int col_assistant_name = cursor.getColumnIndex("AssistantName");
                    int col_assistant_fav = cursor.getColumnIndex("AssistantFavorite");
                    int col_note = cursor.getColumnIndex("Notes");

                    DateUtil.DateValue old_date = new DateUtil.DateValue();
                    int hall = -1;
                    do {
                        DateUtil.DateValue date = new DateUtil.DateValue(cursor, col_y, col_m, col_d);
                        int this_hall = cursor.getInt(col_hall);
                        if (!old_date.isSameMonth(date)) {
                            week_item = new WeekSchedule();
                            week_item.id = 0;
                            week_item.week = date;
                            week_item.periodType = periodType;
                            list.add(week_item);
                        }

                        // A month change also changes the date, so each assignment always lands on
                        // a day header and month headers keep empty entries. A new day header also
                        // starts when the hall changes on the same date; hall starts at -1 so the
                        // first row's hall always differs.
                        if (!old_date.isSameDate(date) || hall != this_hall) {
                            week_item = new WeekSchedule();
                            week_item.id = date.toUnixSeconds();
                            week_item.week = date;
                            week_item.periodType = periodType;
                            week_item.weekType = cursor.getInt(col_type);
                            week_item.hall = this_hall;
                            list.add(week_item);
                            old_date = date;
                            hall = this_hall;
                        }
                        WeekSchedule.Assignment ass_item = new WeekSchedule.Assignment();
                        ass_item.assignmentType = cursor.getInt(col_assignment);
                        ass_item.otherText = cursor.getString(col_other_text);
                        ass_item.studyPoint = cursor.getInt(col_study_point);
                        ass_item.favorite = 0;
                        // Video rows show a fixed label instead of names.
                        if (cursor.getInt(col_video) == 1) {
                            ass_item.studentName = context.getString(R.string.considering_advices);
                        } else {
                            // Negative assignment types are not parts. They show the row's date,
                            // plus the notes on a new line when there are any.
                            if (cursor.getInt(col_assignment) < 0) {
                                ass_item.studentName = new DateUtil.DateValue(cursor).getFormattedDate(context);
                                if (!StringUtils.isEmpty(cursor.getString(col_note))) {
                                    ass_item.studentName = ass_item.studentName
                                            .concat("<br></br>")
                                            .concat(cursor.getString(col_note));
                                }
                            } else {
                                ass_item.studentName = cursor.getString(col_student_name);
                                // An empty name on a valid part type is replaced by a colored
                                // unassigned label; the assistant gets the same label only for
                                // student parts.
                                if (StringUtils.isEmpty(ass_item.studentName) && AssignmentFragment.isValidType(ass_item.assignmentType)) {
                                    ass_item.studentName = AppUtils.formatColoredString(context, R.string.student_unassigned, context.getString(R.string.brothers));
                                }
                                ass_item.assistantName = cursor.getString(col_assistant_name);
                                if (StringUtils.isEmpty(ass_item.assistantName) && AssignmentFragment.isStudentPart(ass_item.assignmentType)) {
                                    ass_item.assistantName = AppUtils.formatColoredString(context, R.string.student_unassigned, context.getString(R.string.brothers));
                                }
                                ass_item.favorite = -1;
                                if (cursor.getInt(col_student_fav) == 1) {
                                    ass_item.favorite = 1;
                                }
                                if (cursor.getInt(col_assistant_fav) == 1) {
                                    ass_item.favorite = 1;
                                }
                            }
                        }
                        week_item.entries.add(ass_item);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        } finally {
            if (cursor != null) cursor.close();
        }

        return new ScheduleCursor(list);
    }

    /**
     * Called right after a student insert: family rows stored with idStudent -1 are moved to the
     * new id, then pending family operations are applied.
     */
    private void unlinkStudentFromFamily(long student_id) {
        ContentValues values = new ContentValues();
        values.put("idStudent", Long.valueOf(student_id));
        updateByIdColumn("family", values, "idStudent", -1L);
        resetFamilyOperation();
    }

    /**
     * Applies pending family changes: rows marked 1, written by linkFamilyMembers, become plain
     * links, and rows marked 2, written by updateFamilyLink, are deleted.
     * resetFamilyOperation(long) does the opposite.
     */
    private void resetFamilyOperation() {
        ContentValues values = new ContentValues();
        values.putNull("operation");
        updateByIdColumn("family", values, "operation", 1L);
        deleteWhereId("family", "operation", 2L);
    }




  private static void resetTalkSpeakers(SQLiteDatabase db, long idStudent,
      String csv, boolean keepExisting) {
    final String[] ids = new String[]{String.valueOf(idStudent)};
    if (keepExisting == false) {
      StringBuilder builder = new StringBuilder();
      builder.append(" DELETE FROM ").append("publictalks_speakers")
          .append(" WHERE ").append("idStudent").append("=?");

      if (StringUtils.isEmpty(csv) == false) {
        builder.append(" AND NOT ").append("idTalk").append(" IN (")
            .append("Select ").append("_id").append(" From ")
            .append("publictalks")
            .append(" Where ").append("Number").append(" IN (")
            .append(csv).append(")").append(")");
      }
      db.execSQL(builder.toString(), ids);
    }

    if (StringUtils.isEmpty(csv) == false) {
      StringBuilder builder = new StringBuilder();
      builder.append(" INSERT INTO ").append("publictalks_speakers")
          .append(" (").append("idTalk").append(",").append("idStudent").append(")")
          .append(" SELECT ").append("publictalks").append(".").append("_id")
          .append(",").append(idStudent)
          .append(" FROM ").append("publictalks")
          .append(buildJoinLeft("publictalks", "publictalks_speakers", "_id", "idTalk"))
          .append("   AND ").append("publictalks_speakers").append(".")
          .append("idStudent").append(" =? ")
          .append(" WHERE ").append("Number")
          .append(" IN (").append(csv).append(")")
          .append("   AND ").append("publictalks_speakers").append(".")
          .append("idTalk").append(" IS NULL ");
      db.execSQL(builder.toString(), ids);
    }
  }

  private Cursor queryInvitations(String where, String[] args) {
    ColumnList columns = new ColumnList("invitations");
    columns.addColumn("_id");
    columns.addAllDates();
    columns.addColumn("Hour");
    columns.addExpression(getLocalFullName(), "StudentName");
    columns.addDateColumnsFor("invitations_dates", "Week");

    StringBuilder sb = new StringBuilder();
    sb.append(" SELECT ").append(columns.toString())
        .append(" FROM ").append("invitations")
        .append(buildJoinLeft("invitations", "invitations_dates", "_id", "idInvitation"))
        .append(buildJoinLeft("invitations", "students", "idStudent", "_id"))

          .append(" WHERE ").append(where)
          .append(" ORDER BY ")
          .append(buildOrderClause("invitations", "", true))
          .append(",").append("invitations").append(".").append("Hour")
          .append(",").append(buildOrderClause("invitations_dates", "Week", true));

    return rawQuery(sb.toString(), args);
  }

  private void appendCongregationFilter(StringBuilder sb, List<String> args,
      long idCongregation) {
    sb.append(" AND ")
        .append("idCongregation")
        .append(idCongregation != 0 ? "=?" : " Is Null ");
    if (idCongregation != 0) {
      args.add(String.valueOf(idCongregation));
    }
  }

  private Cursor queryInvitationDates(String where, List<String> args,
      boolean descending) {
    ColumnList columns = new ColumnList("invitations_dates");
    columns.addCount("_id", "Invitations");
    columns.addDateColumns("Week");

    StringBuilder sb = new StringBuilder();
    sb.append(" SELECT ").append(columns.toString())
        .append(" FROM ").append("invitations_dates")
        .append(leftJoinAs("invitations_dates", "publictalks_assignments", null,
          YEAR_WEEK, YEAR_WEEK, "Month".concat("Week"), "Month".concat("Week"),
          "Day".concat("Week"), "Day".concat("Week")))

        .append(" WHERE ").append("publictalks_assignments").append(".").append("_id").append(" Is Null ")
        .append(where)
        .append(" GROUP BY ").append("invitations_dates").append(".").append("Year").append("Week")
        .append(",").append("invitations_dates").append(".").append("Month").append("Week")
        .append(",").append("invitations_dates").append(".").append("Day").append("Week")
        .append(" ORDER BY ").append(buildOrderClause("invitations_dates", "Week", descending));

    return rawQueryWithList(sb.toString(), args);
  }

  /**
   * Insert a new talk assignment about a special event
   * @param data A ContentValue of the assigned talk
   * @param eventId The ID of the event
   */
  private void insertAssignment(ContentValues data, long eventId) {
    data.put("idSpecialEvent", Long.valueOf(eventId));
    data.put("Assignment", Integer.valueOf(-data.getAsInteger("WeekType").intValue()));
    data.remove("WeekType");
    insertValues("assignments", data);
  }

  private boolean isAssignmentDate(ContentValues row) {
    final int week = row.getAsInteger("WeekType");
    switch (week) {
      case 2:
        return isOtherMeetingType(new DateUtil.DateValue(
            row.getAsInteger("Year").intValue(),
            row.getAsInteger("Month").intValue(),
            row.getAsInteger("Day").intValue()));
      case 3:
      case 4:
        return false; // Ignore assignment
      default:
        return true;
    }
  }

  private boolean updateAssignmentForEvent(ContentValues data, long eventId) {
    data.put("Assignment", Integer.valueOf(-data.getAsInteger("WeekType").intValue()));
    data.remove("WeekType");
    return updateByIdColumn("assignments", data, "idSpecialEvent", eventId);
  }

  private long insertInvitationDate(long idInvitation, DateUtil.DateValue date) {
    ContentValues cv = new ContentValues();
    // Assign the Invitation ID
    cv.put("idInvitation", Long.valueOf(idInvitation));
    // Assign the Invitation Date
    date.writeToValuesKeyed(cv, "Week");
    return insertValues("invitations_dates", cv);
  }

  private void updateShortcut(long id, ContentValues data, boolean isWorkbook) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || id == -1) {
      return;
    }
    final String firstname = data.getAsString("FirstName");
    final String lastname = data.getAsString("LastName");
    final int fav = data.getAsInteger("Favorite").intValue();
    // Only favorites get a shortcut
    if (fav == 1) {
      pushShortcut(id,
          AppUtils.getFirstLastName(context, firstname, lastname),
          data.getAsString("thumbnailUri"), isWorkbook);
    }
  }

  /**
   * Query the assignments cards
   *
   * @return a cursor
   */
  private Cursor loadCardData(DateUtil.DateValue firstDate, String where,
      List<String> whereArgs, boolean descending) {
    final int count = 24; // Card Count
    ArrayList<Assignment> cards = new ArrayList<>();
    Cursor cursor = null;
    Cursor invitationCursor = null;
    Cursor meetingTimeCursor = null;
    Cursor specialWeeksCursor = null;
    try {
      cursor = rawQueryWithList(where, whereArgs);
      if (cursor == null) {
        return new CardDataResult(cards);
      }

      ArrayList<String> args = new ArrayList<>();
      StringBuilder sb = new StringBuilder();

      // SPECIAL WEEKS
      {
        sb.append(" AND ")
            .append(afterOrEqualSqlWith("specialweeks", ""));
        addAll(args, dateKeyArgs(firstDate));
        specialWeeksCursor = querySpecialWeeksRaw(sb.toString(), args,
            descending);
        if (specialWeeksCursor != null) {
          specialWeeksCursor.moveToFirst();

          // INVITATIONS
          {
            sb.setLength(0);
            sb.append(" AND ")
                .append(afterOrEqualSqlWith("invitations_dates", "Week"));
            invitationCursor = queryInvitationDates(sb.toString(), args,
                descending);
            if (invitationCursor != null) {
              invitationCursor.moveToFirst();

              DateUtil.DateValue lastMonth = new DateUtil.DateValue();
              DateUtil.DateValue date = firstDate; // The first date of the list
              // Start searching on first date
              DateUtil.DateValue.DayOfWeek day = getMeetingDay(firstDate);

              // MEETINGS PER WEEKDAY
              meetingTimeCursor = queryMeetingTimes(firstDate);

              DateUtil.DateValue meetingWeek;

              int i = 0;
              if (cursor.moveToFirst()) {
                final int idCol = cursor.getColumnIndex("_id");
                final int yearWeekCol = cursor.getColumnIndex("Year".concat("Week"));
                final int monthWeekCol = cursor.getColumnIndex("Month".concat("Week"));
                final int dayWeekCol = cursor.getColumnIndex("Day".concat("Week"));
                final int yearCol = cursor.getColumnIndex("Year");
                final int monthCol = cursor.getColumnIndex("Month");
                final int dayCol = cursor.getColumnIndex("Day");
                final int confirmedCol = cursor.getColumnIndex("Confirmed");
                final int prayerCol = cursor.getColumnIndex("Prayer");
                final int weekTypeCol = cursor.getColumnIndex("WeekType");
                final int idSpecialCol = cursor.getColumnIndex("idSpecialEvent");
                final int yearSpecialCol = cursor.getColumnIndex("Year".concat("Special"));
                final int monthSpecialCol = cursor.getColumnIndex("Month".concat("Special"));
                final int daySpecialCol = cursor.getColumnIndex("Day".concat("Special"));

                final int idStudentCol = cursor.getColumnIndex("idStudent");
                final int studentNameCol = cursor.getColumnIndex("StudentName");
                final int studentFavCol = cursor.getColumnIndex("StudentFavorite");

                final int idCongregationCol = cursor.getColumnIndex("idCongregation");
                final int congregationCol = cursor.getColumnIndex("Congregation");

                final int idSymposiumCol = cursor.getColumnIndex("idSymposium");
                final int symposiumNameCol = cursor.getColumnIndex("SymposiumName");
                final int symposiumFavCol = cursor.getColumnIndex("SymposiumFavorite");

                final int idChairmanCol = cursor.getColumnIndex("idChairman");
                final int chairmanNameCol = cursor.getColumnIndex("ChairmanName");
                final int chairmanFavCol = cursor.getColumnIndex("ChairmanFavorite");

                final int idTalkCol = cursor.getColumnIndex("idTalk");
                final int talkTitleCol = cursor.getColumnIndex("Title");
                final int talkNumberCol = cursor.getColumnIndex("Number");
                final int songCol = cursor.getColumnIndex("Song");
                final int notesCol = cursor.getColumnIndex("Notes");
                final int invitationsCol = cursor.getColumnIndex("Invitations");

                // iterate all dates
                do {
                  meetingWeek = new DateUtil.DateValue(cursor, yearWeekCol, monthWeekCol,
                      dayWeekCol);

                  // Add all missing dates before the cursor date
                  {
                    while (date.isSameDate(meetingWeek) == false &&
                        // descending date cursor
                        date.isAfter(meetingWeek) ^ descending) {

                      assignment:
                      {
                        DateUtil.DateValue scheduleWeek = date.copy();
                        day = findWeekSchedule(day, scheduleWeek,
                            meetingTimeCursor);
                        scheduleWeek.setDayOfWeek(day);
                        Assignment assignment = new Assignment(date, scheduleWeek, specialWeeksCursor, descending);

                        if (assignment.weekType != 0) {
                          break assignment;
                        }

                        // Add a month header when the month changes
                        if (lastMonth.isSameMonth(scheduleWeek) == false) {
                          cards.add(new Assignment(date, scheduleWeek, 0L));
                          lastMonth = scheduleWeek.copy();
                        }

                        assignment.readInvitations(invitationCursor, descending);
                        cards.add(assignment);

                        if (++i >= count) {
                          return new CardDataResult(cards);
                        }
                      }
                      date.addDays(7);
                    }
                  }

                  { // Only unconfirmed rows are shown here

                    if (cursor.getInt(confirmedCol) == 0) {
                      int weekType = cursor.getInt(weekTypeCol);
                      if (weekType == 2) {
                        Log.w("TAG", "PublicTalkAssignmentsCardData: ");
                      }
                      long idSpecialEvent = cursor.getLong(idSpecialCol);
                      if (isAssignable(weekType, new DateUtil.DateValue(
                          cursor.getInt(yearSpecialCol), cursor.getInt(monthSpecialCol),
                          cursor.getInt(daySpecialCol)))) {
                        // A week of type 2 is shown as a normal week
                        if (weekType == 2) {
                          idSpecialEvent = 0L;
                          weekType = 0;
                        }

                        final DateUtil.DateValue schedule = new DateUtil.DateValue(cursor,
                            yearCol, monthCol, dayCol);

                        // Add a month header when the month changes
                        if (lastMonth.isSameMonth(schedule) == false) {
                          cards.add(new Assignment(meetingWeek, schedule, 0L));
                          lastMonth = schedule.copy();
                        }

                        final Assignment assignment = new Assignment();
                        assignment.weekType = weekType;
                        assignment.specialEventId = idSpecialEvent;
                        assignment.id = cursor.getLong(idCol);
                        assignment.weekDate = meetingWeek;
                        // Assignment date (can be different from the meeting date)
                        assignment.date = schedule;
                        assignment.confirmed =
                            cursor.getInt(confirmedCol);
                        assignment.prayer =
                            cursor.getInt(prayerCol);
                        assignment.studentId =
                            cursor.getLong(idStudentCol);
                        assignment.studentName =
                            cursor.getString(studentNameCol);
                        assignment.studentFavorite =
                            cursor.getInt(studentFavCol);

                        assignment.congregationId =
                            cursor.getLong(idCongregationCol);
                        assignment.congregationName =
                            cursor.getString(congregationCol);

                        assignment.symposiumId =
                            cursor.getLong(idSymposiumCol);
                        assignment.symposiumName =
                            cursor.getString(symposiumNameCol);
                        assignment.symposiumFavorite =
                            cursor.getInt(symposiumFavCol);

                        assignment.chairmanId =
                            cursor.getLong(idChairmanCol);
                        assignment.chairmanName =
                            cursor.getString(chairmanNameCol);
                        assignment.chairmanFavorite =
                            cursor.getInt(chairmanFavCol);

                        assignment.talkId =
                            cursor.getLong(idTalkCol);
                        assignment.title =
                            cursor.getString(talkTitleCol);

                        assignment.number =
                            cursor.getInt(talkNumberCol);
                        assignment.song =
                            cursor.getInt(songCol);

                        assignment.notes =
                            cursor.getString(notesCol);
                        assignment.invitations =
                            cursor.getInt(invitationsCol);

                        cards.add(assignment);

                        if (++i >= count) {
                          return new CardDataResult(cards);
                        }
                      }
                    }
                  }
                  date.addDays(7); // next week
                } while (cursor.moveToNext());
              }

              while (i < count) {
                // Add the rest of the cards...
                DateUtil.DateValue scheduleWeek = date.copy();
                day = findWeekSchedule(day, scheduleWeek,
                    meetingTimeCursor);
                scheduleWeek.setDayOfWeek(day);
                Assignment assignment = new Assignment(date, scheduleWeek,
                    specialWeeksCursor, descending);

                if (assignment.weekType == 0) {
                  // Add a month header when the month changes
                  if (lastMonth.isSameMonth(scheduleWeek) == false) {
                    cards.add(new Assignment(date, scheduleWeek, 0L));
                    lastMonth = scheduleWeek.copy();
                  }

                  assignment.readInvitations(invitationCursor, descending);
                  cards.add(assignment);

                  ++i;
                }

                date.addDays(7);
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      ShareHelper.showExceptionDialog(ex, context);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (specialWeeksCursor != null) {
        specialWeeksCursor.close();
      }
      if (invitationCursor != null) {
        invitationCursor.close();
      }
      if (meetingTimeCursor != null) {
        meetingTimeCursor.close();
      }
    }

    return new CardDataResult(cards);
  }

  /* **************************** SHORTCUTS *********************************/

  private void pushShortcut(long id, String fullname, String photo,
      boolean isWorkbook) {
    // Push Shortcuts
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
      return;
    }
    addShortcut(createShortcut(context, id, fullname, photo, isWorkbook));
  }

  /**
   * Refresh all Shortcuts
   *
   * @param context, The context
   */
  private static void refreshDynamicShortcuts(Context context,
      SQLiteDatabase db) {
    Cursor favoriteCursor = null;
    try {
      // Build Dynamic shortcuts
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
        return;
      }

      ShortcutManager shortcutManager =
          context.getSystemService(ShortcutManager.class);

      // Remaining dynamic shortcut quota
      int total =
          shortcutManager.getMaxShortcutCountPerActivity()
              - shortcutManager.getManifestShortcuts().size();

      favoriteCursor = queryFavoriteStudents(context, db, String.valueOf(total));
      if (favoriteCursor != null && favoriteCursor.moveToFirst()) {

        int idCol = favoriteCursor.getColumnIndex("_id");
        int nameCol = favoriteCursor.getColumnIndex("FullName");
        int photoCol = favoriteCursor.getColumnIndex("thumbnailUri");
        int approvedCol = favoriteCursor.getColumnIndex("Approved");
        int idCongregationCol = favoriteCursor.getColumnIndex("idCongregation");

        List<ShortcutInfo> shortcutInfoList = new ArrayList<>();
        do {
          shortcutInfoList.add(createShortcut(context,
              favoriteCursor.getLong(idCol),
              favoriteCursor.getString(nameCol),
              favoriteCursor.getString(photoCol),
              favoriteCursor.isNull(
                  idCongregationCol) && favoriteCursor.getInt(
                  approvedCol) == 0
          ));
        } while (favoriteCursor.moveToNext());
        // SET DYNAMIC SHORTCUTS
        shortcutManager.setDynamicShortcuts(shortcutInfoList);
      }
    } catch (Exception e) {
      ShareHelper.showExceptionDialog(e, context);
    } finally {
      if (favoriteCursor != null) {
        favoriteCursor.close();
      }
    }
  }



    private Cursor buildPublicTalkQuery(String orderBy, String where, List<String> where2,
                                        int mode, long idSubject) {
        String orderLast = buildOrderClause(
                Tables.TableLast, "", false).toString();

        ColumnList columns = publicTalksColumns();
        // id of the latest assignment of each talk outside other congregations
        columns.addExpression(
                "(Select _id " +
                        " From " + Tables.publictalks_assignments + " AS " + Tables.TableLast +
                        "  Where " + Tables.TableLast + "." + Tags.idTalk +
                        "=" + Tables.publictalks + "." + Tags._id +
                        "    And " + Tables.TableLast + "." + Tags.idCongregation + " Is Null " +
                        "  Order by " + orderLast +
                        "  Limit 1)", Tags.IdLast);
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT ")
                .append(Tables.publictalks).append(".* ")
                .append(", 1 AS ").append(Tags.GroupSort)
                .append(", ").append(Tables.publictalks_subjects).append(".").append(Tags.Name)
                .append(" AS ").append(Tags.Subject)
                .append(", ").append(getLocalFullName())
                .append(" AS ").append(Tags.StudentName)

                .append(", ").append(Tables.TableLast).append(".").append(Tags.Year)
                .append(" AS ").append(Tags.YearLast)
                .append(", ").append(Tables.TableLast).append(".").append(Tags.Month)
                .append(" AS ").append(Tags.MonthLast)
                .append(", ").append(Tables.TableLast).append(".").append(Tags.Day)
                .append(" AS ").append(Tags.DayLast)
                .append(" FROM (");
        sb.append(" SELECT ").append(columns.toString())
                .append(" FROM ").append(Tables.publictalks);

        if (idSubject != 0) {
            sb.append(DatabaseAdapter.buildJoinInner(Tables.publictalks, Tables.publictalks_speakers,
                    Tags._id, Tags.idTalk));
        }

        sb.append(" WHERE ").append(where)
                .append(" ) AS ").append(Tables.publictalks)
                .append(DatabaseAdapter.leftJoinAs(Tables.publictalks, Tables.publictalks_assignments, Tables.TableLast, Tags.IdLast, Tags._id))
                .append(DatabaseAdapter.buildJoinLeft(Tables.TableLast, Tables.students, Tags.idStudent, Tags._id))
                .append(DatabaseAdapter.buildJoinLeft(Tables.publictalks, Tables.publictalks_subjects, Tags.idGroup, Tags._id))
        ;
        if (PublicTalkListActivity.isSubjectUnassigned(
                mode, idSubject)) {
            // one group header row per subject
            sb.append(" UNION ALL ")
                    .append(" SELECT DISTINCT ").append("0").append(", Null").append(", Null").append(", Null").append(", Null").append(", Null").append(", Null")
                    .append(", 0 AS ").append(Tags.GroupSort)
                    .append(", ifnull(").append(Tables.publictalks_subjects).append(".").append(Tags.Name)
                    .append(", '").append(getEscapedString(R.string.not_assigned_yet))
                    .append("') AS ").append(Tags.Subject)
                    .append(", Null").append(", Null").append(", Null").append(", Null");

            sb.append(" FROM ").append(Tables.publictalks)
                    .append(DatabaseAdapter.buildJoinLeft(Tables.publictalks, Tables.publictalks_subjects, Tags.idGroup, Tags._id))
                    .append(" WHERE ").append(where)
            ;
            duplicateListInPlace(where2);
        }

        String sql = sb.append(" ORDER BY ").append(orderBy)
                .toString();

        return rawQueryWithList(sql, where2);
    }

    private DayOfWeek findWeekSchedule(DayOfWeek defaultDow, DateValue dateValue,
                                       Cursor weekSchedule) {
        DayOfWeek dow = defaultDow;
        if (weekSchedule != null) {
            if (!weekSchedule.isBeforeFirst() || weekSchedule.moveToFirst()) {
                while (!weekSchedule.isAfterLast()) {
                    DateValue temp = new DateValue(weekSchedule);
                    if (!dateValue.isAfter(temp)) {
                        break;
                    }
                    dow = DateValue.dayOfWeekOf(weekSchedule.getInt(weekSchedule.getColumnIndex(Tags.DayOfWeek)));
                    weekSchedule.moveToNext();
                }
            }
        }
        return dow;
    }

    private Cursor loadPublicTalkAssignments(DateValue start, int status, boolean ascending,
                                             String sql, List<String> where) {
        Cursor assignments = null;
        Cursor weekSchedule = null;
        Cursor meetingTimes = null;
        List<Assignment> data = new ArrayList<>();
        try {
            assignments = rawQueryWithList(sql, where);
            if (assignments == null) {
                return new CardDataResult(data);
            }
            weekSchedule = querySpecialWeeks(start, status, ascending);
            if (weekSchedule == null) {
                return new CardDataResult(data);
            }
            weekSchedule.moveToFirst();
            DateValue weekStart = start.copy();
            DateValue weekEnd = start.copy();
            boolean hasWeekBoundary = true;
            switch (status) {
                case -10:
                    hasWeekBoundary = false;
                    break;
                case 8:
                    weekStart.addMonths(-1);
                    weekStart.day = 1;
                    weekEnd.moveToMonthEnd();
                    break;
                case 2:
                    weekStart.addMonths(-2);
                    weekStart.day = 1;
                    weekEnd.moveToMonthEnd();
                    break;
                case 3:
                    weekStart.addMonths(-5);
                    weekStart.day = 1;
                    weekEnd.moveToMonthEnd();
                    break;
                case 1:
                    weekEnd.moveToMonthEnd();
                    break;
                case 4:
                    weekEnd.moveToYearEnd();
                    break;
            }

            DayOfWeek weekDow = getMeetingDay(weekStart);
            meetingTimes = queryMeetingTimes(weekStart);
            weekStart.setDayOfWeek(weekDow);
            weekStart.moveToWeekStart();
            weekEnd.setDayOfWeek(findWeekSchedule(weekDow, weekEnd, meetingTimes));
            if (meetingTimes != null) {
                meetingTimes.moveToFirst();
            }
            weekEnd.moveToWeekStart();
            int dayDelta = 7;
            if (!ascending) {
                // walk the weeks backwards
                DateValue temp = weekEnd.copy();
                weekEnd = weekStart.copy();
                dayDelta = -7;
                weekStart = temp;
            }
            DateValue lastDate = new DateValue();

            if (assignments.moveToFirst()) {
                int idIndex = assignments.getColumnIndex(Tags._id);
                int yearWeekIndex = assignments.getColumnIndex(YEAR_WEEK);
                int monthWeekIndex = assignments.getColumnIndex(Tags.Month + Tags.Week);
                int dayWeekIndex = assignments.getColumnIndex(Tags.Day + Tags.Week);

                int yearIndex = assignments.getColumnIndex(Tags.Year);
                int monthIndex = assignments.getColumnIndex(Tags.Month);
                int dayIndex = assignments.getColumnIndex(Tags.Day);
                int confirmedIndex = assignments.getColumnIndex(Tags.Confirmed);
                int prayerIndex = assignments.getColumnIndex(Tags.Prayer);

                int weekTypeIndex = assignments.getColumnIndex(Tags.WeekType);
                int idSpecialEventIndex = assignments.getColumnIndex(Tags.idSpecialEvent);
                int yearSpecialIndex = assignments.getColumnIndex(Tags.Year + Tags.Special);
                int monthSpecialIndex = assignments.getColumnIndex(Tags.Month + Tags.Special);
                int daySpecialIndex = assignments.getColumnIndex(Tags.Day + Tags.Special);

                int idStudentIndex = assignments.getColumnIndex(Tags.idStudent);
                int studentNameIndex = assignments.getColumnIndex(Tags.StudentName);
                int favoriteIndex = assignments.getColumnIndex(Tags.StudentFavorite);
                int idCongregationIndex = assignments.getColumnIndex(Tags.idCongregation);
                int congregationNameIndex = assignments.getColumnIndex(Tags.Congregation);
                int idSymposiumIndex = assignments.getColumnIndex(Tags.idSymposium);
                int symposiumNameIndex = assignments.getColumnIndex(Tags.SymposiumName);
                int symposiumFavoriteIndex = assignments.getColumnIndex(Tags.SymposiumFavorite);

                int idChairmanIndex = assignments.getColumnIndex(Tags.idChairman);
                int chairmanNameIndex = assignments.getColumnIndex(Tags.ChairmanName);
                int chairmanFavoriteIndex = assignments.getColumnIndex(Tags.ChairmanFavorite);
                int idReaderIndex = assignments.getColumnIndex(Tags.idReader);
                int readerNameIndex = assignments.getColumnIndex(Tags.ReaderName);
                int readerFavoriteIndex = assignments.getColumnIndex(Tags.ReaderFavorite);
                int idPrayerIndex = assignments.getColumnIndex(Tags.idPrayerC);
                int prayerNameIndex = assignments.getColumnIndex(Tags.PrayerName_C);
                int prayerFavoriteIndex = assignments.getColumnIndex(Tags.PrayerFavorite_C);
                int idTalkIndex = assignments.getColumnIndex(Tags.idTalk);
                int talkTitleIndex = assignments.getColumnIndex(Tags.Title);
                int talkNumberIndex = assignments.getColumnIndex(Tags.Number);
                int talkSongIndex = assignments.getColumnIndex(Tags.Song);
                int talkNotesIndex = assignments.getColumnIndex(Tags.Notes);

                do {
                    DateValue weekDate = new DateValue(assignments, yearWeekIndex, monthWeekIndex, dayWeekIndex);
                    if (hasWeekBoundary) {
                        // add the empty weeks before this assignment
                        while (!weekStart.isSameDate(weekDate) && (weekStart.isAfter(weekDate) ^ ascending)) {
                            DateValue day = weekStart.copy();
                            weekDow = findWeekSchedule(weekDow, day, meetingTimes);
                            day.setDayOfWeek(weekDow);
                            if (!lastDate.isSameMonth(day)) {
                                data.add(new Assignment(weekStart, day, 0L));
                                lastDate = day.copy();
                            }
                            data.add(new Assignment(weekStart, day, weekSchedule, ascending));
                            weekStart.addDays(dayDelta);
                        }
                        DateValue date = new DateValue(assignments, yearIndex, monthIndex, dayIndex);
                        if (!lastDate.isSameMonth(date)) {
                            data.add(new Assignment(weekDate, date, 0L));
                            lastDate = date.copy();
                        }
                    }
                    Assignment assignment = new Assignment();
                    assignment.id = assignments.getLong(idIndex);
                    assignment.weekDate = weekDate;
                    assignment.date = new DateValue(assignments, yearIndex, monthIndex, dayIndex);
                    assignment.confirmed = assignments.getInt(confirmedIndex);
                    assignment.prayer = assignments.getInt(prayerIndex);

                    int specialWeekType = assignments.getInt(weekTypeIndex);
                    long specialEventId = assignments.getLong(idSpecialEventIndex);
                    int year = assignments.getInt(yearSpecialIndex);
                    int month = assignments.getInt(monthSpecialIndex);
                    int dayOfMonth = assignments.getInt(daySpecialIndex);
                    DateValue specialDate = new DateValue(year, month, dayOfMonth);
                    if (specialWeekType != 2 || !isStatusInRange(specialDate)) {
                        assignment.weekType = specialWeekType;
                        assignment.specialEventId = specialEventId;
                    }

                    assignment.studentId = assignments.getLong(idStudentIndex);
                    assignment.studentName = assignments.getString(studentNameIndex);
                    assignment.studentFavorite = assignments.getInt(favoriteIndex);
                    assignment.congregationId = assignments.getLong(idCongregationIndex);
                    assignment.congregationName = assignments.getString(congregationNameIndex);
                    assignment.symposiumId = assignments.getLong(idSymposiumIndex);
                    assignment.symposiumName = assignments.getString(symposiumNameIndex);
                    assignment.symposiumFavorite = assignments.getInt(symposiumFavoriteIndex);
                    assignment.chairmanId = assignments.getLong(idChairmanIndex);
                    assignment.chairmanName = assignments.getString(chairmanNameIndex);
                    assignment.chairmanFavorite = assignments.getInt(chairmanFavoriteIndex);

                    assignment.readerId = assignments.getLong(idReaderIndex);
                    assignment.readerName = assignments.getString(readerNameIndex);
                    assignment.readerFavorite = assignments.getInt(readerFavoriteIndex);
                    assignment.prayerCId = assignments.getLong(idPrayerIndex);
                    assignment.prayerCName = assignments.getString(prayerNameIndex);
                    assignment.prayerCFavorite = assignments.getInt(prayerFavoriteIndex);

                    assignment.talkId = assignments.getLong(idTalkIndex);
                    assignment.title = assignments.getString(talkTitleIndex);
                    assignment.number = assignments.getInt(talkNumberIndex);
                    assignment.song = assignments.getInt(talkSongIndex);
                    assignment.notes = assignments.getString(talkNotesIndex);

                    data.add(assignment);
                    weekStart.addDays(dayDelta);
                } while (assignments.moveToNext());
            }
            Log.i("TAG", "getPublicTalkAssignmentsCardData: ");

            if (hasWeekBoundary) {
                // add the empty weeks up to the end of the range
                while (data.size() == 0 || (weekStart.isAfter(weekEnd) ^ ascending)) {
                    DateValue weekDate2 = weekStart.copy();
                    weekDow = findWeekSchedule(weekDow, weekDate2, meetingTimes);
                    weekDate2.setDayOfWeek(weekDow);
                    if (lastDate.isUnset() || !lastDate.isSameMonth(weekDate2)) {
                        data.add(new Assignment(weekStart, weekDate2, 0L));
                        lastDate = weekDate2.copy();
                    }

                    if (lastDate.isSameMonth(weekDate2)) {
                        data.add(new Assignment(weekStart, weekDate2, weekSchedule, ascending));
                    }

                    weekStart.addDays(dayDelta);
                }
            }
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        } finally {
            if (assignments != null) {
                assignments.close();
            }
            if (weekSchedule != null) {
                weekSchedule.close();
            }
            if (meetingTimes != null) {
                meetingTimes.close();
            }
        }
        return new CardDataResult(data);
    }




    public static final String TextYearBirth = "Year".concat("Birth");
    public static final String TextYearBaptism = "Year".concat("Bapt");
    public static final String TextYearWeek = "Year".concat("Week");

    private Cursor loadAssignments(String where, List<String> args)
    {
        Cursor cursor = null;
        List<Assignment> assignList = new ArrayList<>();
        try
        {
            cursor = rawQueryWithList(where, args);
            if (cursor != null)
            {
                DateUtil.DateValue checkDate;
                if (cursor.moveToFirst())
                {
                    int colId = cursor.getColumnIndex("_id");
                    int colWeekYear = cursor.getColumnIndex("Year".concat("Week"));
                    int colWeekMonth = cursor.getColumnIndex("Month".concat("Week"));
                    int colWeekDay = cursor.getColumnIndex("Day".concat("Week"));
                    int colYear = cursor.getColumnIndex("Year");
                    int colMonth = cursor.getColumnIndex("Month");
                    int colDay = cursor.getColumnIndex("Day");
                    int colConfirmed = cursor.getColumnIndex("Confirmed");
                    int colPrayer = cursor.getColumnIndex("Prayer");
                    int colWeekType = cursor.getColumnIndex("WeekType");
                    int colSpecialId = cursor.getColumnIndex("idSpecialEvent");
                    int colIndex12 = cursor.getColumnIndex("Year".concat("Special"));
                    int colIndex13 = cursor.getColumnIndex("Month".concat("Special"));
                    int colIndex14 = cursor.getColumnIndex("Day".concat("Special"));
                    int colIndex15 = cursor.getColumnIndex("Notes".concat("Special"));
                    int colStudId = cursor.getColumnIndex("idStudent");
                    int colStudName = cursor.getColumnIndex("StudentName");
                    int colStudFav = cursor.getColumnIndex("StudentFavorite");
                    int colCongId = cursor.getColumnIndex("idCongregation");
                    int colCongName = cursor.getColumnIndex("Congregation");
                    int colSymposiumId = cursor.getColumnIndex("idSymposium");
                    int colSymposiumName = cursor.getColumnIndex("SymposiumName");
                    int colSymposiumFav = cursor.getColumnIndex("SymposiumFavorite");
                    int colChairmanId = cursor.getColumnIndex("idChairman");
                    int colChairmanName = cursor.getColumnIndex("ChairmanName");
                    int colChairmanFav = cursor.getColumnIndex("ChairmanFavorite");
                    int colTalkId = cursor.getColumnIndex("idTalk");
                    int colTalkTitle = cursor.getColumnIndex("Title");
                    int colTalkNum = cursor.getColumnIndex("Number");
                    int colTalkSong = cursor.getColumnIndex("Song");
                    int colNotes = cursor.getColumnIndex("Notes");
                    checkDate = new DateUtil.DateValue();
                    do
                    {
                        Assignment item = new Assignment();
                        // rows without an id of their own come from special events
                        if (cursor.getLong(colId) == 0L)
                        {
                            DateUtil.DateValue specialDate = new DateUtil.DateValue(cursor, colIndex12, colIndex13, colIndex14);
                            item.id = -specialDate.toSortKey();
                            item.weekDate = DateUtil.toWeekStart(specialDate);
                            specialDate.setDayOfWeek(getMeetingDay(specialDate));
                            item.date = specialDate;
                            item.notes = cursor.getString(colIndex15);
                        }
                        else
                        {
                            DateUtil.DateValue week = new DateUtil.DateValue(cursor, colWeekYear, colWeekMonth, colWeekDay);
                            item.id = cursor.getLong(colId);
                            item.weekDate = week;
                            item.date = new DateUtil.DateValue(cursor, colYear, colMonth, colDay);
                            item.notes = cursor.getString(colNotes);
                        }
                        // a header row precedes each new date
                        if (!checkDate.isSameDate(item.date))
                        {
                            assignList.add(new Assignment(item.weekDate, item.date, 0L));
                            checkDate = item.date.copy();
                        }
                        item.confirmed = cursor.getInt(colConfirmed);
                        item.prayer = cursor.getInt(colPrayer);
                        item.weekType = cursor.getInt(colWeekType);
                        item.specialEventId = cursor.getLong(colSpecialId);
                        item.studentId = cursor.getLong(colStudId);
                        item.studentName = cursor.getString(colStudName);
                        item.studentFavorite = cursor.getInt(colStudFav);
                        item.congregationId = cursor.getLong(colCongId);
                        item.congregationName = cursor.getString(colCongName);
                        item.symposiumId = cursor.getLong(colSymposiumId);
                        item.symposiumName = cursor.getString(colSymposiumName);
                        item.symposiumFavorite = cursor.getInt(colSymposiumFav);
                        item.chairmanId = cursor.getLong(colChairmanId);
                        item.chairmanName = cursor.getString(colChairmanName);
                        item.chairmanFavorite = cursor.getInt(colChairmanFav);
                        item.talkId = cursor.getLong(colTalkId);
                        item.title = cursor.getString(colTalkTitle);
                        item.number = cursor.getInt(colTalkNum);
                        item.song = cursor.getInt(colTalkSong);
                        assignList.add(item);
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return new CardDataResult(assignList);
    }

    private Cursor loadAssignmentsFiltered(String where, List<String> args, boolean state)
    {
        Cursor tempCur = null;
        List<Assignment> items = new ArrayList<>();
        try
        {
            tempCur = rawQueryWithList(where, args);
            if (tempCur != null)
            {
                if (tempCur.moveToFirst())
                {
                    int colIndex = tempCur.getColumnIndex("_id");
                    int colIndex2 = tempCur.getColumnIndex("Year".concat("Week"));
                    int colIndex3 = tempCur.getColumnIndex("Month".concat("Week"));
                    int colIndex4 = tempCur.getColumnIndex("Day".concat("Week"));
                    int colIndex5 = tempCur.getColumnIndex("Year");
                    int colIndex6 = tempCur.getColumnIndex("Month");
                    int colIndex7 = tempCur.getColumnIndex("Day");
                    int colIndex8 = tempCur.getColumnIndex("Confirmed");
                    int colIndex9 = tempCur.getColumnIndex("Prayer");
                    int colIndex10 = tempCur.getColumnIndex("WeekType");
                    int colIndex11 = tempCur.getColumnIndex("idSpecialEvent");
                    int colIndex16 = tempCur.getColumnIndex("idStudent");
                    int colIndex17 = tempCur.getColumnIndex("StudentName");
                    int colIndex18 = tempCur.getColumnIndex("StudentFavorite");
                    int colIndex19 = tempCur.getColumnIndex("idCongregation");
                    int colCongregationName = tempCur.getColumnIndex("Congregation");
                    int colTalkId = tempCur.getColumnIndex("idTalk");
                    int colTitle = tempCur.getColumnIndex("Title");
                    int colNumber = tempCur.getColumnIndex("Number");
                    int colIndex23 = tempCur.getColumnIndex("Notes");
                    boolean mayBeTerritory = true;
                    DateUtil.DateValue lastYear = new DateUtil.DateValue();
                    do
                    {
                        Assignment checkItem = new Assignment();
                        DateUtil.DateValue currentDate = new DateUtil.DateValue(tempCur, colIndex2, colIndex3, colIndex4);
                        long congregationId = tempCur.getLong(colIndex19);
                        boolean isTerritory = congregationId != 0L;
                        checkItem.id = tempCur.getLong(colIndex);
                        checkItem.weekDate = currentDate;
                        checkItem.date = new DateUtil.DateValue(tempCur, colIndex5, colIndex6, colIndex7);
                        checkItem.notes = tempCur.getString(colIndex23);
                        // This compares the whole date, so each distinct date gets exactly one
                        // header with id 0.
                        if (!lastYear.isSameDate(checkItem.date))
                        {
                            items.add(new Assignment(checkItem.weekDate, checkItem.date, 0L, tempCur.getLong(colIndex19)));
                            lastYear = checkItem.date.copy();
                            mayBeTerritory = tempCur.getLong(colIndex19) != 0L;
                        }
                        else if (isTerritory != mayBeTerritory && state)
                        {
                            // separator row when the congregation link changes within the same date
                            items.add(new Assignment(new DateUtil.DateValue(), new DateUtil.DateValue(), 0L, tempCur.getLong(colIndex19)));
                            mayBeTerritory = isTerritory;
                        }
                        checkItem.confirmed = tempCur.getInt(colIndex8);
                        checkItem.prayer = tempCur.getInt(colIndex9);
                        checkItem.weekType = tempCur.getInt(colIndex10);
                        checkItem.specialEventId = tempCur.getLong(colIndex11);
                        checkItem.studentId = tempCur.getLong(colIndex16);
                        checkItem.studentName = tempCur.getString(colIndex17);
                        checkItem.studentFavorite = tempCur.getInt(colIndex18);
                        checkItem.congregationId = tempCur.getLong(colIndex19);
                        checkItem.congregationName = tempCur.getString(colCongregationName);
                        checkItem.talkId = tempCur.getLong(colTalkId);
                        checkItem.title = tempCur.getString(colTitle);
                        checkItem.number = tempCur.getInt(colNumber);
                        items.add(checkItem);
                    }
                    while (tempCur.moveToNext());
                }
            }
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        } finally {
            if (tempCur != null)
                tempCur.close();
        }
        return new CardDataResult(items);
    }

    private StringBuilder buildFamilyClause(long baseId, boolean family, boolean subLevel, boolean fromFamily, List<String> args)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("  Select ");
        if (fromFamily)
            sb.append("idStudent");
        else
            sb.append("idFamily");
        sb.append(" From ").append("family").append(" Where ");
        if (fromFamily)
            sb.append("idFamily");
        else
            sb.append("idStudent");

        sb.append(" = ? ");
        args.add(String.valueOf(baseId));

        sb.append(" And (").append("operation").append(" <> ? ").append(" Or ").append("operation").append(" Is null) ");
        args.add(String.valueOf(subLevel ? 2 : 1));
        return sb;
    }

    private String buildAssignmentFilter(GroupAdapter.GroupItem groupSource, DateUtil.DateValue date, int sid)
    {
        StringBuilder assignmentFilter = new StringBuilder();
        if (sid != -10)
            assignmentFilter.append(orderSqlFor("assignments", "Week", date, sid));
        else
        {
            assignmentFilter.append(" AND ").append("specialweeks").append(".").append("WeekType").append("=?");
            assignmentFilter.append(" AND ").append("assignments").append(".").append("Hall").append("=?");
        }

        if (groupSource.getId() != -2)
        {
            // a single hall is selected
            assignmentFilter.append(" AND ").append("assignments").append(".").append("Hall").append("=?");
        }
        return assignmentFilter.toString();
    }

    private String buildPublicTalkFilter(AppUtils.GroupFilter groupFilter, String tableName)
    {
        StringBuilder filter = new StringBuilder();
        filter.append(qualifiedFilterAll("publictalks", tableName, "Number", "Title"));
        if (groupFilter != null)
            groupFilter.appendWhere(filter, "publictalks");
        return stripPrefix(filter.toString());
    }

    private Cursor queryPublicTalkAssignments(String selection, String[] selectionArgs)
    {
        StringBuilder sql = new StringBuilder();
        ColumnList columns = publicTalkAssignmentsColumns();
        sql.append(" SELECT ").append(columns.toString())
                .append(", IFNULL("). append("publictalks_assignments"). append(".").append("StudentName").append(", ").append(getLocalFullName()).append(") AS ").append("StudentName")
                .append(", ").append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite")
                .append(", ").append("publictalks_assignments"). append(".").append("idCongregation"). append(" AS ").append("idCongregation")
                .append(", IFNULL("). append("congregation_to"). append(".").append("Name").append(", ").append("congregation"). append(".").append("Name").append(") AS ").append("Congregation")
                .append(", ").append(DatabaseAdapter.shortNameSql(context, "symposium")).append(" AS ").append("SymposiumName")
                .append(", ").append("symposium"). append(".").append("Favorite").append(" AS ").append("SymposiumFavorite")
                .append(", ").append(DatabaseAdapter.shortNameSql(context, "chairman")) .append(" AS ").append("ChairmanName")
                .append(", ").append("chairman"). append(".").append("Favorite").append(" AS ").append("ChairmanFavorite")
                .append(", ").append(DatabaseAdapter.shortNameSql(context, "reader")). append(" AS ").append("ReaderName")
                .append(", ").append("reader"). append(".").append("Favorite").append(" AS ").append("ReaderFavorite")
                .append(", ").append(DatabaseAdapter.shortNameSql(context, "prayer_C")). append(" AS ").append("PrayerName_C")
                .append(", ").append("prayer_C"). append(".").append("Favorite").append(" AS ").append("PrayerFavorite_C")
                .append(", ").append("publictalks"). append(".").append("Number").append(" AS ").append("Number")
                .append(", IFNULL("). append("publictalks_assignments"). append(".").append("Title").append(", ").append("publictalks"). append(".").append("Title").append(") AS ").append("Title")
                .append(", ").append("specialweeks"). append(".").append("Year").append(" AS ").append("Year").append("Special")
                .append(", ").append("specialweeks"). append(".").append("Month").append(" AS ").append("Month").append("Special")
                .append(", ").append("specialweeks"). append(".").append("Day").append(" AS ").append("Day").append("Special")
                .append(", ").append("specialweeks"). append(".").append("WeekType").append(" AS ").append("WeekType")
                .append(", ").append("specialweeks"). append(".").append("_id").append(" AS ").append("idSpecialEvent")
                .append(" FROM ").append("publictalks_assignments")
                .append(DatabaseAdapter.buildJoinLeft("publictalks_assignments", "students", "idStudent", "_id"))
                .append(DatabaseAdapter.leftJoinAs("publictalks_assignments", "students",    "chairman", "idChairman", "_id"))
                .append(DatabaseAdapter.leftJoinAs("publictalks_assignments", "students",    "symposium", "idSymposium", "_id"))
                .append(DatabaseAdapter.leftJoinAs("publictalks_assignments", "students",    "reader", "idReader", "_id"))
                .append(DatabaseAdapter.leftJoinAs("publictalks_assignments", "students",    "prayer_C", "idPrayerC", "_id"))
                .append(DatabaseAdapter.buildJoinLeft("students",   "congregation", "idCongregation", "_id"))
                .append(DatabaseAdapter.leftJoinAs("publictalks_assignments", "congregation", "congregation_to", "idCongregation", "_id"))
                .append(DatabaseAdapter.buildJoinLeft("publictalks_assignments", "publictalks", "idTalk", "_id"))
                .append(DatabaseAdapter.leftJoinAs("publictalks_assignments", "specialweeks", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")))
                .append(" WHERE ").append(selection);

        String sql4 = sql.toString();
        Cursor cursor = queryFirst(sql4, selectionArgs);
        return cursor;
    }

    /**
     * Builds the query filter for the week type
     *
     * @param whereType The specified type of week
     * @return Week type filter
     */
    private String buildWeekTypeFilter(int whereType, String event) {
        StringBuilder filter = new StringBuilder();
        if (whereType == 1 || whereType == 2) {
            filter.append("WeekType").append("=?");
        } else if (whereType == 5) {
            filter.append("(").append("WeekType").append("=? Or ").append("WeekType").append("=?)");
        } else {
            filter.append("Year").append("Week").append("=?");
        }
        filter.append(qualifiedFilterAll("specialweeks", event, "Notes"));
        return filter.toString();
    }

    private boolean hasStudents(Context context, SQLiteDatabase db) {
        return linkThumbnails(context, db, "students");
    }

    private static ShortcutInfo createShortcut(Context context, long id, String styleText, String photoUrl, boolean isOverseer) {
        Intent javaList = new Intent(context, isOverseer ?
                StudentListActivity.class : SpeakerListActivity.class);
        javaList.setAction(Intent.ACTION_VIEW);
        javaList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent javaDetail = new Intent(context, isOverseer ?
                StudentDetailActivity.class : SpeakerDetailActivity.class);
        javaDetail.setAction(Intent.ACTION_VIEW);
        javaDetail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        javaDetail.putExtra("_id", id);
        javaDetail.putExtra("FullName", styleText);
        javaDetail.putExtra("Favorite", 1);

        Intent[] intents = new Intent[]{javaList, javaDetail};
        Icon icon = null;

        try {
            Bitmap bitmap = null;
            String path = photoUrl;
            if (!StringUtils.isEmpty(path)) {
                if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS))
                    bitmap = ButtonContact.circularBitmapFromString(context, path);

                if (bitmap != null)
                    icon = Icon.createWithBitmap(bitmap);
            }
        } catch (Exception e) {
            ShareHelper.logException(e);
        }

        if (icon == null)
            icon = Icon.createWithResource(context, R.drawable.ic_account_star_grey_24dp);

        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, String.valueOf(id))
                .setShortLabel(styleText)
                .setIcon(icon)
                .setIntents(intents)
                .build();

        return shortcut;
    }

    public static boolean isAssignable(int state, DateUtil.DateValue week) {
        return state == 0 || (state == 2 && isStatusInRange(week));
    }

    public static int statusFor(int servant, int elder) {
        // Elder wins over servant. For example, elder 1 with servant 1 still gives 4.
        if (elder == 1) {
            return 4;
        }
        if (servant == 1) {
            return 3;
        }
        return 2;
    }



    private void createTables(SQLiteDatabase db) {
		try {
	        db.execSQL("create table congregation(_id integer primary key autoincrement, " +
	        		"Name text not null collate nocase, Favorite int)");
			
	        db.execSQL("create table meetingtimes(_id integer primary key autoincrement, " +
	        			"DayWeek int," +
	        			"MonthWeek int," +
	        			"YearWeek int," +
	        			"Day int," +
	        			"Month int," +
	        			"Year int, " +
	        			"DayOfWeek int, " +
	        			"Hour text, " +
	        			"Notes text)");
	        
	        db.execSQL("create table students(_id integer primary key autoincrement, " +
	        		"FirstName text not null collate nocase," +
	        		"LastName text collate nocase," + 
	        		"SexMF int," + 
	        		"thumbnailUri text," + 
	        		"IdContact text," +
	        		"Disabled int," +
	        		"BibleReading int," +
	        		"InitialCall int," +
	        		"ReturnVisits int," +
	        		"BibleStudy int," +
	        		"Talk int," +
	        		"Assistant int," +
	        		"Frequency int," +
	        		"Prayers int," +
	        		"PrayersFrequency int," +
	        		"ChairmanLAMM int," +
	        		"ChairmanLAMMFrequency int," +
	        		"Treasures int," +
	        		"TreasuresFrequency int," +
	        		"Gems int," +
	        		"GemsFrequency int," +
	        		"Counselor int," +
	        		"CounselorFrequency int," +
	        		"Living int," +
	        		"LivingFrequency int," +
	        		"CongregationBS int," +
	        		"CongregationBSFrequency int," +
	        		"ReaderBS int," +
	        		"ReaderBSFrequency int," +
	        		"Chairman int," +
	        		"ChairmanFrequency  int," +
	        		"ReaderW int," +
	        		"ReaderWFrequency int," +
	        		"Status int," +
	        		"DayBirth int," +
	        		"MonthBirth int," +
	        		"YearBirth int," +
	        		"DayBapt int," +
	        		"MonthBapt int," +
	        		"YearBapt int," +
	        		"Pioneer int," +
	        		"Favorite int," +
	        		"idCongregation integer," +
	        		"Rating int," +
	        		"Approved int," +
	        		"Visiting int," +
	        		"ListTalks text," +
	        		"Symposium int," +
	        		"PhoneMobile text, " +
					"Email text, " +
					"Notes text, " +
	        		"FOREIGN KEY(idCongregation) REFERENCES congregation(_id) ON DELETE SET NULL) ");
	        
	        db.execSQL("create table family(_id integer primary key autoincrement, " +
	        		"idStudent integer," +
	        		"idFamily integer, " +
	        		"operation integer, " +
    				"FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, " +
    				"FOREIGN KEY(idFamily) REFERENCES students(_id) ON DELETE CASCADE) ");

	        db.execSQL("create table assignments(_id integer primary key autoincrement, " +
	        		"idStudent integer," +
	        		"idAssistant integer," +
	        		"DayWeek int," +
	        		"MonthWeek int," +
	        		"YearWeek int," +
	        		"Day int," +
	        		"Month int," +
	        		"Year int," +
	        		"StudyPoint int," +
	        		"Assignment int," +
	        		"Number int," +
	        		"OtherTxt text," +
	        		"Hall int," +
	        		"Absent int," +
	        		"Video int," +
	        		"Notes text," +
	        		"idSpecialEvent integer," +
    				"FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, " +
    				"FOREIGN KEY(idAssistant) REFERENCES students(_id) ON DELETE SET NULL, " +
    				"FOREIGN KEY(idSpecialEvent) REFERENCES specialweeks(_id) ON DELETE CASCADE) ");
	        
	        db.execSQL("create table specialweeks(_id integer primary key autoincrement, " +
	        		"DayWeek int," +
	        		"MonthWeek int," +
	        		"YearWeek int," +
	        		"WeekType int," +
	        		"Day int," +
	        		"Month int," +
	        		"Year int, " +
	        		"Notes text)");
	        
	        db.execSQL("create table publictalks_subjects(_id integer primary key autoincrement, " +
	        		"Name text not null collate nocase)");
			
	        db.execSQL("create table publictalks(_id integer primary key autoincrement, " +
	        		"Number int," +
	        		"Title text collate nocase," +
	        		"idGroup integer, " +
	        		"Disabled int," +
	        		"Notes text, " +
    				"FOREIGN KEY(idGroup) REFERENCES publictalks_subjects(_id) ON DELETE SET NULL) ");

	        db.execSQL("create table publictalks_speakers(_id integer primary key autoincrement, " +
	        		"idTalk integer," +
	        		"idStudent integer, " +
    				"FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, " +
    				"FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE) ");
	        
	        db.execSQL("create table publictalks_assignments(_id integer primary key autoincrement, " +
	        		"DayWeek int," +
	        		"MonthWeek int," +
	        		"YearWeek int," +
	        		"Day int," +
	        		"Month int," +
	        		"Year int," +
	        		"idTalk integer," +
	        		"Title text collate nocase," +
	        		"idStudent integer, " +
	        		"StudentName text collate nocase," +
	        		"idSymposium integer, " +
	        		"Confirmed int," +
	        		"idChairman integer, " +
	        		"Song int," +
	        		"idCongregation integer, " +
	        		"idReader integer, " +
	        		"idPrayerC integer, " +
	        		"Prayer int," +
	        		"Notes text," +
	        		"idSpecialEvent integer," +
        			"FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE SET NULL, " +
        			"FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL, " +
        			"FOREIGN KEY(idReader) REFERENCES students(_id) ON DELETE SET NULL, " +
        			"FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL, " +
    				"FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");
	        
	        db.execSQL("create table invitations(_id integer primary key autoincrement, " +
	        		"idStudent integer, " +
	        		"Day int," +
	        		"Month int," +
	        		"Year int," +
	        		"Hour text, " +
    				"FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE) ");

	        db.execSQL("create table invitations_dates(_id integer primary key autoincrement, " +
	        		"idInvitation integer," +
	        		"DayWeek int," +
	        		"MonthWeek int," +
	        		"YearWeek int," +
    				"FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");

	        db.execSQL("create table invitations_talks(_id integer primary key autoincrement, " +
	        		"idInvitation integer," +
	        		"idTalk integer," +
    				"FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE, " +
    				"FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
	        
	        insertDummyStudent(db);
			insertPublicTalks(db);
		} catch (SQLException e) {
			// The error is printed and thrown again, so the creation is not kept.
			e.printStackTrace();
			throw e;
		}
    }

	private ColumnList assignmentsColumns() {
		ColumnList columns = new ColumnList("assignments");
    	columns.addColumn("_id");
    	columns.addColumn("idStudent");
    	columns.addColumn("idAssistant");
    	columns.addDateColumns("Week");
    	columns.addAllDates();
    	columns.addColumn("StudyPoint");
    	columns.addColumn("Number");
    	columns.addColumn("Assignment");
    	columns.addColumn("OtherTxt");
    	columns.addColumn("Hall");
    	columns.addColumn("Video");
    	columns.addColumn("Absent");
    	columns.addColumn("Notes");
    	columns.addColumn("idSpecialEvent");
    	return columns;
	}

	private ColumnList meetingTimesColumns() {
		ColumnList columns = new ColumnList("meetingtimes");
    	columns.addColumn("_id");
    	columns.addAllDates();
    	columns.addDateColumns("Week");
    	columns.addColumn("DayOfWeek");
    	columns.addColumn("Hour");
    	columns.addColumn("Notes");
    	return columns;
	}
	
	private ColumnList publicTalksColumns() {
		ColumnList columns = new ColumnList("publictalks");
    	columns.addColumn("_id");
    	columns.addColumn("Number");
    	columns.addColumn("Title");
    	columns.addColumn("idGroup");
    	columns.addColumn("Disabled");
    	columns.addColumn("Notes");
    	return columns;
    }

	private ColumnList publicTalkAssignmentsColumns() {
		ColumnList columns = new ColumnList("publictalks_assignments");
    	columns.addColumn("_id");
    	return addAssignmentColumns(columns);
    }

	private long insertDefaultStudent(String fullName) {
		PersonName nameObj = new PersonName(context, fullName);
		return insertStudent(buildPersonValues(nameObj.firstName, nameObj.lastName, null, null, true, 0, 0, 0, 0,
				0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2,
				new DateValue(), new DateValue(), 0, 0, null, null, null));
	}

	private long addPublicTalk(int number, String title) {
		return insertPublicTalk(buildTalkValues(number, title, 0, null));
	}
	
	public Cursor getAssignmentDetails(long id) {
		StringBuilder selection = new StringBuilder();
		selection.append(" SELECT ")
		.append(assignmentsColumns().toString())
		.append(", ").append(getLocalFullName()).append(" AS ").append("StudentName")
		.append(", ").append(DatabaseAdapter.shortNameSql(context, "assistant")).append(" AS ").append("AssistantName")
		.append(", ").append("students").append(".").append("Favorite").append(" AS StudentFavorite")
		.append(", ").append("assistant").append(".").append("Favorite").append(" AS AssistantFavorite")
		.append(" FROM ").append("assignments")
		.append(buildJoinLeft("assignments", "students", "idStudent", "_id"))
		.append(leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"))
		.append(" WHERE ").append("assignments").append(".").append("_id").append("=?");

		Cursor cursor = queryFirst(selection.toString(), new String[] { String.valueOf(id) });
		return cursor;
	}

	public Cursor querySpecialWeekForWeek(DateValue week) {
		ColumnList columns = specialWeeksQuery();
    	return queryTable("specialweeks",
				columns.toArray(), stripPrefix(orderSqlFor("specialweeks", "Week", week, 1)),
				sortKeys(week, 1), null, null, buildOrderClause("specialweeks", "Week", true));
	}
    
    public boolean saveSpecialWeek(DateValue week, int type) {
    	ContentValues values = buildWeekTypeValues(week, type, null);
    	long id = countWhereIds("specialweeks", new StringBuilder().append(dateMatchSql("specialweeks", "Week")).toString(), DatabaseAdapter.dateKeyYmdArgs(DateUtil.toWeekStart(week)));
		if (id == 0) {
    		return insertSpecialWeek(values) != -1;
    	}
    	else {
    		return updateSpecialWeek(id, values);
    	}
    }

	public Cursor getSpecialWeekCursor(long id) {
		return queryByIdArg("specialweeks", specialWeeksQuery().toArray(), id);
	}

	public boolean disablePublicTalk(long id) {
		ContentValues values = new ContentValues();
    	values.put("Disabled", 1);
        return updateByIdValues("publictalks", values, id);
	}

	public boolean isHallTaken(DateValue week, int hall) {
		StringBuilder filter = new StringBuilder()
		.append(dateMatchSql("assignments", "Week"))
		.append(" AND ").append("assignments").append(".").append("Hall").append("=?");
		List<String> params = new ArrayList<>();
		addAll(params, DatabaseAdapter.dateKeyYmdArgs(week));
		params.add(String.valueOf(hall));
		return deleteWhereList("assignments", filter.toString(), params);
	}

	public Cursor queryStudents(String order, StringBuilder wheres, List<String> args, int option, boolean moreInfo, boolean randomSort, long speakerId) {
    	String subOrder = buildOrderClause("TableLast", "", false);
    	ColumnList columns = studentsSummaryQuery(context, randomSort);
		columns.addExpression("(Select _id  From publictalks_assignments AS TableLast  Where TableLast.idStudent=students._id  Order by " + subOrder + "  Limit 1)", "IdLast");
		columns.addColumn("Favorite");
    	StringBuilder selection = new StringBuilder();
		selection.append(" SELECT ")
        .append("students").append(".* ")
        .append(", 1 AS ").append("GroupSort")
        .append(", ifnull(congregation.Name, '" + getEscapedString(R.string.undefined) + "') AS Congregation")
        .append(", TableLastTalk.Number AS Number")
        .append(", TableLast.Year AS YearLast")
     	.append(", TableLast.Month AS MonthLast")
        .append(", TableLast.Day AS DayLast")
     	.append(", (Select Count(invitations._id)" +
     	" From invitations" +
     	" Where invitations.idStudent=students._id)" +
     	" AS Invitations");
		if (moreInfo) {
			selection.append(", ").append("publictalks").append(".").append("Number").append(" AS ").append("Number")
			.append(", ").append("publictalks").append(".").append("Title").append(" AS ").append("Title");
		}
		selection.append(" FROM (")
		.append(" SELECT ").append(columns.toString())
		.append(" FROM ").append("students")
		.append(speakerId != 0 ? buildJoinInner("students", "publictalks_speakers", "_id", "idStudent") : "")
        .append(" WHERE ").append(wheres).append(" ) AS ").append("students")
		.append(leftJoinAs("students", "publictalks_assignments", "TableLast", "IdLast", "_id"))
		.append(leftJoinAs("TableLast", "publictalks", "TableLastTalk", "idTalk", "_id"))
        .append(buildJoinLeft("students", "congregation", "idCongregation", "_id"))
        .append(moreInfo ? buildJoinInner("students", "publictalks_speakers", "_id", "idStudent") : "")
        .append(moreInfo ? buildJoinInner("publictalks_speakers", "publictalks", "idTalk", "_id") : "");
		
		// Group rows that carry only the congregation name
		if (SpeakerListActivity.isSpecialOption(option, speakerId)) {
			selection.append(" UNION ALL ")
			.append(" SELECT DISTINCT ")
			.append("0")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null");
			if (randomSort) {
				selection.append(", Null")
				.append(", Null")
				.append(", Null");
			}
			// IdLast and Favorite
			selection.append(", Null")
			.append(", Null")
			.append(", 0 AS ").append("GroupSort")
	        .append(", ifnull(congregation.Name, '" + getEscapedString(R.string.undefined) + "') AS Congregation")
	        .append(", Null")
	        .append(", Null")
	        .append(", Null")
	        .append(", Null")
	        .append(", Null");
			if (moreInfo) {
				selection.append(", Null ")
				.append(", Null ");
			}
			selection.append(" FROM ").append("students") 
			.append(buildJoinLeft("students", "congregation", "idCongregation", "_id"))
			.append(moreInfo ? buildJoinInner("students", "publictalks_speakers", "_id", "idStudent") : "")
			.append(moreInfo ? buildJoinInner("publictalks_speakers", "publictalks", "idTalk", "_id") : "")
            .append(" WHERE ").append(wheres);
        	duplicateListInPlace(args);
		}
		
		return rawQueryWithList(selection.append(" ORDER BY ").append(order).toString(), args);
    }

	public Cursor querySpecialWeeksByWeek(DateValue date) {
		Cursor cursor = queryFirstRow("specialweeks",
				specialWeeksQuery().toArray(), dateMatchSql("specialweeks", "Week").toString(),
				DatabaseAdapter.dateKeyYmdArgs(DateUtil.toWeekStart(date)), null, null);
		return cursor;
	}
	
	public Cursor querySpecialWeeks(int type, DateValue date, String field, String order) {
		Cursor cursor = queryWithList("specialweeks",
				specialWeeksQuery().toArray(), buildWeekTypeFilter(type, field), 
				buildWeekArgs(type, date, field),
				null, null, order);
		return cursor;
	}

	public boolean saveSpeaker(Long id, String firstName, String lastName,
			String idContact, String thumbnailUri, String listTalks, int disabled, 
			long congregationId, int servant, int pioneer, String mobile, String email, String notes) {
		
		firstName = (firstName != null) ? firstName.trim() : firstName;
		lastName = (lastName != null) ? lastName.trim() : lastName;
		
		if (StringUtils.isEmpty(lastName)) {
			firstName = (firstName != null) ? firstName : "";
			lastName = (lastName != null) ? lastName : "";
			PersonName nameObj = new PersonName(context, firstName + " " + lastName);
			firstName = nameObj.firstName;
			lastName = nameObj.lastName;
		}

		String talks = (listTalks == null) ? "" : listTalks;
		if (!StringUtils.isEmpty(talks)) {
			talks = talks.replace(";", ",");
		}
		
		ContentValues insertUpdate = buildStudentValues(firstName, lastName, idContact, thumbnailUri, 1, 0,
				(congregationId == 0 && servant == 0) ? 1 : 0, disabled, 0,
				!publicTalkExists(talks) ? "" : talks, "",
				congregationId, servant, (servant == 1) ? 0 : 1, pioneer, 0, mobile, email, notes);
		
		StringBuilder selector = new StringBuilder();
		selector.append(getLocalFullName()).append("=?");
		List<String> args = new ArrayList<String>();
		args.add(AppUtils.getFirstLastName(context, firstName, lastName));
		appendCongregationFilter(selector, args, congregationId);

		Long idStudent = readFirstLongQuery("students", "_id", selector.toString(),
				args.toArray(new String[0]), -1L);
		
		if (idStudent.longValue() == -1) {
			Long newValue = insertValues("students", insertUpdate);
			if (newValue.longValue() != -1) {
				updateListTalks(newValue, insertUpdate, true);
				return true;
			}
		} else if (updateByIdValues("students", insertUpdate, idStudent)) {
			updateListTalks(idStudent, insertUpdate, false);
			return true;
		}

		return false;
	}

	public boolean savePublicTalkAssignment(DateValue week, String chairman, int talkNumber,
			String talkTitle, String speaker, long congregationId, String symposium,
			String reader, String prayer, String notes) {
		
		long idChairman = 0;
		if (!StringUtils.isEmpty(chairman)) {
			chairman = chairman.trim();
			idChairman = findFilteredStudentId(chairman, 0);
			if (idChairman == 0) {
				idChairman = saveStudentValue(chairman, 0);
			}
		}
		
		String speakerName = "";
		long idSpeaker = 0;
		if (!StringUtils.isEmpty(speaker)) {
			speaker = speaker.trim();
			// A speaker ending in "!" is stored as speakerName and never looked up or created
			// as a student.
			if (speaker.endsWith("!")) {
				speakerName = speaker;
			} else {
				idSpeaker = findFilteredStudentId(speaker, congregationId);
				if (idSpeaker == 0) {
					idSpeaker = saveStudentValue(speaker, congregationId);
				}
			}
		}
		
		long idSymposium = 0;
		if (!StringUtils.isEmpty(symposium)) {
			symposium = symposium.trim();
			idSymposium = findFilteredStudentId(symposium, 0);
			if (idSymposium == 0) {
				idSymposium = saveStudentValue(symposium, 0);
			}
		}

		talkTitle = (talkTitle != null) ? talkTitle.trim() : talkTitle;
		
		long idPublicTalk = 0;
		// talkNumber is not a row id. An unknown number creates a publictalks row with
		// that number and talkTitle.
		if (talkNumber != 0) {
			idPublicTalk = findPublicTalkId(talkNumber);
			if (idPublicTalk == 0) {
				idPublicTalk = addPublicTalk(talkNumber, talkTitle);
			}
		}
		
		long idReader = 0;
		if (!StringUtils.isEmpty(reader)) {
			reader = reader.trim();
			idReader = findFilteredStudentId(reader, 0);
			if (idReader == 0) {
				idReader = insertStudentByName(reader);
			}
		}

		long idPrayer = 0;
		int symposiumOnly = 0;
		if (!StringUtils.isEmpty(prayer)) {
			prayer = prayer.trim();
			// A prayer equal to the speaker text marks the row symposium-only and leaves
			// idPrayer at 0. Both strings are trimmed before this compare.
			if (StringUtils.equalsNullSafe(prayer, speaker)) {
				symposiumOnly = 1;
			} else {
				idPrayer = findFilteredStudentId(prayer, 0);
				if (idPrayer == 0) {
					idPrayer = insertDefaultStudent(prayer);
				}
			}
		}
		
		ContentValues values = buildTalkInvitationValues(week, idPublicTalk, talkTitle, idSpeaker, speakerName, idSymposium, 1, symposiumOnly, idChairman, 0, 0, idReader, idPrayer, notes);
		StringBuilder selection = new StringBuilder()
		.append(dateMatchSql("publictalks_assignments", "Week"));
		DateValue current = DateUtil.toWeekStart(week);
		List<String> args = new ArrayList<>();
		addAll(args, DatabaseAdapter.dateKeyYmdArgs(current));
		if (updateWhereValues("publictalks_assignments", values, selection.toString(), args.toArray(new String[0]))) {
			return true;
		} else if (insertPublicTalkAssignment(values) != -1) {
			return true;
		}

		return false;
	}

	public boolean disableStudent(long idStudent) {
		ContentValues values = new ContentValues();
    	values.put("Disabled", 1);
        return updateByIdValues("students", values, idStudent);
	}

	public boolean disableStudentRecord(long id) {
		ContentValues values = new ContentValues();
    	values.put("Disabled", 1);
        return updateByIdValues("students", values, id);
	}



    public Cursor getHallAssignments(DateValue week, int hall)
    {
        StringBuilder assignmentSql = new StringBuilder();

        assignmentSql.append(" SELECT ")
                .append("assignments").append(".").append("idStudent").append(", ")
                .append("assignments").append(".").append("idAssistant").append(", ")
                .append(getLocalFullName()).append(" AS ").append("StudentName").append(", ")
                .append(shortNameSql(context, "assistant")).append(" AS ").append("AssistantName").append(", ")
                .append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite").append(", ")
                .append("assistant").append(".").append("Favorite").append(" AS ").append("AssistantFavorite")
                .append(" FROM ").append("assignments")
                .append(buildJoinLeft("assignments", "students", "idStudent", "_id"))
                .append(leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"))
                .append(" WHERE ").append(dateMatchSql("assignments", "Week")).append("   AND ").append("assignments").append(".").append("Hall").append("=?")
                .append(" ORDER BY ").append("Assignment");

        List<String> args = new ArrayList<>();
        addAll(args, dateKeyYmdArgs(week));
        args.add(String.valueOf(hall));

        return rawQueryWithList(assignmentSql.toString(), args);
    }

    public long addStudent(String text) {
        // The free text is split into first and last name. The student is then stored with the
        // default flags shown, including frequency 100, the same value saveStudentRow falls back to.
        PersonName nameParts = new PersonName(context, text);
        return insertStudent(buildPersonValuesSimple(nameParts.firstName, nameParts.lastName, null, null, true, 0, 1, 1, 1, 1, 1, 1, 100, 0, new DateUtil.DateValue(), new DateUtil.DateValue(), 0, 0, null, null, null));
    }

    public Cursor getAssignments(DateValue week, int hall, String ids) {
        StringBuilder assignmentSql = new StringBuilder();
        ColumnList columns = new ColumnList("assignments");

        columns.addColumn("_id");
        columns.addColumn("idStudent");
        columns.addColumn("idAssistant");
        columns.addColumn("StudyPoint");
        columns.addColumn("Number");
        columns.addColumn("Assignment");
        columns.addColumn("OtherTxt");
        columns.addColumn("Hall");

        assignmentSql.append(" SELECT ")
                .append(columns.toString()).append(", ")
                .append(getLocalFullName()).append(" AS ").append("StudentName").append(", ")
                .append(shortNameSql(context, "assistant")).append(" AS ").append("AssistantName")
                .append(" FROM ").append("assignments")
                .append(buildJoinLeft("assignments", "students", "idStudent", "_id"))
                .append(leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"))
                .append(" WHERE ").append("assignments").append(".").append("Video").append("=?");

        List<String> args = new ArrayList<>();
        args.add("0");

        if (StringUtils.isEmpty(ids)) {
            assignmentSql.append("   AND ").append(dateMatchSql("assignments", "Week")).append("   AND ").append("assignments").append(".").append("Hall").append("=?");

            addAll(args, dateKeyYmdArgs(week));
            args.add(String.valueOf(hall));
        }
        else
            assignmentSql.append("  AND ").append("assignments").append(".").append("_id").append(" IN (").append(idListSql(ids)).append(")");

        SortOrder sort = new SortOrder("assignments", true);

        sort.addTerm("Hall");
        sort.addTableTermKey("Week");
        sort.addTerm("Assignment");
        sort.addTerm("Number");
        sort.addTermWith("assignments", "_id");

        assignmentSql.append(" ORDER BY ").append(sort.toString());

        return rawQueryWithList(assignmentSql.toString(), args);
    }


   public Cursor getStudent(long id) {

       ColumnList columns = fullStudentsQuery(context);

       return queryByIdArg("students", columns.toArray(), id);
    }

   public boolean saveStudentRow(Long id, String firstName, String lastName, String idContact, String thumbnailUri,
                              boolean male,
                              int bibleReading,
                              int assistant,
                              int initialCall,
                              int returnVisit,
                              int bibleStudy,
                              int talk,
                              int frequency,
                              int unbaptizedPublisher,
                              int baptizedPublisher,
                              int pioneer, int ministerialServant, int elder, DateValue birthDate, DateValue baptismDate, String mobilePhone, String email, String notes) {

       // Nonzero frequency values outside 25..200 in steps of 25 fall back to 100, so 60 becomes 100.
       // A value of 0 is kept as it is.
       if (frequency!=0)
           if ((frequency!=25) && (frequency!=50) && (frequency!=75) && (frequency!=100) && (frequency!=125) && (frequency!=150) && (frequency!=175) && (frequency!=200))
               frequency=100;

       // The status code takes the first flag that is set, in the order elder 4, ministerial
       // servant 3, baptized publisher 2, unbaptized publisher 1, otherwise 0. With both
       // ministerialServant and unbaptizedPublisher equal to 1 the code is 3.
       ContentValues studentValues = buildPersonValuesSimple(firstName, lastName, idContact, thumbnailUri, male, 0, bibleReading,
               assistant,
               initialCall,
               returnVisit,
               bibleStudy,
               talk,
               frequency, elder ==1?4:(ministerialServant==1?3:(baptizedPublisher==1?2:(unbaptizedPublisher==1?1:0))),birthDate, baptismDate, pioneer, 0, mobilePhone, email, notes);

       List<String> args = new ArrayList<>();
       String fullNameSql = getLocalFullName();
       args.add(AppUtils.getFirstLastName(context, firstName, lastName));

       Long studentId = readFirstLongQuery("students", "_id", fullNameSql + "=?", args.toArray(new String[0]), -1L);

       if (studentId == -1) {
           studentValues.put("Chairman", 0);
           return insertValues("students", studentValues) != -1;
       }

       return updateByIdValues("students", studentValues, studentId);
   }

    public Cursor getPublicTalks(DateValue week, int hall, String _order, boolean _assignParts) {
        StringBuilder assignmentSql = new StringBuilder();
        ColumnList columns = publicTalkAssignmentsColumns();

        assignmentSql.append(" SELECT ").append(columns.toString()).append(", ")
                .append("publictalks").append(".").append("Number").append(" AS ").append("Number")
                .append(", IFNULL(").append("publictalks_assignments").append(".").append("Title").append(", ")
                .append("publictalks").append(".").append("Title").append(") AS ").append("Title")
                .append(", IFNULL(").append("publictalks_assignments").append(".").append("StudentName").append(", ")
                .append(getLocalFullName()).append(") AS ").append("StudentName").append(", ")
                .append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite").append(", ")
                .append("congregation").append(".").append("Name").append(" AS ").append("Congregation").append(", ")
                .append(shortNameSql(context, "symposium")).append(" AS ").append("SymposiumName").append(", ")
                .append("symposium").append(".").append("Favorite").append(" AS ").append("SymposiumFavorite").append(", ")
                .append(shortNameSql(context, "chairman")).append(" AS ").append("ChairmanName").append(", ")
                .append("chairman").append(".").append("Favorite").append(" AS ").append("ChairmanFavorite").append(", ")
                .append("specialweeks").append(".").append("Year").append(" AS ").append("Year").append("Special").append(", ")
                .append("specialweeks").append(".").append("Month").append(" AS ").append("Month").append("Special").append(", ")
                .append("specialweeks").append(".").append("Day").append(" AS ").append("Day").append("Special").append(", ")
                .append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType").append(", ")
                .append("specialweeks").append(".").append("_id").append(" AS ").append("idSpecialEvent")
                .append(", (Select Count(").append("invitations_dates").append(".").append("_id").append(")")
                .append(" From ").append("invitations_dates")
                .append(" Where ").append("Year").append("Week").append("=").append("publictalks_assignments").append(".").append("Year").append("Week")
                .append("   And ").append("Month").append("Week").append("=").append("publictalks_assignments").append(".").append("Month").append("Week")
                .append("   And ").append("Day").append("Week").append("=").append("publictalks_assignments").append(".").append("Day").append("Week")
                .append(") AS ").append("Invitations")
                .append(" FROM ").append("publictalks_assignments")
                .append(leftJoinAs("publictalks_assignments", "specialweeks", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")))
                .append(buildJoinLeft("publictalks_assignments", "students", "idStudent", "_id"))
                .append(leftJoinAs("publictalks_assignments", "students", "chairman", "idChairman", "_id"))
                .append(leftJoinAs("publictalks_assignments", "students", "symposium", "idSymposium", "_id"))
                .append(buildJoinLeft("students", "congregation", "idCongregation", "_id"))
                .append(buildJoinLeft("publictalks_assignments", "publictalks", "idTalk", "_id"))
                .append(" WHERE ").append(afterOrEqualSqlWith("publictalks_assignments", "Week"))
                .append("   AND ").append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null ");

        week.moveToWeekStart();
        ArrayList<String> args = new ArrayList<>();
        addAll(args, dateKeyArgs(week));

        return loadCardData(week, assignmentSql.append(" ORDER BY ").append(_order).toString(), args, _assignParts);
    }

    public boolean saveAssignment(String sName, String sAssistant, DateValue date, int studyPoint, int assignClass, String otherText, int withVideo, int hall, int isSpecialWeek, String student_notes) {
        long idStudent;
        long idAssistant;
        DateValue dayOfWeek;

        if (!StringUtils.isEmpty(sName)) {
            idStudent = findStudentIdByName(sName);
            if (idStudent == 0) idStudent = addStudent(sName);
        }
        else
            idStudent=0;

        if (!StringUtils.isEmpty(sAssistant)) {
            idAssistant = findStudentIdByName(sAssistant);
            if (idAssistant == 0) idAssistant = addStudent(sAssistant);
        }
        else
            idAssistant = 0;

        ContentValues todoValues = new ContentValues();

        if (idStudent==0)
            todoValues.putNull("idStudent");
        else
            todoValues.put("idStudent", idStudent);

        if (idAssistant==0)
            todoValues.putNull("idAssistant");
        else
            todoValues.put("idAssistant", idAssistant);

        date.writeToValues(todoValues);
        dayOfWeek= DateUtil.toWeekStart(date);
        dayOfWeek.writeToValuesKeyed(todoValues, "Week");

        if (studyPoint==0)
            todoValues.putNull("StudyPoint");
        else
            todoValues.put("StudyPoint", studyPoint);

        todoValues.put("Assignment", assignClass);
        todoValues.put("OtherTxt", trimOrNull(otherText));
        todoValues.put("Video", withVideo);

        if (isSpecialWeek == 1)
            saveSpecialWeek(date, 1);

        if ((hall < 0) || (hall > 2)) hall = 0;

        todoValues.put("Hall", hall);
        todoValues.put("Absent", 0);
        todoValues.put("Notes", trimOrNull(student_notes));

        StringBuilder whereBuilder = new StringBuilder();

        whereBuilder.append(dateMatchSql("assignments", "Week")).append(" AND ").append("Assignment").append("=? ").append(" AND ").append("Hall").append("=? ");

        List<String> whereArgs = new ArrayList<>();
        addAll(whereArgs, dateKeyYmdArgs(dayOfWeek));
        whereArgs.add(String.valueOf(assignClass));
        whereArgs.add(String.valueOf(hall));

        // From 2019 on a week can hold the same assignment for several study points
        if (dayOfWeek.year >= 2019)
        {
            whereBuilder.append(" AND ").append("StudyPoint");
            if (studyPoint == 0) {
                whereBuilder.append(" Is Null ");
            } else {
                whereBuilder.append("=? ");

                whereArgs.add(String.valueOf(studyPoint));
            }
        }

        if (updateWhereValues("assignments", todoValues, whereBuilder.toString(), whereArgs.toArray(new String[0])))
            return true;
        else
            return insertAssignment(todoValues) != -1;
    }

    public Cursor getAssignmentList(GroupAdapter.GroupItem _g, DateValue week, int _hall, String _order, boolean _assignParts) {
        return getAssignmentsWithSpecialWeeks(_g, week, _hall, _order, _assignParts, !_assignParts);
    }

    public Cursor getStudentsForGroup(String _orderBy, String table, long groupNumber, int _Hall, Bundle bFilter, boolean _assignParts){
        AppUtils.GroupFilter groupFilter = new AppUtils.GroupFilter(groupNumber);
        return queryStudentSchedule(_orderBy, _Hall, bFilter, _assignParts,
                buildAssignmentWhere(table, groupFilter, _Hall, bFilter),
                buildAssignmentArgs(table, groupFilter, _Hall, bFilter));
    }

    public long getTalkSubjectId(String s) {
        if (StringUtils.isEmpty(s)) {
            return 0L;
        }

        long resultId = readNameId("publictalks_subjects", s);
        if (resultId == 0L)
            resultId = insertPublicTalkSubject(s);

        return resultId;
    }

    public Cursor getAssignmentsWithSpecialWeeks(GroupAdapter.GroupItem _g, DateValue date, final int _Hall, final String _order, final boolean _assignParts, boolean withWeekHeaders)
    {
        final String selection = stripPrefix(buildAssignmentFilter(_g, date, _Hall));
        List<String> args = buildAssignmentArgs(_g, date, _Hall);
        boolean onlyAssignment = _assignParts;

        StringBuilder assignmentNumberSql = new StringBuilder();
        assignmentNumberSql.append(", Case When Assignment=0 Then Assignment + IfNull(Number, 0) " + " Else Assignment End AS ").append("AssignmentNumber");

        StringBuilder assignmentSql = new StringBuilder();

        if (onlyAssignment) {
            assignmentSql.append(" SELECT ").append(assignmentsColumns().toString()).append(", ")
                    .append(getLocalFullName()).append(" AS ").append("StudentName").append(", ")
                    .append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite").append(", ")
                    .append(shortNameSql(context, "assistant")).append(" AS ").append("AssistantName").append(", ")
                    .append("assistant").append(".").append("Favorite").append(" AS ").append("AssistantFavorite").append(", ")
                    .append("specialweeks").append(".").append("WeekType").append(", 0 AS ").append("GroupSort").append(assignmentNumberSql).append(" FROM ").append("assignments")
                    .append(buildJoinLeft("assignments", "students", "idStudent", "_id"))
                    .append(leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"))
                    .append(leftJoinAs("assignments", "specialweeks", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")))
                    .append(" WHERE ").append(selection)
                    .append(" ORDER BY ").append(_order);

            return loadWeekSchedule(date, _Hall, assignmentSql.toString(), args);
        }

        assignmentSql.append(" SELECT ").append(assignmentsColumns().toString()).append(", ")
                .append(getLocalFullName()).append(" AS ").append("StudentName").append(", ")
                .append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite").append(", ")
                .append(shortNameSql(context, "assistant")).append(" AS ").append("AssistantName").append(", ")
                .append("assistant").append(".").append("Favorite").append(" AS ").append("AssistantFavorite").append(", ")
                .append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType").append(", 1 AS ").append("GroupSort");
        assignmentSql.append(assignmentNumberSql);
        assignmentSql.append(" FROM ")
                .append("assignments")
                .append(buildJoinLeft("assignments", "students", "idStudent", "_id"))
                .append(leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"))
                .append(leftJoinAs("assignments", "specialweeks", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")))
                .append(" WHERE ").append(selection);

        // One extra row per week and hall, sorted ahead of the assignments
        if (withWeekHeaders) {
            assignmentSql.append(" UNION ALL")
                    .append(" SELECT DISTINCT ")
                    .append(" 0, ")
                    .append("  Null, ")
                    .append("  Null, ")
                    .append("assignments").append(".").append("Year").append("Week").append(",")
                    .append("assignments").append(".").append("Month").append("Week").append(",")
                    .append("assignments").append(".").append("Day").append("Week").append(",")
                    .append("  Null, ").append("  Null, ").append("  Null, ").append("  Null, ").append("  Null, ").append("  Null, ").append("  Null, ").append("Hall").append(", ").append("  Null, ").append("  Null, ").append("  Null, ").append("  Null, ").append("  Null, ").append("  Null, ").append("  Null, ").append("  Null, ").append("specialweeks").append(".").append("WeekType").append(", 0 AS ").append("GroupSort").append(", Null ")

                    .append(" FROM ").append("assignments")
                    .append(leftJoinAs("assignments", "specialweeks", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")))
                    .append(" WHERE ").append(selection);
            duplicateListInPlace(args);
        }

        assignmentSql.append(" ORDER BY ").append(_order);
        return rawQueryWithList(assignmentSql.toString(), args);
    }

    public Cursor getStudentsByIdList(String _order, String _idList, boolean _assignParts, boolean withAssistants) {
        StringBuilder idSql = new StringBuilder();
        idSql.append("students").append(".").append("_id").append(" IN (").append(idListSql(_idList)).append(")");

        if (_assignParts) {
            return queryPublicTalkList(_order, -2L, 0, null, withAssistants, idSql, new String[0]);
        }

        return queryStudentSchedule(_order, 0, null, withAssistants, idSql, null);
    }

    public long addMeetingTime(ContentValues cv) {
        return insertValues("meetingtimes", cv);
    }

    @Override
    public boolean isReady() {
        return isTableEmpty("students") && isTableEmpty("specialweeks");
    }

    public Cursor getCongregationPublicTalks(DateValue week, int hall, String orderBy, boolean withAssistants, boolean midweek) {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        ColumnList columns = publicTalkAssignmentsColumns();
        StringBuilder sql = new StringBuilder()
                .append(" SELECT ").append(columns.toString()).append(", ")
                .append("publictalks").append(".").append("Number").append(" AS ").append("Number").append(", IFNULL(")
                .append("publictalks_assignments").append(".").append("Title").append(", ")
                .append("publictalks").append(".").append("Title").append(") AS ").append("Title").append(", ")
                .append(getLocalFullName()).append(" AS ").append("StudentName").append(", ")
                .append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite").append(", ")
                .append("congregation").append(".").append("Name").append(" AS ").append("Congregation")
                .append(", Null AS ").append("SymposiumName").append(", 0 " + " AS ").append("SymposiumFavorite")
                .append(", Null AS ").append("ChairmanName").append(", 0 " + " AS ").append("ChairmanFavorite").append(", ")
                .append("specialweeks").append(".").append("Year").append(" AS ").append("Year").append("Special").append(", ")
                .append("specialweeks").append(".").append("Month").append(" AS ").append("Month").append("Special").append(", ")
                .append("specialweeks").append(".").append("Day").append(" AS ").append("Day").append("Special").append(", ")
                .append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType").append(", ")
                .append("specialweeks").append(".").append("_id").append(" AS ").append("idSpecialEvent")
                .append(" FROM ").append("publictalks_assignments")
                .append(leftJoinAs("publictalks_assignments", "specialweeks", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")));

        whereClause.append(orderSqlFor("publictalks_assignments", "", week, hall));
        addAll(args, sortKeys(week, hall));

        sql.append(buildJoinInner("publictalks_assignments", "students", "idStudent", "_id"))
                .append(buildJoinLeft("publictalks_assignments", "congregation", "idCongregation", "_id"))
                .append(buildJoinLeft("publictalks_assignments", "publictalks", "idTalk", "_id"));

        whereClause.append(" AND (Not ").append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null Or ").append("students").append(".").append("idCongregation").append(" Is Null) ");
        sql.append(" WHERE ").append(stripPrefixBuilder(whereClause));
        sql.append(" ORDER BY ").append(orderBy);

        return loadAssignmentsFiltered(sql.toString(), args, midweek);
    }

    public Cursor getStudentNamesByIds(String idList, String alias) {
        ColumnList columns = new ColumnList();
        // The alias names the result column, so callers read the name under that alias.
        columns.addExpression(getLocalFullName(), alias);
        return queryTable("students", columns.toArray(), "students._id IN (" + idListSql(idList) + ")", null, null, null, null);
    }

    private static String idListSql(String ids) {
        StringBuilder sb = new StringBuilder();
        if (ids == null) return sb.toString();
        for (String part : ids.split(",")) {
            String token = part.trim();
            if (token.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(Long.parseLong(token));
        }
        return sb.toString();
    }




    private static final String STR_AND = " AND ";
    private static final String STR_QUERY_AVAILABLE_STUDENTS_2 = "  AND ";
    private static final String SS_idCongregation = "idCongregation";
    private static final String STR_QUERY_AVAILABLE_STUDENTS_3 = "   AND ";
    private static final String STR_QUERY_AVAILABLE_STUDENTS_1 = " AND ";
    private static final String STR_QUERY_AVAILABLE_STUDENTS_NOT_IN = " NOT IN (";
    private static final String SS__id = "_id";
    private static final String TABLE_students = "students";
    private static final String SS_idFamily = "idFamily";
    private static final String TABLE_family = "family";
    private static final String STR_QUERY_FAMILY_2 = " ) OR ";
    private static final String STR_QUERY_FAMILY_3 = ")) ";
    private static final String STR_QUERY_FAMILY_4 = " ORDER BY ";
    private static final String STR_QUERY_FAMILY_5 = " <> ? ";
    private static final String SS_idStudent = "idStudent";
    private static final String SS_Notes = "Notes";

    public Cursor queryAssignments(final long studentIdVar, final long id, final String sortVar, final boolean active) {
        List <String> typedArgs = new ArrayList <> ();
        StringBuilder where = new StringBuilder();
        String [] whereArgs = null;
        // without an id, only the last five years are listed
        if (id == 0) {
            where.append(STR_AND).append(afterDateSql("assignments"));
            DateValue curDateV = DateUtil.now();
            curDateV.addYears( -5);
            whereArgs = dateKeyArgs(curDateV);
        }

        ColumnList cmeetingTable = new ColumnList("assignments");
        cmeetingTable.addColumn(SS__id);
        cmeetingTable.addDateColumns("Week");
        cmeetingTable.addAllDates();
        cmeetingTable.addColumn("Hall");
        cmeetingTable.addColumn("Video");
        cmeetingTable.addColumn("Assignment");
        cmeetingTable.addColumn("OtherTxt");
        cmeetingTable.addColumn("StudyPoint");
        StringBuilder resultUnionBuff = new StringBuilder();
        resultUnionBuff.append(" SELECT ")
            .append(cmeetingTable.toString()).append(", '' AS ").append("StudentName")
            .append(", ").append(shortNameSql(context, "assistant")).append(" AS ").append("AssistantName")
            .append(", ").append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType")
            .append(", Null AS ").append("AssignmentAssistant")
            .append(", ").append("assignments").append(".").append(SS_Notes).append(" AS ").append(SS_Notes)
            .append(", Null AS ").append("AssignmentNotes")
            .append(" FROM ").append("assignments")
            .append(leftJoinAs("assignments", TABLE_students, "assistant", "idAssistant", SS__id))
            .append(leftJoinAs("assignments", "specialweeks", null, "YearWeek", "YearWeek", "MonthWeek",
                "MonthWeek", "DayWeek", "DayWeek"));

        resultUnionBuff.append(" WHERE ")
            .append("assignments").append(".").append(SS_idStudent).append("=?");
        typedArgs.add(String.valueOf(studentIdVar));
        if (whereArgs != null) {
            resultUnionBuff.append(where);
            addAll(typedArgs, whereArgs);
        }

        if (active) {
            resultUnionBuff
                .append(" UNION ALL SELECT ").append(cmeetingTable.toString())
                .append(", ").append(getLocalFullName()).append(" AS ").append("StudentName")
                .append(", '' AS ").append("AssistantName")
                .append(", ").append("specialweeks").append(".").append("WeekType")
                .append(", ").append("assignments").append(".").append("Assignment").append(" AS ").append("AssignmentAssistant")
                .append(", Null AS ").append(SS_Notes)
                .append(", ").append("assignments").append(".").append(SS_Notes).append(" AS ").append("AssignmentNotes")
                .append(" FROM ").append("assignments")
                .append(buildJoinLeft("assignments", TABLE_students, SS_idStudent, SS__id))
                .append(leftJoinAs("assignments", "specialweeks", null, "YearWeek", "YearWeek", "MonthWeek",
                    "MonthWeek", "DayWeek", "DayWeek"));

            resultUnionBuff.append(" WHERE ")
                .append("assignments").append(".").append("idAssistant").append("=?");
            typedArgs.add(String.valueOf(studentIdVar));
            if (whereArgs != null) {
                resultUnionBuff.append(where);
                addAll(typedArgs, whereArgs);
            }
        }

        resultUnionBuff.append(" ORDER BY ").append(sortVar);

        return rawQueryWithList(resultUnionBuff.toString(), typedArgs);
    }

    public Cursor queryAvailableStudents(final String sort, final String filter, final long id, final boolean notes, final boolean skipNotesVar, final boolean active) {
        List <String> typedArgs = new ArrayList <> ();
        String nullClause = filterFor(TABLE_students, filter, false).concat(STR_QUERY_AVAILABLE_STUDENTS_1).concat(SS_idCongregation).concat(" Is Null ");

        StringBuilder query = new StringBuilder();
        query.append(" SELECT ").append(studentsByFieldQuery(context, false, active).toString())
            .append(" FROM ").append(TABLE_students);

        if (notes) {
            query.append(" WHERE (").append(TABLE_students).append(".").append(SS__id).append(" IN (")
                .append(buildFamilyClause(id, notes, skipNotesVar, false, typedArgs)).append(STR_QUERY_FAMILY_2)
                .append(TABLE_students).append(".").append(SS__id).append(" IN (")
                .append(buildFamilyClause(id, notes, skipNotesVar, true, typedArgs)).append(STR_QUERY_FAMILY_3)
                .append(nullClause)
                .append(STR_QUERY_FAMILY_4).append(sort);
            addAll(typedArgs, selectArgs(filter));

            return rawQueryWithList(query.toString(), typedArgs);
        }
        query.append(" WHERE ").append(TABLE_students).append(".").append(SS__id).append(STR_QUERY_FAMILY_5);
        typedArgs.add(String.valueOf(id));
        query.append(STR_QUERY_AVAILABLE_STUDENTS_2).append(TABLE_students).append(".").append("Disabled").append(" = ? "); //add the only active members clause
        typedArgs.add("0");
        query.append(STR_QUERY_AVAILABLE_STUDENTS_3).append(TABLE_students).append(".").append(SS__id).append(STR_QUERY_AVAILABLE_STUDENTS_NOT_IN)
            .append(buildFamilyClause(id, notes, skipNotesVar, false, typedArgs)).append(" ) AND ")
            .append(TABLE_students).append(".").append(SS__id).append(STR_QUERY_AVAILABLE_STUDENTS_NOT_IN)
            .append(buildFamilyClause(id, notes, skipNotesVar, true, typedArgs)).append(") ")
            .append(nullClause)
            .append(STR_QUERY_FAMILY_4).append(sort);
        addAll(typedArgs, selectArgs(filter));

        return rawQueryWithList(query.toString(), typedArgs);
    }

    public Cursor queryPublicTalks(DateValue date, int weektype, String sortby, boolean id) {
        List <String> typedArgs = new ArrayList <> ();
        StringBuilder additionnalClause = new StringBuilder();
        additionnalClause.append(STR_AND).append("publictalks_assignments").append(".").append(SS_idCongregation).append(" Is Null ");
        ColumnList projection = publicTalkAssignmentsColumns();
        String TABLE_SPECIAL_COL_Notes = "Notes" + "Special";
        if (weektype == -10) {
            projection.addColumnAs("specialweeks", "Notes", TABLE_SPECIAL_COL_Notes);
        }
        StringBuilder query = new StringBuilder();
        query.append(" SELECT ").append(projection.toString())
            .append(", ").append("publictalks").append(".").append("Number").append(" AS ").append("Number")
            .append(", IFNULL(").append("publictalks_assignments").append(".").append("Title")
            .append(", ").append("publictalks").append(".").append("Title").append(") AS ").append("Title")
            .append(", IFNULL(").append("publictalks_assignments").append(".").append("StudentName")
            .append(", ").append(getLocalFullName()).append(") AS ").append("StudentName")
            .append(", ").append(TABLE_students).append(".").append("Favorite").append(" AS ").append("StudentFavorite")
            .append(", ").append("congregation").append(".").append("Name").append(" AS ").append("Congregation")
            .append(", ").append(shortNameSql(context, "symposium")).append(" AS ").append("SymposiumName")
            .append(", ").append("symposium").append(".").append("Favorite").append(" AS ").append("SymposiumFavorite")
            .append(", ").append(shortNameSql(context, "chairman")).append(" AS ").append("ChairmanName")
            .append(", ").append("chairman").append(".").append("Favorite").append(" AS ").append("ChairmanFavorite")
            .append(", ").append(shortNameSql(context, "reader")).append(" AS ").append("ReaderName")
            .append(", ").append("reader").append(".").append("Favorite").append(" AS ").append("ReaderFavorite")
            .append(", ").append(shortNameSql(context, "prayer_C")).append(" AS ").append("PrayerName_C")
            .append(", ").append("prayer_C").append(".").append("Favorite").append(" AS ").append("PrayerFavorite_C")
            .append(", ").append("specialweeks").append(".").append("Year").append(" AS ").append("Year").append("Special")
            .append(", ").append("specialweeks").append(".").append("Month").append(" AS ").append("Month").append("Special")
            .append(", ").append("specialweeks").append(".").append("Day").append(" AS ").append("Day").append("Special")
            .append(", ").append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType")
            .append(", ").append("specialweeks").append(".").append(SS__id).append(" AS ").append("idSpecialEvent");

        if (weektype != -10) {
            query.append(" FROM ").append("publictalks_assignments")
                .append(leftJoinAs("publictalks_assignments", "specialweeks", null, "YearWeek", "YearWeek",
                    "MonthWeek", "MonthWeek", "DayWeek", "DayWeek"));
            additionnalClause.append(orderSqlFor("publictalks_assignments", "", date, weektype));
            addAll(typedArgs, sortKeys(date, weektype));
        } else {
            query.append(" FROM ").append("specialweeks")
                .append(leftJoinAs("specialweeks", "publictalks_assignments", null, "YearWeek", "YearWeek",
                    "MonthWeek", "MonthWeek", "DayWeek", "DayWeek"));
            additionnalClause.append(STR_AND).append("specialweeks").append(".").append("WeekType").append("=?");
            typedArgs.add(String.valueOf(1));
        }

        query
            .append(buildJoinLeft("publictalks_assignments", TABLE_students, "idStudent", SS__id))
            .append(leftJoinAs("publictalks_assignments", TABLE_students, "chairman", "idChairman", SS__id))
            .append(leftJoinAs("publictalks_assignments", TABLE_students, "symposium", "idSymposium", SS__id))
            .append(leftJoinAs("publictalks_assignments", TABLE_students, "reader", "idReader", SS__id))
            .append(leftJoinAs("publictalks_assignments", TABLE_students, "prayer_C", "idPrayerC", SS__id))
            .append(buildJoinLeft(TABLE_students, "congregation", SS_idCongregation, SS__id))
            .append(buildJoinLeft("publictalks_assignments", "publictalks", "idTalk", SS__id))
            .append(" WHERE ")
            .append(stripPrefixBuilder(additionnalClause))
            .append(" ORDER BY ").append(sortby);

        if (weektype != -10) {
            return loadPublicTalkAssignments(date, weektype, id, query.toString(), typedArgs);
        } else {
            query.append(",")
                .append(buildOrderClause("specialweeks", "", id));
            return loadAssignments(query.toString(), typedArgs);
        }
    }

    public boolean isUniqueTalkNumber(final EditText editText, final long id_talk) {
        return checkUnique("publictalks", "Number", editText, AppUtils.getIntValue(editText), id_talk);
    }

    public Cursor queryCongregation(final long congregationId) {
        return queryByIdArg("congregation", congregationId);
    }

    public Cursor queryStudents(final String sort, final String filter, final long id, final int weektype, final Bundle excludeIds, final boolean studentFields) {
        final GroupFilter grpFilter = new GroupFilter(id);
        final StringBuilder query = buildCongregationWhere(filter, grpFilter, weektype, excludeIds);

        final String [] typedArgs = buildPartArgs(filter, grpFilter, weektype, excludeIds);

        return queryPublicTalkList(sort, id, weektype, excludeIds, studentFields, query, typedArgs);
    }

    public Cursor queryCongregationsByName(String filter) {
        StringBuilder wherePart = new StringBuilder().append(qualifiedFilter("congregation", filter, "Name"));
        return queryTable("congregation", new String [] {
            SS__id,
            "Name",
            "Favorite"
        }, stripPrefixBuilder(wherePart).toString(), null, null, null, "Name");
    }

    public Cursor queryOtherStudents(String sort, String filter, long group, int weektype, int limit, long s_id) {
        final GroupFilter grpFilter = new GroupFilter(group);
        StringBuilder query = buildStudentWhere(filter, grpFilter, weektype);
        query.append(STR_AND).append(TABLE_students).append(".").append(SS__id).append(" != ? ");
        List <String> typedArgs = buildWeekArgs(filter, grpFilter, weektype);
        typedArgs.add(String.valueOf(s_id));

        return queryStudents(sort, query, typedArgs, limit, false, false, 0L);
    }

    public ContentValues buildAvailabilityValues(final long id) {
        ContentValues resultVar = new ContentValues();
        resultVar.put(SS_idStudent, id);
        DateUtil.now().writeToValues(resultVar);
        resultVar.put("Hour", DateUtil.getCurrentTime(context));
        return resultVar;
    }

    public List <GroupFilter> getCongregationOptions() {
        List <GroupFilter> congregationAddedOptions = new ArrayList <> ();
        congregationAddedOptions.add(new GroupFilter( -2, context.getString(R.string.com_all)));

        final String localCongregationName = LocalCongregationPreference.getCongregationName(context);
        final String localCongregationOption = StringUtils.isEmpty(localCongregationName) ? context.getString(R.string.loc_congregation_local) : localCongregationName;
        congregationAddedOptions.add(new GroupFilter(0, localCongregationOption, true));
        congregationAddedOptions.add(new GroupFilter( -5, context.getString(R.string.title_other_congregations)));
        Cursor cursor = null;
        try {
            cursor = queryFirst(buildNameQuery("congregation", false, false, false, false, 0, 0, 0, "", "") +
                " WHERE " + "Favorite" + "=? " +
                " ORDER BY " + "idGroup" + "," + "Name", new String [] {
                    "1"
                });
            if (cursor != null && cursor.moveToFirst()) {
                boolean first = true;
                do {
                    final long id = cursor.getLong(cursor.getColumnIndex(SS__id));
                    final String name = cursor.getString(cursor.getColumnIndex("Name"));
                    congregationAddedOptions.add(new GroupFilter(id, name, first));
                    first = false;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        congregationAddedOptions.add(new GroupFilter( -3, context.getString(R.string.my_favorite_congregations), true));

        return congregationAddedOptions;
    }

    public MeetingScheduleDatabase withDefaultLimit() {
        openAndGet(50);

        return this;
    }

    public ContentValues buildMeetingValues(final DateValue date, final int wkday, final String hour, final String notes) {
        ContentValues resultVar = new ContentValues();
        DateUtil.toWeekStart(date).writeToValuesKeyed(resultVar, "Week");
        date.writeToValues(resultVar);
        resultVar.put("DayOfWeek", wkday);
        resultVar.put("Hour", hour);
        resultVar.put(SS_Notes, notes);
        return resultVar;
    }

    public Cursor queryFavoriteCongregations() {
        final String selection = "," + "Favorite";
        return queryNameGroups("congregation", R.string.com_all, R.string.loc_congregation_local, R.string.loc_congregation_new, selection, ",null");
    }

    public boolean updateFamilyLink(final long studentId, final long otherStudentId, boolean partial) {
        StringBuilder whereFamily = new StringBuilder();
        whereFamily.append("((")
            .append(SS_idStudent).append("=? AND ").append(SS_idFamily).append("=?) ")
            .append(" OR (").append(SS_idStudent).append("=? AND ").append(SS_idFamily).append("=?")
            .append(STR_QUERY_FAMILY_3);

        List <String> typedArgs = new ArrayList <> ();
        typedArgs.add(String.valueOf(studentId));
        typedArgs.add(String.valueOf(otherStudentId));
        typedArgs.add(String.valueOf(otherStudentId));
        typedArgs.add(String.valueOf(studentId));
        if (partial) {
            StringBuilder whereDeletion = new StringBuilder(whereFamily);
            whereDeletion.append(" AND ").append("operation").append(" = ? ");
            List <String> appLocalArgs = duplicateList(typedArgs);
            appLocalArgs.add(String.valueOf(1));

            deleteWhereList(TABLE_family, whereDeletion.toString(), appLocalArgs);

            ContentValues link = new ContentValues();
            link.put("operation", 2);
            updateWhereValues(TABLE_family, link, whereFamily.toString(), typedArgs.toArray(new String [0]));
            return true;
        } else {
            return deleteWhereList(TABLE_family, whereFamily.toString(), typedArgs);
        }
    }

    public ContentValues buildTalkValues(final int number, final String title, final int disabled, final String notes) {
        ContentValues resultVar = new ContentValues();
        resultVar.put("Number", number);
        resultVar.put("Title", title);
        resultVar.put("Disabled", disabled);
        resultVar.put(SS_Notes, notes);
        return resultVar;
    }

    public Cursor queryCongregationList() {
        final String selection = "," + "Favorite";
        return queryGroupsWithNames("congregation", R.string.com_all, R.string.loc_congregation_local, R.string.loc_congregation_new, selection, ",null");
    }

    public ContentValues buildTalkValuesWithGroup(final int number, final String title, final long id_Group, final int disabled, String notes) {
        ContentValues resultVar = buildTalkValues(number, title, disabled, notes);
        if (id_Group == 0) {
            resultVar.putNull("idGroup");
        } else {
            resultVar.put("idGroup", id_Group);
        }
        return resultVar;
    }

    public Cursor queryCurrentSchedule() {
        return queryFavoriteStudents(context, database, null);
    }

    public void linkFamilyMembers(final long id, final String idList, final boolean approved) {
        ContentValues modifReset = new ContentValues();
        modifReset.putNull("operation");
        updateWhereValues(TABLE_family, modifReset,
            "operation" + " = ? "
                + " AND (("
                + SS_idFamily + " = ? AND " + SS_idStudent + " IN (" + idList + "))"
                + "  OR (" + SS_idStudent + " = ? AND " + SS_idFamily + " IN (" + idList + ")))",
            approved ? String.valueOf(2) : String.valueOf(1), String.valueOf(id), String.valueOf(id));

        StringBuilder sql = new StringBuilder();
        sql.append(" INSERT INTO ").append(TABLE_family)
            .append(" (").append(SS_idStudent).append(",").append(SS_idFamily);
        if (approved) {
            sql.append(",").append("operation");
        }
        sql.append(")");
        sql.append(" Select ").append(id).append(",").append(SS__id);
        if (approved) {
            sql.append(",").append(1);
        }
        sql.append(" From ").append(TABLE_students).append(" Where ").append(SS__id).append(" IN (").append(idList).append(")")
            .append("   And ").append(SS__id).append(" NOT IN (")
            .append(" Select ").append(SS_idFamily).append(" From ").append(TABLE_family).append(" Where ").append(SS_idStudent).append(" = ? ")
            .append("   And ").append(SS_idFamily).append(" IN (").append(idList).append("))")
            .append("   And ").append(SS__id).append(" NOT IN (")
            .append(" Select ").append(SS_idStudent).append(" From ").append(TABLE_family).append(" Where ").append(SS_idFamily).append(" = ? ")
            .append("   And ").append(SS_idStudent).append(" IN (").append(idList).append("))");

        final String [] typedArgs = {
            String.valueOf(id),
            String.valueOf(id)
        };
        execSql(sql.toString(), typedArgs);
    }

    @Override
    public void onDataReset() {
        GeneralPreference.scheduleNotificationReminder(context);
    }

    public ContentValues buildStudentValues(String firstname, String lastname, String idContact, String thumbnailUri, int approved, int symposium, int visitor, int disabled, int rating, String studentTalks, String talksList, long congregationId, int servant, int elder, int pioneer, int fav, String phone, String email, String notes) {
        final ContentValues values = new ContentValues();
        values.put("FirstName", trimOrNull(firstname));
        values.put("LastName", trimOrNull(lastname));
        values.put("IdContact", idContact);
        values.put("thumbnailUri", thumbnailUri);
        values.put("Approved", approved);
        values.put("Disabled", disabled);
        values.put("Frequency", 100);

        // congregationId 0 means a local student. idCongregation is NULL, and Symposium is kept
        // only when servant is 1. When servant and elder are both 0, Approved is reset to NULL,
        // overriding approved.
        if (congregationId == 0) {
            values.putNull(SS_idCongregation);
            if (servant == 1) {
                values.put("Symposium", symposium);
            } else {
                values.put("Symposium", 0);
            }
            if (servant == 0 && elder == 0) {
                values.putNull("Approved");
                values.putNull("Visiting");
            } else {
                values.put("Visiting", visitor);
            }
        } else {
            // For another congregation, Symposium is 0 and Visiting is NULL. Approved is forced to
            // 0 only when servant and elder are both 0; otherwise approved stays.
            values.put(SS_idCongregation, congregationId);
            values.put("Symposium", 0);
            values.putNull("Visiting");
            if (servant == 0 && elder == 0) {
                values.put("Approved", 0);
            }
        }
        if (rating > 0 && rating <= 10) {
            values.put("Rating", rating);

        } else {
            values.putNull("Rating");
        }

        if (!StringUtils.equalsNullSafe(studentTalks, talksList)) {
            values.put("ListTalks", trimOrNull(studentTalks));
        }
        values.put("Status", statusFor(servant, elder));
        values.put("Pioneer", pioneer);
        values.put("Favorite", fav);
        values.put("PhoneMobile", trimOrNull(phone));
        values.put("Email", trimOrNull(email));
        values.put(SS_Notes, trimOrNull(notes));

        return values;
    }


    @Override
    public boolean isSecured() {
        return hasUnlinkedContacts(context, database, TABLE_students);
    }



    public static final String TABLE_STUDENTS = "students";
    public static final String STUDENTS_ID = "_id";
    private static final String STUDENTS_FIRST_NAME = "FirstName";
    private static final String STUDENTS_LAST_NAME = "LastName";
    public static final String STUDENTS_ID_CONTACT = "IdContact";
    private static final String STUDENTS_DISABLED = "Disabled";
    public static final String STUDENTS_THUMBNAIL_URI = "thumbnailUri";
    private static final String STUDENTS_MALE = "SexMF";
    private static final String STUDENTS_BIBLE_READING = "BibleReading";
    private static final String STUDENTS_INITIAL_CALL = "InitialCall";
    private static final String STUDENTS_RETURN_VISITS = "ReturnVisits";
    private static final String STUDENTS_BIBLE_STUDY = "BibleStudy";
    private static final String STUDENTS_ASSISTANT = "Assistant";
    private static final String STUDENTS_FREQUENCY = "Frequency";
    private static final String STUDENTS_STATUS = "Status";
    private static final String STUDENTS_PIONEER = "Pioneer";
    private static final String STUDENTS_APPROVED = "Approved";
    private static final String STUDENTS_FAVORITE = "Favorite";
    private static final String STUDENTS_BIRTH = "Birth";
    private static final String STUDENTS_BAPT = "Bapt";
    private static final String STUDENTS_PHONE_MOBILE = "PhoneMobile";
    private static final String STUDENTS_EMAIL = "Email";
    private static final String STUDENTS_NOTES = "Notes";
    private static final String STUDENTS_ID_CONGREGATION = "idCongregation";
    private static final String STUDENTS_LIVING = "Living";
    private static final String STUDENTS_READER_W = "ReaderW";
    private static final String STUDENTS_TALK = "Talk";
    private static final String STUDENTS_READER_BS = "ReaderBS";
    private static final String STUDENTS_PRAYERS = "Prayers";
    private static final String STUDENTS_CHAIRMAN_LAMM = "ChairmanLAMM";
    private static final String STUDENTS_TREASURES = "Treasures";
    private static final String STUDENTS_GEMS = "Gems";
    private static final String STUDENTS_COUNSELOR = "Counselor";
    private static final String STUDENTS_CONGREGATION_BS = "CongregationBS";
    private static final String STUDENTS_CHAIRMAN = "Chairman";
    private static final String STUDENTS_PRAYERS_FREQUENCY = "PrayersFrequency";
    private static final String STUDENTS_CHAIRMAN_LAMM_FREQUENCY = "ChairmanLAMMFrequency";
    private static final String STUDENTS_TREASURES_FREQUENCY = "TreasuresFrequency";
    private static final String STUDENTS_GEMS_FREQUENCY = "GemsFrequency";
    private static final String STUDENTS_COUNSELOR_FREQUENCY = "CounselorFrequency";
    private static final String STUDENTS_LIVING_FREQUENCY = "LivingFrequency";
    private static final String STUDENTS_CONGREGATION_BS_FREQUENCY = "CongregationBSFrequency";
    private static final String STUDENTS_READER_BS_FREQUENCY = "ReaderBSFrequency";
    private static final String STUDENTS_CHAIRMAN_FREQUENCY = "ChairmanFrequency";
    private static final String STUDENTS_READER_W_FREQUENCY = "ReaderWFrequency";

    private static final String TABLE_FAMILY = "family";
    private static final String FAMILY_ID = "_id";
    private static final String FAMILY_ID_STUDENT = "idStudent";
    private static final String FAMILY_ID_FAMILY = "idFamily";
    private static final String FAMILY_OPERATION = "operation";

    private static final String WEEKS_START = "Week";
    private static final String WEEKS_WEEK_TYPE = "WeekType";
    private static final String WEEKS_NOTES = "Notes";

    public static final String TABLE_ASSIGNMENTS = "assignments";
    private static final String ASSIGNMENTS_ID = "_id";
    private static final String ASSIGNMENTS_WEEK = "Week";
    private static final String ASSIGNMENTS_ID_STUDENT = "idStudent";
    private static final String ASSIGNMENTS_ID_ASSISTANT = "idAssistant";
    private static final String ASSIGNMENTS_ASSIGNMENT = "Assignment";
    private static final String ASSIGNMENTS_CLASS_NUMBER = "Number";
    private static final String ASSIGNMENTS_STUDY_POINT = "StudyPoint";
    private static final String ASSIGNMENTS_OTHER_TEXT = "OtherTxt";
    private static final String ASSIGNMENTS_VIDEO = "Video";
    public static final String ASSIGNMENTS_ABSENT = "Absent";
    private static final String ASSIGNMENTS_HALL = "Hall";
    private static final String ASSIGNMENTS_NOTES = "Notes";

    public static final String TABLE_INVITATIONS = "invitations";
    private static final String INVITATIONS_ID = "_id";
    private static final String INVITATIONS_ID_STUDENT = "idStudent";
    private static final String INVITATIONS_STUDENT_NAME = "StudentName";
    private static final String INVITATIONS_ID_TALK = "idTalk";
    private static final String INVITATIONS_TITLE = "Title";
    private static final String INVITATIONS_CONFIRMED = "Confirmed";
    private static final String INVITATIONS_PRAYER = "Prayer";
    private static final String INVITATIONS_SONG = "Song";
    private static final String INVITATIONS_ID_SYMPOSIUM = "idSymposium";
    private static final String INVITATIONS_ID_CONGREGATION = "idCongregation";
    private static final String INVITATIONS_NOTES = "Notes";

    private static final String TABLE_INVITATIONS_DATES = "invitations_dates";
    private static final String INVITATIONS_DATES_WEEK = "Week";
    private static final String INVITATIONS_DATES_ID_INVITATION = "idInvitation";

    private static final String TABLE_INVITATIONS_TALKS = "invitations_talks";
    private static final String INVITATIONS_TALKS_ID_INVITATION = "idInvitation";
    private static final String INVITATIONS_TALKS_ID_TALK = "idTalk";

    public static final String TABLE_MEETINGTIMES = "meetingtimes";
    private static final String MEETINGTIMES_ID_CHAIRMAN = "idChairman";
    private static final String MEETINGTIMES_ID_READER = "idReader";
    private static final String MEETINGTIMES_ID_PRAYER_C = "idPrayerC";

    public static final String TABLE_PUBLIC_TALKS = "publictalks";
    private static final String PUBLIC_TALKS_ID = "_id";
    private static final String PUBLIC_TALKS_NUMBER = "Number";

    @Override
    public boolean canDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return true;
    }

    @Override
    public void onCreateSchema(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onOpened() {
        refreshDynamicShortcuts(context, database);
    }

    @Override
    public boolean reopen() {
        if (hasStudents(context, database)) {
            refreshDynamicShortcuts(context, database);
            return true;
        }
        return false;
    }

//--------------------------------------------------------------------------
//                                   Values
//--------------------------------------------------------------------------

    public ContentValues buildInvitationValues(long talkID, String talkName, long idStudent, String student, long idSymposium, int confirmed,
                                               int prayer, int song, long idCongregation) {
        ContentValues values = new ContentValues();
        if (idStudent == 0) {
            values.putNull(INVITATIONS_ID_STUDENT);
            values.put(INVITATIONS_STUDENT_NAME, trimOrNull(student));
        } else {
            values.put(INVITATIONS_ID_STUDENT, idStudent);
            values.putNull(INVITATIONS_STUDENT_NAME);
        }
        if (idSymposium == 0) {
            values.putNull(INVITATIONS_ID_SYMPOSIUM);
        } else {
            values.put(INVITATIONS_ID_SYMPOSIUM, idSymposium);
        }
        if (talkID == 0) {
            values.putNull(INVITATIONS_ID_TALK);
            values.put(INVITATIONS_TITLE, talkName);
        } else {
            values.put(INVITATIONS_ID_TALK, talkID);
            values.putNull(INVITATIONS_TITLE);
        }
        values.put(INVITATIONS_CONFIRMED, confirmed);
        values.put(INVITATIONS_PRAYER, prayer);
        if (song == 0) {
            values.putNull(INVITATIONS_SONG);
        } else {
            values.put(INVITATIONS_SONG, song);
        }
        if (idCongregation == 0) {
            values.putNull(INVITATIONS_ID_CONGREGATION);
        } else {
            values.put(INVITATIONS_ID_CONGREGATION, idCongregation);
        }
        return values;
    }

    public ContentValues buildTalkInvitationValues(DateUtil.DateValue currentWeek, long talkID, String talkName, long idStudent, String student,
                                                   long idSymposium, int confirmed, int prayer, long idChairman, int song, long idCongregation,
                                                   long idReader, long idPrayerC, String notes) {
        ContentValues values = buildInvitationValues(talkID, talkName, idStudent, student, idSymposium, confirmed, prayer, song, idCongregation);
        currentWeek.writeToValues(values);
        DateUtil.DateValue week = DateUtil.toWeekStart(currentWeek);
        week.writeToValuesKeyed(values, WEEKS_START);
        if (prayer == 1 || idPrayerC == 0) {
            values.putNull(MEETINGTIMES_ID_PRAYER_C);
        } else {
            values.put(MEETINGTIMES_ID_PRAYER_C, idPrayerC);
        }
        if (idChairman == 0) {
            values.putNull(MEETINGTIMES_ID_CHAIRMAN);
        } else {
            values.put(MEETINGTIMES_ID_CHAIRMAN, idChairman);
        }
        if (idReader == 0) {
            values.putNull(MEETINGTIMES_ID_READER);
        } else {
            values.put(MEETINGTIMES_ID_READER, idReader);
        }
        values.put(INVITATIONS_NOTES, trimOrNull(notes));
        return values;
    }

    public ContentValues buildPersonValues(
            String firstName, String lastName, String idContact, String thumbnailUri,
            boolean male, Integer disabled, int bibleReading, int assistant, int initialCall, int returnVisits, int bibleStudy, int talk, int frequency,
            int prayers, int chairmanLAMM, int treasures, int gems, int counselor, int living, int congregationBS, int readerBS, int chairman, int readerW,
            int prayersFrequency, int chairmanLAMMFrequency, int treasuresFrequency, int gemsFrequency, int counselorFrequency, int livingFrequency,
            int congregationBSFrequency, int readerBSFrequency, int chairmanFrequency, int readerWFrequency,
            int status, DateUtil.DateValue birth, DateUtil.DateValue baptism, int pioneer, int favorite,
            String phoneMobile, String eMail, String notes) {
        ContentValues values = new ContentValues();
        values.put(STUDENTS_FIRST_NAME, trimOrNull(firstName));
        values.put(STUDENTS_LAST_NAME, trimOrNull(lastName));
        values.put(STUDENTS_ID_CONTACT, idContact);
        values.put(STUDENTS_THUMBNAIL_URI, thumbnailUri);
        if (male) {
            values.put(STUDENTS_MALE, 1);
            values.put(STUDENTS_BIBLE_READING, bibleReading);
            values.put(STUDENTS_TALK, talk);
            values.put(STUDENTS_PRAYERS, prayers);
            values.put(STUDENTS_CHAIRMAN_LAMM, chairmanLAMM);
            values.put(STUDENTS_TREASURES, treasures);
            values.put(STUDENTS_GEMS, gems);
            values.put(STUDENTS_COUNSELOR, counselor);
            values.put(STUDENTS_LIVING, living);
            values.put(STUDENTS_CONGREGATION_BS, congregationBS);
            values.put(STUDENTS_READER_BS, readerBS);
            values.put(STUDENTS_CHAIRMAN, chairman);
            values.put(STUDENTS_READER_W, readerW);
            values.put(STUDENTS_PRAYERS_FREQUENCY, prayersFrequency);
            values.put(STUDENTS_CHAIRMAN_LAMM_FREQUENCY, chairmanLAMMFrequency);
            values.put(STUDENTS_TREASURES_FREQUENCY, treasuresFrequency);
            values.put(STUDENTS_GEMS_FREQUENCY, gemsFrequency);
            values.put(STUDENTS_COUNSELOR_FREQUENCY, counselorFrequency);
            values.put(STUDENTS_LIVING_FREQUENCY, livingFrequency);
            values.put(STUDENTS_CONGREGATION_BS_FREQUENCY, congregationBSFrequency);
            values.put(STUDENTS_READER_BS_FREQUENCY, readerBSFrequency);
            values.put(STUDENTS_CHAIRMAN_FREQUENCY, chairmanFrequency);
            values.put(STUDENTS_READER_W_FREQUENCY, readerWFrequency);
        } else {
            values.put(STUDENTS_MALE, 0);
            values.putNull(STUDENTS_BIBLE_READING);
            values.putNull(STUDENTS_TALK);
            values.putNull(STUDENTS_PRAYERS);
            values.putNull(STUDENTS_CHAIRMAN_LAMM);
            values.putNull(STUDENTS_TREASURES);
            values.putNull(STUDENTS_GEMS);
            values.putNull(STUDENTS_COUNSELOR);
            values.putNull(STUDENTS_LIVING);
            values.putNull(STUDENTS_CONGREGATION_BS);
            values.putNull(STUDENTS_READER_BS);
            values.putNull(STUDENTS_CHAIRMAN);
            values.putNull(STUDENTS_READER_W);
            values.putNull(STUDENTS_PRAYERS_FREQUENCY);
            values.putNull(STUDENTS_CHAIRMAN_LAMM_FREQUENCY);
            values.putNull(STUDENTS_TREASURES_FREQUENCY);
            values.putNull(STUDENTS_GEMS_FREQUENCY);
            values.putNull(STUDENTS_COUNSELOR_FREQUENCY);
            values.putNull(STUDENTS_LIVING_FREQUENCY);
            values.putNull(STUDENTS_CONGREGATION_BS_FREQUENCY);
            values.putNull(STUDENTS_READER_BS_FREQUENCY);
            values.putNull(STUDENTS_CHAIRMAN_FREQUENCY);
            values.putNull(STUDENTS_READER_W_FREQUENCY);
        }
        values.put(STUDENTS_DISABLED, disabled);
        values.put(STUDENTS_INITIAL_CALL, initialCall);
        values.put(STUDENTS_RETURN_VISITS, returnVisits);
        values.put(STUDENTS_BIBLE_STUDY, bibleStudy);
        values.put(STUDENTS_ASSISTANT, assistant);
        values.put(STUDENTS_FREQUENCY, frequency < 0 ? 100 : frequency);
        values.put(STUDENTS_STATUS, status);

        if (status < 2) {
            values.putNull(STUDENTS_PIONEER);
        } else {
            values.put(STUDENTS_PIONEER, pioneer);
        }
        if (status < 3) {
            values.putNull(STUDENTS_APPROVED);
        }
        values.put(STUDENTS_FAVORITE, favorite);

        birth.writeToValuesKeyed(values, STUDENTS_BIRTH);
        baptism.writeToValuesKeyed(values, STUDENTS_BAPT);
        values.put(STUDENTS_PHONE_MOBILE, trimOrNull(phoneMobile));
        values.put(STUDENTS_EMAIL, trimOrNull(eMail));
        values.put(STUDENTS_NOTES, trimOrNull(notes));
        return values;
    }

    public ContentValues buildPersonValuesSimple(
            String firstName, String lastName, String idContact, String thumbnailUri,
            boolean male, Integer disabled, int bibleReading, int assistant, int initialCall, int returnVisits, int bibleStudy, int talk,
            int frequency, int status, DateUtil.DateValue birth, DateUtil.DateValue baptism, int pioneer, int favorite,
            String phoneMobile, String eMail, String notes) {
        return buildPersonValues(firstName, lastName, idContact, thumbnailUri, male, disabled, bibleReading, assistant, initialCall, returnVisits, bibleStudy,
                talk, frequency, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, status, birth, baptism, pioneer, favorite, phoneMobile, eMail, notes);
    }

    public ContentValues buildAssignmentValues(long student, long assistant, DateUtil.DateValue date, String studyPoint, String number,
                                               int absent, int assignment, String otherText, int video, int hall, String notes) {
        ContentValues values = new ContentValues();
        if (student == 0) {
            values.putNull(ASSIGNMENTS_ID_STUDENT);
        } else {
            values.put(ASSIGNMENTS_ID_STUDENT, student);
        }
        if (assistant == 0) {
            values.putNull(ASSIGNMENTS_ID_ASSISTANT);
        } else {
            values.put(ASSIGNMENTS_ID_ASSISTANT, assistant);
        }
        date.writeToValues(values);
        DateUtil.toWeekStart(date).writeToValuesKeyed(values, WEEKS_START);
        values.put(ASSIGNMENTS_ABSENT, absent);
        int sp = AppUtils.parseInt(studyPoint);
        if (sp == 0) {
            values.putNull(ASSIGNMENTS_STUDY_POINT);
        } else {
            values.put(ASSIGNMENTS_STUDY_POINT, sp);
        }
        int classNumber = AppUtils.parseInt(number);
        if (classNumber == 0) {
            values.putNull(ASSIGNMENTS_CLASS_NUMBER);
        } else {
            values.put(ASSIGNMENTS_CLASS_NUMBER, classNumber);
        }
        values.put(ASSIGNMENTS_ASSIGNMENT, assignment);
        if (StringUtils.isEmpty(otherText)) {
            values.putNull(ASSIGNMENTS_OTHER_TEXT);
        } else {
            values.put(ASSIGNMENTS_OTHER_TEXT, otherText);
        }
        values.put(ASSIGNMENTS_VIDEO, video);
        values.put(ASSIGNMENTS_HALL, hall);
        values.put(ASSIGNMENTS_NOTES, trimOrNull(notes));
        return values;
    }

    public ContentValues buildWeekTypeValues(DateUtil.DateValue date, int weekType, String notes) {
        ContentValues values = new ContentValues();
        DateUtil.toWeekStart(date).writeToValuesKeyed(values, WEEKS_START);
        date.writeToValues(values);
        values.put(WEEKS_WEEK_TYPE, weekType);
        values.put(WEEKS_NOTES, notes);
        return values;
    }

//--------------------------------------------------------------------------
//                                  Queries
//--------------------------------------------------------------------------

    public Cursor getStudentAssignments(long studentId) {
        return queryInvitations(ASSIGNMENTS_ID_STUDENT.concat("=?"), new String[]{String.valueOf(studentId)});
    }

    public Cursor getInvitationDates(DateUtil.DateValue date) {
        return queryInvitations(dateMatchSql(TABLE_INVITATIONS_DATES, INVITATIONS_DATES_WEEK).toString(), dateKeyYmdArgs(date));
    }

    public Cursor getInvitationCursor(long id) {
        ColumnList columns = new ColumnList(TABLE_INVITATIONS);
        columns.addColumn(INVITATIONS_ID);
        columns.addColumnAs(TABLE_STUDENTS, STUDENTS_ID, INVITATIONS_ID_STUDENT);
        columns.addExpression(getLocalFullName(), INVITATIONS_STUDENT_NAME);
        columns.addColumnAs(TABLE_STUDENTS, STUDENTS_ID_CONGREGATION, INVITATIONS_ID_CONGREGATION);
        columns.addDateColumnsFor(TABLE_INVITATIONS_DATES, INVITATIONS_DATES_WEEK);
        String sql = " SELECT " + columns.toString() + " FROM " + TABLE_INVITATIONS +
                buildJoinInner(TABLE_INVITATIONS, TABLE_STUDENTS, INVITATIONS_ID_STUDENT, STUDENTS_ID) +
                buildJoinLeft(TABLE_INVITATIONS, TABLE_INVITATIONS_DATES, INVITATIONS_ID, INVITATIONS_DATES_ID_INVITATION) +
                " WHERE " + TABLE_INVITATIONS + "." + INVITATIONS_ID + " = ? " +
                " ORDER BY " + buildOrderClause(TABLE_INVITATIONS_DATES, INVITATIONS_DATES_WEEK, true);
        return rawQuery(sql, new String[]{String.valueOf(id)});
    }

    public Cursor getInvitationTalkIds(long id) {
        String sql = " SELECT " + TABLE_INVITATIONS_TALKS + "." + INVITATIONS_TALKS_ID_TALK +
                " FROM " + TABLE_INVITATIONS +
                buildJoinInner(TABLE_INVITATIONS, TABLE_INVITATIONS_TALKS, INVITATIONS_ID, INVITATIONS_TALKS_ID_INVITATION) +
                " WHERE " + TABLE_INVITATIONS + "." + INVITATIONS_ID + " = ? ";
        return rawQuery(sql, new String[]{String.valueOf(id)});
    }

    public Cursor getAllMeetingTimes() {
        return queryTable(TABLE_MEETINGTIMES, meetingTimesColumns().toArray(), null, null, null, null,
                buildOrderClause(TABLE_MEETINGTIMES, "", false));
    }

    public Cursor getMeetingTimesCursor(DateUtil.DateValue startDate) {
        StringBuilder where = beforeOrEqualSql(TABLE_MEETINGTIMES);
        String[] args = dateKeyArgs(DateUtil.toWeekStart(startDate));
        return queryFirstRow(TABLE_MEETINGTIMES, meetingTimesColumns().toArray(), where.toString(), args,
                dateOrderBy(TABLE_MEETINGTIMES, "", false), "1");
    }

    // Runs the query only to check that the given number list is valid SQL.
    public boolean publicTalkExists(String list) {
        try {
            Cursor cursor = queryTableDistinct(false, TABLE_PUBLIC_TALKS, new String[]{PUBLIC_TALKS_ID},
                    PUBLIC_TALKS_NUMBER.concat(" IN (").concat(list).concat(")"), null, null, null, null, "0");
            if (cursor != null) {
                cursor.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getStudentGender(long studentId) {
        return updateIntById(TABLE_STUDENTS, STUDENTS_MALE, studentId, -1);
    }

    public long getStudentCongregationId(long studentID) {
        return readLongById(TABLE_STUDENTS, STUDENTS_ID_CONGREGATION, studentID);
    }

    public boolean isLinkedToFamily(long studentId) {
        StringBuilder where = new StringBuilder();
        where.append(" Not ").append(FAMILY_OPERATION).append(" Is Null ")
                .append(" AND (").append(FAMILY_ID_FAMILY).append(" = ? OR ").append(FAMILY_ID_STUDENT).append(" = ?) ");
        String[] args = {String.valueOf(studentId), String.valueOf(studentId)};
        return readLongWhere(TABLE_FAMILY, FAMILY_ID, where.toString(), args) != 0;
    }

//--------------------------------------------------------------------------

    public void saveAssignment(DateUtil.DateValue week, WeekFragment.Assignment assignment, int hall) {
        DateUtil.DateValue weekStart = DateUtil.toWeekStart(week);
        StringBuilder where = new StringBuilder();
        where.append(dateMatchSql(TABLE_ASSIGNMENTS, ASSIGNMENTS_WEEK));
        where.append(" AND ").append(ASSIGNMENTS_ASSIGNMENT).append("=? ");
        where.append(" AND ").append(ASSIGNMENTS_HALL).append("=? ");
        where.append(" AND ").append(ASSIGNMENTS_VIDEO).append("=? ");

        List<String> queryArgsList = new ArrayList<>();
        addAll(queryArgsList, dateKeyYmdArgs(weekStart));
        queryArgsList.add(String.valueOf(assignment.assignmentType));
        queryArgsList.add(String.valueOf(hall));
        queryArgsList.add(AppUtils.booleanToString(assignment.video));

        // From 2019 on, the study point also tells assignments apart
        if (weekStart.year >= 2019) {
            int studyPoint = assignment.studyPoint;
            where.append(" AND ").append(ASSIGNMENTS_STUDY_POINT);
            if (studyPoint == 0) {
                where.append(" Is Null ");
            } else {
                where.append("=? ");
                queryArgsList.add(String.valueOf(assignment.studyPoint));
            }
        }

        long item = readLongWhereIn(TABLE_ASSIGNMENTS, ASSIGNMENTS_ID, where.toString(), queryArgsList, 0);
        if (item == 0) {
            ContentValues values = new ContentValues();
            week.writeToValues(values);
            weekStart.writeToValuesKeyed(values, WEEKS_START);
            if (assignment.studyPoint != 0) {
                values.put(ASSIGNMENTS_STUDY_POINT, assignment.studyPoint);
            }
            if (assignment.number != 0) {
                values.put(ASSIGNMENTS_CLASS_NUMBER, assignment.number);
            }
            values.put(ASSIGNMENTS_ASSIGNMENT, assignment.assignmentType);
            if (StringUtils.isEmpty(assignment.otherText)) {
                values.putNull(ASSIGNMENTS_OTHER_TEXT);
            } else {
                values.put(ASSIGNMENTS_OTHER_TEXT, assignment.otherText);
            }
            values.put(ASSIGNMENTS_VIDEO, assignment.video);
            values.put(ASSIGNMENTS_HALL, hall);
            insertValues(TABLE_ASSIGNMENTS, values);
        }
    }

    public Long findPublicTalkId(int talkNumber) {
        return readLongWhere(TABLE_PUBLIC_TALKS, PUBLIC_TALKS_ID, PUBLIC_TALKS_NUMBER.concat("=?"), new String[]{String.valueOf(talkNumber)});
    }

    public Long findStudentId(String studentName, String name) {
        if (StringUtils.isEmpty(studentName)) {
            return 0L;
        }
        String sql = getLocalFullName() + "=? AND " + name + "=?";
        List<String> args = new ArrayList<>();
        args.add(studentName);
        args.add("1");
        return readLongWhereIn(TABLE_STUDENTS, STUDENTS_ID, sql, args, 0L);
    }



    // Schema migration step for the given database version
    @Override
    public void onUpgradeVersion(SQLiteDatabase database, int version) {
        ContentValues values;
        switch (version) {
            case 2:
                database.execSQL("Update assignments Set Video=0  Where Video Is Null");
                return;
            case 3:
                addTextColumn(database, "specialweeks", "Notes");
                return;
            case 5: {
                String columns = "idStudent,idAssistant,DayWeek,MonthWeek,YearWeek,Day,Month,Year,StudyPoint,Assignment,OtherTxt,Hall,Absent,Video,Notes";
                recreateTable(database, "assignments", columns, columns,
                        "(_id integer primary key autoincrement, idStudent integer,idAssistant integer,DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,StudyPoint int,Assignment int,OtherTxt text,Hall int,Absent int,Video int,Notes text,idSpecialEvent integer,FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, FOREIGN KEY(idAssistant) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idSpecialEvent) REFERENCES specialweeks(_id) ON DELETE CASCADE) ");
                return;
            }
            case 7:
                database.execSQL("create table publictalks_subjects(_id integer primary key autoincrement, Name text not null collate nocase)");
                database.execSQL("create table publictalks(_id integer primary key autoincrement, Number int,Title text collate nocase,idGroup integer, Disabled int,Notes text, FOREIGN KEY(idGroup) REFERENCES publictalks_subjects(_id) ON DELETE SET NULL) ");
                return;
            case 11:
                database.execSQL("create table congregation(_id integer primary key autoincrement, Name text not null collate nocase)");
                return;
            case 14: {
                String columns = "FirstName, LastName, SexMF, thumbnailUri, IdContact, Disabled, BibleReading, InitialCall, ReturnVisits, BibleStudy, Talk, Assistant, Frequency, Status , DayBirth, MonthBirth, YearBirth, DayBapt, MonthBapt, YearBapt, Pioneer, Favorite, PhoneMobile, Email, Notes";
                recreateTable(database, "students", columns, columns,
                        "(_id integer primary key autoincrement, FirstName text not null collate nocase,LastName text collate nocase,SexMF int,thumbnailUri text,IdContact text,Disabled int,BibleReading int,InitialCall int,ReturnVisits int,BibleStudy int,Talk int,Assistant int,Frequency int,Status int,DayBirth int,MonthBirth int,YearBirth int,DayBapt int,MonthBapt int,YearBapt int,Pioneer int,Favorite int,idCongregation integer,Rating int,PhoneMobile text, Email text, Notes text, FOREIGN KEY(idCongregation) REFERENCES congregation(_id) ON DELETE SET NULL) ");
                return;
            }
            case 16:
                addIntColumn(database, "students", "Approved");
                return;
            case 17:
                database.execSQL("create table publictalks_speakers(_id integer primary key autoincrement, idTalk integer,idStudent integer, FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE) ");
                return;
            case 18:
                values = new ContentValues();
                values.put("Approved", Integer.valueOf(0));
                database.update("students", values, null, null);
                return;
            case 19:
                addTextColumn(database, "students", "ListTalks");
                return;
            case 20:
                values = new ContentValues();
                values.putNull("idCongregation");
                database.update("students", values, null, null);
                return;
            case 21:
                database.execSQL("create table publictalks_assignments(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,idTalk integer,idStudent integer, idChairman integer, Song int,Notes text,idSpecialEvent integer,FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");
                return;
            case 22:
                addIntColumn(database, "publictalks_assignments", "Confimed");
                return;
            case 24:
                addIntColumn(database, "students", "Chairman");
                return;
            case 25:
                values = new ContentValues();
                values.put("Chairman", Integer.valueOf(0));
                database.update("students", values, null, null);
                return;
            case 26:
                addIntColumn(database, "publictalks_assignments", "idSymposium");
                addColumn(database, "publictalks_assignments", "Title", "text collate nocase");
                return;
            case 27:
                addIntColumn(database, "students", "Symposium");
                return;
            case 28:
                addColumn(database, "publictalks_assignments", "StudentName", "text collate nocase");
                return;
            case 29:
                addIntColumn(database, "congregation", "Favorite");
                values = new ContentValues();
                values.put("Favorite", Integer.valueOf(1));
                database.update("congregation", values, null, null);
                return;
            case 31:
                database.execSQL("create table invitations(_id integer primary key autoincrement, idStudent integer, Day int,Month int,Year int,Hour text, FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE) ");
                database.execSQL("create table invitations_dates(_id integer primary key autoincrement, idInvitation integer,DayWeek int,MonthWeek int,YearWeek int,FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
                database.execSQL("create table invitations_talks(_id integer primary key autoincrement, idInvitation integer,idTalk integer,FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE, FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
                return;
            case 32:
                database.execSQL("create table meetingtimes(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int, DayOfWeek int, Hour text, Notes text)");
                return;
            case 34:
                // Creates the invitation tables only if an earlier step did not
                if (!hasTable(database, "invitations")) {
                    database.execSQL("create table invitations(_id integer primary key autoincrement, idStudent integer, Day int,Month int,Year int,Hour text, FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE) ");
                    database.execSQL("create table invitations_dates(_id integer primary key autoincrement, idInvitation integer,DayWeek int,MonthWeek int,YearWeek int,FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
                    database.execSQL("create table invitations_talks(_id integer primary key autoincrement, idInvitation integer,idTalk integer,FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE, FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
                    migrateToInvitations(database);
                }
                return;
            case 35:
                migrateListTalks(database);
                return;
            case 36:
                values = new ContentValues();
                values.putNull("Approved");
                database.update("students", values,
                        "idCongregation".concat(" Is Null AND Not ").concat("Status").concat(" IN (3,4)"), null);
                return;
            case 38:
                migrateVersion38(database);
                return;
            case 39:
                addIntColumn(database, "publictalks_assignments", "idCongregation");
                return;
            case 40:
                addIntColumn(database, "students", "Visiting");
                values = new ContentValues();
                values.put("Visiting", Integer.valueOf(1));
                database.update("students", values,
                        "idCongregation".concat(" Is Null AND ").concat("Status").concat("=? And ")
                                .concat("Approved").concat("=?"), new String[]{String.valueOf(4), "1"});
                return;
            case 41:
                addIntColumn(database, "assignments", "Number");
                return;
            case 43:
                ExportPreference.DeleteCurrentS89x4Excel(context);
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("prefExport89SepRow")
                        .remove("prefExport89Hall0Row").remove("prefExport89Hall1Row").remove("prefExport89Hall2Row")
                        .apply();
                return;
            case 44:
                refreshDynamicShortcuts(context, database);
                return;
            case 45:
                addIntColumn(database, "students", "Prayers");
                addIntColumn(database, "students", "PrayersFrequency");
                addIntColumn(database, "students", "ChairmanLAMM");
                addIntColumn(database, "students", "ChairmanLAMMFrequency");
                addIntColumn(database, "students", "Treasures");
                addIntColumn(database, "students", "TreasuresFrequency");
                addIntColumn(database, "students", "Gems");
                addIntColumn(database, "students", "GemsFrequency");
                addIntColumn(database, "students", "Living");
                addIntColumn(database, "students", "LivingFrequency");
                addIntColumn(database, "students", "CongregationBS");
                addIntColumn(database, "students", "CongregationBSFrequency");
                addIntColumn(database, "students", "ReaderBS");
                addIntColumn(database, "students", "ReaderBSFrequency");
                addIntColumn(database, "students", "ChairmanFrequency");
                addIntColumn(database, "students", "ReaderW");
                addIntColumn(database, "students", "ReaderWFrequency");
                return;
            case 46:
                values = new ContentValues();
                values.put("ChairmanFrequency", Integer.valueOf(100));
                database.update("students", values, "Chairman".concat(" =? "), new String[]{"1"});
                return;
            case 47:
                addIntColumn(database, "students", "Counselor");
                addIntColumn(database, "students", "CounselorFrequency");
                return;
            case 49:
                // Renames the misspelled column "Confimed" to "Confirmed"
                if (tableDefines(database, "publictalks_assignments", "Confimed")) {
                    String oldColumns = new StringBuilder()
                            .append("_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, idTalk, Title, idStudent, StudentName, idSymposium, idChairman, Song, idCongregation, Notes, idSpecialEvent")
                            .append(", Confimed").toString();
                    String newColumns = new StringBuilder()
                            .append("_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, idTalk, Title, idStudent, StudentName, idSymposium, idChairman, Song, idCongregation, Notes, idSpecialEvent")
                            .append(", Confirmed").toString();
                    recreateTable(database, "publictalks_assignments", oldColumns, newColumns,
                            "(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,idTalk integer,Title text collate nocase,idStudent integer, StudentName text collate nocase,idSymposium integer, Confirmed int,idChairman integer, Song int,idCongregation integer, idReader integer, idPrayerC integer, Prayer int,Notes text,idSpecialEvent integer,FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idReader) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");
                }
                return;
            case 50:
                values = new ContentValues();
                values.put("SexMF", Integer.valueOf(1));
                database.update("students", values, "SexMF".concat(" Is Null "), new String[0]);
                return;
            default:
                return;
        }
    }

    public Cursor queryMeetingTimes(DateUtil.DateValue dateValue) {
        StringBuilder selection = afterOrEqualSql("meetingtimes");
        String[] selectionArgs = dateKeyArgs(DateUtil.toWeekStart(dateValue));
        return queryFirstRow("meetingtimes", meetingTimesColumns().toArray(), selection.toString(), selectionArgs, dateOrderBy("meetingtimes", "", true), "");
    }

    public Long findTalkIdByTitle(String title) {
        long id;
        if (StringUtils.isEmpty(title)) {
            id = 0L;
        } else {
            List<String> selectionArgs = new ArrayList<>();
            selectionArgs.add(title);
            id = readLongWhereIn("publictalks", "_id", "Title" + "=?", selectionArgs, 0L);
        }
        return id;
    }

    public boolean updateCongregationField(long idCongregation, String name, int favorite) {
        return updateByIdValues("congregation", buildNameValues(name, favorite), idCongregation);
    }

    public long insertInvitation(ContentValues values, List<DateUtil.DateValue> weeksOfTalk, String talksIdList) {
        long idInvitation = insertValues("invitations", values);
        if (idInvitation != -1) {

            for (DateUtil.DateValue date : weeksOfTalk)
                insertInvitationDate(idInvitation, DateUtil.toWeekStart(date));

            if (!StringUtils.isEmpty(talksIdList)) {
                String sql = "INSERT INTO invitations_talks (idInvitation,idTalk) SELECT " + idInvitation
                        + ",_id FROM publictalks WHERE _id IN (" + talksIdList + ")";
                execSql(sql, null);
            }
        }

        return idInvitation;
    }

    public Cursor getTalkWithSubject(long id) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append(publicTalksColumns().toString());
        sql.append(", ").append("publictalks_subjects").append(".").append("Name");
        sql.append(" AS ").append("Subject");
        sql.append(" FROM ").append("publictalks");
        sql.append(buildJoinLeft("publictalks", "publictalks_subjects", "idGroup", "_id"));
        sql.append(" WHERE ").append("publictalks").append(".").append("_id").append("=?");
        return queryFirst(sql.toString(), new String[]{String.valueOf(id)});
    }

    public Long findActiveStudentId(String student) {
        long id;
        if (StringUtils.isEmpty(student)) {
            id = 0L;
        } else {
            StringBuilder selection = new StringBuilder().append(getLocalFullName()).append("=?").append(approvedClause());
            List<String> selectionArgs = new ArrayList<>();
            selectionArgs.add(student);
            selectionArgs.add("1");
            id = readLongWhereIn("students", "_id", selection.toString(), selectionArgs, 0L);
        }
        return id;
    }

    public boolean isStudentInCongregation(String name, long idCongregation) {
        return setFieldForIds("students", name, idCongregation, "idCongregation");
    }

    public Cursor getStudentTalks(String columns, long idStudent) {
        StringBuilder selection = new StringBuilder();
        selection.append("publictalks_speakers").append(".").append("idStudent").append(" = ? ");
        selection.append(" AND ").append("publictalks").append(".").append("Disabled").append(" = ? ");
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(idStudent));
        selectionArgs.add("0");
        return buildPublicTalkQuery(columns, selection.toString(), selectionArgs, 5, idStudent);
    }

    public Long findStudentIdByName(String name) {
        long id;
        if (StringUtils.isEmpty(name)) {
            id = 0L;
        } else {
            String fullName = getLocalFullName();
            List<String> selectionArgs = new ArrayList<>();
            selectionArgs.add(name);
            id = readLongWhereIn("students", "_id", fullName + "=?", selectionArgs, 0L);
        }
        return id;
    }

    public boolean updateMeetingTime(long id, ContentValues values) {
        return updateByIdValues("meetingtimes", values, id);
    }

    public long insertPublicTalk(ContentValues values) {
        return insertValues("publictalks", values);
    }

    public Cursor getTalksExcluding(String idList, String excludedNumbersCsv) {
        StringBuilder selection = new StringBuilder();
        selection.append("publictalks").append(".").append("_id").append(" IN (").append(idList).append(") ");
        if (!StringUtils.isEmpty(excludedNumbersCsv)) {
            selection.append(" AND Not ").append("publictalks").append(".").append("Number");
            selection.append(" IN (").append(excludedNumbersCsv).append(") ");
        }
        return buildPublicTalkQuery("Number", selection.toString(), new ArrayList<String>(), 5, 0L);
    }

    public Long findFilteredStudentId(String name, long idGroup) {
        long id;
        if (StringUtils.isEmpty(name)) {
            id = 0L;
        } else {
            StringBuilder selection = new StringBuilder();
            selection.append(getLocalFullName());
            selection.append("=?");
            List<String> selectionArgs = new ArrayList<>();
            selectionArgs.add(name);
            appendCongregationFilter(selection, selectionArgs, idGroup);
            id = readLongWhereIn("students", "_id", selection.toString(), selectionArgs, 0L);
        }
        return id;
    }

    public boolean updatePublicTalk(long id, ContentValues values) {
        return updateByIdValues("publictalks", values, id);
    }

    public Cursor getTalksByIdList(String columns, String idList, int limit) {
        List<String> selectionArgs = new ArrayList<>();
        String selection = "publictalks._id IN (" + idList + ")";
        return buildPublicTalkQuery(columns, selection, selectionArgs, limit, 0L);
    }

    //---- Public Talks Subjects ----------------------------
    public boolean updateSubjectName(long id, String name) {
        return updateField("publictalks_subjects", id, name);
    }

    public Cursor queryStudentTalks(String columns, String filter, long idStudent, int limit) {
        GroupFilter groupFilter = new GroupFilter(idStudent);
        return buildPublicTalkQuery(columns, buildPublicTalkFilter(groupFilter, filter), collectTalkArgs(groupFilter, filter), limit, 0L);
    }

    public String getListTalks(long idStudent) {
        return readStringById("students", "ListTalks", idStudent);
    }

    public long insertSpeaker(ContentValues values) {

        values.put("SexMF", Integer.valueOf(1));
        long rowId = insertValues("students", values);

        updateListTalks(rowId, values, true);
        updateShortcut(rowId, values, false);

        return rowId;

    }

    public boolean updateSpeaker(long id, ContentValues values) {
        if (updateByIdValues("students", values, id)) {
            updateListTalks(id, values, false);
            onOpened();
            return true;
        }
        return false;
    }

    public long insertPublicTalkAssignment(ContentValues values) {
        return insertValues("publictalks_assignments", values);
    }

    public Cursor getAssignmentsByYearRange(int startYear, int endYear) {
        StringBuilder selection = new StringBuilder().append("publictalks_assignments").append(".")
                .append("idCongregation").append(" Is Null AND ").append("publictalks_assignments").append(".")
                .append("Year").append(">=? AND ").append("publictalks_assignments").append(".").append("Year")
                .append("<=?");

        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(startYear));
        selectionArgs.add(String.valueOf(endYear));

        ColumnList columns = new ColumnList("publictalks");
        columns.addColumn("Number");
        columns.addDateColumnsFor("publictalks_assignments", "");

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append(columns.toString()).append(" FROM ").append("publictalks_assignments");
        sql.append(buildJoinInner("publictalks_assignments", "publictalks", "idTalk", "_id"));
        sql.append(" WHERE ").append(selection);
        SortOrder assignOrder = new SortOrder("publictalks_assignments", true);
        assignOrder.addTermWith("publictalks", "Number");
        assignOrder.addDefault();
        sql.append(" ORDER BY ").append(assignOrder.toString());

        return queryWithList(sql.toString(), selectionArgs);
    }

    public DateUtil.DateValue.DayOfWeek getMeetingDay(DateUtil.DateValue dateValue) {
        Cursor c = null;
        try {
            c = getMeetingTimesCursor(dateValue);
            if (c != null && c.isFirst())
                return DateUtil.DateValue.dayOfWeekOf(c.getInt(c.getColumnIndex("DayOfWeek")));
            else
                return DateUtil.DateValue.DayOfWeek.saturday;

        } finally {
            if (c != null)
                c.close();
        }
    }

    public boolean setSpeakerFavorite(long id, Integer favorite) {
        ContentValues values = new ContentValues();
        values.put("Favorite", favorite);
        if (updateByIdValues("students", values, id)) {
            if (favorite.intValue() == 1) {
                ShareHelper.showShortToast(context, R.string.com_favorite_added);
                onOpened();
            } else {
                ShareHelper.showShortToast(context, R.string.com_favorite_removed);
                removeShortcut(id);
            }
            return true;
        }
        return false;
    }

    public long insertSpecialWeek(ContentValues values) {
        long id = insertValues("specialweeks", values);

        if (id != -1 && !isAssignmentDate(values))
            insertAssignment(values, id);

        return id;
    }




    public  Cursor queryPublicTalkAssignments(String orderField, long idStudent, long filterType) {

        String assignmentTable = "publictalks_assignments";

        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();

        where.append(assignmentTable).append(".").append("idStudent").append(" = ? ");
        args.add(String.valueOf(idStudent));

        DatabaseAdapter.ColumnList columns = new ColumnList("publictalks");
        columns.addColumnAs(assignmentTable, "_id", "_id");
        columns.addColumn("Number");
        columns.addColumn("Title");
        columns.addDateColumnsFor(assignmentTable, "");
        columns.addColumnAs(assignmentTable, "Confirmed", "Confirmed");
        columns.addColumnAs(assignmentTable, "Prayer", "Prayer");
        columns.addColumnAs("publictalks_subjects", "Name", "Subject");
        columns.addColumnAs("congregation", "_id", "idCongregation");
        columns.addColumnAs("congregation", "Name", "Congregation");
        columns.addColumnAs(assignmentTable, "Notes", "Notes");

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append(columns.toString())
                .append(" FROM ").append(assignmentTable)
                .append(buildJoinLeft(assignmentTable, "publictalks", "idTalk", "_id"))
                .append(buildJoinLeft("publictalks", "publictalks_subjects", "idGroup", "_id"))
                .append(buildJoinLeft(assignmentTable, "congregation", "idCongregation", "_id"))
                .append(" WHERE ");
        sql.append(where);
        switch ((int) filterType) {
            case 1:
                sql.append(" AND ").append(afterOrEqualSql(assignmentTable));
                addAll(args, dateKeyArgs(DateUtil.now()));
                break;
            case 2:
                sql.append(" AND ").append(beforeDateSql(assignmentTable));
                addAll(args, dateKeyArgs(DateUtil.now()));
                break;
            default:
                break;
        }

        sql.append(" ORDER BY ").append(orderField);
        return queryWithList(sql.toString(),args);
    }

    public  boolean updatePublicTalkAssignment(long idAssignment, ContentValues cv) {
        return updateByIdValues("publictalks_assignments", cv, idAssignment);
    }

    public  long insertStudent(ContentValues cv) {
        long id = insertValues("students", cv);
        unlinkStudentFromFamily(id);
        updateShortcut(id, cv, true);
        return id;
    }

    public  Cursor queryPublicTalkSubjects() {
        return queryNameRange("publictalks_subjects", R.string.com_all, R.string.loc_subject_new);
    }

    public  boolean updateSpecialWeek(long idWeek, ContentValues cv) {
        if (updateByIdValues("specialweeks", cv, idWeek)) {
            if (isAssignmentDate(cv)) {
                deleteWhereId("assignments", "idSpecialEvent", idWeek);
                return true;
            }
            if (!updateAssignmentForEvent(cv, idWeek)) {
                cv.put("idSpecialEvent", idWeek);
                insertValues("assignments", cv);
            }
            return true;
        }
        return false;
    }


    public  long insertAssignment(ContentValues cv) {
        return insertValues("assignments", cv);
    }

    public  Cursor queryPublicTalkSubjectsSorted() {
        return queryGroups("publictalks_subjects", R.string.com_all, R.string.loc_subject_without, R.string.loc_subject_new);
    }

    public  boolean updateStudent(long id, ContentValues cv) {
        if (updateByIdValues("students", cv, id)) {
            resetFamilyOperation();
            onOpened();
            return true;
        }
        return false;
    }


    public void resetFamilyOperation(long id) {
        ContentValues cv = new ContentValues();
        cv.putNull("operation");
        updateByIdColumn("family", cv, "operation", 2L);
        deleteWhereId("family", "operation", 1L);
    }

    public  Cursor queryStudentWithCongregation(long id) {
        String sql = " SELECT " +
                studentsQuery(this.context).toString() +
                ", " +
                "congregation" +
                "." +
                "Name" +
                " AS " +
                "Congregation" +
                " FROM " +
                "students" +
                buildJoinLeft("students", "congregation", "idCongregation", "_id");
        return queryById("students", new StringBuilder(sql), id);
    }

    public  boolean setStudentFavorite2(long idStudent, Integer newState) {
        ContentValues cv = new ContentValues();
        cv.put("Favorite", newState);
        boolean updated = updateByIdValues("students", cv, idStudent);
        if (updated) {
            if (newState.intValue() == 1) {
                ShareHelper.showShortToast(context, R.string.com_favorite_added);
                onOpened();
            } else {
                ShareHelper.showShortToast(context, R.string.com_favorite_removed);
                removeShortcut(idStudent);
            }
            return true;
        }
        return false;
    }

    public  long insertCongregation(String name, int approveCode) {
        ContentValues cv = buildNameValues(name, approveCode);
        long res = insertValues("congregation", cv);
        return res;
    }


    public  Cursor queryStudentsByName(String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        String sql = " SELECT " +
                studentsQuery(this.context).toString() +
                ", " +
                "congregation" +
                "." +
                "Name" +
                " AS " +
                "Congregation" +
                " FROM " +
                "students" +
                buildJoinLeft("students", "congregation", "idCongregation", "_id") +
                " WHERE " +
                getLocalFullName() +
                "=?" +
                approvedClause();
        List<String> args = new ArrayList<>();
        args.add(name);
        args.add("1");
        return queryWithList(sql, args);
    }

    public  boolean updateAssignment(long idAssignment, ContentValues assignmentValues) {
        return updateByIdValues("assignments", assignmentValues, idAssignment);
    }

    public  long insertPublicTalkSubject(String subject) {
        return insertName("publictalks_subjects", subject);
    }

    public  Cursor queryAssignmentById(long id) {
        String alias = "publictalks_assignments";

        return queryPublicTalkAssignments(alias.concat(".").concat("_id").concat("=?"), new String[]{String.valueOf(id)});

    }

    public  boolean existsPublicTalkNumber(String name, long id) {
        return updateGroupId("publictalks", name, id);
    }

    public  boolean deleteCongregation(long id) {
        return deleteById("congregation", id);
    }

    public  boolean deleteInvitation(long id) {
        return deleteById("invitations", id);
    }

    public  Cursor queryUnassignedWeek(DateUtil.DateValue week) {
        StringBuilder where = dateMatchSql("publictalks_assignments", "Week");
        where.append(" AND  ").append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null ");
        return queryPublicTalkAssignments(where.toString(), dateKeyYmdArgs(week));
    }

    public  boolean deleteMeetingTime(long id) {
        return deleteById("meetingtimes", id);
    }

    public  Cursor queryUnassignedWeekExcluding(DateUtil.DateValue week, long includeAssignmentId) {
        StringBuilder where = dateMatchSql("publictalks_assignments", "Week");
        List<String> args = new ArrayList<>();
        addAll(args, dateKeyYmdArgs(DateUtil.toWeekStart(week)));
        if (includeAssignmentId != -1) {
            where.append(" AND NOT ").append("publictalks_assignments").append(".").append("_id").append("=?");
            args.add(String.valueOf(includeAssignmentId));
        }
        where.append(" AND  ").append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null ");
        return queryPublicTalkAssignments(where.toString(), args.toArray(new String[0]));
    }

    public  boolean deletePublicTalk(long id) {
        return deleteById("publictalks", id);
    }

    public  Cursor queryAssignedWeek(DateUtil.DateValue week) {
        StringBuilder where = dateMatchSql("publictalks_assignments", "Week")
                .append(" AND NOT ")
                .append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null ");
        return queryPublicTalkAssignments(where.toString(), dateKeyYmdArgs(week));
    }

    public  String getThumbnailUri(long id) {
        return getStudentThumbnailUri(id);
    }

    public  boolean deletePublicTalkSubject(long id) {
        return deleteById("publictalks_subjects", id);
    }

    public  Cursor querySpeakersForTalk(String orderBy, long talkId, boolean usePrivilegeIds) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        where.append("publictalks_speakers").append(".").append("idTalk").append("=? ");
        args.add(String.valueOf(talkId));
        where.append(" AND ").append("students").append(".").append("Disabled").append("=? ");
        args.add("0");
        where.append(" AND ").append("students").append(".").append("Approved").append("=? ");
        args.add("1");
        return queryStudents(orderBy, where, args, 2, false, usePrivilegeIds, talkId);
    }

    public  String getStudentThumbnailUri(long idStudent) {
        return readStringWhereId("students", "thumbnailUri", "_id".concat("=?"), new String[]{AppUtils.longToString(idStudent)});
    }

    public  boolean deleteStudent(long id) {
        return deleteById("students", id);
    }

    public  Cursor queryStudentsByIds(String orderBy, String ids, int studentRole, boolean disabled, boolean approved) {
        StringBuilder where = new StringBuilder();
        where.append("students").append(".").append("_id").append(" IN (").append(ids).append(")");
        return queryStudents(orderBy, where, null, studentRole, disabled, approved, 0);
    }

    public  int countSpecialWeekType(DateUtil.DateValue week) {
        StringBuilder where = dateMatchSql("specialweeks", "Week");
        return updateIntWhere("specialweeks", "WeekType", where.toString(), dateKeyYmdArgs(DateUtil.toWeekStart(week)));
    }

    public  boolean deletePublicTalkAssignment(long id) {
        return deleteById("publictalks_assignments", id);
    }

    public  Cursor queryAssignmentsForWeek(String orderBy, String language, long sortBy, int sortValue, int searchType, boolean activeOnly, boolean adminAllowed) {
        AppUtils.GroupFilter groupFilter = new AppUtils.GroupFilter(sortBy);
        StringBuilder where = buildStudentWhere(language, groupFilter, sortValue);
        List<String> args = buildWeekArgs(language, groupFilter, sortValue);
        return queryStudents(orderBy, where, args, searchType, activeOnly, adminAllowed, 0L);
    }

    public  long findOrInsertCongregation(String name) {
        long id = 0L;
        if (StringUtils.isEmpty(name))
            return 0;
        if ((id = readNameId("congregation", name)) != 0L)
            return id;
        return insertCongregation(name, 1);
    }

    public  boolean deleteSpecialWeek(long id) {
        return deleteById("specialweeks", id);
    }

    public  boolean deleteStudentRecord(long idStudent) {
        return deleteById("students", idStudent);
    }

    public  Cursor queryStudentsForAssignment(String orderBy, long idTalk) {
        String alias = "publictalks_assignments";

        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();

        where.append(alias).append(".").append("idTalk").append(" = ? ");
        args.add(String.valueOf(idTalk));

        DatabaseAdapter.ColumnList columns = new ColumnList("students");
        columns.addColumnAs(alias, "_id", "_id");
        columns.addColumn("IdContact");
        columns.addColumn("thumbnailUri");
        columns.addColumn("Rating");
        columns.addColumn("Status");
        columns.addColumn("Pioneer");
        columns.addColumn("PhoneMobile");
        columns.addColumn("Email");
        columns.addDateColumnsFor(alias, "");
        columns.addColumnAs(alias, "Confirmed", "Confirmed");
        columns.addColumnAs(alias, "Prayer", "Prayer");

        String sql = " SELECT " +
                columns.toString() +
                ", ifnull(" +
                alias +
                "." +
                "StudentName" +
                ", " +
                getFullNameSql(this.context) +
                ") AS " +
                "FullName" +
                ", ifnull(" +
                "congregation" +
                "." +
                "Name" +
                ", '" +
                this.context.getString(R.string.loc_congregation_local) +
                "') AS " +
                "Congregation" +
                " FROM " +
                alias +
                buildJoinLeft(alias, "students", "idStudent", "_id") +
                buildJoinLeft("students", "congregation", "idCongregation", "_id") +
                " WHERE " +
                where +
                "   AND " +
                alias +
                "." +
                "idCongregation" +
                " Is Null " +
                " ORDER BY " +
                orderBy;
        return rawQueryWithList(sql, args);
    }

    public  boolean deleteAssignment(long id) {
        return deleteById("assignments", id);
    }

    public  Cursor queryStudentsWithNeighbourAssignments(String sortBy, String language, DateUtil.DateValue assignmentWeek, long talkId) {
        if (assignmentWeek.isUnset()) {
            assignmentWeek = DateUtil.now();
        }

        long weekDateKey = assignmentWeek.toUnixSeconds();

        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();

        StringBuilder prevQuery = new StringBuilder();
        prevQuery.append("(Select ").append("_id").append(" From ")
                .append("publictalks_assignments").append(" Where ")
                .append(DatabaseAdapter.beforeDateSql("publictalks_assignments")).append("   And ")
                .append(" ").append("idCongregation").append("!=?").append("   And ")
                .append(" ").append("idStudent").append("=").append("students").append(".")
                .append("_id").append(" Order by ")
                .append(buildOrderClause("publictalks_assignments", "", false))
                .append(" Limit 1)");

        StringBuilder nextQuery = new StringBuilder();
        nextQuery.append("(Select ").append("_id").append(" From ")
                .append("publictalks_assignments").append(" Where ")
                .append(DatabaseAdapter.afterOrEqualSql("publictalks_assignments")).append("   And ")
                .append(" ").append("idCongregation").append("!= ?").append("   And ")
                .append(" ").append("idStudent").append("=").append("students").append(".")
                .append("_id").append(" Order by ")
                .append(buildOrderClause("publictalks_assignments", "", true))
                .append(" Limit 1)");

        StringBuilder recentQuery = new StringBuilder();
        recentQuery.append("(Select ").append("_id").append(" From ")
                .append("publictalks_assignments").append(" Where ")
                .append(DatabaseAdapter.afterOrEqualSql("publictalks_assignments")).append("   And ")
                .append(DatabaseAdapter.beforeOrEqualSql("publictalks_assignments")).append("   And ")
                .append(" ").append("idCongregation").append(" Is null").append("   And ")
                .append(" ").append("idStudent").append("=").append("students").append(".")
                .append("_id").append(" Order by ")
                .append(buildOrderClause("publictalks_assignments", "", true))
                .append(" Limit 1)");

        String[] dateKeyArgs = DatabaseAdapter.dateKeyArgs(assignmentWeek);
        addAll(args, dateKeyArgs);

        addAll(args, "0");
        addAll(args, dateKeyArgs);
        addAll(args, "0");

        DateUtil.DateValue startRange = assignmentWeek.copy();
        DateUtil.DateValue endRange = assignmentWeek.copy();
        startRange.addDays(-2);
        endRange.addDays(15);

        addAll(args, DatabaseAdapter.dateKeyArgs(startRange));
        addAll(args, DatabaseAdapter.dateKeyArgs(endRange));

        DatabaseAdapter.ColumnList columns = studentsSummaryQuery(this.context, false);
        columns.addExpression(prevQuery.toString(), "IdPrev");
        columns.addExpression(nextQuery.toString(), "IdNext");
        columns.addExpression(recentQuery.toString(), "IdRecent");

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append("students").append(".* ")
                .append(", ABS(").append(weekDateKey).append(" - ")
                .append(DatabaseAdapter.dateKeySql("AssignmentPrev")).append(") AS ")
                .append("TimePrev")
                .append(", ABS(").append(weekDateKey).append(" - ")
                .append(DatabaseAdapter.dateKeySql("AssignmentNext")).append(") AS ")
                .append("TimeNext")
                .append(", ").append("AssignmentPrev").append(".").append("Year")
                .append(" AS ").append("Year").append("Prev")
                .append(", ").append("AssignmentPrev").append(".").append("Month")
                .append(" AS ").append("Month").append("Prev")
                .append(", ").append("AssignmentPrev").append(".").append("Day")
                .append(" AS ").append("Day").append("Prev")
                .append(", ").append("CongregationPrev").append(".").append("Name")
                .append(" AS ").append("Congregation").append("Prev")
                .append(", ").append("AssignmentNext").append(".").append("Year")
                .append(" AS ").append("Year").append("Next")
                .append(", ").append("AssignmentNext").append(".").append("Month")
                .append(" AS ").append("Month").append("Next")
                .append(", ").append("AssignmentNext").append(".").append("Day")
                .append(" AS ").append("Day").append("Next")
                .append(", ").append("CongregationNext").append(".").append("Name")
                .append(" AS ").append("Congregation").append("Next")
                .append(", ").append("AssignmentRecent").append(".").append("Year")
                .append(" AS ").append("Year").append("Recent")
                .append(", ").append("AssignmentRecent").append(".").append("Month")
                .append(" AS ").append("Month").append("Recent")
                .append(", ").append("AssignmentRecent").append(".").append("Day")
                .append(" AS ").append("Day").append("Recent")
                .append(" FROM (");

        sql.append(" SELECT ").append(columns.toString()).append(" FROM ").append("students");
        AppUtils.GroupFilter groupFilter = new AppUtils.GroupFilter(0L);
        where.append(buildStudentWhere(language, groupFilter, 2));
        args.addAll(buildWeekArgs(language, groupFilter, 2));

        if (talkId != 0L) {
            sql.append(DatabaseAdapter.buildJoinInner("students", "publictalks_speakers", "_id", "idStudent"));
            where.append(" AND ").append("publictalks_speakers").append(".").append("idTalk").append(" = ? ");
            args.add(String.valueOf(talkId));
        }
        sql.append(" WHERE ").append(where).append(" ) AS ").append("students");

        sql.append(DatabaseAdapter.leftJoinAs("students", "publictalks_assignments", "AssignmentPrev", "IdPrev", "_id"));
        sql.append(DatabaseAdapter.leftJoinAs("students", "publictalks_assignments", "AssignmentNext", "IdNext", "_id"));
        sql.append(DatabaseAdapter.leftJoinAs("students", "publictalks_assignments", "AssignmentRecent", "IdRecent", "_id"));

        sql.append(DatabaseAdapter.leftJoinAs("AssignmentPrev", "congregation", "CongregationPrev", "idCongregation", "_id"));
        sql.append(DatabaseAdapter.leftJoinAs("AssignmentNext", "congregation", "CongregationNext", "idCongregation", "_id"));

        sql.append(" ORDER BY ").append(sortBy);
        return rawQueryWithList(sql.toString(),args);
    }

    public  boolean saveOrUpdatePublicTalk(int number, String title, long idGroup, int disabled) {
        if (title != null) title = title.trim();
        ContentValues cv = buildTalkValues(number, title, disabled, null);
        if (idGroup != 0L) {
            cv.put("idGroup", Long.valueOf(idGroup));
        }
        String where = "Number".concat("=?");
        if (updateWhereValues("publictalks",cv,where,AppUtils.integerToString(number))) {
            return true;
        }
        return (insertPublicTalk(cv) != -1L);
    }


    public static class Assignment {

        public int firstTotal;
        public int secondTotal;
        public int invitations;
        public int firstNumber;
        public int secondNumber;
        public long firstPersonId;
        public String firstPersonName;
        public int firstPersonStatus;
        public String userName;
        public long secondPersonId;
        public String secondPersonName;
        public int secondPersonStatus;
        public long thirdPersonId;
        public String thirdPersonName;
        public int thirdPersonStatus;
        public long fourthPersonId;
        public String fourthPersonName;
        public int fourthPersonStatus;
        public long fifthPersonId;
        public String fifthPersonName;
        public int fifthPersonStatus;
        public long sixthPersonId;
        public String sixthPersonName;

        public DateUtil.DateValue weekDate;

        public DateUtil.DateValue date;

        public long id;
        public long userId;
        public int weekType;
        public long specialEventId;
        public String notes;
        public int confirmed;
        public int prayer;
        public long studentId;
        public String studentName;
        public int studentFavorite;
        public long congregationId;
        public String congregationName;
        public long symposiumId;
        public String symposiumName;
        public int symposiumFavorite;
        public long chairmanId;
        public String chairmanName;
        public int chairmanFavorite;
        public long readerId;
        public String readerName;
        public int readerFavorite;
        public long prayerCId;
        public String prayerCName;
        public int prayerCFavorite;
        public long talkId;
        public String title;
        public int number;
        public int song;

        public Assignment() {
        }

        public Assignment(DateUtil.DateValue weekValue, DateUtil.DateValue assignedValue, long id) {
            weekDate = weekValue.copy();
            date = assignedValue.copy();
            this.id = id;
        }

        public Assignment(DateUtil.DateValue weekValue, DateUtil.DateValue assignedValue, long id, long userId) {
            this(weekValue, assignedValue, id);
            this.congregationId = userId;
        }

        public Assignment(DateUtil.DateValue weekValue, DateUtil.DateValue assignedValue, Cursor cursor, boolean enabled) {
            this(weekValue, assignedValue, -weekValue.toSortKey());
            if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                DateUtil.DateValue dateValue;
                // Advance the cursor until it reaches the row of this week or passes it
                for (dateValue = new DateUtil.DateValue(cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
                     !(weekValue.isSameDate(dateValue)) && (!weekValue.isAfter(dateValue) ^ enabled) && cursor.moveToNext();
                     dateValue = new DateUtil.DateValue(cursor.getInt(4), cursor.getInt(5), cursor.getInt(6))) ;

                boolean stop = weekValue.isSameDate(dateValue);
                if (stop) {
                    int i = cursor.getInt(cursor.getColumnIndex("WeekType"));
                    long l = cursor.getLong(cursor.getColumnIndex("_id"));
                    DateUtil.DateValue dateValue1 = new DateUtil.DateValue(cursor);
                    // Type 2 rows whose date passes isStatusInRange are ignored. Type 1 rows keep
                    // date as passed in but still set the type, the row id and the notes.
                    if (i != 2 || !isStatusInRange(dateValue1)) {
                        if (i != 1)
                            date = dateValue1;
                        weekType = i;
                        specialEventId = l;
                        notes = cursor.getString(cursor.getColumnIndex("Notes"));
                    }
                }
            }
        }

        public void readInvitations(Cursor cursor, boolean reverse) {
            // Same walk as the cursor constructor, keyed on the "Week" column. reverse plays the
            // role of enabled. invitations stays 0 when no row matches weekDate.
            if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                DateUtil.DateValue dateValue;
                // Advance the cursor until it reaches the row of this week or passes it
                for (dateValue = new DateUtil.DateValue(cursor, "Week");
                     !(weekDate.isSameDate(dateValue)) && (!weekDate.isAfter(dateValue) ^ reverse) && cursor.moveToNext();
                     dateValue = new DateUtil.DateValue(cursor, "Week")) ;

                if (weekDate.isSameDate(dateValue))
                    invitations = cursor.getInt(cursor.getColumnIndex("Invitations"));
            }
        }

    }
}

final class Tables {
    public static final String publictalks_speakers = "publictalks_speakers";
    public static final String publictalks_assignments = "publictalks_assignments";
    public static final String publictalks = "publictalks";
    public static final String publictalks_subjects = "publictalks_subjects";
    public static final String TableLast = "TableLast";
    public static final String students = "students";

}

final class Tags {
    public static final String idTalk = "idTalk";
    public static final String _id = "_id";
    public static final String Year = "Year";
    public static final String Month = "Month";
    public static final String Day = "Day";
    public static final String DayOfWeek = "DayOfWeek";
    public static final String Week = "Week";
    public static final String Special = "Special";
    public static final String WeekType = "WeekType";
    public static final String idSpecialEvent = "idSpecialEvent";
    public static final String StudentName = "StudentName";
    public static final String idStudent = "idStudent";
    public static final String StudentFavorite = "StudentFavorite";
    public static final String idCongregation = "idCongregation";
    public static final String idSymposium = "idSymposium";
    public static final String SymposiumFavorite = "SymposiumFavorite";
    public static final String SymposiumName = "SymposiumName";
    public static final String idChairman = "idChairman";
    public static final String ChairmanFavorite = "ChairmanFavorite";
    public static final String ChairmanName = "ChairmanName";
    public static final String idReader = "idReader";
    public static final String ReaderFavorite = "ReaderFavorite";
    public static final String ReaderName = "ReaderName";
    public static final String PrayerFavorite_C = "PrayerFavorite_C";
    public static final String PrayerName_C = "PrayerName_C";
    public static final String Title = "Title";
    public static final String Number = "Number";
    public static final String Song = "Song";
    public static final String Notes = "Notes";
    public static final String idPrayerC = "idPrayerC";
    public static final String Congregation = "Congregation";
    public static final String Confirmed = "Confirmed";
    public static final String Prayer = "Prayer";
    public static final String Name = "Name";
    public static final String idGroup = "idGroup";

    public static final String GroupSort = "GroupSort";
    public static final String Subject = "Subject";
    public static final String Last = "Last";
    public static final String YearLast = Year + Tags.Last;
    public static final String MonthLast = Month + Tags.Last;
    public static final String DayLast = Day + Tags.Last;
    public static final String IdLast = "IdLast";

}
