package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.actionbar.DatabaseAdapter;

import app.share.ShareHelper;
import app.share.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MeetingScheduleDatabase extends DatabaseAdapter {
  public static final String YEAR_BIRTH = "Year".concat("Birth");
  public static final String YEAR_BAPT = "Year".concat("Bapt");
  /**
   * Equals "YearWeek", the column name used as the join key in queryInvitationDates.
   */
  public static final String YEAR_WEEK = "Year".concat("Week");
  public static final String lastYearKey = "Year".concat("Last");

  public static class WeekSchedule {
    public long id;
    public DateUtil.DateValue week;
    public int count;
    public int total;
    public int count2;
    public List<Entry> entries = new ArrayList<Entry>();

    WeekSchedule() {}

    public static class Entry {
      public int id;
      public String name;
      public int number;
      public String title;
      public String assistantName;
      public int flag;
    }
  }

  private static void resetTalkSpeakers(SQLiteDatabase db, long idStudent,
      String csv, boolean keepExisting) {
    final String[] ids = new String[]{String.valueOf(idStudent)};
    // Without keepExisting, every link for the student is removed, except those to talks whose
    // Number is in csv. With an empty csv, every link for the student is removed.
    if (keepExisting == false) {
      StringBuilder builder = new StringBuilder();
      builder.append(" DELETE FROM ").append("publictalks_speakers")
          .append(" WHERE ").append("idStudent").append("=?");

      if (StringUtils.isEmpty(csv) == false) {
        // csv goes into the SQL text as an IN list of talk numbers, so it must be a
        // comma-separated list of values.
        builder.append(" AND NOT ").append("idTalk").append(" IN (")
            .append("Select ").append("_id").append(" From ")
            .append("publictalks")
            .append(" Where ").append("Number").append(" IN (")
            .append(csv).append(")").append(")");
      }
      db.execSQL(builder.toString(), ids);
    }

    // Only talks in csv that the student is not yet linked to get a row. The left join on
    // idStudent plus "idTalk IS NULL" keeps reruns from adding duplicates.
    if (StringUtils.isEmpty(csv) == false) {
      StringBuilder builder = new StringBuilder();
      builder.append(" INSERT INTO ").append("publictalks_speakers")
          .append(" (").append("idTalk").append(",").append("idStudent").append(")")
          .append(" SELECT ").append("publictalks").append(".").append("_id")
          .append(",").append(idStudent)
          .append(" FROM ").append("publictalks")
          .append(leftJoin("publictalks", "publictalks_speakers", "_id", "idTalk"))
          .append("   AND ").append("publictalks_speakers").append(".")
          .append("idStudent").append(" =? ")
          .append(" WHERE ").append("Number")
          .append(" IN (").append(csv).append(")")
          .append("   AND ").append("publictalks_speakers").append(".")
          .append("idTalk").append(" IS NULL ");
      // ids binds the single placeholder in the join condition. idStudent itself is written
      // straight into the SELECT list.
      db.execSQL(builder.toString(), ids);
    }
  }

  /**
   * The where text follows WHERE directly, so it must be a full condition. Because of the left
   * join, an invitation with several dates yields one row per date, and one with no dates yields a
   * single row with null week columns.
   */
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
        .append(leftJoin("invitations", "invitations_dates", "_id", "idInvitation"))
        .append(leftJoin("invitations", "students", "idStudent", "_id"))

          .append(" WHERE ").append(where)
          .append(" ORDER BY ")
          .append(buildOrderClause("invitations", "", true))
          .append(",").append("invitations").append(".").append("Hour")
          .append(",").append(buildOrderClause("invitations_dates", "Week", true));

    return rawQuery(sb.toString(), args);
  }

  /**
   * With idCongregation 0, the filter is "Is Null" and no argument is added, which keeps the
   * placeholders and args in step.
   */
  private void appendCongregationFilter(StringBuilder sb, List<String> args,
      long idCongregation) {
    sb.append(" AND ")
        .append("idCongregation")
        .append(idCongregation != 0 ? "=?" : " Is Null ");
    if (idCongregation != 0) {
      args.add(String.valueOf(idCongregation));
    }
  }

  /**
   * Returns only invitation weeks that have no public talk assignment, with one row per week and a
   * count of invitations. The where text is appended after the "Is Null" test, so it must start
   * with " AND ".
   */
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

    return queryWithList2(sb.toString(), args);
  }

  /**
   * Insert a new talk assignment about a special event
   * @param data A ContentValue of the assigned talk
   * @param eventId The ID of the event
   */
  private void insertAssignment(ContentValues data, long eventId) {
    // The event id is stored on the row. The WeekType is stored negated as Assignment, e.g.
    // WeekType 3 becomes -3.
    data.put("idSpecialEvent", Long.valueOf(eventId));
    // WeekType must be present, or unboxing the null from getAsInteger throws. The caller's
    // ContentValues is changed in place.
    data.put("Assignment", Integer.valueOf(-data.getAsInteger("WeekType").intValue()));
    // WeekType is removed so it is not written as a column of assignments.
    data.remove("WeekType");
    insertValues("assignments", data);
  }

  private boolean isAssignmentDate(ContentValues row) {
    // A missing WeekType makes this unboxing throw.
    final int week = row.getAsInteger("WeekType");
    switch (week) {
      case 2:
        // Type 2 counts as an assignment date only when isOtherMeetingType accepts the date. Types
        // 3 and 4 never count, and every other type does.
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
    // Same mapping as insertAssignment. It updates the rows whose idSpecialEvent matches, and the
    // caller's ContentValues is changed.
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
    // ShortcutManager exists only from API 25 (N_MR1), and an id of -1 gets no shortcut.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || id == -1) {
      return;
    }
    final String firstname = data.getAsString("FirstName");
    final String lastname = data.getAsString("LastName");
    // Favorite must be present, or the unboxing throws.
    final int fav = data.getAsInteger("Favorite").intValue();
    // Only favorites get a shortcut
    if (fav == 1) {
      pushShortcut(id,
          AppUtils.formatName(context, firstname, lastname),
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
    // Only assignment cards count toward this limit; month headers are extra.
    final int count = 24; // Card Count
    ArrayList<Assignment> cards = new ArrayList<>();
    Cursor cursor = null;
    Cursor invitationCursor = null;
    Cursor meetingTimeCursor = null;
    Cursor specialWeeksCursor = null;
    try {
      // Here the where argument holds the whole query text, not just a condition.
      cursor = queryWithList2(where, whereArgs);
      if (cursor == null) {
        return new CardDataResult(cards);
      }

      ArrayList<String> args = new ArrayList<>();
      StringBuilder sb = new StringBuilder();

      // SPECIAL WEEKS
      {
        sb.append(" AND ")
            .append(afterOrEqualSqlWith("specialweeks", ""));
        // The same args list is reused unchanged for the invitation-date filter below, so both
        // date filters must take the same placeholders.
        addAll(args, dateKeyArgs(firstDate));
        specialWeeksCursor = querySpecialWeeksRaw(sb.toString(), args,
            descending);
        // If the special-weeks or invitation-dates query returns null, no cards are built and an
        // empty result is returned.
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
                    // The XOR flips the comparison for a descending cursor. This loop fills every
                    // week between the running date and the cursor's week with a generated card.
                    while (date.isSameDate(meetingWeek) == false &&
                        // descending date cursor
                        date.isAfter(meetingWeek) ^ descending) {

                      // A labeled break skips the card for a special week but still reaches the
                      // addDays(7) below, so the date keeps moving.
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
                          // Month header cards do not count toward the card limit, so the list can
                          // hold more than 24 entries.
                          cards.add(new Assignment(date, scheduleWeek, 0L));
                          lastMonth = scheduleWeek.copy();
                        }

                        assignment.loadInvitations(invitationCursor, descending);
                        cards.add(assignment);

                        // Returning from inside the try still runs the finally block, which closes
                        // all four cursors.
                        if (++i >= count) {
                          return new CardDataResult(cards);
                        }
                      }
                      date.addDays(7);
                    }
                  }

                  { // Only unconfirmed rows are shown here

                    // Confirmed rows add no card, and the date still advances one week.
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
                          // A week of type 2 that is assignable is shown as a normal week, so its
                          // special event id is dropped as well.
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
                        assignment.rowId = idSpecialEvent;
                        assignment.sortKey = cursor.getLong(idCol);
                        assignment.startWeek = meetingWeek;
                        // Assignment date (can be different from the meeting date)
                        assignment.meetingWeek = schedule;
                        // Only rows with Confirmed 0 reach here, so dayOffset is always 0.
                        assignment.dayOffset =
                            cursor.getInt(confirmedCol);
                        assignment.endOffset =
                            cursor.getInt(prayerCol);
                        assignment.startId =
                            cursor.getLong(idStudentCol);
                        assignment.startLabel =
                            cursor.getString(studentNameCol);
                        assignment.startOrder =
                            cursor.getInt(studentFavCol);

                        assignment.rangeOffset =
                            cursor.getLong(idCongregationCol);
                        assignment.endLabel =
                            cursor.getString(congregationCol);

                        assignment.prevId =
                            cursor.getLong(idSymposiumCol);
                        assignment.prevLabel =
                            cursor.getString(symposiumNameCol);
                        assignment.prevOrder =
                            cursor.getInt(symposiumFavCol);

                        assignment.nextId =
                            cursor.getLong(idChairmanCol);
                        assignment.nextLabel =
                            cursor.getString(chairmanNameCol);
                        assignment.nextOrder =
                            cursor.getInt(chairmanFavCol);

                        assignment.congregationId =
                            cursor.getLong(idTalkCol);
                        assignment.congregationLabel =
                            cursor.getString(talkTitleCol);

                        assignment.talkCount =
                            cursor.getInt(talkNumberCol);
                        assignment.bookCount =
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
                  // The date moves one week per cursor row, even when the row is confirmed or not
                  // assignable and adds no card.
                  date.addDays(7); // next week
                } while (cursor.moveToNext());
              }

              // After the cursor is exhausted, generated weeks pad the list up to 24 cards.
              // Special weeks are skipped here and do not count.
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

                  assignment.loadInvitations(invitationCursor, descending);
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
      // Any failure shows a dialog, and the cards built so far are still returned below.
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
      // With no favorites, setDynamicShortcuts is never called, so the existing dynamic shortcuts
      // stay as they are.
      if (favoriteCursor != null && favoriteCursor.moveToFirst()) {

        int idCol = favoriteCursor.getColumnIndex("_id");
        int nameCol = favoriteCursor.getColumnIndex("FullName");
        int photoCol = favoriteCursor.getColumnIndex("thumbnailUri");
        int approvedCol = favoriteCursor.getColumnIndex("Approved");
        int idCongregationCol = favoriteCursor.getColumnIndex("idCongregation");

        // setDynamicShortcuts replaces the whole dynamic set, so this list must hold every
        // favorite to keep.
        List<ShortcutInfo> shortcutInfoList = new ArrayList<>();
        do {
          // The last argument is true only for a student with no congregation whose Approved is 0.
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
}
