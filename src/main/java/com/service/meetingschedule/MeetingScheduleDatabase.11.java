package com.service.meetingschedule;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import com.service.common.DateUtil;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.GroupFilter;
import com.service.meetingschedule.preferences.ExportPreference;
import app.share.ShareHelper;
import app.share.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MeetingScheduleDatabase extends DatabaseAdapter {

    public static final String YEAR_BAPT = "Year".concat("Bapt");

    /**
     * Plain holder for one week's data. entries starts empty, and only this package can construct
     * an instance.
     */
    public static class WeekSchedule {

        public long id;

        public DateUtil.DateValue week;

        public int total;

        public int count;

        public int count2;

        public List<Assignment> entries = new ArrayList<>();

        WeekSchedule() {
        }

        public static class Assignment {

            public int id;
            public String name;
            public int number;
            public String title;
            public String assistantName;
            public int flag;

        }
    }

    // Schema migration step for the given database version
    @Override
    public void onUpgradeVersion(SQLiteDatabase database, int version) {
        // Each case applies the change for exactly one version. Versions without a case change
        // nothing, so a new schema change needs its own case number.
        ContentValues values;
        switch (version) {
            case 2:
                // Old rows had a null Video. Null never compares equal to 0 in SQL, so filters on
                // Video=0 would otherwise skip those rows.
                database.execSQL("Update assignments Set Video=0  Where Video Is Null");
                return;
            case 3:
                addTextColumn(database, "specialweeks", "Notes");
                return;
            case 5: {
                String columns = "idStudent,idAssistant,DayWeek,MonthWeek,YearWeek,Day,Month,Year,StudyPoint,Assignment,OtherTxt,Hall,Absent,Video,Notes";
                // The rebuild adds foreign keys to existing columns, which SQLite cannot do with
                // ALTER TABLE. Deleting a student deletes their assignments, while deleting an
                // assistant only clears idAssistant. The new idSpecialEvent column starts null.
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
                // idCongregation and Rating are not in the copied column list, so existing
                // students start with both columns null.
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
                // A null where clause updates every row, so all existing students start with
                // Approved 0 after step 16 added the column.
                values = new ContentValues();
                values.put("Approved", Integer.valueOf(0));
                database.update("students", values, null, null);
                return;
            case 19:
                addTextColumn(database, "students", "ListTalks");
                return;
            case 20:
                values = new ContentValues();
                // Clears idCongregation for every student.
                values.putNull("idCongregation");
                database.update("students", values, null, null);
                return;
            case 21:
                database.execSQL("create table publictalks_assignments(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,idTalk integer,idStudent integer, idChairman integer, Song int,Notes text,idSpecialEvent integer,FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");
                return;
            case 22:
                // The column name is kept exactly as written here because step 49 looks for this
                // spelling before rebuilding the table.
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
                // Title uses collate nocase so that text comparisons on it ignore case.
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
                // Every congregation that already exists becomes a favorite.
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
                if (!tableExists(database, "invitations")) {
                    // These definitions repeat step 31. Keep both copies identical so every
                    // upgrade path ends with the same schema.
                    database.execSQL("create table invitations(_id integer primary key autoincrement, idStudent integer, Day int,Month int,Year int,Hour text, FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE) ");
                    database.execSQL("create table invitations_dates(_id integer primary key autoincrement, idInvitation integer,DayWeek int,MonthWeek int,YearWeek int,FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
                    database.execSQL("create table invitations_talks(_id integer primary key autoincrement, idInvitation integer,idTalk integer,FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE, FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
                    // Data is moved only when the tables were created in this step, so a database
                    // that already has them is never migrated twice.
                    migrateToInvitations(database);
                }
                return;
            case 35:
                migrateVersion35(database);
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
                        .clear().apply();
                return;
            case 44:
                // Passes the database handle being upgraded rather than opening another one.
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
                // Only students with Chairman 1 get ChairmanFrequency 100. All other students keep
                // null.
                values.put("ChairmanFrequency", Integer.valueOf(100));
                database.update("students", values, "Chairman".concat(" =? "), new String[]{"1"});
                return;
            case 47:
                addIntColumn(database, "students", "Counselor");
                addIntColumn(database, "students", "CounselorFrequency");
                return;
            case 49:
                // Renames the misspelled column "Confimed" to "Confirmed"
                if (columnExists(database, "publictalks_assignments", "Confimed")) {
                    String oldColumns = new StringBuilder()
                            .append("_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, idTalk, Title, idStudent, StudentName, idSymposium, idChairman, Song, idCongregation, Notes, idSpecialEvent")
                            .append(", Confimed").toString();
                    // Both column lists match position for position except the last entry, so data
                    // in Confimed is copied into Confirmed. The new columns idReader, idPrayerC
                    // and Prayer start null.
                    String newColumns = new StringBuilder()
                            .append("_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, idTalk, Title, idStudent, StudentName, idSymposium, idChairman, Song, idCongregation, Notes, idSpecialEvent")
                            .append(", Confirmed").toString();
                    // This definition changes idStudent from ON DELETE CASCADE to ON DELETE SET
                    // NULL, so deleting a student now clears the speaker instead of deleting the
                    // assignment.
                    recreateTable(database, "publictalks_assignments", oldColumns, newColumns,
                            "(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,idTalk integer,Title text collate nocase,idStudent integer, StudentName text collate nocase,idSymposium integer, Confirmed int,idChairman integer, Song int,idCongregation integer, idReader integer, idPrayerC integer, Prayer int,Notes text,idSpecialEvent integer,FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idReader) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");
                }
                return;
            case 50:
                values = new ContentValues();
                values.put("SexMF", Integer.valueOf(1));
                // SexMF is set to 1 where it is null. The empty argument array matches the clause,
                // which has no placeholders.
                database.update("students", values, "SexMF".concat(" Is Null "), new String[0]);
                return;
            default:
                return;
        }
    }

    public Cursor queryMeetingTimes(DateUtil.DateValue dateValue) {
        StringBuilder selection = afterOrEqualSql("meetingtimes");
        // The date is moved to its week start, so any day of one week selects the same
        // meeting-time rows.
        String[] selectionArgs = dateSelectionArgs(DateUtil.toWeekStart(dateValue));
        return queryFirstRow("meetingtimes", meetingTimesColumns().toArray(), selection.toString(), selectionArgs, buildOrder("meetingtimes", "", true), "");
    }

    public Long findTalkIdByTitle(String title) {
        long id;
        // An empty title returns 0 without a query. 0 is also the not-found default, so callers
        // cannot tell the two cases apart.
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
        return updateByIdValues("congregation", congregationValues(name, favorite), idCongregation);
    }

    public long insertInvitation(ContentValues values, List<DateUtil.DateValue> weeksOfTalk, String talksIdList) {
        long idInvitation = insertValues("invitations", values);
        // -1 means the invitation row was not inserted. In that case no date or talk rows are
        // written and -1 is returned.
        if (idInvitation != -1) {

            // Each week is stored as its week start, so two days of the same week give the same
            // date values.
            for (DateUtil.DateValue date : weeksOfTalk)
                insertInvitationDate(idInvitation, DateUtil.toWeekStart(date));

            if (!StringUtils.isEmpty(talksIdList)) {
                // talksIdList is spliced into the SQL as a comma-separated list of numeric ids,
                // e.g. "3,7,12". The SELECT copies only ids that exist in publictalks, so an
                // unknown id such as 99 adds no row.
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
        // A left join keeps talks without a subject. For them Subject is null.
        sql.append(leftJoin("publictalks", "publictalks_subjects", "idGroup", "_id"));
        sql.append(" WHERE ").append("publictalks").append(".").append("_id").append("=?");
        return queryFirst(sql.toString(), new String[]{String.valueOf(id)});
    }

    public Long findActiveStudentId(String student) {
        long id;
        if (StringUtils.isEmpty(student)) {
            id = 0L;
        } else {
            // The second argument, "1", binds to the placeholder that follows the name one in the
            // selection. Keep the argument order aligned with the clause order.
            StringBuilder selection = new StringBuilder().append(getLocalFullName()).append("=?").append(approvedClause());
            List<String> selectionArgs = new ArrayList<>();
            selectionArgs.add(student);
            selectionArgs.add("1");
            id = readLongWhereIn("students", "_id", selection.toString(), selectionArgs, 0L);
        }
        return id;
    }

    public boolean isStudentInCongregation(String name, long idCongregation) {
        return existsWithParent("students", name, idCongregation, "idCongregation");
    }

    public Cursor getStudentTalks(String columns, long idStudent) {
        StringBuilder selection = new StringBuilder();
        selection.append("publictalks_speakers").append(".").append("idStudent").append(" = ? ");
        selection.append(" AND ").append("publictalks").append(".").append("Disabled").append(" = ? ");
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(idStudent));
        selectionArgs.add("0");
        // Returns at most 5 enabled talks for this speaker. Disabled is compared with the bound
        // "0".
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
        // idList is spliced in as ids. SQLite accepts an empty IN (), so an empty idList returns
        // no rows. excludedNumbersCsv lists talk Numbers, not ids, and an empty value adds no
        // exclusion.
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
            // The congregation filter extends the selection and its arguments together, so its
            // placeholders stay in step with the name argument.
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
        return updateName("publictalks_subjects", id, name);
    }

    public Cursor queryStudentTalks(String columns, String filter, long idStudent, int limit) {
        GroupFilter groupFilter = new GroupFilter(idStudent);
        // The filter text and its arguments are built from the same inputs, so the placeholders
        // and values line up.
        return buildPublicTalkQuery(columns, buildPublicTalkFilter(groupFilter, filter), collectTalkArgs(groupFilter, filter), limit, 0L);
    }

    public String getListTalks(long idStudent) {
        return dateIdSql("students", "ListTalks", idStudent);
    }

    public long insertStudent(ContentValues values) {

        // Every new student is stored with SexMF 1, replacing any value the caller put in values.
        // The caller's ContentValues object is modified in place.
        values.put("SexMF", Integer.valueOf(1));
        long rowId = insertValues("students", values);

        // The row is inserted first so that its id exists before the talk list and shortcut are
        // updated.
        updateListTalks(rowId, values, true);
        updateShortcut(rowId, values, false);

        return rowId;

    }

    public boolean updateStudent(long id, ContentValues values) {
        // The talk list and shortcuts are refreshed only when the update changed a row.
        if (updateByIdValues("students", values, id)) {
            updateListTalks(id, values, false);
            onShortcutsFull();
            return true;
        }
        return false;
    }

    public long insertPublicTalkAssignment(ContentValues values) {
        return insertValues("publictalks_assignments", values);
    }

    public Cursor getAssignmentsByYearRange(int startYear, int endYear) {
        // Only assignments with no idCongregation are selected. Both year bounds are inclusive, so
        // equal startYear and endYear select a single year.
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
        // The inner join drops assignments whose idTalk is null, for example after their talk was
        // deleted under ON DELETE SET NULL.
        sql.append(innerJoin("publictalks_assignments", "publictalks", "idTalk", "_id"));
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
            // If there is no meeting-time row the day falls back to saturday. An empty cursor is
            // never first, so it also takes the fallback. The cursor is closed even on return.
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

    public boolean setStudentFavorite(long id, Integer favorite) {
        ContentValues values = new ContentValues();
        values.put("Favorite", favorite);
        if (updateByIdValues("students", values, id)) {
            // favorite must be non-null because it is unboxed after the update. Any value other
            // than 1 counts as a removal and drops the shortcut.
            if (favorite.intValue() == 1) {
                ShareHelper.showShortToast(context, R.string.len_status_added_favorites);
                onShortcutsFull();
            } else {
                ShareHelper.showShortToast(context, R.string.msg_removed_from_favorites);
                removeShortcut(id);
            }
            return true;
        }
        return false;
    }

    public long insertSpecialWeek(ContentValues values) {
        long id = insertValues("specialweeks", values);

        // A linked assignment is added only when the insert succeeded and isAssignmentDate(values)
        // is false.
        if (id != -1 && !isAssignmentDate(values))
            insertAssignment(values, id);

        return id;
    }
}
