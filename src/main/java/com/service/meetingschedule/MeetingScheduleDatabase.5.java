package com.service.meetingschedule;

import android.database.Cursor;
import android.util.Log;

import com.service.common.DateUtil.DateValue;
import com.service.common.DateUtil.DateValue.DayOfWeek;
import com.service.common.actionbar.DatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

import app.common.util.ErrorHandler;

public class MeetingScheduleDatabase extends DatabaseAdapter {
    /**
     * These key names are built from Tags pieces. lastYearKey has the same value as Tags.YearLast.
     */
    public static final String YEAR_BIRTH = Tags.Year + "Birth";
    public static final String YEAR_BAPT = Tags.Year + "Bapt";
    public static final String YEAR_WEEK = Tags.Year + Tags.Week;
    public static final String lastYearKey = Tags.Year + Tags.Last;

    public static class WeekSchedule {
        public long id;
        public DateValue date;
        public int type;
        public int status;
        public int count;
        public List<Item> items;

        /**
         * items is never null on a new instance.
         */
        WeekSchedule() {
            items = new ArrayList<>();
        }

        public static class Item {
            public int id;
            public String name;
            public int type;
            public String text;
            public String notes;
            public int order;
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

        // The speakers table is joined only when idSubject is non-zero. Otherwise where must not
        // refer to its columns.
        if (idSubject != 0) {
            sb.append(DatabaseAdapter.innerJoin(Tables.publictalks, Tables.publictalks_speakers,
                    Tags._id, Tags.idTalk));
        }

        sb.append(" WHERE ").append(where)
                .append(" ) AS ").append(Tables.publictalks)
                .append(DatabaseAdapter.leftJoinAs(Tables.publictalks, Tables.publictalks_assignments, Tables.TableLast, Tags.IdLast, Tags._id))
                .append(DatabaseAdapter.leftJoin(Tables.TableLast, Tables.students, Tags.idStudent, Tags._id))
                .append(DatabaseAdapter.leftJoin(Tables.publictalks, Tables.publictalks_subjects, Tags.idGroup, Tags._id))
        ;
        if (PublicTalkListActivity.isSubjectUnassigned(
                mode, idSubject)) {
            // one group header row per subject
            sb.append(" UNION ALL ")
                    .append(" SELECT DISTINCT ").append("0").append(", Null").append(", Null").append(", Null").append(", Null").append(", Null").append(", Null")
                    .append(", 0 AS ").append(Tags.GroupSort)
                    .append(", ifnull(").append(Tables.publictalks_subjects).append(".").append(Tags.Name)
                    .append(", '").append(context.getString(R.string.not_assigned_yet))
                    .append("') AS ").append(Tags.Subject)
                    .append(", Null").append(", Null").append(", Null").append(", Null");

            sb.append(" FROM ").append(Tables.publictalks)
                    .append(DatabaseAdapter.leftJoin(Tables.publictalks, Tables.publictalks_subjects, Tags.idGroup, Tags._id))
                    .append(" WHERE ").append(where)
            ;
            // The where clause now appears twice in the statement, once in the talk select and
            // once in the header select, so the argument list in where2 has to supply its values
            // for both occurrences, in that order.
            duplicateList(where2);
        }

        String sql = sb.append(" ORDER BY ").append(orderBy)
                .toString();

        return queryWithList2(sql, where2);
    }

