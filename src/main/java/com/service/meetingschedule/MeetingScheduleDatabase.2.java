package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.share.StringUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.GroupFilter;

public class MeetingScheduleDatabase extends DatabaseAdapter {

	static public class WeekSchedule {
		static public class Assignment {
			public int number;
			public String name;
			public int type;
			public String title;
			public String assistantName;
			public int flag;
		};
		public long id;
		public DateValue week;
		public int count;
		public int total;
		public int count2;
		public List<Assignment> entries = new ArrayList<>();

		WeekSchedule() {}
	};

	private Cursor queryStudentSchedule(String order, int path, Bundle intentBundle, boolean queryAll,
										StringBuilder whereClause, String[] selectionArgs) {

		Cursor cursor = null;
		if (path == 20) {

			DateValue today = new DateValue(intentBundle);
			if (today.isUnset())
				today = DateUtils.now();
			long nowSeconds = today.toUnixSeconds();
			boolean asAssistant = intentBundle.getBoolean("AssignmentAssistant");
			boolean hasId = intentBundle.containsKey("_id");
			long excludeId = hasId ? intentBundle.getLong("_id") : 0;

			// Sort ascending after today
			SortOrder sortAscAfter = new SortOrder("assignments", true);
			sortAscAfter.addDefault();

			// Sort descending till today
			SortOrder sortDescBefore = new SortOrder("assignments", false);
			sortDescBefore.addDefault();

			// Find the most recent assignment before today
			StringBuilder lastAssignmentBefore = new StringBuilder();
			lastAssignmentBefore.append("(Select ");
			lastAssignmentBefore.append("_id");
			lastAssignmentBefore.append(" From ");
			lastAssignmentBefore.append("assignments");
			lastAssignmentBefore.append(" Where ");
			lastAssignmentBefore.append(beforeDateSql("assignments"));
			lastAssignmentBefore.append("   And ");
			lastAssignmentBefore.append("assignments");
			lastAssignmentBefore.append(".");
			lastAssignmentBefore.append("Absent");
			lastAssignmentBefore.append("=? ");
			lastAssignmentBefore.append("   And ");
			lastAssignmentBefore.append("assignments");
			lastAssignmentBefore.append(".");
			if (asAssistant) {
				lastAssignmentBefore.append("idAssistant");
			} else {
				lastAssignmentBefore.append("idStudent");
			}
			lastAssignmentBefore.append("=");
			lastAssignmentBefore.append("students");
			lastAssignmentBefore.append(".");
			lastAssignmentBefore.append("_id");
			if (hasId) {
				lastAssignmentBefore.append("   And ");
				lastAssignmentBefore.append("assignments");
				lastAssignmentBefore.append(".");
				lastAssignmentBefore.append("_id");
				lastAssignmentBefore.append(" <> ? ");
			}
			lastAssignmentBefore.append(" Order by ");
			lastAssignmentBefore.append(sortDescBefore.toString());
			lastAssignmentBefore.append(" Limit 1)");

			// Find the next assignment after today
			StringBuilder nextAssignmentAfter = new StringBuilder();
			nextAssignmentAfter.append("(Select ");
			nextAssignmentAfter.append("_id");
			nextAssignmentAfter.append(" From ");
			nextAssignmentAfter.append("assignments");
			nextAssignmentAfter.append(" Where ");
			nextAssignmentAfter.append(afterOrEqualSql("assignments"));
			nextAssignmentAfter.append("   And ");
			nextAssignmentAfter.append("assignments");
			nextAssignmentAfter.append(".");
			nextAssignmentAfter.append("Absent");
			nextAssignmentAfter.append("=? ");
			nextAssignmentAfter.append("   And ");
			nextAssignmentAfter.append("assignments");
			nextAssignmentAfter.append(".");
			if (asAssistant) {
				nextAssignmentAfter.append("idAssistant");
			} else {
				nextAssignmentAfter.append("idStudent");
			}
			nextAssignmentAfter.append("=");
			nextAssignmentAfter.append("students");
			nextAssignmentAfter.append(".");
			nextAssignmentAfter.append("_id");
			if (hasId) {
				nextAssignmentAfter.append("   And ");
				nextAssignmentAfter.append("assignments");
				nextAssignmentAfter.append(".");
				nextAssignmentAfter.append("_id");
				nextAssignmentAfter.append(" <> ? ");
			}
			nextAssignmentAfter.append(" Order by ");
			nextAssignmentAfter.append(sortAscAfter.toString());
			nextAssignmentAfter.append(" Limit 1)");

			// add sql to find most recent assignment
			StringBuilder queryRecent = new StringBuilder();
			queryRecent.append("(Select ");
			queryRecent.append("_id");
			queryRecent.append(" From ");
			queryRecent.append("assignments");
			queryRecent.append(" Where ");
			queryRecent.append(afterOrEqualSql("assignments"));
			queryRecent.append("   And ");
			queryRecent.append(beforeOrEqualSql("assignments"));
			queryRecent.append("   And ");
			queryRecent.append("assignments");
			queryRecent.append(".");
			if (asAssistant) {
				queryRecent.append("idStudent");
			} else {
				queryRecent.append("idAssistant");
			}
			queryRecent.append("=");
			queryRecent.append("students");
			queryRecent.append(".");
			queryRecent.append("_id");
			queryRecent.append(" Order by ");
			queryRecent.append(" ABS(");
			queryRecent.append(nowSeconds);
			queryRecent.append(" - ");
			queryRecent.append(strftimeDate("assignments"));
			queryRecent.append(") ");
			queryRecent.append(" Limit 1)");

			List<String> bindValues = new ArrayList<>();

			ColumnList columns = studentsByFieldQuery(mContext, false, false);
			columns.addExpression(lastAssignmentBefore.toString(), "IdPrev");
			columns.addExpression(nextAssignmentAfter.toString(), "IdNext");
			columns.addExpression(queryRecent.toString(), "IdRecent");

			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT ");
			sql.append("students");
			sql.append(".* ");

			// Previous assignment first
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("Assignment");
			sql.append(" AS ");
			sql.append("AssignmentPrev");
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("OtherTxt");
			sql.append(" AS ");
			sql.append("OtherTxt");
			sql.append("Prev");
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("Year");
			sql.append(" AS ");
			sql.append("Year");
			sql.append("Prev");
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("Month");
			sql.append(" AS ");
			sql.append("Month");
			sql.append("Prev");
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("Day");
			sql.append(" AS ");
			sql.append("Day");
			sql.append("Prev");
			sql.append(", ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("Hall");
			sql.append(" AS ");
			sql.append("Hall");
			sql.append("Prev");

			sql.append(", Case when ");
			sql.append("AssignmentPrev");
			sql.append(".");
			sql.append("idAssistant");
			sql.append(" = ");
			sql.append("students");
			sql.append(".");
			sql.append("_id");
			sql.append(" Then 1 Else 0 End AS ");
			sql.append("Assistant");
			sql.append("Prev");

			// Next assignment second
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("Assignment");
			sql.append(" AS ");
			sql.append("AssignmentNext");
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("OtherTxt");
			sql.append(" AS ");
			sql.append("OtherTxt");
			sql.append("Next");
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("Year");
			sql.append(" AS ");
			sql.append("Year");
			sql.append("Next");
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("Month");
			sql.append(" AS ");
			sql.append("Month");
			sql.append("Next");
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("Day");
			sql.append(" AS ");
			sql.append("Day");
			sql.append("Next");
			sql.append(", ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("Hall");
			sql.append(" AS ");
			sql.append("Hall");
			sql.append("Next");

			sql.append(", Case when ");
			sql.append("AssignmentNext");
			sql.append(".");
			sql.append("idAssistant");
			sql.append(" = ");
			sql.append("students");
			sql.append(".");
			sql.append("_id");
			sql.append(" Then 1 Else 0 End AS ");
			sql.append("Assistant");
			sql.append("Next");

			// Most recent assignment
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("Assignment");
			sql.append(" AS ");
			sql.append("AssignmentRecent");
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("OtherTxt");
			sql.append(" AS ");
			sql.append("OtherTxt");
			sql.append("Recent");
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("Year");
			sql.append(" AS ");
			sql.append("Year");
			sql.append("Recent");
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("Month");
			sql.append(" AS ");
			sql.append("Month");
			sql.append("Recent");
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("Day");
			sql.append(" AS ");
			sql.append("Day");
			sql.append("Recent");
			sql.append(", ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("Hall");
			sql.append(" AS ");
			sql.append("Hall");
			sql.append("Recent");

			sql.append(", Case when ");
			sql.append("AssignmentRecent");
			sql.append(".");
			sql.append("idAssistant");
			sql.append(" = ");
			sql.append("students");
			sql.append(".");
			sql.append("_id");
			sql.append(" Then 1 Else 0 End AS ");
			sql.append("Assistant");
			sql.append("Recent");

			// save time spans
			sql.append(", ABS(");
			sql.append(nowSeconds);
			sql.append(" - ");
			sql.append(strftimeDate("AssignmentPrev"));
			sql.append(") * ");
			sql.append("Frequency");
			sql.append(" / 100 AS ");
			sql.append("TimePrev");

			sql.append(", ABS(");
			sql.append(nowSeconds);
			sql.append(" - ");
			sql.append(strftimeDate("AssignmentNext"));
			sql.append(") * ");
			sql.append("Frequency");
			sql.append(" / 100 AS ");
			sql.append("TimeNext");

			// Count assistant assignments
			if (asAssistant) {
				sql.append(", (Select Count(");
				sql.append("_id");
				sql.append(") ");
				sql.append(" From ");
				sql.append("assignments");
				sql.append(" Where ");
				sql.append("assignments");
				sql.append(".");
				sql.append("idStudent");
				sql.append("=? ");
				sql.append("   And ");
				sql.append("assignments");
				sql.append(".");
				sql.append("idAssistant");
				sql.append("=");
				sql.append("students");
				sql.append(".");
				sql.append("_id");
				sql.append("   And ");
				sql.append("assignments");
				sql.append(".");
				sql.append("Absent");
				sql.append("=? ");
				sql.append(") AS ");
				sql.append("AssignmentAssistant");

				bindValues.add(String.valueOf(intentBundle.getLong("idStudent")));
				bindValues.add("0");
			} else {
				sql.append(", 0 AS ");
				sql.append("AssignmentAssistant");
			}

			sql.append(" FROM (");

			// * replaced with the column list
			sql.append(" SELECT ");
			sql.append(columns.toString());
			sql.append(" FROM ");
			sql.append("students");
			sql.append(" WHERE ");
			sql.append(whereClause);
			sql.append(" ) AS ");
			sql.append("students");

			sql.append(leftJoinAs("students", "assignments", "AssignmentPrev", "IdPrev", "_id"));
			sql.append(leftJoinAs("students", "assignments", "AssignmentNext", "IdNext", "_id"));
			sql.append(leftJoinAs("students", "assignments", "AssignmentRecent", "IdRecent", "_id"));

			if (!StringUtils.isEmpty(order)) {
				sql.append(" ORDER BY ");
				sql.append(order);
			}

			String dateNow[] = dateKeyArgs(today);
			addAll(bindValues, dateNow);
			bindValues.add("0");
			if (hasId)
				bindValues.add(String.valueOf(excludeId));

			addAll(bindValues, dateNow);
			bindValues.add("0");
			if (hasId)
				bindValues.add(String.valueOf(excludeId));

			DateValue dateDamp = today.copy();
			DateValue dateAdvance = today.copy();
			dateDamp.addDays(-15);
			dateAdvance.addDays(15);

			addAll(bindValues, dateKeyArgs(dateDamp));
			addAll(bindValues, dateKeyArgs(dateAdvance));

			addAll(bindValues, selectionArgs);

			cursor = queryWithList2(sql.toString(), bindValues);
		} else {
			ColumnList columns = studentsByFieldQuery(mContext, false, queryAll);
			cursor = queryTable("students", columns.toArray(), whereClause.toString(),
					selectionArgs, null, null, order);
		}
		return cursor;
	}

	private String[] buildScheduleArgs(String whereClause, GroupFilter groupInfo, List<String> bindValues) {

		if (groupInfo == null) {
			bindValues.add("0");
		} else if (groupInfo.isUnassigned()) {
			bindValues.add("1");
			bindValues.add(String.valueOf(-1));
		} else {
			bindValues.add("0");
			if (groupInfo.id == 5L) {
				bindValues.add("1");
			} else if (!groupInfo.isAllGroups()) {
				bindValues.add(String.valueOf(groupInfo.id));
			}
		}
		return selectArgs(whereClause, bindValues.toArray(new String[0]));
	}

	private String[] buildPartArgs(String whereClause, GroupFilter groupInfo, int path, Bundle intentBundle) {

		List<String> bindValues;
		bindValues = new ArrayList<>();

		bindValues.add(String.valueOf(2));

		bindValues.add("1");

		switch (path) {
			case 1:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
				bindValues.add("1");
				break;

			default:
				return buildScheduleArgs(whereClause, groupInfo, bindValues);
		}

		return buildScheduleArgs(whereClause, groupInfo, bindValues);
	}

	public static String buildOrderClause(String tableName, String fieldKey, boolean asc) {

		SortOrder sortOrder = new SortOrder(tableName, asc);
		sortOrder.addTableTermKey(fieldKey);
		return sortOrder.toString();
	}

	private void insertDummyStudent(SQLiteDatabase mDb) {

		mDb.execSQL("Insert into students (_id, FirstName, Disabled) Values (-1,'',1);");
	}

	public static String getFullNameSql(Context context) {

		return getFullName(context);
	}

	private static boolean isStatusInRange(DateValue monday) {

		boolean result = false;

		int weekOfWeek = monday.getDayOfWeekIndex();
		if (weekOfWeek == 1 || weekOfWeek == 2
				|| weekOfWeek == 3 || weekOfWeek == 4
				|| weekOfWeek == 5) {

			result = true;
		}

		return result;
	}

	private void insertPublicTalks(SQLiteDatabase mDb) {

		ContentValues cv = new ContentValues();

		// First talk carries its title
		cv.put("Number", 1);
		cv.put("Disabled", 0);
		cv.put("Title", mContext.getString(2131624523));

		try {
			mDb.insert("publictalks", null, cv);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Continue with the rest
		cv = new ContentValues();
		for (int i = 2; i <= 194; i++) {
			cv.put("Number", i);
			cv.put("Disabled", (i == 26 || i == 34 || i == 40 || i == 47 || i == 140) ? 1 : 0);

			try {
				mDb.insert("publictalks", null, cv);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private String getLocalFullName() {

		return getFullName(mContext);
	}

	private Cursor queryPublicTalkList(String order, long groupId, int path, Bundle intentBundle, boolean queryAll,
									   StringBuilder whereClause, String[] selectionArgs) {

		Cursor cursor = null;
		StringBuilder sql = new StringBuilder();

		if (intentBundle != null) {
			DateValue today = new DateValue(intentBundle);
			if (today.isUnset())
				today = DateUtils.now();
			long nowSeconds = today.toUnixSeconds();
			boolean hasId = intentBundle.containsKey("_id");
			long excludeId = hasId ? intentBundle.getLong("_id") : 0;

			// Sort descending till today
			SortOrder sortDescBefore = new SortOrder("publictalks_assignments", false);
			sortDescBefore.addDefault();

			// Find the last assignment
			StringBuilder queryLast = new StringBuilder();
			queryLast.append("(Select ");
			queryLast.append("_id");
			queryLast.append(" From ");
			queryLast.append("publictalks_assignments");
			queryLast.append(" Where ");
			queryLast.append(beforeDateSql("publictalks_assignments"));
			queryLast.append("   And ");

			queryLast.append("publictalks_assignments");
			queryLast.append(".");
			queryLast.append(intentBundle.getString("IdLast"));
			queryLast.append("=");
			queryLast.append("students");
			queryLast.append(".");
			queryLast.append("_id");
			if (hasId) {
				queryLast.append("   And ");
				queryLast.append("publictalks_assignments");
				queryLast.append(".");
				queryLast.append("_id");
				queryLast.append(" <> ? ");
			}
			queryLast.append(" Order by ");
			queryLast.append(sortDescBefore.toString());
			queryLast.append(" Limit 1)");

			List<String> bindValues = new ArrayList<>();

			ColumnList columns = new ColumnList("students");

			columns.addColumn("_id");
			columns.addColumnAs(null, getFullName(mContext), "FullName");
			columns.addColumn("FirstName");
			columns.addColumn("LastName");
			columns.addColumn("IdContact");

			columns.addColumn("thumbnailUri");
			columns.addColumn("Status");
			columns.addColumn("Pioneer");

			columns.addDateColumn("Bapt");
			columns.addDateColumn("Birth");

			columns.addAliased(intentBundle.getString("Frequency"), "Frequency");

			// Id of the last assignment, joined later as 'TableLast'
			columns.addExpression(queryLast.toString(), "IdLast");

			sql.append(" SELECT ");
			sql.append("students");
			sql.append(".* ");

			// Append the date columns of the last assignment table as 'TableLast'
			sql.append(", ");
			sql.append("TableLast");
			sql.append(".");
			sql.append("Year");
			sql.append(" AS ");
			sql.append("Year");
			sql.append("Last");
			sql.append(", ");
			sql.append("TableLast");
			sql.append(".");
			sql.append("Month");
			sql.append(" AS ");
			sql.append("Month");
			sql.append("Last");
			sql.append(", ");
			sql.append("TableLast");
			sql.append(".");
			sql.append("Day");
			sql.append(" AS ");
			sql.append("Day");
			sql.append("Last");

			// save time spans
			sql.append(", ABS(");
			sql.append(nowSeconds);
			sql.append(" - ");
			sql.append(strftimeDate("TableLast"));
			sql.append(") * ");
			sql.append("Frequency");
			sql.append(" / 100 AS ");
			sql.append("TimeLast");

			sql.append(" FROM (");

			// * replaced with the column list
			sql.append(" SELECT ");
			sql.append(columns.toString());
			sql.append(" FROM ");
			sql.append("students");
			sql.append(" WHERE ");
			sql.append(whereClause);
			sql.append(" ) AS ");
			sql.append("students");

			sql.append(leftJoinAs("students", "publictalks_assignments", "TableLast", "IdLast", "_id"));

			if (!StringUtils.isEmpty(order)) {
				sql.append(" ORDER BY ");
				sql.append(order);
			}

			String dateNow[] = dateKeyArgs(today);
			addAll(bindValues, dateNow);
			if (hasId)
				bindValues.add(String.valueOf(excludeId));
			addAll(bindValues, selectionArgs);

			cursor = queryWithList2(sql.toString(), bindValues);
		} else {
			StringBuilder sort = new StringBuilder();
			sort.append(", Case ");
			sort.append("Status");
			sort.append(" When ");
			sort.append(4);
			sort.append(" Then '");
			sort.append(getEscapedString(2131624386));
			sort.append("' ");

			sort.append(" When ");
			sort.append(3);
			sort.append(" Then '");
			sort.append(getEscapedString(2131624434));
			sort.append("' ");

			sort.append(" Else '");
			sort.append(getEscapedString(2131624468));
			sort.append("' End AS ");
			sort.append("GroupDesc");

			ColumnList columns = studentsByFieldQuery(mContext, true, queryAll);

			// Main Queries
			sql.append(" SELECT ");
			sql.append(columns.toString());
			sql.append(", 1 AS ");
			sql.append("GroupSort");

			sql.append(sort);

			sql.append(" FROM ");
			sql.append("students");
			sql.append(" WHERE ");
			sql.append(whereClause);
			if (StudentListFragment.isOthersGroup(true, groupId)) {

				sql.append(" UNION ALL SELECT DISTINCT ");
				sql.append(0);

				// placeholder columns for the group header row
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", ");
				sql.append("Status");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");
				sql.append(", Null");

				sql.append(", Null");
				sql.append(", Null");

				if (queryAll) {
					sql.append(", Null");
					sql.append(", Null");
					sql.append(", Null");
				}

				sql.append(", 0 AS ");
				sql.append("GroupSort");
				sql.append(sort);

				sql.append(" FROM ");
				sql.append("students");
				sql.append(" WHERE ");
				sql.append(whereClause);
				selectionArgs = doubleArray(selectionArgs);
			}

			sql.append(" ORDER BY ");
			sql.append("Status");
			sql.append(" Desc, ");
			sql.append("GroupSort");
			sql.append(", ");
			sql.append(order);

			cursor = rawQuery(sql.toString(), selectionArgs);
		}

		return cursor;
	}

	public static String getFullName(Context context) {

		return shortNameSql(context, "students");
	}

}
