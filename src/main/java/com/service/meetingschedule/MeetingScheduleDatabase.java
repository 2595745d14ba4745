package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.GroupFilter;

import java.util.ArrayList;
import java.util.List;

public class MeetingScheduleDatabase extends DatabaseAdapter {

  /**
   * These keys resolve to "YearBirth", "YearBapt", "YearWeek" and "YearLast".
   */
  public static final String YEAR_BIRTH = "Year".concat("Birth");
  public static final String YEAR_BAPT = "Year".concat("Bapt");
  public static final String YEAR_WEEK = "Year".concat("Week");
  public static final String lastYearKey = "Year".concat("Last");

  public MeetingScheduleDatabase(Context context, boolean initialize) {
    super(context, initialize);
  }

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
        // NameParts splits the single name into last and first parts, which are passed in that
        // order.
        NameParts parts = new NameParts(context, name);
        return insertStudent2(buildFullStudentValues(parts.lastName, parts.firstName, null, null, true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 100, 2, new DateValue(), new DateValue(), 0, 0, null,
                null, null));
    }

    private static ColumnList studentsQuery(Context context) {
      ColumnList cols = new ColumnList("students");
      cols.addColumn("_id");
      cols.addColumnAs(null, getFullNameSql(context), "FullName");
      cols.addColumn("FirstName");
      cols.addColumn("LastName");
      cols.addColumn("Approved");
      cols.addColumn("Visiting");
      cols.addColumn("Symposium");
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

    private long saveStudentValue(String name, long falise) {
      NameParts parts = new NameParts(context, name);
      // When falise is 0 this argument is 1, otherwise it is 0; falise itself is also passed on.
      ContentValues vals = buildStudentValues(parts.lastName, parts.firstName, null, null, 1, 0, falise == 0L ? 1 : 0, 0, 0, null,
              null, falise, 0, 1, 0, 0, null, null, null);
      return insertStudent(vals);
    }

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
      // Contact columns are only selected for the schedule view.
      if (schedule) {
        cols.addColumn("PhoneMobile");
        cols.addColumn("Email");
        cols.addColumn("Notes");
      }
      return cols;
    }

    private ColumnList specialWeeksQuery() {
      ColumnList cols = new ColumnList("specialweeks");
      cols.addColumn("_id");
      cols.addAllDates();
      cols.addDateColumns("Week");
      cols.addColumn("WeekType");
      cols.addColumn("Notes");
      return cols;
    }

    private Cursor querySpecialWeeks(DateValue in, int dir, boolean dated) {
      // The SQL fragment and its bind values both come from the same date and direction, so they
      // stay matched.
      String sortKey = orderSqlFor("specialweeks", "Week", in, dir);
      List<String> args = new ArrayList<>();
      addAll(args, sortKeys(in, dir));
      return querySpecialWeeksRaw(sortKey, args, dated);
    }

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
      // otherParts picks the role and frequency columns; otherwise the student part columns are
      // selected instead.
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

      // Contact columns are added after either column set.
      if (withContact) {
        cols.addColumn("PhoneMobile");
        cols.addColumn("Email");
        cols.addColumn("Notes");
      }
      return cols;
    }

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
      query.append(leftJoinAs("specialweeks", "publictalks_assignments", null, "Year".concat("Week"), "Year".concat("Week"),
              "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")));
      // Rows with no matching public talk assignment in the same year, month and day of the week
      // have a null joined _id, so only those weeks remain.
      query.append(" WHERE ").append("publictalks_assignments").append('.').append("_id").append(" Is Null ");
      // The args string is appended straight after the Is Null condition, so it must be empty or
      // continue the WHERE clause; its placeholders bind to sortKeys in order.
      query.append(args);
      query.append(" ORDER BY ");
      query.append(buildOrderClause("specialweeks", "", dated));
      return queryWithList2(query.toString(), sortKeys);
    }

    private List<String> buildWeekArgs(String nameColumn, GroupFilter group, int filter) {
      List<String> groupArgs = new ArrayList<>();
      // A group id of -5 binds no group arguments.
      if (group.id != -5L) {
        group.addFilterArgs(groupArgs);
      }
      String value = "1";
      // Cases 0, 2, 3 and 7 bind "1", and case 1 binds "0". Cases 8 to 14 bind an extra "1" before
      // their value, so case 10 binds "1" twice.
      switch (filter) {
        case 0:
        case 2:
        case 3:
        case 7:
          break;
        case 1: {
          value = "0";
          break;
        }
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
        case 10: {
          groupArgs.add("1");
          break;
        }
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
        default:
          // Any other filter returns only the group arguments, with no value appended.
          return groupArgs;
      }
      groupArgs.add(value);
      return groupArgs;
    }


  /**
   * Values bind to positional placeholders, so each weekFilter case must add exactly as many
   * values, in the same order, as its SQL expects.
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
        args.add("1");
        break;
      case 4:
        args.add("0");
        args.add("0");
        args.add("0");
        args.add("0");
        args.add("0");
      // Case 4 falls through here, so it binds six "0" values in all, while cases 3 and 12 bind
      // just one.
      case 3:
      case 12:
        args.add("0");
        break;
      case 11:
        args.add("0");
        args.add("0");
        args.add("0");
        args.add("0");
        args.add("0");
        args.add("1");
        break;
      case 13:
        args.add("0");
      // Case 13 falls through, binding "0" and then "100"; cases 14 and 15 bind only "100".
      case 14:
      case 15:
        args.add("100");
        break;
      case 20: {
        // The AssignmentAssistant flag decides whether the student id or the assistant id is
        // bound.
        boolean boolArg = bundle.getBoolean("AssignmentAssistant");
        String studentId = null;
        String paramName;
        if (boolArg) {
          args.add("1");
          paramName = "idStudent";
          if (bundle.containsKey("idStudent")) {
            studentId = String.valueOf(bundle.getLong(paramName));
            args.add(studentId);
          }
        } else {
          if (bundle.containsKey("Assignment")) {
            // Only Assignment values 1 to 7 bind the extra "1"; any other value binds nothing
            // here.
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

        if (bundle.containsKey("SexMF")) {
          args.add(String.valueOf(bundle.getInt("SexMF")));
          // studentId is the id read above for the chosen role, or null when that key was absent;
          // Assignment 2 binds it twice more.
          if (bundle.getInt("Assignment") == 2) {
            args.add(studentId);
            args.add(studentId);
          }
        }
        args.add("0");
        DateValue date = new DateValue(bundle);
        // An unset date falls back to now, and either date is moved to its week start before being
        // split into date key arguments.
        String[] addArgs = dateKeyYmdArgs(DateUtil.toWeekStart(date.isUnset() ? DateUtil.now() : date));
        // The date arguments are bound twice, and when the bundle has "_id" that id follows the
        // date arguments each time.
        addAllTwice(args, bundle.containsKey("_id") ? concatArrays(addArgs, String.valueOf(bundle.getLong("_id")))
                : addArgs);
        break;
      }
      default:
        break;
    }
    return buildScheduleArgs(nameColumn, group, args);
  }

    /**
     * Holds one week's id, week date, counts and assignments; entries starts as an empty list
     * rather than null.
     */
    public static class WeekSchedule {
      public long id;
      public DateValue week;
      public int total;
      public int count2;
      public int count;
      public List<Assignment> entries = new ArrayList<>();

      WeekSchedule() {}

      public static class Assignment {
        public int id;
        public String name;
        public int number;
        public String title;
        public String assistantName;
        public int flag;
      }

    }
  }
