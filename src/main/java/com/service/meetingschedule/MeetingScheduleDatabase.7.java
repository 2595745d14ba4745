package com.service.meetingschedule;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.share.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.actionbar.DatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MeetingScheduleDatabase extends DatabaseAdapter {

    private void createTables(SQLiteDatabase db) {
		try {
	        db.execSQL("create table congregation(_id integer primary key autoincrement, " +
	        		"Name text not null collate nocase, Favorite int)");
			
	        db.execSQL("create table meetingtimes(_id integer primary key autoincrement, " +
	        			"DayWeek int," +
	        			"MonthWeek int," +
	        			"YearWeek int," +
	        			"Day int," +
	        			"Month int," +
	        			"Year int, " +
	        			"DayOfWeek int, " +
	        			"Hour text, " +
	        			"Notes text)");
	        
	        // collate nocase makes name comparisons and lookups ignore ASCII letter case.
	        db.execSQL("create table students(_id integer primary key autoincrement, " +
	        		"FirstName text not null collate nocase," +
	        		"LastName text collate nocase," + 
	        		"SexMF int," + 
	        		"thumbnailUri text," + 
	        		"IdContact text," +
	        		"Disabled int," +
	        		"BibleReading int," +
	        		"InitialCall int," +
	        		"ReturnVisits int," +
	        		"BibleStudy int," +
	        		"Talk int," +
	        		"Assistant int," +
	        		"Frequency int," +
	        		"Prayers int," +
	        		"PrayersFrequency int," +
	        		"ChairmanLAMM int," +
	        		"ChairmanLAMMFrequency int," +
	        		"Treasures int," +
	        		"TreasuresFrequency int," +
	        		"Gems int," +
	        		"GemsFrequency int," +
	        		"Counselor int," +
	        		"CounselorFrequency int," +
	        		"Living int," +
	        		"LivingFrequency int," +
	        		"CongregationBS int," +
	        		"CongregationBSFrequency int," +
	        		"ReaderBS int," +
	        		"ReaderBSFrequency int," +
	        		"Chairman int," +
	        		"ChairmanFrequency  int," +
	        		"ReaderW int," +
	        		"ReaderWFrequency int," +
	        		"Status int," +
	        		"DayBirth int," +
	        		"MonthBirth int," +
	        		"YearBirth int," +
	        		"DayBapt int," +
	        		"MonthBapt int," +
	        		"YearBapt int," +
	        		"Pioneer int," +
	        		"Favorite int," +
	        		"idCongregation integer," +
	        		"Rating int," +
	        		"Approved int," +
	        		"Visiting int," +
	        		"ListTalks text," +
	        		"Symposium int," +
	        		"PhoneMobile text, " +
					"Email text, " +
					"Notes text, " +
	        		"FOREIGN KEY(idCongregation) REFERENCES congregation(_id) ON DELETE SET NULL) ");
	        
	        // These ON DELETE actions run only when SQLite foreign key enforcement is on for the
	        // connection.
	        db.execSQL("create table family(_id integer primary key autoincrement, " +
	        		"idStudent integer," +
	        		"idFamily integer, " +
	        		"operation integer, " +
    				"FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, " +
    				"FOREIGN KEY(idFamily) REFERENCES students(_id) ON DELETE CASCADE) ");

	        // Deleting the student removes their assignments, but deleting the assistant only
	        // clears idAssistant.
	        db.execSQL("create table assignments(_id integer primary key autoincrement, " +
	        		"idStudent integer," +
	        		"idAssistant integer," +
	        		"DayWeek int," +
	        		"MonthWeek int," +
	        		"YearWeek int," +
	        		"Day int," +
	        		"Month int," +
	        		"Year int," +
	        		"StudyPoint int," +
	        		"Assignment int," +
	        		"Number int," +
	        		"OtherTxt text," +
	        		"Hall int," +
	        		"Absent int," +
	        		"Video int," +
	        		"Notes text," +
	        		"idSpecialEvent integer," +
    				"FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, " +
    				"FOREIGN KEY(idAssistant) REFERENCES students(_id) ON DELETE SET NULL, " +
    				"FOREIGN KEY(idSpecialEvent) REFERENCES specialweeks(_id) ON DELETE CASCADE) ");
	        
	        // specialweeks is referenced by assignments before it exists. SQLite checks foreign
	        // key targets only when rows are written, so this order is accepted.
	        db.execSQL("create table specialweeks(_id integer primary key autoincrement, " +
	        		"DayWeek int," +
	        		"MonthWeek int," +
	        		"YearWeek int," +
	        		"WeekType int," +
	        		"Day int," +
	        		"Month int," +
	        		"Year int, " +
	        		"Notes text)");
	        
	        db.execSQL("create table publictalks_subjects(_id integer primary key autoincrement, " +
	        		"Name text not null collate nocase)");
			
	        db.execSQL("create table publictalks(_id integer primary key autoincrement, " +
	        		"Number int," +
	        		"Title text collate nocase," +
	        		"idGroup integer, " +
	        		"Disabled int," +
	        		"Notes text, " +
    				"FOREIGN KEY(idGroup) REFERENCES publictalks_subjects(_id) ON DELETE SET NULL) ");

	        db.execSQL("create table publictalks_speakers(_id integer primary key autoincrement, " +
	        		"idTalk integer," +
	        		"idStudent integer, " +
    				"FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, " +
    				"FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE) ");
	        
	        // Every student link here is SET NULL, so deleting a person keeps the talk history.
	        // Title and StudentName keep text copies.
	        db.execSQL("create table publictalks_assignments(_id integer primary key autoincrement, " +
	        		"DayWeek int," +
	        		"MonthWeek int," +
	        		"YearWeek int," +
	        		"Day int," +
	        		"Month int," +
	        		"Year int," +
	        		"idTalk integer," +
	        		"Title text collate nocase," +
	        		"idStudent integer, " +
	        		"StudentName text collate nocase," +
	        		"idSymposium integer, " +
	        		"Confirmed int," +
	        		"idChairman integer, " +
	        		"Song int," +
	        		"idCongregation integer, " +
	        		"idReader integer, " +
	        		"idPrayerC integer, " +
	        		"Prayer int," +
	        		"Notes text," +
	        		"idSpecialEvent integer," +
        			"FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE SET NULL, " +
        			"FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL, " +
        			"FOREIGN KEY(idReader) REFERENCES students(_id) ON DELETE SET NULL, " +
        			"FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL, " +
    				"FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");
	        
	        db.execSQL("create table invitations(_id integer primary key autoincrement, " +
	        		"idStudent integer, " +
	        		"Day int," +
	        		"Month int," +
	        		"Year int," +
	        		"Hour text, " +
    				"FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE) ");

	        db.execSQL("create table invitations_dates(_id integer primary key autoincrement, " +
	        		"idInvitation integer," +
	        		"DayWeek int," +
	        		"MonthWeek int," +
	        		"YearWeek int," +
    				"FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");

	        db.execSQL("create table invitations_talks(_id integer primary key autoincrement, " +
	        		"idInvitation integer," +
	        		"idTalk integer," +
    				"FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE, " +
    				"FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
	        
	        // Seed rows go in only after every table exists. A failed create above skips them too.
	        insertDummyStudent(db);
			insertPublicTalks(db);
		} catch (SQLException e) {
			// The error is only printed. Tables after the failing statement are not created, and
			// the caller is not told.
			e.printStackTrace();
		}
    }

	private ColumnList assignmentsColumns() {
		ColumnList columns = new ColumnList("assignments");
    	columns.addColumn("_id");
    	columns.addColumn("idStudent");
    	columns.addColumn("idAssistant");
    	columns.addDateColumns("Week");
    	columns.addDefaultDateColumns();
    	columns.addColumn("StudyPoint");
    	columns.addColumn("Number");
    	columns.addColumn("Assignment");
    	columns.addColumn("OtherTxt");
    	columns.addColumn("Hall");
    	columns.addColumn("Video");
    	columns.addColumn("Absent");
    	columns.addColumn("Notes");
    	columns.addColumn("idSpecialEvent");
    	return columns;
	}

	private ColumnList meetingTimesColumns() {
		ColumnList columns = new ColumnList("meetingtimes");
    	columns.addColumn("_id");
    	columns.addDefaultDateColumns();
    	columns.addDateColumns("Week");
    	columns.addColumn("DayOfWeek");
    	columns.addColumn("Hour");
    	columns.addColumn("Notes");
    	return columns;
	}
	
	private ColumnList publicTalksColumns() {
		ColumnList columns = new ColumnList("publictalks");
    	columns.addColumn("_id");
    	columns.addColumn("Number");
    	columns.addColumn("Title");
    	columns.addColumn("idGroup");
    	columns.addColumn("Disabled");
    	columns.addColumn("Notes");
    	return columns;
    }

	private ColumnList publicTalkAssignmentsColumns() {
		ColumnList columns = new ColumnList("publictalks_assignments");
    	columns.addColumn("_id");
    	return addAssignmentColumns(columns);
    }

	private long insertDefaultStudent(String fullName) {
		PersonName nameObj = new PersonName(context, fullName);
		// The arguments map to createStudentValues by position only, so any reordering there must
		// be matched here.
		return insertStudentValues(createStudentValues(nameObj.firstName, nameObj.lastName, null, null, true, 0, 0, 0, 0,
				0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2,
				new DateValue(), new DateValue(), 0, 0, null, null, null));
	}

	private long addPublicTalk(int number, String title) {
		return insertPublicTalk(buildTalkValues(number, title, 0, null));
	}

	public static class WeekSchedule {
		public long id;
		public DateValue week;
		public int count, total, count2;
		public List<Assignment> entries = new ArrayList<>();

		WeekSchedule() {}
		
		public static class Assignment {
			public int id, number, flag;
	    	public String name, title;
	    	public String assistantName;
		}
	}
	
	/**
	 * students is joined twice, the second time as "assistant", so both Favorite flags can be
	 * read. Left joins keep assignments that have no assistant.
	 */
	public Cursor getAssignmentDetails(long id) {
		StringBuilder selection = new StringBuilder();
		selection.append(" SELECT ")
		.append(assignmentsColumns().toString())
		.append(", ").append(getLocalFullName()).append(" AS ").append("StudentName")
		.append(", ").append(DatabaseAdapter.shortNameSql(context, "assistant")).append(" AS ").append("AssistantName")
		.append(", ").append("students").append(".").append("Favorite").append(" AS StudentFavorite")
		.append(", ").append("assistant").append(".").append("Favorite").append(" AS AssistantFavorite")
		.append(" FROM ").append("assignments")
		.append(leftJoin("assignments", "students", "idStudent", "_id"))
		.append(leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"))
		.append(" WHERE ").append("assignments").append(".").append("_id").append("=?");

		Cursor cursor = queryFirst(selection.toString(), new String[] { String.valueOf(id) });
		return cursor;
	}

	public Cursor querySpecialWeekForWeek(DateValue week) {
		ColumnList columns = specialWeeksQuery();
    	return queryTable("specialweeks",
				columns.toArray(), stripPrefix(orderSqlFor("specialweeks", "Week", week, 1)),
				sortKeys(week, 1), null, null, buildOrderClause("specialweeks", "Week", true));
	}
    
    public boolean saveSpecialWeek(DateValue week, int type) {
    	ContentValues values = buildWeekTypeValues(week, type, null);
    	long id = countWhereIds("specialweeks", new StringBuilder().append(dateMatchSql("specialweeks", "Week")).toString(), DatabaseAdapter.dateKeyYmdArgs(DateUtil.toWeekStart(week)));
		// A result of 0 means no special week exists for the week start, so one is inserted. Any
		// other value is used as the row id to update.
		if (id == 0) {
    		return insertSpecialWeek(values) != -1;
    	}
    	else {
    		return updateSpecialWeek(id, values);
    	}
    }

	public Cursor getSpecialWeekCursor(long id) {
		return queryByIdArg("specialweeks", specialWeeksQuery().toArray(), id);
	}

	/**
	 * Disabling keeps the talk. Deleting it would remove its speaker and invitation rows and clear
	 * idTalk in assignments.
	 */
	public boolean disablePublicTalk(long id) {
		ContentValues values = new ContentValues();
    	values.put("Disabled", 1);
        return updateByIdValues("publictalks", values, id);
	}

	public boolean isHallTaken(DateValue week, int hall) {
		StringBuilder filter = new StringBuilder()
		.append(dateMatchSql("assignments", "Week"))
		.append(" AND ").append("assignments").append(".").append("Hall").append("=?");
		List<String> params = new ArrayList<>();
		addAll(params, DatabaseAdapter.dateKeyYmdArgs(week));
		params.add(String.valueOf(hall));
		return deleteWhere("assignments", filter.toString(), params);
	}

	public Cursor queryStudents(String order, StringBuilder wheres, List<String> args, int option, boolean moreInfo, boolean randomSort, long speakerId) {
    	String subOrder = buildOrderClause("TableLast", "", false);
    	ColumnList columns = studentsSummaryQuery(context, randomSort);
		// IdLast picks a single publictalks_assignments row per student, the first under subOrder,
		// so joining TableLast below adds at most one row per student.
		columns.addExpression("(Select _id  From publictalks_assignments AS TableLast  Where TableLast.idStudent=students._id  Order by " + subOrder + "  Limit 1)", "IdLast");
    	StringBuilder selection = new StringBuilder();
		selection.append(" SELECT ")
        .append("students").append(".* ")
        .append(", 1 AS ").append("GroupSort")
        .append(", ifnull(congregation.Name, '" + context.getString(R.string.undefined) + "') AS Congregation")
        .append(", TableLastTalk.Number AS Number")
        .append(", TableLast.Year AS YearLast")
     	.append(", TableLast.Month AS MonthLast")
        .append(", TableLast.Day AS DayLast")
     	.append(", (Select Count(invitations._id)" +
     	" From invitations" +
     	" Where invitations.idStudent=students._id)" +
     	" AS Invitations");
		if (moreInfo) {
			selection.append(", ").append("publictalks").append(".").append("Number").append(" AS ").append("Number")
			.append(", ").append("publictalks").append(".").append("Title").append(" AS ").append("Title");
		}
		// The filtered students go into a subquery aliased back to "students", so the joins and
		// students.* below refer to the filtered set.
		selection.append(" FROM (")
		.append(" SELECT ").append(columns.toString())
		.append(" FROM ").append("students")
		.append(speakerId != 0 ? innerJoin("students", "publictalks_speakers", "_id", "idStudent") : "")
        .append(" WHERE ").append(wheres).append(" ) AS ").append("students")
		.append(leftJoinAs("students", "publictalks_assignments", "TableLast", "IdLast", "_id"))
		.append(leftJoinAs("TableLast", "publictalks", "TableLastTalk", "idTalk", "_id"))
        .append(leftJoin("students", "congregation", "idCongregation", "_id"))
        .append(moreInfo ? innerJoin("students", "publictalks_speakers", "_id", "idStudent") : "")
        .append(moreInfo ? innerJoin("publictalks_speakers", "publictalks", "idTalk", "_id") : "");
		
		// Group rows that carry only the congregation name
		if (SpeakerListActivity.isSpecialOption(option, speakerId)) {
			// UNION ALL needs the same column count as the first SELECT, students.* plus the fixed
			// columns, so each Null below fills one column of that list in order.
			selection.append(" UNION ALL ")
			.append(" SELECT DISTINCT ")
			.append("0")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null")
			.append(", Null");
			// These three Nulls and the two under moreInfo must stay in step with the columns
			// those options add to the first SELECT; a different count makes the UNION fail.
			if (randomSort) {
				selection.append(", Null")
				.append(", Null")
				.append(", Null");
			}
			selection.append(", Null")
			.append(", 0 AS ").append("GroupSort")
	        .append(", ifnull(congregation.Name, '" + context.getString(R.string.undefined) + "') AS Congregation")
	        .append(", Null")
	        .append(", Null")
	        .append(", Null")
	        .append(", Null")
	        .append(", Null");
			if (moreInfo) {
				selection.append(", Null ")
				.append(", Null ");
			}
			selection.append(" FROM ").append("students") 
			.append(leftJoin("students", "congregation", "idCongregation", "_id"))
			.append(moreInfo ? innerJoin("students", "publictalks_speakers", "_id", "idStudent") : "")
			.append(moreInfo ? innerJoin("publictalks_speakers", "publictalks", "idTalk", "_id") : "")
            .append(" WHERE ").append(wheres);
        	// The second SELECT repeats wheres, so its ? placeholders need the same arguments a
        	// second time, after the first set.
        	duplicateList(args);
		}
		
		return rawQueryWithList(selection.append(" ORDER BY ").append(order).toString(), args);
    }

	/**
	 * Normalising to the week start makes any date in a week match that week's row.
	 */
	public Cursor querySpecialWeeksByWeek(DateValue date) {
		Cursor cursor = queryWhere("specialweeks",
				specialWeeksQuery().toArray(), dateMatchSql("specialweeks", "Week").toString(),
				DatabaseAdapter.dateKeyYmdArgs(DateUtil.toWeekStart(date)), null, null);
		return cursor;
	}
	
	public Cursor querySpecialWeeks(int type, DateValue date, String field, String order) {
		Cursor cursor = queryWithList("specialweeks",
				specialWeeksQuery().toArray(), buildWeekTypeFilter(type, field), 
				buildWeekArgs(type, date, field),
				null, null, order);
		return cursor;
	}

	public boolean saveStudent(Long value, String firstName, String lastName,
			String contactPhoto, String idContact, String listTalks, int disabled, 
			long speakerList, int scrutator, int assigned, String mobile, String email, String notes) {
		
		// Null stays null here; only non-null names are trimmed.
		firstName = (firstName != null) ? firstName.trim() : firstName;
		lastName = (lastName != null) ? lastName.trim() : lastName;
		
		// With no last name, the whole name is split again by PersonName. For example, "Ann" and
		// "" are passed on as "Ann ".
		if (StringUtils.isEmpty(lastName)) {
			firstName = (firstName != null) ? firstName : "";
			lastName = (lastName != null) ? lastName : "";
			PersonName nameObj = new PersonName(context, firstName + " " + lastName);
			firstName = nameObj.firstName;
			lastName = nameObj.lastName;
		}

		String talks = (listTalks == null) ? "" : listTalks;
		// Semicolons become commas, e.g. "12;45" becomes "12,45". The list is stored only if
		// publicTalkExists accepts it, otherwise it is stored as "".
		if (!StringUtils.isEmpty(talks)) {
			talks = talks.replace(";", ",");
		}
		
		ContentValues insertUpdate = buildStudentValues(firstName, lastName, contactPhoto, idContact, 1, 0,
				(speakerList == 0 && scrutator == 0) ? 1 : 0, 0, disabled,
				!publicTalkExists(talks) ? "" : talks, "",
				speakerList, scrutator, (scrutator == 1) ? 0 : 1, assigned, 0, mobile, email, notes);
		
		// Students are matched by formatted full name plus the congregation filter, so the same
		// name in another congregation gives a separate row.
		StringBuilder selector = new StringBuilder();
		selector.append(getLocalFullName()).append("=?");
		List<String> args = new ArrayList<String>();
		args.add(AppUtils.formatName(context, firstName, lastName));
		appendCongregationFilter(selector, args, speakerList);

		Long idStudent = readFirstLongQuery("students", "_id", selector.toString(),
				(String[]) args.toArray(new String[0]), -1L);
		
		// -1 means no match, so a new student is inserted. Talks are updated only after the insert
		// or update succeeds.
		if (idStudent.longValue() == -1) {
			Long newValue = insertValues("students", insertUpdate);
			if (newValue.longValue() != -1) {
				updateListTalks(newValue, insertUpdate, true);
				return true;
			}
		} else if (updateByIdValues("students", insertUpdate, idStudent)) {
			updateListTalks(idStudent, insertUpdate, false);
			return true;
		}

		return false;
	}

	/**
	 * Each non-empty name is resolved to an existing student id or created. Empty names leave the
	 * id at 0.
	 */
	public boolean savePublicTalkAssignment(DateValue week, String studentName, int idTalk,
			String talkTitle, String congregation, long specialCongregation, String speaker,
			String chairman, String prayer, String song) {
		
		long idStudent = 0;
		if (!StringUtils.isEmpty(studentName)) {
			studentName = studentName.trim();
			idStudent = findFilteredStudentId(studentName, 0);
			if (idStudent == 0) {
				idStudent = saveStudentValue(studentName, 0);
			}
		}
		
		String idTalkTitle = "";
		long idCongregation = 0;
		if (!StringUtils.isEmpty(congregation)) {
			congregation = congregation.trim();
			// A congregation ending in "!" is stored as idTalkTitle and never looked up or created
			// as a student.
			if (congregation.endsWith("!")) {
				idTalkTitle = congregation;
			} else {
				idCongregation = findFilteredStudentId(congregation, specialCongregation);
				if (idCongregation == 0) {
					idCongregation = saveStudentValue(congregation, specialCongregation);
				}
			}
		}
		
		long idSpeaker = 0;
		if (!StringUtils.isEmpty(speaker)) {
			speaker = speaker.trim();
			idSpeaker = findFilteredStudentId(speaker, 0);
			if (idSpeaker == 0) {
				idSpeaker = saveStudentValue(speaker, 0);
			}
		}

		talkTitle = (talkTitle != null) ? talkTitle.trim() : talkTitle;
		
		long idPublicTalk = 0;
		// idTalk is a talk number, not a row id. An unknown number creates a publictalks row with
		// that number and talkTitle.
		if (idTalk != 0) {
			idPublicTalk = findPublicTalkId(idTalk);
			if (idPublicTalk == 0) {
				idPublicTalk = addPublicTalk(idTalk, talkTitle);
			}
		}
		
		long idChairman = 0;
		if (!StringUtils.isEmpty(chairman)) {
			chairman = chairman.trim();
			idChairman = findFilteredStudentId(chairman, 0);
			if (idChairman == 0) {
				idChairman = insertStudent(chairman);
			}
		}

		long idPrayer = 0;
		int symposiumOnly = 0;
		if (!StringUtils.isEmpty(prayer)) {
			prayer = prayer.trim();
			// A prayer equal to the congregation text marks the row symposium-only and leaves
			// idPrayer at 0. Both strings are trimmed before this compare.
			if (StringUtils.equalsNullSafe(prayer, congregation)) {
				symposiumOnly = 1;
			} else {
				idPrayer = findFilteredStudentId(prayer, 0);
				if (idPrayer == 0) {
					idPrayer = insertDefaultStudent(prayer);
				}
			}
		}
		
		ContentValues values = buildTalkInvitationValues(week, idPublicTalk, talkTitle, idCongregation, idTalkTitle, idSpeaker, 1, symposiumOnly, idStudent, 0, 0, idChairman, idPrayer, song);
		StringBuilder selection = new StringBuilder()
		.append(dateMatchSql("publictalks_assignments", "Week"));
		// The week is normalised to its start, so any date in a week updates that week's row. A
		// new row is inserted only when no row for the week was updated.
		DateValue current = DateUtil.toWeekStart(week);
		List args = new ArrayList();
		addAll(args, DatabaseAdapter.dateKeyYmdArgs(current));
		if (updateWhereValues("publictalks_assignments", values, selection.toString(), (String[]) args.toArray(new String[0]))) {
			return true;
		} else if (insertPublicTalkAssignment(values) != -1) {
			return true;
		}

		return false;
	}

	/**
	 * Setting Disabled keeps the row. Deleting it would cascade to the student's assignments,
	 * family, speaker and invitation rows.
	 */
	public boolean disableStudent(long idStudent) {
		ContentValues values = new ContentValues();
    	values.put("Disabled", 1);
        return updateByIdValues("students", values, idStudent);
	}

	public boolean disableStudentRecord(long id) {
		ContentValues values = new ContentValues();
    	values.put("Disabled", 1);
        return updateByIdValues("students", values, id);
	}
}
