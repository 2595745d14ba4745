/*
 * Exposes a list of MeetingScheduleDatabase.Assignment objects as a read-only Android Cursor with
 * 34 fixed columns, so code written for database cursors can read assignments. The constructor
 * fixes the column order, and each accessor switches on that same index to pull a field from the
 * assignment at the inherited row position. isNull decides absence from the data: a zero id, an
 * empty string or a missing date counts as null, and getString checks it before converting. getInt
 * and getLong return the same values, getType reports integer or string per column, and a dateless
 * Year, Month or Day read as a number falls back to the week's year.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import app.share.StringUtils;

import com.service.common.cursor.ListCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The position field and the columns list come from ListCursor; every getter reads
 * cards.get(position), so the cursor must point at a valid row before any value is read.
 */
public class CardDataResult extends ListCursor {

	/**
	 * The same list object handed to the ListCursor constructor; rows are looked up in it on each
	 * call rather than copied here.
	 */
	private List<MeetingScheduleDatabase.Assignment> cards;

	/**
	 * The order of these add calls defines the column indices 0 to 33 that every switch in this
	 * class hard-codes, e.g. Confirmed is the eighth entry and so index 7; inserting or reordering
	 * a name without updating the switches shifts every later column.
	 */
	public CardDataResult(List<MeetingScheduleDatabase.Assignment> cards){
		super(cards);
		this.cards = cards;
	    columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("Year");
		columns.add("Month");
		columns.add("Day");

		// The concatenations produce YearWeek, MonthWeek and DayWeek, indices 4 to 6, which are
		// read from weekDate rather than date.
		columns.add("Year" + "Week");
		columns.add("Month" + "Week");
		columns.add("Day" + "Week");

		columns.add("Confirmed");
		columns.add("Prayer");
		columns.add("WeekType");
		columns.add("idSpecialEvent");
		columns.add("idStudent");
		columns.add("StudentName");
		columns.add("StudentFavorite");
		columns.add("idCongregation");
		columns.add("Congregation");
		columns.add("idSymposium");
		columns.add("SymposiumName");
		columns.add("SymposiumFavorite");
		columns.add("idChairman");
		columns.add("ChairmanName");
		columns.add("ChairmanFavorite");
		columns.add("idReader");
		columns.add("ReaderName");
		columns.add("ReaderFavorite");
		columns.add("idPrayerC");
		columns.add("PrayerName_C");
		columns.add("PrayerFavorite_C");
		columns.add("idTalk");
		columns.add("Title");
		columns.add("Number");
		columns.add("Song");
		columns.add("Notes");
		columns.add("Invitations");
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buf) {

	}

	/**
	 * Reports absence from the assignment's values rather than from stored nulls, so a zero id, an
	 * empty string or a null date all read as SQL NULL to cursor consumers.
	 */
	@Override
	public boolean isNull(int columnIndex) {
		switch (columnIndex) {
			case 5: // MonthWeek
			case 6: // DayWeek
			case 10: // idSpecialEvent
			case 4: // YearWeek
			case 0: // _id
			case 7: // Confirmed
			case 8: // Prayer
			case 9: // WeekType
				// These eight columns are never null, even when their value is 0, e.g. an
				// idSpecialEvent of 0 still reads as present.
				return false;
			case 1: // Year
			case 2: // Month
			case 3: // Day
				// All three date parts share one test on date, so they are null together; weekDate
				// is not consulted here.
				return cards.get(position).date == null;
			case 11: // idStudent
			case 13: // StudentFavorite
				// StudentFavorite has no test of its own and is null whenever studentId is 0,
				// whatever studentFavorite holds.
				return cards.get(position).studentId == 0;
			case 12: // StudentName
				return StringUtils.isEmpty(cards.get(position).studentName);
			case 14: // idCongregation
				return cards.get(position).congregationId == 0;
			case 15: // Congregation
				return StringUtils.isEmpty(cards.get(position).congregationName);
			case 16: // idSymposium
			case 17: // SymposiumName
			case 18: // SymposiumFavorite
				// Name and favorite follow the id: a symposium with a non-empty name but id 0
				// still reports SymposiumName as null; the chairman, reader and prayer groups
				// below work the same way.
				return cards.get(position).symposiumId == 0;
			case 19: // idChairman
			case 20: // ChairmanName
			case 21: // ChairmanFavorite
				return cards.get(position).chairmanId == 0;
			case 22: // idReader
			case 23: // ReaderName
			case 24: // ReaderFavorite
				return cards.get(position).readerId == 0;
			case 25: // idPrayerC
			case 26: // PrayerName_C
			case 27: // PrayerFavorite_C
				return cards.get(position).prayerCId == 0;
			case 28: // idTalk
			case 30: // Number
				// Number is tied to talkId, not to the number field, while Title is tested on its
				// own text.
				return cards.get(position).talkId == 0;
			case 29: // Title
				return StringUtils.isEmpty(cards.get(position).title);
			case 31: // Song
				return cards.get(position).song == 0;
			case 32: // Notes
				return StringUtils.isEmpty(cards.get(position).notes);
			case 33: // Invitations
				return cards.get(position).invitations == 0;
			// Indices outside 0 to 33 are reported as not null.
			default:
				return false;
		}
	}

