package com.service.meetingschedule;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.GroupAdapter;
import com.service.common.widgets.ButtonContact;

import java.util.ArrayList;
import java.util.List;

public class MeetingScheduleDatabase extends DatabaseAdapter {

    public static final String TextYearBirth = "Year".concat("Birth");
    public static final String TextYearBaptism = "Year".concat("Bapt");
    public static final String TextYearWeek = "Year".concat("Week");
    public static final String lastYearKey = "Year".concat("Last");

    public static class WeekSchedule
    {
        public long count;
        public DateUtil.DateValue week;
        public int count2;
        public int total;
        public int type;
        public List<Item> assignments = new ArrayList<>();

        WeekSchedule() {}

        public static class Item
        {
            public int number;
            public String name;
            public int kind;
            public String title;
            public String assistantName;
            public int flag;
        }
    }

    private Cursor loadAssignments(String where, List<String> args)
    {
        Cursor cursor = null;
        List<Assignment> assignList = new ArrayList<>();
        try
        {
            cursor = queryWithList2(where, args);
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
                            // Special-event rows carry no id of their own, so the id is the
                            // negated day number of the event date. Two events on the same date
                            // therefore get the same id.
                            item.id = -specialDate.toDayNumber();
                            // The event is filed under the start of its week, while the shown date
                            // is moved to that week's meeting day.
                            item.week = DateUtil.toWeekStart(specialDate);
                            specialDate.setDayOfWeek(getMeetingDay(specialDate));
                            item.date = specialDate;
                            item.notes = cursor.getString(colIndex15);
                        }
                        else
                        {
                            DateUtil.DateValue week = new DateUtil.DateValue(cursor, colWeekYear, colWeekMonth, colWeekDay);
                            item.id = cursor.getLong(colId);
                            item.week = week;
                            item.date = new DateUtil.DateValue(cursor, colYear, colMonth, colDay);
                            item.notes = cursor.getString(colNotes);
                        }
                        // a header row precedes each new date
                        if (checkDate.day != item.date.day)
                        {
                            assignList.add(new Assignment(item.week, item.date, 0L));
                            // A copy is kept so the next comparison uses this row's date values.
                            checkDate = item.date.copy();
                        }
                        item.confirmed = cursor.getInt(colConfirmed);
                        item.prayer = cursor.getInt(colPrayer);
                        item.weekType = cursor.getInt(colWeekType);
                        item.idSpecialEvent = cursor.getLong(colSpecialId);
                        item.idStudent = cursor.getLong(colStudId);
                        item.studentName = cursor.getString(colStudName);
                        item.studentFavorite = cursor.getInt(colStudFav);
                        item.idCongregation = cursor.getLong(colCongId);
                        item.congregation = cursor.getString(colCongName);
                        item.idSymposium = cursor.getLong(colSymposiumId);
                        item.symposiumName = cursor.getString(colSymposiumName);
                        item.symposiumFavorite = cursor.getInt(colSymposiumFav);
                        item.idChairman = cursor.getLong(colChairmanId);
                        item.chairmanName = cursor.getString(colChairmanName);
                        item.chairmanFavorite = cursor.getInt(colChairmanFav);
                        item.idTalk = cursor.getLong(colTalkId);
                        item.title = cursor.getString(colTalkTitle);
                        item.number = cursor.getInt(colTalkNum);
                        item.song = cursor.getInt(colTalkSong);
                        assignList.add(item);
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ShareHelper.reportException(ex, context);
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
            tempCur = queryWithList2(where, args);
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
                        // A non-zero congregation id marks the row as linked to a congregation.
                        // The header and separator rows carry the same id so they can be grouped
                        // with it.
                        boolean isTerritory = congregationId != 0L;
                        checkItem.id = tempCur.getLong(colIndex);
                        checkItem.week = currentDate;
                        checkItem.date = new DateUtil.DateValue(tempCur, colIndex5, colIndex6, colIndex7);
                        checkItem.notes = tempCur.getString(colIndex23);
                        // Unlike the unfiltered loader, this compares the whole date, so each
                        // distinct date gets exactly one header with id 0.
                        if (!lastYear.isSameDate(checkItem.date))
                        {
                            items.add(new Assignment(checkItem.week, checkItem.date, 0L, tempCur.getLong(colIndex19)));
                            lastYear = checkItem.date.copy();
                            // The linked state restarts from the first row of each date, so a
                            // separator is only added when the state changes within a date.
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
                        checkItem.idSpecialEvent = tempCur.getLong(colIndex11);
                        checkItem.idStudent = tempCur.getLong(colIndex16);
                        checkItem.studentName = tempCur.getString(colIndex17);
                        checkItem.studentFavorite = tempCur.getInt(colIndex18);
                        checkItem.idCongregation = tempCur.getLong(colIndex19);
                        checkItem.congregation = tempCur.getString(colCongregationName);
                        checkItem.idTalk = tempCur.getLong(colTalkId);
                        checkItem.title = tempCur.getString(colTitle);
                        checkItem.number = tempCur.getInt(colNumber);
                        items.add(checkItem);
                    }
                    while (tempCur.moveToNext());
                }
            }
        } catch (Exception ex) {
            ShareHelper.reportException(ex, context);
        } finally {
            if (tempCur != null)
                tempCur.close();
        }
        return new CardDataResult(items);
    }

    /**
     * Builds a subquery over the family table. With fromFamily it returns the students of family
     * baseId, otherwise the families of student baseId.
     */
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
        // Arguments are appended in placeholder order: first the base id, then the excluded
        // operation value. The caller must merge args at the same position where the clause is
        // inserted.
        args.add(String.valueOf(baseId));

        // In SQL a NULL operation never satisfies "<>", so the explicit Is null keeps rows that
        // have no operation.
        sb.append(" And (").append("operation").append(" <> ? ").append(" Or ").append("operation").append(" Is null) ");
        // With subLevel the rows with operation 2 are excluded, otherwise those with operation 1.
        args.add(String.valueOf(subLevel ? 2 : 1));
        return sb;
    }

    private String buildAssignmentFilter(GroupAdapter.GroupItem groupSource, DateUtil.DateValue date, int sid)
    {
        StringBuilder assignmentFilter = new StringBuilder();
        // With sid -10 the filter adds two placeholders, WeekType and then Hall, instead of the
        // name filter.
        if (sid != -10)
            assignmentFilter.append(fullNameSql("assignments", "Week", date, sid));
        else
        {
            assignmentFilter.append(" AND ").append("specialweeks").append(".").append("WeekType").append("=?");
            assignmentFilter.append(" AND ").append("assignments").append(".").append("Hall").append("=?");
        }

        // Group id -2 means every hall, so no hall placeholder is added. Otherwise one more Hall
        // argument is needed, and with sid -10 Hall then appears twice and needs two arguments.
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
        // A null group filter leaves only the number and title filter.
        if (groupFilter != null)
            groupFilter.appendFilter(filter, "publictalks");
        return normalizeFilter(filter.toString());
    }

    private Cursor queryPublicTalkAssignments(String selection, String[] selectionArgs)
    {
        StringBuilder sql = new StringBuilder();
        ColumnList columns = publicTalkAssignmentsColumns();
        // The aliases here must match the column names read by the loaders, such as YearSpecial,
        // StudentFavorite and idSpecialEvent. A column renamed here reads as missing there.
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
                .append(DatabaseAdapter.leftJoin("publictalks_assignments", "students", "idStudent", "_id"))
                .append(DatabaseAdapter.leftJoinAs("publictalks_assignments", "students",    "chairman", "idChairman", "_id"))
                .append(DatabaseAdapter.leftJoinAs("publictalks_assignments", "students",    "symposium", "idSymposium", "_id"))
                .append(DatabaseAdapter.leftJoinAs("publictalks_assignments", "students",    "reader", "idReader", "_id"))
                .append(DatabaseAdapter.leftJoinAs("publictalks_assignments", "students",    "prayer_C", "idPrayerC", "_id"))
                .append(DatabaseAdapter.leftJoin("students",   "congregation", "idCongregation", "_id"))
                .append(DatabaseAdapter.leftJoinAs("publictalks_assignments", "congregation", "congregation_to", "idCongregation", "_id"))
                .append(DatabaseAdapter.leftJoin("publictalks_assignments", "publictalks", "idTalk", "_id"))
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
        // Types 1 and 2 need one WeekType argument, type 5 needs two, and any other type needs one
        // YearWeek argument. The Notes filter on the event table is then appended.
        if (whereType == 1 || whereType == 2) {
            filter.append("WeekType").append("=?");
        } else if (whereType == 5) {
            filter.append("(").append("WeekType").append("=? Or ").append("WeekType").append("=?)");
        } else {
            filter.append("Year").append("Week").append("=?");
        }
        filter.append(qualifiedFilterAll(event, "Notes"));
        return filter.toString();
    }

    private boolean hasStudents(Context context, SQLiteDatabase db) {
        return linkThumbnails(context, db, "students");
    }

    /**
     * Builds a launcher shortcut that opens the list screen with the detail screen on top.
     * Overseers get the student screens, everyone else the speaker screens.
     */
    private static ShortcutInfo createShortcut(Context context, long id, String styleText, String photoUrl, boolean isOverseer) {
        Intent javaList = new Intent(context, isOverseer ?
                StudentListActivity.class : SpeakerListActivity.class);
        // ShortcutInfo requires an action on every intent, so setIntents would reject an intent
        // without one.
        javaList.setAction(Intent.ACTION_VIEW);
        // The task is cleared, so launching the shortcut always starts from this list and detail
        // pair.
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
                // The contact photo is only read when READ_CONTACTS is granted. Without it the
                // default icon is used.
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

        // The shortcut id is the record id as a string, so the same id always refers to the same
        // shortcut.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, String.valueOf(id))
                .setShortLabel(styleText)
                .setIcon(icon)
                .setIntents(intents)
                .build();

        return shortcut;
    }

    /**
     * State 0 is always assignable, and state 2 only when the week is in range. All other states
     * never are.
     */
    public static boolean isAssignable(int state, DateUtil.DateValue week) {
        return state == 0 || (state == 2 && isStatusInRange(week));
    }

    public static int pickWeekType(int log, int status) {
        // Status 1 wins over log. For example, status 1 with log 1 still gives 4.
        if (status == 1) {
            return 4;
        }
        if (log == 1) {
            return 3;
        }
        return 2;
    }
}
