package com.service.meetingschedule;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.share.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.GroupAdapter;

public class MeetingScheduleDatabase extends DatabaseAdapter {

    public static class WeekSchedule {
        public long id;
        public int total;
        public int count;
        public int count2;
        public DateValue week;

        public List<Assignment> entries = new ArrayList<>();

        WeekSchedule() {}

        public static class Assignment
        {
            public int id;
            public String name;
            public String title;
            public int number;
            public int flag;
            public String assistantName;
        }
    }

    public Cursor getHallAssignments(DateValue week, int hall)
    {
        StringBuilder assignmentSql = new StringBuilder();

        assignmentSql.append(" SELECT ")
                .append("assignments").append(".").append("idStudent").append(", ")
                .append("assignments").append(".").append("idAssistant").append(", ")
                .append(getLocalFullName()).append(" AS ").append("StudentName").append(", ")
                .append(shortNameSql(mContext, "assistant")).append(" AS ").append("AssistantName").append(", ")
                .append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite").append(", ")
                .append("assistant").append(".").append("Favorite").append(" AS ").append("AssistantFavorite")
                .append(" FROM ").append("assignments")
                .append(leftJoin("assignments", "students", "idStudent", "_id"))
                .append(leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"))
                .append(" WHERE ").append(dateMatchSql("assignments", "Week")).append("   AND ").append("assignments").append(".").append("Hall").append("=?")
                .append(" ORDER BY ").append("Assignment");

        List<String> args = new ArrayList<>();
        // The date arguments come first and the hall last, matching the order of the placeholders
        // in the WHERE clause.
        addAll(args, dateKeyYmdArgs(week));
        args.add(String.valueOf(hall));

        return queryWithList2(assignmentSql.toString(), args);
    }

    public long addStudent(String text) {
        // The free text is split into last and first name. The student is then stored with the
        // default flags shown, including salary 100, the same value saveStudent falls back to.
        NameParts nameParts = new NameParts(mContext, text);
        return insertStudent2(buildPersonValuesSimple(nameParts.lastName, nameParts.firstName, null, null, true, 0, 1, 1, 1, 1, 1, 1, 100, 0, new DateUtil.DateValue(), new DateUtil.DateValue(), 0, 0, null, null, null));
    }

    public Cursor getAssignments(DateValue week, int hall, String ids) {
        StringBuilder assignmentSql = new StringBuilder();
        ColumnList columns = new ColumnList("assignments");

        columns.addBaseColumns();
        columns.add("StudyPoint");
        columns.add("Number");
        columns.add("Assignment");
        columns.add("OtherTxt");
        columns.add("Hall");

        assignmentSql.append(" SELECT ")
                .append(columns.toString()).append(", ")
                .append(getLocalFullName()).append(" AS ").append("StudentName").append(", ")
                .append(shortNameSql(mContext, "assistant")).append(" AS ").append("AssistantName")
                .append(" FROM ").append("assignments")
                .append(leftJoin("assignments", "students", "idStudent", "_id"))
                .append(leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"))
                .append(" WHERE ").append("assignments").append(".").append("Video").append("=?");

        List<String> args = new ArrayList<>();
        // The "0" binds the Video filter, so assignments with Video set are left out.
        args.add("0");

        // Without an id list the rows are filtered by week and hall. With one, only the id filter
        // applies and no week or hall arguments are added, so the arguments match the placeholders
        // in each branch.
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

        return queryWithList2(assignmentSql.toString(), args);
    }


   public Cursor getStudent(long id) {

       ColumnList columns = fullStudentsQuery(mContext);

       return queryByIdArg("students", columns.toArray(), id);
    }

   public boolean saveStudent(Long id, String last, String first, String phone, String email,
                              boolean male,
                              int accountancy,
                              int prayer,
                              int teaching,
                              int dm,
                              int sm,
                              int audiovideo,
                              int salary,
                              int publisher,
                              int cbs,
                              int auxiliaryPioneer, int regularPioneer, int specialPioneer, DateValue startActiveService, DateValue endActiveService, String congregation, String role, String workinghours) {

       // Nonzero salary values outside 25..200 in steps of 25 fall back to 100, so 60 becomes 100.
       // A value of 0 is kept as it is.
       if (salary!=0)
           if ((salary!=25) && (salary!=50) && (salary!=75) && (salary!=100) && (salary!=125) && (salary!=150) && (salary!=175) && (salary!=200))
               salary=100;

       // The status code takes the first flag that is set, in the order special pioneer 4, regular
       // pioneer 3, cbs 2, publisher 1, otherwise 0. With both regularPioneer and publisher equal
       // to 1 the code is 3.
       ContentValues studentValues = buildPersonValuesSimple(last, first, phone, email, male, 0, accountancy,
               prayer,
               teaching,
               dm,
               sm,
               audiovideo,
               salary, specialPioneer ==1?4:(regularPioneer==1?3:(cbs==1?2:(publisher==1?1:0))),startActiveService, endActiveService, auxiliaryPioneer, 0, congregation, role, workinghours);

       List<String> args = new ArrayList<>();
       String fullNameSql = getLocalFullName();
       args.add(AppUtils.formatName(mContext, last, first));

       // The row is found by comparing the formatted full name with the localized full-name
       // expression, so two students with the same name resolve to the same row.
       Long studentId = readFirstLongQuery("students", "_id", fullNameSql + "=?", args.toArray(new String[0]), -1L);

       if (studentId == -1) {
           // Chairman is set only on insert. An update leaves an existing student's Chairman value
           // as it is.
           studentValues.put("Chairman", 0);
           return insertValues("students", studentValues) != -1;
       }

       return updateByIdValues("students", studentValues, studentId);
   }

    public Cursor getPublicTalks(DateValue week, int hall, String _order, boolean _assignParts) {
        StringBuilder assignmentSql = new StringBuilder();
        ColumnList columns = publicTalkColumns();

        assignmentSql.append(" SELECT ").append(columns.toString()).append(", ")
                .append("publictalks").append(".").append("Number").append(" AS ").append("Number")
                .append(", IFNULL(").append("publictalks_assignments").append(".").append("Title").append(", ")
                .append("publictalks").append(".").append("Title").append(") AS ").append("Title")
                .append(", IFNULL(").append("publictalks_assignments").append(".").append("StudentName").append(", ")
                .append(getLocalFullName()).append(") AS ").append("StudentName").append(", ")
                .append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite").append(", ")
                .append("congregation").append(".").append("Name").append(" AS ").append("Congregation").append(", ")
                .append(shortNameSql(mContext, "symposium")).append(" AS ").append("SymposiumName").append(", ")
                .append("symposium").append(".").append("Favorite").append(" AS ").append("SymposiumFavorite").append(", ")
                .append(shortNameSql(mContext, "chairman")).append(" AS ").append("ChairmanName").append(", ")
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
                .append(leftJoin("publictalks_assignments", "students", "idStudent", "_id"))
                .append(leftJoinAs("publictalks_assignments", "students", "chairman", "idChairman", "_id"))
                .append(leftJoinAs("publictalks_assignments", "students", "symposium", "idSymposium", "_id"))
                .append(leftJoin("students", "congregation", "idCongregation", "_id"))
                .append(leftJoin("publictalks_assignments", "publictalks", "idTalk", "_id"))
                .append(" WHERE ").append(afterOrEqualSqlWith("publictalks_assignments", "Week"))
                .append("   AND ").append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null ");

        // This moves the caller's DateValue to the start of the week. The same shifted object is
        // then used for the arguments and passed to loadCardData.
        week.moveToWeekStart();
        ArrayList<String> args = new ArrayList<>();
        addAll(args, dateKeyArgs(week));

        return loadCardData(week, assignmentSql.append(" ORDER BY ").append(_order).toString(), args, _assignParts);
    }

    public boolean saveAssignment(String sName, String sAssistant, DateValue date, int studyPoint, int assignClass, String otherText, int withVideo, int hall, int isSpecialWeek, String student_notes) {
        long idStudent;
        long idAssistant;
        DateValue dayOfWeek;

        // A name that isn't found (id 0) is added as a new student, so saving an assignment can
        // create student rows. An empty name leaves the column NULL.
        if (!StringUtils.isEmpty(sName)) {
            idStudent = findStudentId(sName);
            if (idStudent == 0) idStudent = addStudent(sName);
        }
        else
            idStudent=0;

        if (!StringUtils.isEmpty(sAssistant)) {
            idAssistant = findStudentId(sAssistant);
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
        // Rows are keyed by the start of the week, not by the day itself. The full date and the
        // week-start key are both written.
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

        // The hall is clamped to 0..2 before it is written and before it goes into the match
        // arguments, so the update and the insert both use the same hall.
        if ((hall < 0) || (hall > 2)) hall = 0;

        todoValues.put("Hall", hall);
        todoValues.put("Absent", 0);
        todoValues.put("Notes", trimOrNull(student_notes));

        StringBuilder whereBuilder = new StringBuilder();

        // Matches the existing row for the same week start, assignment kind and hall. The year
        // check below can add the study point. The match runs as an update, and a new row is
        // inserted only when the update reports false.
        whereBuilder.append(dateMatchSql("assignments", "Week")).append(" AND ").append("Assignment").append("=? ").append(" AND ").append("Hall").append("=? ");

        List<String> whereArgs = new ArrayList<>();
        addAll(whereArgs, dateKeyYmdArgs(dayOfWeek));
        whereArgs.add(String.valueOf(assignClass));
        whereArgs.add(String.valueOf(hall));

        // From 2019 on a week can hold the same assignment for several study points
        if (dayOfWeek.year >= 2019)
        {
            whereBuilder.append(" AND ").append("StudyPoint");
            // A study point of 0 is stored as NULL above, so the match has to use Is Null. Only
            // the other branch adds an argument, which keeps the placeholders and whereArgs in
            // step.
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
        // Header rows are requested exactly when _assignParts is false.
        return getAssignmentsWithSpecialWeeks(_g, week, _hall, _order, _assignParts, !_assignParts);
    }

    public Cursor getStudentsForGroup(String _orderBy, String table, long groupNumber, int _Hall, Bundle bFilter, boolean _assignParts){
        AppUtils.GroupFilter groupFilter = new AppUtils.GroupFilter(groupNumber);
        return queryStudentSchedule(_orderBy, _Hall, bFilter, _assignParts,
                buildAssignmentWhere(table, groupFilter, _Hall, bFilter),
                buildAssignmentArgs(table, groupFilter, _Hall, bFilter));
    }

    /**
     * An empty subject gives 0. An unknown subject is inserted and its new id returned, so a
     * non-empty subject always resolves to an id.
     */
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
        List<String> args = buildAssignmentFilterArgs(_g, date, _Hall);
        boolean onlyAssignment = _assignParts;

        StringBuilder assignmentNumberSql = new StringBuilder();
        // Only the first assignment kind folds Number into the sort key. Assignment 0 with Number
        // 3 gives 3, and a NULL Number counts as 0. Every other kind keeps its own Assignment
        // value.
        assignmentNumberSql.append(", Case When Assignment=0 Then Assignment + IfNull(Number, 0) " + " Else Assignment End AS ").append("AssignmentNumber");

        StringBuilder assignmentSql = new StringBuilder();

        // With _assignParts the rows go to loadWeekSchedule, and the week-header union is never
        // built on this path.
        if (onlyAssignment) {
            assignmentSql.append(" SELECT ").append(assignmentsColumns().toString()).append(", ")
                    .append(getLocalFullName()).append(" AS ").append("StudentName").append(", ")
                    .append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite").append(", ")
                    .append(shortNameSql(mContext, "assistant")).append(" AS ").append("AssistantName").append(", ")
                    .append("assistant").append(".").append("Favorite").append(" AS ").append("AssistantFavorite").append(", ")
                    .append("specialweeks").append(".").append("WeekType").append(", 0 AS ").append("GroupSort").append(assignmentNumberSql).append(" FROM ").append("assignments")
                    .append(leftJoin("assignments", "students", "idStudent", "_id"))
                    .append(leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"))
                    .append(leftJoinAs("assignments", "specialweeks", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")))
                    .append(" WHERE ").append(selection)
                    .append(" ORDER BY ").append(_order);

            return loadWeekSchedule(date, _Hall, assignmentSql.toString(), args);
        }

        // GroupSort is 1 here and 0 on header rows, so an order that includes GroupSort can place
        // each week's header before its assignments.
        assignmentSql.append(" SELECT ").append(assignmentsColumns().toString()).append(", ")
                .append(getLocalFullName()).append(" AS ").append("StudentName").append(", ")
                .append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite").append(", ")
                .append(shortNameSql(mContext, "assistant")).append(" AS ").append("AssistantName").append(", ")
                .append("assistant").append(".").append("Favorite").append(" AS ").append("AssistantFavorite").append(", ")
                .append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType").append(", 1 AS ").append("GroupSort");
        assignmentSql.append(assignmentNumberSql);
        assignmentSql.append(" FROM ")
                .append("assignments")
                .append(leftJoin("assignments", "students", "idStudent", "_id"))
                .append(leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"))
                .append(leftJoinAs("assignments", "specialweeks", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")))
                .append(" WHERE ").append(selection);

        // One extra row per week and hall, sorted ahead of the assignments
        if (withWeekHeaders) {
            // Each header row must have exactly as many columns as the assignment SELECT, in the
            // same positions. The Nulls stand in for assignment columns and Hall keeps its place.
            // The trailing Null fills AssignmentNumber. Adding a column to assignmentsColumns()
            // means adding a Null here.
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
            // The UNION ALL branch repeats the same selection text, so its placeholders need a
            // second copy of every filter argument, appended after the first in the same order.
            duplicateList(args);
        }

        assignmentSql.append(" ORDER BY ").append(_order);
        return queryWithList2(assignmentSql.toString(), args);
    }

    public Cursor getStudentsByIdList(String _order, String _idList, boolean _assignParts, boolean withAssistants) {
        StringBuilder idSql = new StringBuilder();
        idSql.append("students").append(".").append("_id").append(" IN (").append(idListSql(_idList)).append(")");

        // With _assignParts the id list is passed to the public talk query with -2L. Otherwise
        // withAssistants goes in the slot where getStudentsForGroup passes _assignParts.
        if (_assignParts) {
            return queryPublicTalkList(_order, -2L, 0, null, withAssistants, idSql, null);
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
        ColumnList columns = publicTalkColumns();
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

        whereClause.append(buildAssignmentFilterColumns("publictalks_assignments", "", week, hall));
        addAll(args, sortKeys(week, hall));

        // This is an inner join, so talks with no student are dropped, unlike the left joins used
        // elsewhere.
        sql.append(joinInner("publictalks_assignments", "students", "idStudent", "_id"))
                .append(leftJoin("publictalks_assignments", "congregation", "idCongregation", "_id"))
                .append(leftJoin("publictalks_assignments", "publictalks", "idTalk", "_id"));

        // Keeps a row when the assignment names a congregation, or when the student has none.
        whereClause.append(" AND (Not ").append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null Or ").append("students").append(".").append("idCongregation").append(" Is Null) ");
        sql.append(" WHERE ").append(stripPrefixBuilder(whereClause));
        sql.append(" ORDER BY ").append(orderBy);

        return loadAssignmentsFiltered(sql.toString(), args, midweek);
    }

    public Cursor getStudentNamesByIds(String idList, String alias) {
        ColumnList columns = new ColumnList();
        // The alias names both the table prefix passed to addAliased and the result column, so
        // callers read the name under that alias.
        columns.addAliased(alias, getLocalFullName(), alias);
        return query("students", columns.toArray(), "students._id IN (" + idListSql(idList) + ")", null, null, null, null);
    }

    /**
     * Turns a comma list of ids into SQL text. Empty pieces are skipped and spaces are trimmed, so
     * "3, 7,,12" becomes "3,7,12". Every piece must parse as a long or a NumberFormatException is
     * thrown, so only digits and commas reach the statement. A null or all-blank input gives an
     * empty string.
     */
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

}