	@Override
	public double getDouble(int columnIndex) {
		isNull(columnIndex);
		return 0;

	}

	@Override
	public float getFloat(int columnIndex) {
		isNull(columnIndex);
		return 0;
	}

	/**
	 * Values come straight from the assignment fields; the string columns (12, 15, 17, 20, 23, 26,
	 * 29, 32) reach the default and return 0.
	 */
	@Override
	public int getInt(int columnIndex) {
		switch (columnIndex){
			case 5: // MonthWeek
				return cards.get(position).weekDate.month;
			case 6: // DayWeek
				return cards.get(position).weekDate.day;
			case 7: // Confirmed
				return cards.get(position).confirmed;
			case 8: // Prayer
				return cards.get(position).prayer;
			case 9: // WeekType
				return cards.get(position).weekType;
			case 10: // idSpecialEvent
				// The cast narrows each id to int; getLong returns the same fields without it.
				return (int)cards.get(position).specialEventId;
			case 11: // idStudent
				return (int)cards.get(position).studentId;
			case 13: // StudentFavorite
				return cards.get(position).studentFavorite;
			case 14: // idCongregation
				return (int)cards.get(position).congregationId;
			case 16: // idSymposium
				return (int)cards.get(position).symposiumId;
			case 18: // SymposiumFavorite
				return cards.get(position).symposiumFavorite;
			case 19: // idChairman
				return (int)cards.get(position).chairmanId;
			case 21: // ChairmanFavorite
				return cards.get(position).chairmanFavorite;
			case 22: // idReader
				return (int)cards.get(position).readerId;
			case 24: // ReaderFavorite
				return cards.get(position).readerFavorite;
			case 25: // idPrayerC
				return (int)cards.get(position).prayerCId;
			case 27: // PrayerFavorite_C
				return cards.get(position).prayerCFavorite;
			case 28: // idTalk
				return (int)cards.get(position).talkId;
			case 30: // Number
				return cards.get(position).number;
			case 31: // Song
				return cards.get(position).song;
			case 33: // Invitations
				return cards.get(position).invitations;
			case 4: // YearWeek
				return cards.get(position).weekDate.year;
			case 0: // _id
				return (int)cards.get(position).id;
			case 1: // Year
				// When date is null this test fails and control falls into case 2 and then case 3,
				// whose tests fail the same way, ending at the weekDate.year line; with a date
				// set, each case returns its own part.
				if(!isNull(columnIndex))
					return cards.get(position).date.year;
			case 2: // Month
				if(!isNull((columnIndex)))
					return cards.get(position).date.month;
			case 3: // Day
				if(!isNull(columnIndex))
					return cards.get(position).date.day;
				// without a date the week's year is returned
				return cards.get(position).weekDate.year;
			default:
				// Unknown indices and the string columns return 0.
				return 0;
		}
	}

	/**
	 * Mirrors getInt column for column, including the date fallthrough, but returns the id fields
	 * without narrowing.
	 */
	@Override
	public long getLong(int columnIndex) {
		switch (columnIndex){
			case 5: // MonthWeek
				return cards.get(position).weekDate.month;
			case 6: // DayWeek
				return cards.get(position).weekDate.day;
			case 7: // Confirmed
				return cards.get(position).confirmed;
			case 8: // Prayer
				return cards.get(position).prayer;
			case 9: // WeekType
				return cards.get(position).weekType;
			case 10: // idSpecialEvent
				return cards.get(position).specialEventId;
			case 11: // idStudent
				return cards.get(position).studentId;
			case 13: // StudentFavorite
				return cards.get(position).studentFavorite;
			case 14: // idCongregation
				return cards.get(position).congregationId;
			case 16: // idSymposium
				return cards.get(position).symposiumId;
			case 18: // SymposiumFavorite
				return cards.get(position).symposiumFavorite;
			case 19: // idChairman
				return cards.get(position).chairmanId;
			case 21: // ChairmanFavorite
				return cards.get(position).chairmanFavorite;
			case 22: // idReader
				return cards.get(position).readerId;
			case 24: // ReaderFavorite
				return cards.get(position).readerFavorite;
			case 25: // idPrayerC
				return cards.get(position).prayerCId;
			case 27: // PrayerFavorite_C
				return cards.get(position).prayerCFavorite;
			case 28: // idTalk
				return cards.get(position).talkId;
			case 30: // Number
				return cards.get(position).number;
			case 31: // Song
				return cards.get(position).song;
			case 33: // Invitations
				return cards.get(position).invitations;
			case 4: // YearWeek
				return cards.get(position).weekDate.year;
			case 0: // _id
				return cards.get(position).id;
			case 1: // Year
				if(!isNull(columnIndex))
					return cards.get(position).date.year;
			case 2: // Month
				if(!isNull((columnIndex)))
					return cards.get(position).date.month;
			case 3: // Day
				if(!isNull(columnIndex))
					return cards.get(position).date.day;
				// without a date the week's year is returned
				return cards.get(position).weekDate.year;
			default:
				return 0;
		}
	}

