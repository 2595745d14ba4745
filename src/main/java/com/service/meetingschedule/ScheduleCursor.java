/*
 * Exposes an in-memory list of week schedules as an Android Cursor with 31 fixed columns, so
 * cursor-based list code can read them like database rows. Each cursor row is one WeekSchedule.
 * Columns 0–3, 29 and 30 come from the week itself, while five blocks of five columns each map to
 * slots 0–4 of that week's assignment entries. The typed getters index rows with the inherited
 * position field, find the slot's entry through getAssignment, and pick the entry field by block.
 * A slot past the end of the entry list reads as null in isNull and getString, and as 0 in the
 * numeric getters.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import app.share.StringUtils;

import com.service.common.cursor.ListCursor;

import java.util.ArrayList;
import java.util.List;

public class ScheduleCursor extends ListCursor {

    /**
     * Typed reference to the same list passed to super; every getter reads WeekSchedule fields
     * through it.
     */
    private List<MeetingScheduleDatabase.WeekSchedule> rows;

    // Columns: 0 id, 1-3 week, 4-8 types, 9-13 names, 14-18 favorites,
    // 19-23 study, 24-28 other, 29 hall, 30 week type
    public ScheduleCursor(List<MeetingScheduleDatabase.WeekSchedule> rows) {
        super(rows);
        this.rows = rows;
        // The inherited columns list is replaced after super returns. Insertion order fixes each
        // column's index, and every switch in this class hard-codes those indices, so inserting or
        // reordering a name shifts all later columns out of step with the getters.
        columns = new ArrayList<>();
        columns.add("_id");
        columns.add("Year".concat("Week"));
        columns.add("Month".concat("Week"));
        columns.add("Day".concat("Week"));
        columns.add("Assignment1Type");
        columns.add("Assignment2Type");
        columns.add("Assignment3Type");
        columns.add("Assignment4Type");
        columns.add("Assignment5Type");
        columns.add("Assignment1Names");
        columns.add("Assignment2Names");
        columns.add("Assignment3Names");
        columns.add("Assignment4Names");
        columns.add("Assignment5Names");
        columns.add("Assignment1Favorite");
        columns.add("Assignment2Favorite");
        columns.add("Assignment3Favorite");
        columns.add("Assignment4Favorite");
        columns.add("Assignment5Favorite");
        columns.add("Assignment1Study");
        columns.add("Assignment2Study");
        columns.add("Assignment3Study");
        columns.add("Assignment4Study");
        columns.add("Assignment5Study");
        columns.add("Assignment1Other");
        columns.add("Assignment2Other");
        columns.add("Assignment3Other");
        columns.add("Assignment4Other");
        columns.add("Assignment5Other");
        columns.add("Hall");
        columns.add("WeekType");
    }

    /**
     * Returns the entry at the given slot of the given row, or null when the week has too few
     * entries. For example, with three entries, slot 3 (columns 7, 12, 17, 22 or 27) gives null.
     * Every caller subtracts its block start from a column inside that block, so number is always
     * 0–4. An out-of-range row index fails inside List.get.
     */
    private MeetingScheduleDatabase.WeekSchedule.Assignment getAssignment(int row, int number) {
        if (number < rows.get(row).entries.size()) {
            return rows.get(row).entries.get(number);
        }
        return null;
    }

    @Override
    public int getInt(int column) {
        // Slot index is the column minus the start of its block. For example, column 16 reads the
        // favorite of entry 2. String columns 9–13 and 24–28 read as 0.
        switch (column) {
            // The long id is narrowed to int by the cast; getLong returns it whole.
            case 0: return (int) rows.get(position).id;
            case 1: return rows.get(position).week.year;
            case 2: return rows.get(position).week.month;
            case 3: return rows.get(position).week.day;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 4);
                if (assignment != null) {
                    return assignment.assignmentType;
                }
                // An empty type slot breaks out of the switch and reaches the final return 0, the
                // same value the favorite and study blocks return directly.
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17:
            case 18: {
                MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 14);
                if (assignment != null) {
                    return assignment.favorite;
                }
                return 0;
            }
            case 19:
            case 20:
            case 21:
            case 22:
            case 23: {
                MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 19);
                if (assignment != null) {
                    return assignment.studyPoint;
                }
                return 0;
            }
            case 29: return rows.get(position).hall;
            case 30: return rows.get(position).weekType;
        }
        // Any index outside 0–30 also lands here.
        return 0;
    }

    @Override
    public long getLong(int column) {
        // Mirrors getInt column for column; only column 0 differs, returning the id without
        // narrowing.
        switch (column) {
            case 0: return rows.get(position).id;
            case 1: return rows.get(position).week.year;
            case 2: return rows.get(position).week.month;
            case 3: return rows.get(position).week.day;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 4);
                if (assignment != null) {
                    return assignment.assignmentType;
                }
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17:
            case 18: {
                MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 14);
                if (assignment != null) {
                    return assignment.favorite;
                }
                return 0;
            }
            case 19:
            case 20:
            case 21:
            case 22:
            case 23: {
                MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 19);
                if (assignment != null) {
                    return assignment.studyPoint;
                }
                return 0;
            }
            case 29: return rows.get(position).hall;
            case 30: return rows.get(position).weekType;
        }
        return 0;
    }

    @Override
    public void copyStringToBuffer(int column, CharArrayBuffer buffer) { }

    @Override
    public float getFloat(int column) {
        // Both branches return 0, so every column reads as 0.0 whatever isNull reports; getDouble
        // below behaves the same way.
        if (isNull(column)) return 0;
        return 0;
    }

    @Override
    public byte[] getBlob(int column) {
        // Returns a new empty array on each call, for every column.
        return new byte[] {};
    }

    @Override
    public double getDouble(int column) {
        if (isNull(column)) return 0;
        return 0;
    }

    @Override
    public short getShort(int column) {
        // Every column reads as 0 through this getter.
        return 0;
    }

    /**
     * Reports a column's declared type from its index alone and does not consult isNull, so an
     * empty assignment slot still reports INTEGER or STRING. Indices outside 0–30 give
     * FIELD_TYPE_NULL.
     */
    @Override
    public int getType(int column) {
        switch (column) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 29:
            case 30: return Cursor.FIELD_TYPE_INTEGER;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28: return Cursor.FIELD_TYPE_STRING;
        }
        return Cursor.FIELD_TYPE_NULL;
    }

    @Override
    public boolean isNull(int column) {
        switch (column) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 4);
                if (assignment == null) return true;
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13: {
                MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 9);
                if (assignment == null) return true;
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17:
            case 18: {
                MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 14);
                if (assignment == null) return true;
                break;
            }
            case 19:
            case 20:
            case 21:
            case 22:
            case 23: {
                MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 19);
                if (assignment == null) return true;
                break;
            }
            case 24:
            case 25:
            case 26:
            case 27:
            case 28: {
                MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 24);
                if (assignment == null) return true;
                break;
            }
        }
        return false;
    }

    @Override
    public String getString(int column) {
        // Checking isNull first returns null for every empty assignment slot, whatever its block.
        if (isNull(column)) return null;

        if (column == 0) {
            return String.valueOf(rows.get(position).id);
        } else if (column == 1) {
            return String.valueOf(rows.get(position).week.year);
        } else if (column == 2) {
            return String.valueOf(rows.get(position).week.month);
        } else if (column == 3) {
            return String.valueOf(rows.get(position).week.day);
        } else if (column == 29) {
            return String.valueOf(rows.get(position).hall);
        } else if (column == 30) {
            return String.valueOf(rows.get(position).weekType);
        } else {
            // The type and study columns 4–8 and 19–23 have no case here and reach the final
            // return null; their values come from getInt or getLong.
            switch (column) {
                case 9:
                case 10:
                case 11:
                case 12:
                case 13: {
                    MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 9);
                    if (assignment != null) {
                        // Student and assistant names are combined through StringUtils.joinNonEmpty
                        // with " + " as the separator.
                        return StringUtils.joinNonEmpty(assignment.studentName, " + ", assignment.assistantName);
                    }
                    break;
                }
                case 14:
                case 15:
                case 16:
                case 17:
                case 18: {
                    MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 14);
                    if (assignment != null) {
                        // String.valueOf gives the decimal text of the favorite number, which
                        // getInt and getLong return unconverted.
                        return String.valueOf(assignment.favorite);
                    }
                    return null;
                }
                case 24:
                case 25:
                case 26:
                case 27:
                case 28: {
                    MeetingScheduleDatabase.WeekSchedule.Assignment assignment = getAssignment(position, column - 24);
                    if (assignment != null) {
                        // Returns otherText as stored, with no joining or conversion.
                        return assignment.otherText;
                    }
                    break;
                }
            }
        }
        return null;
    }
}