    private DayOfWeek findWeekSchedule(DayOfWeek defaultDow, DateValue dateValue,
                                       Cursor weekSchedule) {
        DayOfWeek dow = defaultDow;
        if (weekSchedule != null) {
            // The cursor is never rewound here. A call resumes from wherever the previous call
            // left it, so rows already passed are not looked at again. An empty cursor, or one
            // already past its last row, returns defaultDow unchanged.
            if (!weekSchedule.isBeforeFirst() || weekSchedule.moveToFirst()) {
                while (!weekSchedule.isAfterLast()) {
                    DateValue temp = new DateValue(weekSchedule);
                    // Stops at the first row dated on or after dateValue. The result is the day of
                    // week of the last row strictly before it, or defaultDow if there is none.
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
            assignments = queryWithList2(sql, where);
            // A null cursor from either query gives an empty result rather than an error.
            if (assignments == null) {
                return new CardDataResult(data);
            }
            weekSchedule = querySpecialWeeks(start, status, ascending);
            if (weekSchedule == null) {
                return new CardDataResult(data);
            }
            // Positions the special-weeks cursor at its first row before any Assignment reads it.
            weekSchedule.moveToFirst();
            DateValue weekStart = start.copy();
            DateValue weekEnd = start.copy();
            boolean hasWeekBoundary = true;
            // Widens the range from start. For example, start 15 March with status 2 runs from 1
            // January to 31 March, and status 8 runs from 1 February to 31 March. With status 1 or
            // 4, weekStart stays at start. Any other status leaves both ends at start. Only -10
            // turns off the empty weeks and month headers.
            switch (status) {
                case -10:
                    hasWeekBoundary = false;
                    break;
                case 8:
                    weekStart.addMonths(-1);
                    weekStart.day = 1;
                    weekEnd.moveToEndOfMonth();
                    break;
                case 2:
                    weekStart.addMonths(-2);
                    weekStart.day = 1;
                    weekEnd.moveToEndOfMonth();
                    break;
                case 3:
                    weekStart.addMonths(-5);
                    weekStart.day = 1;
                    weekEnd.moveToEndOfMonth();
                    break;
                case 1:
                    weekEnd.moveToEndOfMonth();
                    break;
                case 4:
                    weekEnd.moveToEndOfYear();
                    break;
            }

            DayOfWeek weekDow = getMeetingDay(weekStart);
            meetingTimes = queryMeetingTimes(weekStart);
            weekStart.setDayOfWeek(weekDow);
            weekStart.alignToDayOfWeek();
            // This lookup moves meetingTimes forward, so the cursor is put back on its first row
            // before the week walk starts from weekStart.
            weekEnd.alignTo(findWeekSchedule(weekDow, weekEnd, meetingTimes));
            if (meetingTimes != null) {
                meetingTimes.moveToFirst();
            }
            weekEnd.alignToDayOfWeek();
            int dayDelta = 7;
            // Descending order swaps the two ends and steps back one week at a time. All of the
            // isAfter(...) ^ ascending tests below rely on this swap.
            if (!ascending) {
                // walk the weeks backwards
                DateValue temp = weekEnd.copy();
                weekEnd = weekStart.copy();
                dayDelta = -7;
                weekStart = temp;
            }
            DateValue lastDate = new DateValue();

            if (assignments.moveToFirst()) {
                // Column indexes are looked up once, before the row loop. A column missing from
                // the query gives -1, and reading that index fails inside the loop.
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
                        while (!weekStart.isSameDay(weekDate) && (weekStart.isAfter(weekDate) ^ ascending)) {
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
                    // A type-2 special week whose date passes isStatusInRange is not copied onto
                    // the row, so the row keeps the Assignment defaults for weekType and
                    // idSpecialEvent.
                    if (specialWeekType != 2 || !isStatusInRange(specialDate)) {
                        assignment.weekType = specialWeekType;
                        assignment.idSpecialEvent = specialEventId;
                    }

                    assignment.idStudent = assignments.getLong(idStudentIndex);
                    assignment.studentName = assignments.getString(studentNameIndex);
                    assignment.studentFavorite = assignments.getInt(favoriteIndex);
                    assignment.idCongregation = assignments.getLong(idCongregationIndex);
                    assignment.congregation = assignments.getString(congregationNameIndex);
                    assignment.idSymposium = assignments.getLong(idSymposiumIndex);
                    assignment.symposiumName = assignments.getString(symposiumNameIndex);
                    assignment.symposiumFavorite = assignments.getInt(symposiumFavoriteIndex);
                    assignment.idChairman = assignments.getLong(idChairmanIndex);
                    assignment.chairmanName = assignments.getString(chairmanNameIndex);
                    assignment.chairmanFavorite = assignments.getInt(chairmanFavoriteIndex);

                    assignment.idReader = assignments.getLong(idReaderIndex);
                    assignment.readerName = assignments.getString(readerNameIndex);
                    assignment.readerFavorite = assignments.getInt(readerFavoriteIndex);
                    assignment.idPrayer = assignments.getLong(idPrayerIndex);
                    assignment.prayerName = assignments.getString(prayerNameIndex);
                    assignment.prayerFavorite = assignments.getInt(prayerFavoriteIndex);

                    assignment.idTalk = assignments.getLong(idTalkIndex);
                    assignment.title = assignments.getString(talkTitleIndex);
                    assignment.number = assignments.getInt(talkNumberIndex);
                    assignment.song = assignments.getInt(talkSongIndex);
                    assignment.notes = assignments.getString(talkNotesIndex);

                    data.add(assignment);
                    // Each assignment row uses up one week slot. Rows are expected in the same
                    // direction as the walk, at most one per week, so that weekStart stays in step
                    // with weekDate.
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
                    // lastDate starts empty, so the first pass always opens with a month header.
                    if (lastDate.isEmpty() || !lastDate.isSameMonth(weekDate2)) {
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
            ErrorHandler.showExceptionDialog(ex, context);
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

}

final class Tables {
    public static final String publictalks_speakers = "publictalks_speakers";
    public static final String publictalks_assignments = "publictalks_assignments";
    public static final String publictalks = "publictalks";
    public static final String publictalks_subjects = "publictalks_subjects";
    /**
     * Alias under which publictalks_assignments is joined to give each talk's latest assignment.
     */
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
    /**
     * Column alias for the correlated subquery's assignment id, and the join key to TableLast.
     */
    public static final String IdLast = "IdLast";

}
