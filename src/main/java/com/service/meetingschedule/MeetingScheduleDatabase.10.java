package com.service.meetingschedule;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.actionbar.DatabaseAdapter;

import app.share.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MeetingScheduleDatabase extends DatabaseAdapter {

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
    public void onCreate2(SQLiteDatabase db) {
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
            String firstName, String lastName, String phone, String uri,
            boolean male, Integer disabled, int bibleReading, int assistant, int initialCall, int returnVisits, int bibleStudy, int talk, int frequency,
            int prayers, int chairmanLAMM, int treasures, int gems, int counselor, int living, int congregationBS, int readerBS, int chairman, int readerW,
            int prayersFrequency, int chairmanLAMMFrequency, int treasuresFrequency, int gemsFrequency, int counselorFrequency, int livingFrequency,
            int congregationBSFrequency, int readerBSFrequency, int chairmanFrequency, int readerWFrequency,
            int status, DateUtil.DateValue birth, DateUtil.DateValue baptism, int pioneer, int favorite,
            String phoneMobile, String eMail, String notes) {
        ContentValues values = new ContentValues();
        values.put(STUDENTS_FIRST_NAME, trimOrNull(firstName));
        values.put(STUDENTS_LAST_NAME, trimOrNull(lastName));
        values.put(STUDENTS_ID_CONTACT, phone);
        values.put(STUDENTS_THUMBNAIL_URI, uri);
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
            String firstName, String lastName, String phone, String uri,
            boolean male, Integer disabled, int bibleReading, int assistant, int initialCall, int returnVisits, int bibleStudy, int talk,
            int frequency, int status, DateUtil.DateValue birth, DateUtil.DateValue baptism, int pioneer, int favorite,
            String phoneMobile, String eMail, String notes) {
        return buildPersonValues(firstName, lastName, phone, uri, male, disabled, bibleReading, assistant, initialCall, returnVisits, bibleStudy,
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
        return queryInvitations(dateMatchSql(TABLE_INVITATIONS_DATES, INVITATIONS_DATES_WEEK).toString(), dateArgs(date));
    }

    public Cursor getInvitationCursor(long id) {
        ColumnList columns = new ColumnList(TABLE_INVITATIONS);
        columns.addColumn(INVITATIONS_ID);
        columns.addColumnAs(TABLE_STUDENTS, STUDENTS_ID, INVITATIONS_ID_STUDENT);
        columns.addExpression(getLocalFullName(), INVITATIONS_STUDENT_NAME);
        columns.addColumnAs(TABLE_STUDENTS, STUDENTS_ID_CONGREGATION, INVITATIONS_ID_CONGREGATION);
        columns.addDateColumnsFor(TABLE_INVITATIONS_DATES, INVITATIONS_DATES_WEEK);
        String sql = " SELECT " + columns.toString() + " FROM " + TABLE_INVITATIONS +
                innerJoin(TABLE_INVITATIONS, TABLE_STUDENTS, INVITATIONS_ID_STUDENT, STUDENTS_ID) +
                leftJoin(TABLE_INVITATIONS, TABLE_INVITATIONS_DATES, INVITATIONS_ID, INVITATIONS_DATES_ID_INVITATION) +
                " WHERE " + TABLE_INVITATIONS + "." + INVITATIONS_ID + " = ? " +
                " ORDER BY " + buildOrderClause(TABLE_INVITATIONS_DATES, INVITATIONS_DATES_WEEK, true);
        return rawQuery(sql, new String[]{String.valueOf(id)});
    }

    public Cursor getInvitationTalkIds(long id) {
        String sql = " SELECT " + TABLE_INVITATIONS_TALKS + "." + INVITATIONS_TALKS_ID_TALK +
                " FROM " + TABLE_INVITATIONS +
                innerJoin(TABLE_INVITATIONS, TABLE_INVITATIONS_TALKS, INVITATIONS_ID, INVITATIONS_TALKS_ID_INVITATION) +
                " WHERE " + TABLE_INVITATIONS + "." + INVITATIONS_ID + " = ? ";
        return rawQuery(sql, new String[]{String.valueOf(id)});
    }

    public Cursor getAllMeetingTimes() {
        return queryTable(TABLE_MEETINGTIMES, meetingTimesColumns().toArray(), null, null, null, null,
                buildOrderClause(TABLE_MEETINGTIMES, "", false));
    }

    public Cursor getMeetingTimesCursor(DateUtil.DateValue startDate) {
        StringBuilder where = beforeOrEqualSql(TABLE_MEETINGTIMES);
        String[] args = dateSelectionArgs(DateUtil.toWeekStart(startDate));
        return queryFirstRow(TABLE_MEETINGTIMES, meetingTimesColumns().toArray(), where.toString(), args,
                buildOrder(TABLE_MEETINGTIMES, "", false), "1");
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
        addAll(queryArgsList, dateArgs(weekStart));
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

    public static class WeekSchedule {
        public long id;
        public DateUtil.DateValue week;
        public int count;
        public int total;
        public int count2;
        public List<Assignment> entries = new ArrayList<>();

        WeekSchedule() {}

        public static class Assignment {
            public int id;
            public String name;
            public int flag;
            public String assistantName;
            public String title;
            public int number;
        }
    }
}
