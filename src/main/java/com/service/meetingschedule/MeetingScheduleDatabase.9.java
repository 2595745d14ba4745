package com.service.meetingschedule;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.List;

import app.share.StringUtils;

public class MeetingScheduleDatabase extends DatabaseAdapter {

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
        // Arguments are added in the order their placeholders appear: the student id, then the
        // date arguments. The same pair repeats for the second half, because each SELECT has its
        // own WHERE and needs its own date clause.
        typedArgs.add(String.valueOf(studentIdVar));
        if (whereArgs != null) {
            resultUnionBuff.append(where);
            addAll(typedArgs, whereArgs);
        }

        // UNION ALL matches columns by position and takes its names from the first SELECT, so this
        // half must list the same columns in the same order. Notes and AssignmentNotes are swapped
        // here: where the student only assists, the assignment notes go to AssignmentNotes and
        // Notes is NULL.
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
                .append(leftJoin("assignments", TABLE_students, SS_idStudent, SS__id))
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

        // sortVar is inserted as raw SQL. ORDER BY applies to the whole union, so it must name
        // result columns rather than table-qualified ones.
        resultUnionBuff.append(" ORDER BY ").append(sortVar);

        return queryWithList2(resultUnionBuff.toString(), typedArgs);
    }

    public Cursor queryAvailableStudents(final String sort, final String filter, final long id, final boolean notes, final boolean skipNotesVar, final boolean active) {
        List <String> typedArgs = new ArrayList <> ();
        // Shared tail of both branches: the name filter plus local students only (idCongregation
        // IS NULL). Its filter arguments are added last because this text comes after the family
        // subqueries.
        String nullClause = filterFor(TABLE_students, filter, false).concat(STR_QUERY_AVAILABLE_STUDENTS_1).concat(SS_idCongregation).concat(" Is Null ");

        StringBuilder query = new StringBuilder();
        query.append(" SELECT ").append(studentsByFieldQuery(context, false, active).toString())
            .append(" FROM ").append(TABLE_students);

        if (notes) {
            // In notes mode, students in either family subquery are selected, without the self and
            // Disabled checks of the other branch.
            query.append(" WHERE (").append(TABLE_students).append(".").append(SS__id).append(" IN (")
                .append(buildFamilyClause(id, notes, skipNotesVar, false, typedArgs)).append(STR_QUERY_FAMILY_2)
                .append(TABLE_students).append(".").append(SS__id).append(" IN (")
                .append(buildFamilyClause(id, notes, skipNotesVar, true, typedArgs)).append(STR_QUERY_FAMILY_3)
                .append(nullClause)
                .append(STR_QUERY_FAMILY_4).append(sort);
            addAll(typedArgs, selectArgs(filter));

            return queryWithList2(query.toString(), typedArgs);
        }
        query.append(" WHERE ").append(TABLE_students).append(".").append(SS__id).append(STR_QUERY_FAMILY_5);
        typedArgs.add(String.valueOf(id));
        query.append(STR_QUERY_AVAILABLE_STUDENTS_2).append(TABLE_students).append(".").append("Disabled").append(" = ? "); //add the only active members clause
        typedArgs.add("0");
        // The two buildFamilyClause calls run in the order their text appears. Any arguments they
        // add to typedArgs therefore follow the id and Disabled ones and precede the filter
        // arguments.
        query.append(STR_QUERY_AVAILABLE_STUDENTS_3).append(TABLE_students).append(".").append(SS__id).append(STR_QUERY_AVAILABLE_STUDENTS_NOT_IN)
            .append(buildFamilyClause(id, notes, skipNotesVar, false, typedArgs)).append(" ) AND ")
            .append(TABLE_students).append(".").append(SS__id).append(STR_QUERY_AVAILABLE_STUDENTS_NOT_IN)
            .append(buildFamilyClause(id, notes, skipNotesVar, true, typedArgs)).append(") ")
            .append(nullClause)
            .append(STR_QUERY_FAMILY_4).append(sort);
        addAll(typedArgs, selectArgs(filter));

        return queryWithList2(query.toString(), typedArgs);
    }

    public Cursor queryPublicTalks(DateValue date, int weektype, String sortby, boolean id) {
        List <String> typedArgs = new ArrayList <> ();
        StringBuilder additionnalClause = new StringBuilder();
        // Every fragment of this clause starts with AND, and the whole is passed through
        // stripPrefixBuilder before it follows WHERE. New fragments must keep that form.
        additionnalClause.append(STR_AND).append("publictalks_assignments").append(".").append(SS_idCongregation).append(" Is Null ");
        ColumnList projection = publicTalkAssignmentsColumns();
        String TABLE_SPECIAL_COL_Notes = "Notes" + "Special";
        // -10 switches the query to start from specialweeks, limited to WeekType 1, instead of
        // publictalks_assignments. It also adds the special week notes as NotesSpecial.
        if (weektype == -10) {
            projection.addColumnAs("specialweeks", "Notes", TABLE_SPECIAL_COL_Notes);
        }
        StringBuilder query = new StringBuilder();
        // Title and StudentName fall back to the talk catalogue title and the linked student's
        // name when the assignment row stores none.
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
            // sortKeys supplies the arguments for the placeholders that orderSqlFor writes for the
            // same date and weektype. Both must stay in step.
            addAll(typedArgs, sortKeys(date, weektype));
        } else {
            query.append(" FROM ").append("specialweeks")
                .append(leftJoinAs("specialweeks", "publictalks_assignments", null, "YearWeek", "YearWeek",
                    "MonthWeek", "MonthWeek", "DayWeek", "DayWeek"));
            additionnalClause.append(STR_AND).append("specialweeks").append(".").append("WeekType").append("=?");
            typedArgs.add(String.valueOf(1));
        }

        // Congregation is joined through the speaker row (students via idStudent), not through the
        // assignment.
        query
            .append(leftJoin("publictalks_assignments", TABLE_students, "idStudent", SS__id))
            .append(leftJoinAs("publictalks_assignments", TABLE_students, "chairman", "idChairman", SS__id))
            .append(leftJoinAs("publictalks_assignments", TABLE_students, "symposium", "idSymposium", SS__id))
            .append(leftJoinAs("publictalks_assignments", TABLE_students, "reader", "idReader", SS__id))
            .append(leftJoinAs("publictalks_assignments", TABLE_students, "prayer_C", "idPrayerC", SS__id))
            .append(leftJoin(TABLE_students, "congregation", SS_idCongregation, SS__id))
            .append(leftJoin("publictalks_assignments", "publictalks", "idTalk", SS__id))
            .append(" WHERE ")
            .append(stripPrefixBuilder(additionnalClause))
            .append(" ORDER BY ").append(sortby);

        if (weektype != -10) {
            return loadPublicTalkAssignments(date, weektype, id, query.toString(), typedArgs);
        } else {
            // In the special-week branch, the extra order key is appended after sortby, so it only
            // breaks ties that sortby leaves.
            query.append(",")
                .append(buildOrderClause("specialweeks", "", id));
            return loadAssignments(query.toString(), typedArgs);
        }
    }

    public static class WeekSchedule {

        public long id;

        public DateValue week;
        public int count2;
        public int total;

        public int count;
        public List <Assignment> entries = new ArrayList <> ();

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

    public boolean isUniqueTalkNumber(final EditText editText, final long id_talk) {
        return checkUnique("publictalks", "Number", editText, AppUtils.parseIntText(editText), id_talk);
    }

    public Cursor queryCongregation(final long congregationId) {
        return queryByIdArg("congregation", congregationId);
    }

    public Cursor queryStudents(final String sort, final String filter, final long id, final int weektype, final Bundle excludeIds, final boolean studentFields) {
        final GroupFilter grpFilter = new GroupFilter(id);
        // The WHERE text and its arguments are built from the same inputs, so both calls must get
        // the same filter, group, weektype and excludeIds.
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
        // s_id is excluded. Its argument is added after the week arguments because its placeholder
        // comes last.
        query.append(STR_AND).append(TABLE_students).append(".").append(SS__id).append(" != ? ");
        List <String> typedArgs = buildWeekArgs(filter, grpFilter, weektype);
        typedArgs.add(String.valueOf(s_id));

        return queryStudentsWhere(sort, query, typedArgs, limit, false, false, 0L);
    }

    public ContentValues buildAvailabilityValues(final long id) {
        ContentValues resultVar = new ContentValues();
        // Stamps the row with the current date and time.
        resultVar.put(SS_idStudent, id);
        DateUtil.now().writeToValues(resultVar);
        resultVar.put("Hour", DateUtil.getCurrentTime(context));
        return resultVar;
    }

    public List <GroupFilter> getCongregationOptions() {
        List <GroupFilter> congregationAddedOptions = new ArrayList <> ();
        // Option order: All (-2), local congregation (0), other congregations (-5), favourite
        // congregations sorted by idGroup and Name, then my favourites (-3). Among the favourites,
        // only the first gets true as the third argument.
        congregationAddedOptions.add(new GroupFilter( -2, context.getString(R.string.title_all)));

        final String localCongregationName = LocalCongregationPreference.getCongregationName(context);
        // Falls back to the generic title when no local congregation name is set.
        final String localCongregationOption = StringUtils.isEmpty(localCongregationName) ? context.getString(R.string.title_local_congregation) : localCongregationName;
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
            // Closed in finally, so the cursor is released even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        congregationAddedOptions.add(new GroupFilter( -3, context.getString(R.string.my_favorite_congregations), true));

        return congregationAddedOptions;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public MeetingScheduleDatabase withDefaultLimit() {
        openAndGet(50);

        return this;
    }

    public ContentValues buildMeetingValues(final DateValue date, final int wkday, final String hour, final String notes) {
        ContentValues resultVar = new ContentValues();
        // Week holds the start of the week that contains date, while writeToValues stores the date
        // itself.
        DateUtil.toWeekStart(date).writeToValuesKeyed(resultVar, "Week");
        date.writeToValues(resultVar);
        resultVar.put("DayOfWeek", wkday);
        resultVar.put("Hour", hour);
        resultVar.put(SS_Notes, notes);
        return resultVar;
    }

    public Cursor queryFavoriteCongregations() {
        final String selection = "," + "Favorite";
        return queryNameGroups("congregation", R.string.title_all, R.string.title_local_congregation, 2131624487, selection, ",null");
    }

    public boolean updateFamilyLink(final long studentId, final long otherStudentId, boolean partial) {
        StringBuilder whereFamily = new StringBuilder();
        whereFamily.append("((")
            .append(SS_idStudent).append("=? AND ").append(SS_idFamily).append("=?) ")
            .append(" OR (").append(SS_idStudent).append("=? AND ").append(SS_idFamily).append("=?")
            .append(STR_QUERY_FAMILY_3);

        // The four arguments match the two directions of the link: (studentId, otherStudentId),
        // then (otherStudentId, studentId).
        List <String> typedArgs = new ArrayList <> ();
        typedArgs.add(String.valueOf(studentId));
        typedArgs.add(String.valueOf(otherStudentId));
        typedArgs.add(String.valueOf(otherStudentId));
        typedArgs.add(String.valueOf(studentId));
        // For a partial removal, rows with operation 1 are deleted and the remaining links between
        // the pair are marked operation 2. The delete must run first; otherwise the update would
        // also turn those rows into 2 and they would survive.
        if (partial) {
            StringBuilder whereDeletion = new StringBuilder(whereFamily);
            whereDeletion.append(" AND ").append("operation").append(" = ? ");
            // A copy is used so the extra operation argument does not end up in the update's
            // arguments.
            List <String> appLocalArgs = copyList(typedArgs);
            appLocalArgs.add(String.valueOf(1));

            deleteWhere(TABLE_family, whereDeletion.toString(), appLocalArgs);

            ContentValues link = new ContentValues();
            link.put("operation", 2);
            updateWhereValues(TABLE_family, link, whereFamily.toString(), typedArgs.toArray(new String [0]));
            // Returns true regardless of how many rows were touched.
            return true;
        } else {
            return deleteWhere(TABLE_family, whereFamily.toString(), typedArgs);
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
        return queryGroupsWithNames("congregation", R.string.title_all, R.string.title_local_congregation, 2131624487, selection, ",null");
    }

    public ContentValues buildTalkValuesWithGroup(final int number, final String title, final long id_Group, final int disabled, String notes) {
        ContentValues resultVar = buildTalkValues(number, title, disabled, notes);
        // Group id 0 is stored as NULL.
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

    /**
     * idList is placed into the SQL text, so it must be a comma-separated list of numeric ids.
     */
    public void linkFamilyMembers(final long id, final String idList, final boolean approved) {
        ContentValues modifReset = new ContentValues();
        modifReset.putNull("operation");
        // Links in either direction that carry the given operation value (2 when approved, 1
        // otherwise) have it cleared before new links are inserted.
        updateWhereValues(TABLE_family, modifReset,
            "operation" + " = ? "
                + " AND (("
                + SS_idFamily + " = ? AND " + SS_idStudent + " IN (" + idList + "))"
                + "  OR (" + SS_idStudent + " = ? AND " + SS_idFamily + " IN (" + idList + ")))",
            approved ? String.valueOf(2) : String.valueOf(1), String.valueOf(id), String.valueOf(id));

        StringBuilder sql = new StringBuilder();
        sql.append(" INSERT INTO ").append(TABLE_family)
            .append(" (").append(SS_idStudent).append(",").append(SS_idFamily);
        // With approved, new rows get operation 1; otherwise the column is left out of the insert.
        if (approved) {
            sql.append(",").append("operation");
        }
        sql.append(")");
        sql.append(" Select ").append(id).append(",").append(SS__id);
        if (approved) {
            sql.append(",").append(1);
        }
        // Students already linked to id in either direction are skipped, so a repeated call with
        // the same list inserts nothing new.
        sql.append(" From ").append(TABLE_students).append(" Where ").append(SS__id).append(" IN (").append(idList).append(")")
            .append("   And ").append(SS__id).append(" NOT IN (")
            .append(" Select ").append(SS_idFamily).append(" From ").append(TABLE_family).append(" Where ").append(SS_idStudent).append(" = ? ")
            .append("   And ").append(SS_idFamily).append(" IN (").append(idList).append("))")
            .append("   And ").append(SS__id).append(" NOT IN (")
            .append(" Select ").append(SS_idStudent).append(" From ").append(TABLE_family).append(" Where ").append(SS_idFamily).append(" = ? ")
            .append("   And ").append(SS_idStudent).append(" IN (").append(idList).append("))");

        final String [] typedArgs = {
            String.valueOf(id)
        };
        execSql(sql.toString(), typedArgs);
    }

    @Override
    public void onDataReset() {
        // After a data reset, the notification reminder is scheduled again.
        GeneralPreference.scheduleNotificationReminder(context);
    }

    public ContentValues buildStudentValues(String firstname, String lastname, String contact, String file, int id_Group, int symposium, int visitor, int disabled, int rating, String studentTalks, String talksList, long congregationId, int rno, int sym, int vis, int fav, String phone, String email, String notes) {
        final ContentValues resultVar = new ContentValues();
        resultVar.put("FirstName", trimOrNull(firstname));
        resultVar.put("LastName", trimOrNull(lastname));
        resultVar.put("IdContact", contact);
        resultVar.put("thumbnailUri", file);
        resultVar.put("Approved", id_Group);
        resultVar.put("Disabled", disabled);
        // Frequency is always written as 100.
        resultVar.put("Frequency", 100);

        // congregationId 0 means a local student. idCongregation is NULL, and Symposium is kept
        // only when rno is 1. When rno and sym are both 0, Approved is reset to NULL, overriding
        // id_Group.
        if (congregationId == 0) {
            resultVar.putNull(SS_idCongregation);
            if (rno == 1) {
                resultVar.put("Symposium", symposium);
            } else {
                resultVar.put("Symposium", 0);
            }
            if (rno == 0 && sym == 0) {
                resultVar.putNull("Approved");
                resultVar.putNull("Visiting");
            } else {
                resultVar.put("Visiting", visitor);
            }
        } else {
            // For another congregation, Symposium is 0 and Visiting is NULL. Approved is forced to
            // 0 only when rno and sym are both 0; otherwise id_Group stays.
            resultVar.put(SS_idCongregation, congregationId);
            resultVar.put("Symposium", 0);
            resultVar.putNull("Visiting");
            if (rno == 0 && sym == 0) {
                resultVar.put("Approved", 0);
            }
        }
        // Ratings outside 1..10 are stored as NULL; for example, 0 and 11 both become NULL.
        if (rating > 0 && rating <= 10) {
            resultVar.put("Rating", rating);

        } else {
            resultVar.putNull("Rating");
        }

        // ListTalks is only put when the text differs from talksList, so an unchanged list leaves
        // the column out of the values.
        if (!StringUtils.equalsNullSafe(studentTalks, talksList)) {
            resultVar.put("ListTalks", trimOrNull(studentTalks));
        }
        resultVar.put("Status", pickWeekType(rno, sym));
        resultVar.put("Pioneer", vis);
        resultVar.put("Favorite", fav);
        resultVar.put("PhoneMobile", trimOrNull(phone));
        resultVar.put("Email", trimOrNull(email));
        resultVar.put(SS_Notes, trimOrNull(notes));

        return resultVar;
    }


    @Override
    public boolean isSecured() {
        return hasUnlinkedContacts(context, database, TABLE_students);
    }
}