	@Override
	public short getShort(int columnIndex) {
		return 0;
	}

	/**
	 * Numbers are converted with String.valueOf and text columns are returned as stored.
	 */
	@Override
	public String getString(int columnIndex) {
		// Every column passes through isNull first, so a zero id, an empty name or a missing date
		// yields null; unlike getInt, a Year with no date returns null here, and the inner date
		// checks below always pass once this one has.
		if(!isNull(columnIndex))
		switch (columnIndex){
			case 5: // MonthWeek
				return String.valueOf(cards.get(position).weekDate.month);
			case 6: // DayWeek
				return String.valueOf(cards.get(position).weekDate.day);
			case 7: // Confirmed
				return String.valueOf(cards.get(position).confirmed);
			case 8: // Prayer
				return String.valueOf(cards.get(position).prayer);
			case 9: // WeekType
				return String.valueOf(cards.get(position).weekType);
			case 10: // idSpecialEvent
				return String.valueOf(cards.get(position).specialEventId);
			case 11: // idStudent
				return String.valueOf(cards.get(position).studentId);
			case 12: // StudentName
				return cards.get(position).studentName;
			case 13: // StudentFavorite
				return String.valueOf(cards.get(position).studentFavorite);
			case 14: // idCongregation
				return String.valueOf(cards.get(position).congregationId);
			case 15: // Congregation
				return cards.get(position).congregationName;
			case 16: // idSymposium
				return String.valueOf(cards.get(position).symposiumId);
			case 17: // SymposiumName
				return cards.get(position).symposiumName;
			case 18: // SymposiumFavorite
				return String.valueOf(cards.get(position).symposiumFavorite);
			case 19: // idChairman
				return String.valueOf(cards.get(position).chairmanId);
			case 20: // ChairmanName
				return cards.get(position).chairmanName;
			case 21: // ChairmanFavorite
				return String.valueOf(cards.get(position).chairmanFavorite);
			case 22: // idReader
				return String.valueOf(cards.get(position).readerId);
			case 23: // ReaderName
				return cards.get(position).readerName;
			case 24: // ReaderFavorite
				return String.valueOf(cards.get(position).readerFavorite);
			case 25: // idPrayerC
				return String.valueOf(cards.get(position).prayerCId);
			case 26: // PrayerName_C
				return cards.get(position).prayerCName;
			case 27: // PrayerFavorite_C
				return String.valueOf(cards.get(position).prayerCFavorite);
			case 28: // idTalk
				return String.valueOf(cards.get(position).talkId);
			case 29: // Title
				return cards.get(position).title;
			case 30: // Number
				return String.valueOf(cards.get(position).number);
			case 31: // Song
				return String.valueOf(cards.get(position).song);
			case 32: // Notes
				return cards.get(position).notes;
			case 33: // Invitations
				return String.valueOf(cards.get(position).invitations);
			case 4: // YearWeek
				return String.valueOf(cards.get(position).weekDate.year);
			case 0: // _id
				return String.valueOf(cards.get(position).id);
			case 1: // Year
				if(!isNull(columnIndex))
					return String.valueOf(cards.get(position).date.year);
			case 2: // Month
				if(!isNull((columnIndex)))
					return String.valueOf(cards.get(position).date.month);
			case 3: // Day
				if(!isNull(columnIndex))
					return String.valueOf(cards.get(position).date.day);
				// without a date the week's year is returned
				return String.valueOf(cards.get(position).weekDate.year);
		}
		// Reached when isNull is true or the index is outside 0 to 33.
		return null;
	}

	/**
	 * Types are fixed per column and ignore isNull, so Year reports FIELD_TYPE_INTEGER even when
	 * getString would give null for it.
	 */
	@Override
	public int getType(int columnIndex) {
		switch (columnIndex){
			case 5: // MonthWeek
			case 6: // DayWeek
			case 7: // Confirmed
			case 8: // Prayer
			case 9: // WeekType
			case 10: // idSpecialEvent
			case 11: // idStudent
			case 13: // StudentFavorite
			case 14: // idCongregation
			case 16: // idSymposium
			case 18: // SymposiumFavorite
			case 19: // idChairman
			case 21: // ChairmanFavorite
			case 22: // idReader
			case 24: // ReaderFavorite
			case 25: // idPrayerC
			case 27: // PrayerFavorite_C
			case 28: // idTalk
			case 30: // Number
			case 31: // Song
			case 33: // Invitations
			case 1: // Year
			case 2: // Month
			case 3: // Day
			case 4: // YearWeek
			case 0: // _id
				// These 26 integer columns are the ones getInt and getLong read.
				return Cursor.FIELD_TYPE_INTEGER;
			case 12: // StudentName
			case 15: // Congregation
			case 17: // SymposiumName
			case 20: // ChairmanName
			case 23: // ReaderName
			case 26: // PrayerName_C
			case 29: // Title
			case 32: // Notes
				return Cursor.FIELD_TYPE_STRING;
		}
		// Indices outside the 34 columns report FIELD_TYPE_NULL.
		return Cursor.FIELD_TYPE_NULL;
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return new byte[0];
	}
}
