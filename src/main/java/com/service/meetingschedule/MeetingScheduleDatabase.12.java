package com.service.meetingschedule;

import android.content.ContentValues;
import android.database.Cursor;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.actionbar.DatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MeetingScheduleDatabase extends DatabaseAdapter {

    /**
     * Evaluates to "YearLast"; YEAR_BAPT evaluates to "YearBapt".
     */
    public static final String lastYearKey = "Year".concat("Last");

    public static final String YEAR_BAPT = "Year".concat("Bapt");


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
        columns.addTableColumns(assignmentTable, "");
        columns.addColumnAs(assignmentTable, "Confirmed", "Confirmed");
        columns.addColumnAs(assignmentTable, "Prayer", "Prayer");
        columns.addColumnAs("publictalks_subjects", "Name", "Subject");
        columns.addColumnAs("congregation", "_id", "idCongregation");
        columns.addColumnAs("congregation", "Name", "Congregation");
        columns.addColumnAs(assignmentTable, "Notes", "Notes");

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append(columns.toString())
                .append(" FROM ").append(assignmentTable)
                .append(leftJoin(assignmentTable, "publictalks", "idTalk", "_id"))
                .append(leftJoin("publictalks", "publictalks_subjects", "idGroup", "_id"))
                .append(leftJoin(assignmentTable, "congregation", "idCongregation", "_id"))
                .append(" WHERE ");
        sql.append(where);
        // 1 keeps assignments dated today or later, 2 keeps those before today, and any other
        // value applies no date filter. The idStudent argument was added first because its
        // placeholder comes first.
        switch ((int) filterType) {
            case 1:
                sql.append(" AND ").append(afterOrEqualSql(assignmentTable));
                addAll(args, dateKeyList(DateUtil.now()));
                break;
            case 2:
                sql.append(" AND ").append(beforeDateSql(assignmentTable));
                addAll(args, dateKeyList(DateUtil.now()));
                break;
            default:
                break;
        }

        // orderField and the other orderBy or sortBy strings are inserted as raw SQL, not bound.
        sql.append(" ORDER BY ").append(orderField);
        return queryWithList(sql.toString(),args);
    }

    public  boolean updatePublicTalkAssignment(long idAssignment, ContentValues cv) {
        return updateByIdValues("publictalks_assignments", cv, idAssignment);
    }

    public  long insertStudent2(ContentValues cv) {
        long id = insertValues("students", cv);
        unlinkStudentFromFamily(id);
        updateShortcut(id, cv, true);
        return id;
    }

    public  Cursor queryPublicTalkSubjects() {
        return queryNameRange("publictalks_subjects", 2131624113, 2131624617);
    }

    public  boolean updateSpecialWeek(long idWeek, ContentValues cv) {
        if (updateByIdValues("specialweeks", cv, idWeek)) {
            // A cv that passes isAssignmentDate removes every assignment linked to this special
            // week. Otherwise the linked assignment is updated, or inserted when none was updated.
            if (isAssignmentDate(cv)) {
                deleteWhereId("assignments", "idSpecialEvent", idWeek);
                return true;
            }
            if (!updateAssignmentForEvent(cv, idWeek)) {
                // This adds idSpecialEvent to the caller's ContentValues as well.
                cv.put("idSpecialEvent", idWeek);
                insertValues("assignments", cv);
            }
            return true;
        }
        // False only when the special week row itself was not updated. The assignment step does
        // not affect the result.
        return false;
    }


    public  long insertAssignment(ContentValues cv) {
        return insertValues("assignments", cv);
    }

    public  Cursor queryPublicTalkSubjectsSorted() {
        return queryGroups("publictalks_subjects", 2131624113, 2131624618, 2131624617);
    }

    public  boolean updateStudent2(long id, ContentValues cv) {
        if (updateByIdValues("students", cv, id)) {
            onStudentsChanged();
            onShortcutsFull();
            return true;
        }
        return false;
    }


    /**
     * Rows marked operation 2 get the mark cleared and rows marked 1 are deleted. The clear sets
     * the column to NULL, so those rows are not caught by the delete.
     */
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
                leftJoin("students", "congregation", "idCongregation", "_id");
        return queryById("students", new StringBuilder(sql), id);
    }

    public  boolean setStudentFavorite2(long idStudent, Integer newState) {
        ContentValues cv = new ContentValues();
        cv.put("Favorite", newState);
        boolean updated = updateByIdValues("students", cv, idStudent);
        if (updated) {
            // newState must not be null, because unboxing happens after the update. Only 1 adds
            // shortcuts; any other value removes this student's shortcut.
            if (newState.intValue() == 1) {
                ShareHelper.showShortToast(context, 2131624163);
                onShortcutsFull();
            } else {
                ShareHelper.showShortToast(context, 2131624166);
                removeShortcut(idStudent);
            }
            return true;
        }
        return false;
    }

    public  long insertCongregation(String name, int approveCode) {
        ContentValues cv = buildFavoriteValues(name, approveCode);
        long res = insertValues("congregation", cv);
        return res;
    }


    public  Cursor queryStudentsByName(String name) {
        // Null or empty input returns a null Cursor, not an empty one. Callers must check for it.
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
                leftJoin("students", "congregation", "idCongregation", "_id") +
                " WHERE " +
                getLocalFullName() +
                "=?" +
                approvedClause();
        List<String> args = new ArrayList<>();
        args.add(name);
        // Bound to the placeholder that approvedClause() appends after the name.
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

        return queryPublicTalkAssignmentsWhere(alias.concat(".").concat("_id").concat("=?"), new String[]{String.valueOf(id)});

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
        StringBuilder where = readWeekClause("publictalks_assignments", "Week");
        where.append(" AND  ").append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null ");
        return queryPublicTalkAssignmentsWhere(where.toString(), dateKeyYmdList(week));
    }

    public  boolean deleteMeetingTime(long id) {
        return deleteById("meetingtimes", id);
    }

    public  Cursor queryUnassignedWeekExcluding(DateUtil.DateValue week, long includeAssignmentId) {
        StringBuilder where = readWeekClause("publictalks_assignments", "Week");
        List<String> args = new ArrayList<>();
        // Here the week is first moved to its start, while queryUnassignedWeek and
        // queryAssignedWeek use the date as given.
        addAll(args, dateKeyYmdList(DateUtil.toWeekStart(week)));
        // -1 means no exclusion. Any other id is left out of the results, and its argument follows
        // the week keys to match placeholder order.
        if (includeAssignmentId != -1) {
            where.append(" AND NOT ").append("publictalks_assignments").append(".").append("_id").append("=?");
            args.add(String.valueOf(includeAssignmentId));
        }
        where.append(" AND  ").append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null ");
        return queryPublicTalkAssignmentsWhere(where.toString(), args.toArray(new String[0]));
    }

    public  boolean deletePublicTalk(long id) {
        return deleteById("publictalks", id);
    }

    public  Cursor queryAssignedWeek(DateUtil.DateValue week) {
        StringBuilder where = readWeekClause("publictalks_assignments", "Week")
                .append(" AND NOT ")
                .append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null ");
        return queryPublicTalkAssignmentsWhere(where.toString(), dateKeyYmdList(week));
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
        // ids is pasted into IN (...) unchecked and must be a comma-separated list of numbers.
        // There are no bound arguments.
        StringBuilder where = new StringBuilder();
        where.append("students").append(".").append("_id").append(" IN (").append(ids).append(")");
        return queryStudents(orderBy, where, null, studentRole, disabled, approved, 0);
    }

    public  int countSpecialWeekType(DateUtil.DateValue week) {
        StringBuilder where = readWeekClause("specialweeks", "Week");
        return updateIntWhere("specialweeks", "WeekType", where.toString(), dateKeyYmdList(DateUtil.toWeekStart(week)));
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
        // Returns 0 for a null or empty name. Otherwise it returns the existing id, treating 0 as
        // not found, or inserts the congregation with approveCode 1.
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
        columns.addTableColumns(alias, "");
        columns.addColumnAs(alias, "Confirmed", "Confirmed");
        columns.addColumnAs(alias, "Prayer", "Prayer");

        // FullName prefers the name stored on the assignment over the student's name. Congregation
        // falls back to a resource string when no congregation joins. Only rows with a null
        // idCongregation are returned.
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
                this.context.getString(2131624486) +
                "') AS " +
                "Congregation" +
                " FROM " +
                alias +
                leftJoin(alias, "students", "idStudent", "_id") +
                leftJoin("students", "congregation", "idCongregation", "_id") +
                " WHERE " +
                where +
                "   AND " +
                alias +
                "." +
                "idCongregation" +
                " Is Null " +
                " ORDER BY " +
                orderBy;
        return queryWithList2(sql, args);
    }

    public  boolean deleteAssignment(long id) {
        return deleteById("assignments", id);
    }

    public  Cursor queryStudentsWithNeighbourAssignments(String sortBy, String language, DateUtil.DateValue assignmentWeek, long talkId) {
        // An unset week falls back to today, so the date keys and weekDateKey are always defined.
        if (assignmentWeek.isUnset()) {
            assignmentWeek = DateUtil.now();
        }

        // Seconds value compared with strftimeDate of the joined rows. TimePrev and TimeNext are
        // absolute distances, so both are non-negative.
        long weekDateKey = assignmentWeek.toUnixSeconds();

        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();

        // Latest assignment before the week at another congregation, one per student. Ordering is
        // descending, so LIMIT 1 picks the nearest.
        StringBuilder prevQuery = new StringBuilder();
        prevQuery.append("(Select ").append("_id").append(" From ")
                .append("publictalks_assignments").append(" Where ")
                .append(DatabaseAdapter.beforeDateSql("publictalks_assignments")).append("   And ")
                .append(" ").append("idCongregation").append("!=?").append("   And ")
                .append(" ").append("idStudent").append("=").append("students").append(".")
                .append("_id").append(" Order by ")
                .append(buildOrderClause("publictalks_assignments", "", false))
                .append(" Limit 1)");

        // Earliest assignment on or after the week at another congregation.
        StringBuilder nextQuery = new StringBuilder();
        nextQuery.append("(Select ").append("_id").append(" From ")
                .append("publictalks_assignments").append(" Where ")
                .append(DatabaseAdapter.afterOrEqualSql("publictalks_assignments")).append("   And ")
                .append(" ").append("idCongregation").append("!= ?").append("   And ")
                .append(" ").append("idStudent").append("=").append("students").append(".")
                .append("_id").append(" Order by ")
                .append(buildOrderClause("publictalks_assignments", "", true))
                .append(" Limit 1)");

        // Assignment without a congregation inside the window. It has no congregation join because
        // its idCongregation is null.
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

        // Argument order must follow the placeholder order. The three correlated subqueries in the
        // column list come before the WHERE. prevQuery takes the week keys and "0", nextQuery
        // takes the week keys and "0", recentQuery takes the start range and then the end range.
        // After those come the student filter arguments and finally talkId.
        String[] dateKeyArgs = DatabaseAdapter.dateKeyList(assignmentWeek);
        addAll(args, dateKeyArgs);

        // Binds "idCongregation != ?". A NULL idCongregation compares as NULL, so prev and next
        // only match rows with a congregation set other than 0.
        addAll(args, "0");
        addAll(args, dateKeyArgs);
        addAll(args, "0");

        // The window for the recent assignment runs from 2 days before to 15 days after the week.
        // For a week on the 10th it covers the 8th through the 25th. copy() keeps addDays from
        // moving assignmentWeek, which the prev and next keys still use.
        DateUtil.DateValue startRange = assignmentWeek.copy();
        DateUtil.DateValue endRange = assignmentWeek.copy();
        startRange.addDays(-2);
        endRange.addDays(15);

        addAll(args, DatabaseAdapter.dateKeyList(startRange));
        addAll(args, DatabaseAdapter.dateKeyList(endRange));

        DatabaseAdapter.ColumnList columns = studentsSummaryQuery(this.context, false);
        columns.addExpression(prevQuery.toString(), "IdPrev");
        columns.addExpression(nextQuery.toString(), "IdNext");
        columns.addExpression(recentQuery.toString(), "IdRecent");

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append("students").append(".* ")
                .append(", ABS(").append(weekDateKey).append(" - ")
                .append(DatabaseAdapter.strftimeDate("AssignmentPrev")).append(") AS ")
                .append("TimePrev")
                .append(", ABS(").append(weekDateKey).append(" - ")
                .append(DatabaseAdapter.strftimeDate("AssignmentNext")).append(") AS ")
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

        // The inner join keeps only speakers of this talk. Its argument is added after the filter
        // arguments because its placeholder comes last in the WHERE.
        if (talkId != 0L) {
            sql.append(DatabaseAdapter.innerJoin("students", "publictalks_speakers", "_id", "idStudent"));
            where.append(" AND ").append("publictalks_speakers").append(".").append("idTalk").append(" = ? ");
            args.add(String.valueOf(talkId));
        }
        // The inner select is aliased "students" so the outer "students.*" and the joins on
        // IdPrev, IdNext and IdRecent refer to it.
        sql.append(" WHERE ").append(where).append(" ) AS ").append("students");

        sql.append(DatabaseAdapter.leftJoinAs("students", "publictalks_assignments", "AssignmentPrev", "IdPrev", "_id"));
        sql.append(DatabaseAdapter.leftJoinAs("students", "publictalks_assignments", "AssignmentNext", "IdNext", "_id"));
        sql.append(DatabaseAdapter.leftJoinAs("students", "publictalks_assignments", "AssignmentRecent", "IdRecent", "_id"));

        sql.append(DatabaseAdapter.leftJoinAs("AssignmentPrev", "congregation", "CongregationPrev", "idCongregation", "_id"));
        sql.append(DatabaseAdapter.leftJoinAs("AssignmentNext", "congregation", "CongregationNext", "idCongregation", "_id"));

        sql.append(" ORDER BY ").append(sortBy);
        return queryWithList2(sql.toString(),args);
    }

    public  boolean saveOrUpdatePublicTalk(int number, String title, long idGroup, int timeInMinutes) {
        if (title != null) title = title.trim();
        ContentValues cv = buildTalkValues(number, title, timeInMinutes, null);
        // With idGroup 0 the column is left out, so an update keeps the stored group.
        if (idGroup != 0L) {
            cv.put("idGroup", Long.valueOf(idGroup));
        }
        String where = "Number".concat("=?");
        // Rows are matched by talk Number. An insert happens only when no row was updated, and
        // false means the insert returned -1.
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

        public DateUtil.DateValue startWeek;

        public DateUtil.DateValue meetingWeek;

        public long id;
        public long userId;
        public int weekType;
        public long specialWeekId;
        public String notes;

        public Assignment() {
        }

        public Assignment(DateUtil.DateValue weekValue, DateUtil.DateValue assignedValue, long id) {
            startWeek = weekValue.copy();
            meetingWeek = assignedValue.copy();
            this.id = id;
        }

        public Assignment(DateUtil.DateValue weekValue, DateUtil.DateValue assignedValue, long id, long userId) {
            this(weekValue, assignedValue, id);
            this.userId = userId;
        }

        public Assignment(DateUtil.DateValue weekValue, DateUtil.DateValue assignedValue, Cursor cursor, boolean enabled) {
            // The id is the negated week sort key, not a table row id. Callers can tell such an
            // Assignment apart only by the sign, so the sort key must stay positive for that to
            // hold.
            this(weekValue, assignedValue, -weekValue.toSortKey());
            // The cursor is shared across consecutive weeks and is never rewound. A cursor already
            // before the first row or past the last row leaves the defaults from the delegated
            // constructor.
            if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                // Columns 4, 5 and 6 give the row date. The loop stops on the matching date, when
                // moveToNext fails, or once the row passes this week. With enabled=true it skips
                // rows dated before the week, for a cursor in ascending order. With false it skips
                // rows dated on or after the week, for descending order. The stopping row stays
                // current for the next week's Assignment.
                DateUtil.DateValue dateValue;
                // Advance the cursor until it reaches the row of this week or passes it
                for (dateValue = new DateUtil.DateValue(cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
                     !(weekValue.isSameDate(dateValue)) && (!weekValue.isAfter(dateValue) ^ enabled) && cursor.moveToNext();
                     dateValue = new DateUtil.DateValue(cursor.getInt(4), cursor.getInt(5), cursor.getInt(6))) ;

                // If the loop ran out of rows, dateValue still holds the last row read, so the
                // date must be checked again here.
                boolean stop = weekValue.isSameDate(dateValue);
                if (stop) {
                    int i = cursor.getInt(cursor.getColumnIndex("WeekType"));
                    long l = cursor.getLong(cursor.getColumnIndex("_id"));
                    DateUtil.DateValue dateValue1 = new DateUtil.DateValue(cursor);
                    // Type 2 rows whose date passes isStatusInRange are ignored. Type 1 rows keep
                    // meetingWeek as passed in but still set the type, the row id and the notes.
                    if (i != 2 || !isStatusInRange(dateValue1)) {
                        if (i != 1)
                            meetingWeek = dateValue1;
                        weekType = i;
                        specialWeekId = l;
                        notes = cursor.getString(cursor.getColumnIndex("Notes"));
                    }
                }
            }
        }

        public void readInvitations(Cursor cursor, boolean reverse) {
            // Same walk as the cursor constructor, keyed on the "Week" column. reverse plays the
            // role of enabled. invitations stays 0 when no row matches startWeek.
            if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                DateUtil.DateValue dateValue;
                // Advance the cursor until it reaches the row of this week or passes it
                for (dateValue = new DateUtil.DateValue(cursor, "Week");
                     !(startWeek.isSameDate(dateValue)) && (!startWeek.isAfter(dateValue) ^ reverse) && cursor.moveToNext();
                     dateValue = new DateUtil.DateValue(cursor, "Week")) ;

                if (startWeek.isSameDate(dateValue))
                    invitations = cursor.getInt(cursor.getColumnIndex("Invitations"));
            }
        }

    }

    public static class WeekSchedule {

        public long id;

        public DateUtil.DateValue week;

        public int firstNumber;

        public int secondNumber;

        public int thirdNumber;

        public List<Item> items = new ArrayList<>();

        WeekSchedule() {
        }

        public static class Item {

            public int firstNumber;

            public String firstText;

            public int secondNumber;

            public String secondText;

            public String thirdText;

            public int thirdNumber;
        }
    }
}
