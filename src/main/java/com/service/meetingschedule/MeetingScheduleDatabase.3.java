package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.share.ShareHelper;
import app.share.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.GroupAdapter;

public class MeetingScheduleDatabase extends DatabaseAdapter {

    private ContentValues buildNameValues(String name, int favorite) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Favorite", Integer.valueOf(favorite));
        return values;
    }

    /**
     * Every day index outside 1 to 5, including 0 and 6, counts as the other meeting type.
     */
    public static boolean isOtherMeetingType(DateUtil.DateValue date_value) {
        int day_id = date_value.getDayOfWeekIndex();
        return !(day_id == 1 || day_id == 2 || day_id == 3 || day_id == 4 || day_id == 5);
    }

    /**
     * Rebuilds talk speakers from every student's ListTalks. An empty table does nothing, and an
     * error shows a dialog and stops the loop.
     */
    private void migrateListTalks(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            DatabaseAdapter.ColumnList student_cols = new DatabaseAdapter.ColumnList("students");
            student_cols.addColumn("_id");
            student_cols.addColumn("ListTalks");
            // An empty selection applies no WHERE clause, so every student is read.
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
     * The sort keys, or "1" and "0" for order_by -10, come before the group argument. Groups -5,
     * -4 and -3 add "2", "1" and "0"; other groups add nothing.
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
     * A null filter gives an empty argument list.
     */
    private List<String> collectTalkArgs(AppUtils.GroupFilter study_filter, String top_name) {
        List<String> args = new ArrayList<>();
        if (study_filter != null) {
            study_filter.addFilterArgs(args);
        }

        return args;
    }

    /**
     * Types 1 and 2 are passed through. Type 5 yields the arguments "3" and "4", and any other
     * type is replaced by the date's month, so type 7 in month 9 gives "9". A non-empty name adds
     * its LIKE term last.
     */
    private List<String> buildWeekArgs(int type_id, DateUtil.DateValue date, String filter_name) {
        List<String> args = new ArrayList<>();

        if (type_id != 1 && type_id != 2) {
            if (type_id != 5) {
                type_id = date.month;
            } else {
                args.add(String.valueOf(3));
                type_id = 4;
            }
        }
        args.add(String.valueOf(type_id));

        if (!StringUtils.isEmpty(filter_name))
            args.add(likeTermOf(filter_name));

        return args;
    }

    /**
     * study_filter is dereferenced and must not be null. Filter id -5 keeps only students with a
     * congregation. Each future_id case adds zero or more placeholders, and ids without a case add
     * no condition.
     */
    private StringBuilder buildStudentWhere(String filter_name, AppUtils.GroupFilter study_filter, int future_id) {
        StringBuilder builder = new StringBuilder();
        builder.append(filterFor("students", filter_name, false));
        if (study_filter.id != -5L) {
            study_filter.appendFilterWithColumn(builder, "students", "idCongregation");
        } else {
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
                builder.append(" AND ").append("students").append(".").append("Favorite").append("=? ").append(" AND (").append("Status").append(" IN (3,4) ").append(" Or not ").append("idCongregation").append(" Is Null) ");
                break;
            case 4:
                builder.append(" AND ").append("students").append(".").append("_id").append(" IN (Select ").append("idStudent").append(" From ").append("invitations").append(")");
                break;
            case 7:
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
                builder.append(approvedClause()).append(" AND ").append("Rating").append(">=? ");
                break;
            default:
                break;
        }

        return stripPrefixBuilder(builder);
    }

    /**
     * Only favorites are returned, ordered by congregation and then by first and last name. A null
     * limit leaves the result unlimited.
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
        args.add(AppUtils.booleanToString(Boolean.TRUE));

        return db.query("students", student_cols.toArray(), selection.toString(), toArray(args), null, null, sort_order.toString(), limit);
    }

    /**
     * One placeholder. Rows with no Approved value still pass when their Status is 3 or 4. It
     * starts with " AND", so it must follow an existing condition.
     */
    private StringBuilder approvedClause() {
        return new StringBuilder()
                .append(" AND (").append("Approved").append("=? ")
                .append(" Or (").append("Approved").append(" Is Null ")
                .append(" And ").append("Status").append(" IN (3,4))) ");
    }

    /**
     * Only students without a congregation are listed. Status and SexMF always take two arguments.
     * A known student_type adds one flag argument, and an unknown type skips the flag and its
     * argument.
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

        builder.append("=?");

        return appendDisabledFilter(study_filter, builder, true);
    }

    /**
     * Type 20 builds its conditions from the bundle, which must then be non-null. Other types test
     * the student's part flags. Arguments must follow the order in which the placeholders are
     * appended here, ending with those of appendDisabledFilter.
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
                // Types 4 and 11 bind five part flags and then fall through to Assistant, six
                // arguments in all.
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
                // Frequency must fall strictly inside a range here: one argument for the lower
                // bound and one for the upper.
                case 13:
                    builder.append(" AND ").append("Frequency").append(" > ? ");
                    builder.append(" AND ").append("Frequency");
                    operator = " < ? ";
                    break;
                // Returns early because the "> ?" is already written and no operator may follow.
                case 15:
                    builder.append(" AND ").append("Frequency").append(" > ? ");
                    return appendDisabledFilter(study_filter, builder, false);
                default:
                    return appendDisabledFilter(study_filter, builder, false);
            }
            builder.append(operator);
        } else {
            if (bundle.getBoolean("AssignmentAssistant")) {
                builder.append(" AND ").append("Assistant").append("=?");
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
            if (bundle.containsKey("SexMF")) {
                // Bundle.getInt returns 0 for a missing key, so without "Assignment" this takes
                // the plain SexMF branch.
                if (bundle.getInt("Assignment") == 2) {
                    // For assignment 2, the sex check is waived for family members in either
                    // direction of the family table. This branch needs three arguments where the
                    // other needs one.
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
            // Students already placed in an assignment for the matching week are left out, whether
            // as student or as assistant. When the bundle holds "_id", that row is skipped in both
            // subqueries so the assignment being edited does not block its own people, and each
            // subquery then takes one extra argument.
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
     * Speakers are reset only when ListTalks is among the values being written.
     */
    private void updateListTalks(long student_id, ContentValues values, boolean flag) {
        if (values.containsKey("ListTalks")) {
            String list_talks = values.getAsString("ListTalks");
            resetTalkSpeakers(database, student_id, list_talks, flag);
        }
    }

    /**
     * Disabled=? always comes first, so every caller binds its value before the filter's. A null
     * or unassigned filter excludes one student id. Filter 2 compares Status exactly when
     * excluded_disabled is true and as a lower bound otherwise. All groups adds nothing more.
     */
    private StringBuilder appendDisabledFilter(AppUtils.GroupFilter study_filter, StringBuilder builder, boolean excluded_disabled) {
        builder.append(" AND ").append("students").append(".").append("Disabled").append("=?");
        if (study_filter == null || study_filter.isUnassigned()) {
            builder.append(" AND ").append("students").append(".").append("_id").append("<>?");
        } else if (study_filter.id == 5L) {
            builder.append(" AND ").append("students").append(".").append("Pioneer").append("=?");
        } else if (study_filter.id == 2L) {
            builder.append(" AND ").append("students").append(".").append("Status").append(excluded_disabled ? "=?" : ">=?");
        } else {
            if (!study_filter.isAllGroups()) {
                builder.append(" AND ").append("students").append(".").append("Status").append("=?");
            }
        }

        return stripPrefixBuilder(builder);
    }

    public static class WeekSchedule {
        public long id;
        public DateUtil.DateValue week;
        public List<Assignment> entries = new ArrayList<>();
        public int count;
        public int total;
        public int count2;

        WeekSchedule() {}

        public static class Assignment {
            public int id;
            public String name;
            public String assistantName;
            public int number;
            public int flag;
            public String title;
        }
    }

    /**
     * Flattens the query rows into a list of month headers, day headers and their assignments for
     * ScheduleCursor. If the query fails, the dialog is shown and whatever was built so far is
     * still returned.
     */
    private Cursor loadWeekSchedule(DateUtil.DateValue start_week, int diff, String limit, List<String> args) {
        List<WeekSchedule> list = new ArrayList<>();
        WeekSchedule week_item = new WeekSchedule();
        Cursor cursor = null;
        try {
            cursor = queryWithList2(limit, args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int col_y = cursor.getColumnIndex("YearWeek");
                    int col_m = cursor.getColumnIndex("MonthWeek");
                    int col_d = cursor.getColumnIndex("DayWeek");
                    int col_type = cursor.getColumnIndex("WeekType");
                    int col_study = cursor.getColumnIndex("Assignment");
                    int col_otheret = cursor.getColumnIndex("OtherTxt");
                    int col_study_point = cursor.getColumnIndex("StudyPoint");
                    int col_video = cursor.getColumnIndex("Video");
                    int col_group = cursor.getColumnIndex("Hall");
                    int col_student_name = cursor.getColumnIndex("StudentName");
                    int col_student_fav = cursor.getColumnIndex("StudentFavorite");
                    int col_assistant_name = cursor.getColumnIndex("AssistantName");
                    int col_assistant_fav = cursor.getColumnIndex("AssistantFavorite");
                    int col_note = cursor.getColumnIndex("Notes");

                    DateUtil.DateValue old_date = new DateUtil.DateValue();
                    int group = -1;
                    do {
                        DateUtil.DateValue date = new DateUtil.DateValue(cursor, col_y, col_m, col_d);
                        int this_group = cursor.getInt(col_group);
                        // Month header rows keep id 0, which tells them apart from day headers,
                        // whose id is the date in Unix seconds.
                        if (!old_date.isSameMonth(date)) {
                            week_item = new WeekSchedule();
                            week_item.id = 0;
                            week_item.week = date;
                            week_item.count = diff;
                            list.add(week_item);
                        }

                        // A month change also changes the date, so each assignment always lands on
                        // a day header and month headers keep empty entries. A new day header also
                        // starts when the hall changes on the same date; group starts at -1 so the
                        // first row's hall always differs.
                        if (!old_date.isSameDate(date) || group != this_group) {
                            week_item = new WeekSchedule();
                            week_item.id = date.toUnixSeconds();
                            week_item.week = date;
                            week_item.count = diff;
                            week_item.total = cursor.getInt(col_type);
                            week_item.count2 = this_group;
                            list.add(week_item);
                            old_date = date;
                            group = this_group;
                        }
                        WeekSchedule.Assignment ass_item = new WeekSchedule.Assignment();
                        ass_item.id = cursor.getInt(col_study);
                        ass_item.name = cursor.getString(col_otheret);
                        ass_item.number = cursor.getInt(col_study_point);
                        ass_item.flag = 0;
                        if (cursor.getInt(col_video) == 1) {
                            ass_item.title = context.getString(R.string.considering_advices);
                        } else {
                            // Negative assignment ids are not parts. They show the row's date,
                            // plus the notes on a new line when there are any.
                            if (cursor.getInt(col_study) < 0) {
                                ass_item.title = new DateUtil.DateValue(cursor).getFormattedDate(context);
                                if (!StringUtils.isEmpty(cursor.getString(col_note))) {
                                    ass_item.title = ass_item.title
                                            .concat("<br></br>")
                                            .concat(cursor.getString(col_note));
                                }
                            } else {
                                ass_item.title = cursor.getString(col_student_name);
                                if (StringUtils.isEmpty(ass_item.title) && AssignmentFragment.isValidType(ass_item.id)) {
                                    ass_item.title = AppUtils.formatColoredString(context, R.string.student_unassigned, context.getString(R.string.brothers));
                                }
                                ass_item.assistantName = cursor.getString(col_assistant_name);
                                if (StringUtils.isEmpty(ass_item.assistantName) && AssignmentFragment.isStudentPart(ass_item.id)) {
                                    ass_item.assistantName = AppUtils.formatColoredString(context, R.string.student_unassigned, context.getString(R.string.brothers));
                                }
                                // -1 marks a part with no favorite, and 1 marks one where the
                                // student or the assistant is a favorite. Video and dated rows
                                // keep 0.
                                ass_item.flag = -1;
                                if (cursor.getInt(col_student_fav) == 1) {
                                    ass_item.flag = 1;
                                }
                                if (cursor.getInt(col_assistant_fav) == 1) {
                                    ass_item.flag = 1;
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
     * Stores the student's id through the rows matched on idStudent -1, then settles the pending
     * family operations.
     */
    private void unlinkStudentFromFamily(long student_id) {
        ContentValues values = new ContentValues();
        values.put("idStudent", Long.valueOf(student_id));
        updateByIdColumn("family", values, "idStudent", -1L);
        resetFamilyOperation();
    }

    /**
     * Pending marks are settled: rows marked 1 are kept with the mark cleared, and rows marked 2
     * are deleted.
     */
    private void resetFamilyOperation() {
        ContentValues values = new ContentValues();
        values.putNull("operation");
        updateByIdColumn("family", values, "operation", 1L);
        deleteWhereId("family", "operation", 2L);
    }

}
