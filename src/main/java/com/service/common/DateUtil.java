/*
 * Represents calendar dates as plain year, 0-based month and day fields (DateValue), and provides
 * the conversion, formatting, parsing and stepping that screens use on them. DateValue converts to
 * and from Calendar, Date, Unix seconds, Bundles, Intents, Cursors and ContentValues under the
 * keys "Year", "Month" and "Day" plus an optional suffix, and it does its day and month arithmetic
 * by a round trip through a lenient Calendar. Any DateValue whose year is at or before its base
 * year counts as unset, and most methods then return an empty string, 0 or -1, or leave the value
 * unchanged. DateStep pairs a start and an end with an integer kind: applyStepForward and
 * applyStepBackward move it in place, while resolveDate and describeStep turn it into a range
 * start and a label. The other static helpers show date pickers and normalize typed times of day.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import app.share.StringUtils;

import com.service.common.preferences.LanguagePreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatConversionException;

/**
 * Holds no fields of its own. The static helpers read the clock through Calendar.getInstance, in
 * the default time zone, and read the user's date settings through LanguagePreference.
 */
public class DateUtil {

    /**
     * A mutable date whose public fields can be written directly and are not validated. Month is
     * 0-based as in Calendar and day is 1-based. Out-of-range values are only normalized when an
     * operation passes through a Calendar, such as addDays or addMonths.
     */
    public static class DateValue {
        public int day;
        public int month;
        public int year;
        /**
         * The base date is the unset marker: reset() writes it, and isUnset() treats it, and every
         * year up to baseYear, as unset.
         */
        private final int baseDay = 1;
        private final int baseMonth = 0;
        private final int baseYear = 1870;

        /**
         * The ordinals run from Sunday = 0 to Saturday = 6, which equals Calendar.DAY_OF_WEEK
         * minus 1. That is exactly what getDayOfWeekIndex returns, so the two can be compared
         * directly.
         */
        public enum DayOfWeek {
            sunday,
            monday,
            tuesday,
            wednesday,
            thursday,
            friday,
            saturday
        }

        /**
         * Starts as the unset base date.
         */
        public DateValue() {
            reset();
        }

        /**
         * No range check is made here; a day of 0 is handled by setFields.
         */
        public DateValue(int year, int month, int day) {
            setFields(year, month, day);
        }

        /**
         * The seconds become a Date and are read in local time, so the day depends on the device
         * time zone. A null argument fails when it is unboxed.
         */
        public DateValue(Long unixSeconds) {
            setFromSeconds(unixSeconds);
        }

        public DateValue(Date d) {
            setFromDate(d);
        }

        public DateValue(Calendar c) {
            setFromCalendar(c);
        }

        /**
         * Bundle.getInt returns 0 for a missing key, so a bundle without these keys gives year 0,
         * which isUnset treats as unset. With prefix "End" the keys read are "YearEnd", "MonthEnd"
         * and "DayEnd".
         */
        public DateValue(Bundle bundle, String prefix) {
            this(bundle.getInt("Year" + prefix), bundle.getInt("Month" + prefix), bundle.getInt("Day" + prefix));
        }

        public DateValue(Bundle bundle) {
            this(bundle, "");
        }

        public DateValue(Cursor cursor) {
            this(cursor, "");
        }

        /**
         * Looks up the suffixed columns by name, using the same names that writeToValuesKeyed
         * writes, and then reads them through the index-based constructor.
         */
        public DateValue(Cursor cursor, String prefix) {
            this(cursor, cursor.getColumnIndex("Year" + prefix), cursor.getColumnIndex("Month" + prefix), cursor.getColumnIndex("Day" + prefix));
        }

        /**
         * Takes column indexes directly, so a caller reading many rows can resolve the indexes
         * once.
         */
        public DateValue(Cursor cursor, int yearIx, int monthIx, int dayIx) {
            this(cursor.getInt(yearIx), cursor.getInt(monthIx), cursor.getInt(dayIx));
        }

        private void reset() {
            this.year = baseYear;
            this.month = baseMonth;
            this.day = baseDay;
        }

        /**
         * A day of 0 becomes 1 only when the year is set. For example, (2024, 4, 0) is stored as 1
         * May 2024, while (1870, 0, 0) keeps day 0 and stays unset.
         */
        private void setFields(int year, int month, int day) {
            this.year = year;
            this.month = month;
            if (day == 0 && year > baseYear) {
                this.day = 1;
            } else {
                this.day = day;
            }
        }

        /**
         * Steps forward one day at a time until the weekday matches, which takes at most six
         * steps. The unset guard matters: getDayOfWeekIndex returns -1 for an unset value, which
         * never matches 0 to 6, so without the guard the loop would never end.
         */
        private void seekWeekday(int weekday) {
            if (!this.isUnset()) {
                while (this.getDayOfWeekIndex() != weekday) this.addDays(1);
            }
        }

        /**
         * Works on the rule "on or after": if the date already falls on the weekday, it does not
         * move.
         */
        private void seekWeekdayForward(int weekday) {
            if (!this.isUnset()) {
                while (this.getDayOfWeekIndex() != weekday) this.addDays(1);
            }
        }

        /**
         * Example: from Wednesday 3 April 2024, asking for monday gives Monday 8 April. Asking for
         * wednesday leaves the date on the 3rd.
         */
        public void nextWeekday(DayOfWeek day) {
            this.seekWeekdayForward(day.ordinal());
        }

        public void nextMonday() {
            this.nextWeekday(DayOfWeek.monday);
        }

        /**
         * Moves to the first Monday on or after this date. From the 1st, that is the start of the
         * month's first week as the schedule wizard counts them: weeks start on Monday and belong
         * to the month of their Monday.
         */
        public void normalize() {
            this.nextMonday();
        }

        /**
         * The backward twin of seekWeekdayForward, giving the weekday on or before the date, with
         * the same guard against the -1 index of an unset value.
         */
        private void seekWeekdayBackward(int weekday) {
            if (!this.isUnset()) {
                while (this.getDayOfWeekIndex() != weekday) this.addDays(-1);
            }
        }

        public void previousWeekday(DayOfWeek day) {
            this.seekWeekdayBackward(day.ordinal());
        }

        /**
         * Goes to the 1st of the next month and then back one day, so the result is the last day
         * of the current month whatever its length. From 31 Jan 2024, addMonths clamps to 29 Feb,
         * the day becomes 1 Feb, and minus one day gives 31 Jan.
         */
        public void moveToMonthEnd() {
            if (!isUnset()) {
                this.addMonths(1);
                this.day = 1;
                this.addDays(-1);
            }
        }

        /**
         * addYears changes only the year, but month and day are then overwritten, so no invalid
         * day is left. For example, 10 Jun 2023 becomes 1 Jan 2024, and minus one day gives 31 Dec
         * 2023.
         */
        public void moveToYearEnd() {
            if (!isUnset()) {
                this.addYears(1);
                this.day = 1;
                this.month = 0;
                this.addDays(-1);
            }
        }

        /**
         * Weeks always start on Monday here, whatever the locale. Sunday 7 Apr 2024 moves back to
         * Monday 1 Apr, and a Monday stays where it is.
         */
        public void moveToWeekStart() {
            DateValue.DayOfWeek weekday = DayOfWeek.monday;
            this.previousWeekday(weekday);
        }

        /**
         * Moves forward to the weekday on or after this date, so it can land in the following week
         * instead of the current one.
         */
        public void setDayOfWeek(DayOfWeek day) {
            this.seekWeekday(day.ordinal());
        }

        public void writeToValues(ContentValues values) {
            this.writeToValuesKeyed(values, "");
        }

        /**
         * An unset value is stored as three NULL columns instead of the base date, so the base
         * year never reaches the table.
         */
        public void writeToValuesKeyed(ContentValues values, String keyPart) {
            if (this.isUnset()) {
                values.putNull("Year" + keyPart);
                values.putNull("Month" + keyPart);
                values.putNull("Day" + keyPart);
            } else {
                values.put("Year" + keyPart, this.year);
                values.put("Month" + keyPart, this.month);
                values.put("Day" + keyPart, this.day);
            }
        }

        public void writeToIntent(Intent intent) {
            this.writeToIntentKeyed(intent, "");
        }

        /**
         * Unlike writeToValuesKeyed, this writes the raw fields even when the value is unset. A
         * receiver that reads them back gets the same fields, and isUnset still holds for them.
         */
        public void writeToIntentKeyed(Intent intent, String keyPart) {
            intent.putExtra("Year" + keyPart, this.year);
            intent.putExtra("Month" + keyPart, this.month);
            intent.putExtra("Day" + keyPart, this.day);
        }

        /**
         * Starts from the current instant and then overwrites the date and clears the time to
         * local midnight, so day arithmetic and weekday lookups are not skewed by the time of day.
         * The Calendar is lenient, so a day of 0 resolves to the last day of the previous month
         * once a field is read.
         */
        public Calendar toCalendar() {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, this.year);
            c.set(Calendar.MONTH, this.month);
            c.set(Calendar.DAY_OF_MONTH, this.day);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c;
        }

        /**
         * The Date constructor takes the year minus 1900 and a 0-based month, and gives local
         * midnight.
         */
        public Date toDate() {
            return new Date(this.year - 1900, this.month, this.day);
        }

        /**
         * Returns 0 for an unset value instead of the seconds of the base date.
         */
        public Long toUnixSeconds() {
            if (this.isUnset()) {
                return 0L;
            } else {
                return DateUtil.toUnixSeconds(this.toDate());
            }
        }

        public String getWeekdayLabel(Context context) {
            return getWeekdayName(context, ArrayRes.weekdays);
        }

        /**
         * Indexes with DAY_OF_WEEK - 1, so the array resource must hold seven names starting with
         * Sunday.
         */
        private String getWeekdayName(Context context, int resourceId) {
            if (this.isUnset()) {
                return "";
            }
            Calendar c = this.toCalendar();
            return (String) context.getResources().getTextArray(resourceId)[c.get(Calendar.DAY_OF_WEEK) - 1];
        }

        public String getMonthYearLabel(Context context) {
            return DateUtil.formatMonthYear(context, this.month, this.year).toString();
        }

        public int toSortKey() {
            // Example: 15 Mar 2024 is stored as month 2, so the key is 20240000 + 200 + 15 =
            // 20240215. Month and day are both below 100, so the keys sort in date order.
            return 10000 * this.year + 100 * this.month + this.day;
        }

        /**
         * Uses the user's pattern, or the system format with a 4-digit year, through
         * getDateFormat. An unset value gives "".
         */
        public String getFormattedDate(Context context) {
            if (this.isUnset()) {
                return "";
            }
            Calendar c = this.toCalendar();
            SimpleDateFormat sdf = DateUtil.getDateFormat(context);
            return sdf.format(c.getTime());
        }

        /**
         * Passes the resource id and the formatted date, which is empty when unset, to
         * StringUtils.joinSuffixedResources.
         */
        public String formatWithResource(Context ctx, int resourceId) {
            return StringUtils.joinSuffixedResources(ctx, resourceId, getFormattedDate(ctx));
        }

        public String toDashedString() {
            if (this.isUnset()) {
                return "";
            }
            // Nothing is zero-padded and the month is shifted to 1-based, so 5 Mar 2024 (month 2)
            // gives "2024-3-5".
            return String.valueOf(this.year) + '-' + String.valueOf(this.month + 1) + '-' + String.valueOf(this.day);
        }

        public String toYearMonthString() {
            return toYearMonthSeparated("");
        }

        /**
         * The month is shifted to 1-based before it goes to AppUtils.padNumber. This method has no
         * unset check.
         */
        public String toYearMonthSeparated(String sep) {
            return String.valueOf(this.year) + sep + AppUtils.padNumber(this.month + 1, 2);
        }

        /**
         * Joins the year, the month and the day, both passed through padNumber, with no separator.
         */
        public String toCompactDate() {
            return this.toYearMonthString() + String.valueOf(AppUtils.padNumber(this.day, 2));
        }

        public int getDayOfWeekIndex() {
            // Returns 0 for Sunday through 6 for Saturday, the same numbering as the DayOfWeek
            // ordinals, and -1 when the value is unset.
            if (this.isUnset()) return -1; else return this.toCalendar().get(Calendar.DAY_OF_WEEK) - 1;
        }

        /**
         * Maps 1 to 6 onto Monday to Saturday and every other value to Sunday, including 0 and 7.
         */
        public static DayOfWeek dayOfWeekOf(int i) {
            switch (i) {
                case 1:
                    return DayOfWeek.monday;
                case 2:
                    return DayOfWeek.tuesday;
                case 3:
                    return DayOfWeek.wednesday;
                case 4:
                    return DayOfWeek.thursday;
                case 5:
                    return DayOfWeek.friday;
                case 6:
                    return DayOfWeek.saturday;
                default:
                    return DayOfWeek.sunday;
            }
        }

        public boolean isUnset() {
            // True for every year up to and including baseYear, whatever the month and day. That
            // covers the base date itself and also year 0 read from an empty Bundle or a NULL
            // column.
            return this.day == baseDay && this.month == baseMonth && this.year == baseYear || this.year <= baseYear;
        }

        /**
         * An unset value gives index -1, so it is never a weekend.
         */
        public boolean isWeekend() {
            final int dIx = getDayOfWeekIndex();
            return dIx == DayOfWeek.saturday.ordinal() || dIx == DayOfWeek.sunday.ordinal();
        }

        public void writeToBundle(Bundle b) {
            this.writeToBundleKeyed(b, "");
        }

        /**
         * The keys match the Bundle constructor, and the raw fields are written even when unset,
         * so a value written here and read back by that constructor has the same fields.
         */
        public void writeToBundleKeyed(Bundle b, String keyPart) {
            b.putInt("Year" + keyPart, this.year);
            b.putInt("Month" + keyPart, this.month);
            b.putInt("Day" + keyPart, this.day);
        }

        /**
         * The fiscal year starts with month 8 (September, 0-based) and takes the number of the
         * year it starts in. March 2024 (month 2) gives 2023, and October 2024 gives 2024.
         */
        public int getFiscalYear() {
            if (this.month >= 8) {
                return this.year;
            } else {
                return this.year - 1;
            }
        }

        /**
         * Example: any date from Sep 2023 through Aug 2024 gives "2023 - 2024".
         */
        public String getFiscalYearRange() {
            int fiscalYear = this.getFiscalYear();
            return String.valueOf(fiscalYear).concat(" - ").concat(String.valueOf(fiscalYear + 1));
        }

        private void setFromCalendar(Calendar c) {
            this.year = c.get(Calendar.YEAR);
            this.month = c.get(Calendar.MONTH);
            this.day = c.get(Calendar.DAY_OF_MONTH);
        }

        /**
         * Date's getters return local-time fields: the year offset by 1900, a 0-based month, and
         * the day of the month.
         */
        private void setFromDate(Date d) {
            this.year = d.getYear() + 1900;
            this.month = d.getMonth();
            this.day = d.getDate();
        }

        private void setFromSeconds(Long unix) {
            // Converts seconds to the milliseconds that Date expects; the product is computed as a
            // long.
            Date d = new Date(unix * 1000);
            this.setFromDate(d);
        }

        /**
         * Expects fixed positions such as "05/03/2024": day from the first two characters, month
         * from characters 3 and 4, and year from character 6 on. That example gives 5 Mar 2024.
         * The separators are not checked, and shorter strings throw from substring or parseInt.
         */
        public DateValue(String dateString) {
            this(Integer.parseInt(dateString.substring(6)), Integer.parseInt(dateString.substring(3, 5)) - 1, Integer.parseInt(dateString.substring(0, 2)));
        }

        /**
         * Inserts the current year where "yyyy" sits in the format. This works only if the fields
         * before it have the same width in the date string as in the format. For example, format
         * "ddMMyyyy" and date "0503" give index 4 and the string "05032024".
         */
        private String insertYear(String date, String formatSource) {
            int ix = formatSource.indexOf("yyyy");
            final String year = String.valueOf(DateUtil.now().year);
            return date.substring(0, ix).concat(year).concat(date.substring(ix));
        }

        private String insertMonth(String date, String formatSource) {
            // "yyyy" is removed first because the year has not yet been inserted into the date.
            // For example, with format "yyyyMMdd", date "05" and current month March, the stripped
            // format "MMdd" gives index 0 and the string "0305". insertYear then turns it into
            // "20240305".
            int ix = formatSource.replace("yyyy", "").indexOf("MM");
            // "MM" expects the month 1-based
            final String month = String.format("%02d", DateUtil.now().month + 1);
            return date.substring(0, ix).concat(month).concat(date.substring(ix));
        }

        /**
         * Parses free-form user input. this() first makes the value unset, so empty input, more
         * than three parts, or any failure leaves or returns it unset.
         */
        public DateValue(String dateString, Context context) {
            this();
            try {
                if (!StringUtils.isEmpty(dateString)) {
                    dateString = dateString.trim();
                    // Dashes, spaces and dots all become '/', so "5-3-24", "5.3.24" and "5 3 24"
                    // split the same way.
                    dateString = dateString.replace("-", "/").replace(" ", "/").replace(".", "/");
                    SimpleDateFormat sdf;
                    String[] parts = dateString.split("/");
                    // A single part means digits typed with no separators. They are parsed with a
                    // pattern built from the user's field order, and chars other than M, y and d
                    // are skipped.
                    if (parts.length == 1) {
                        String dateFormat = "";
                        char[] formatChars = LanguagePreference.getDateFormatOrder(context);
                        for (char ch : formatChars) switch (ch) {
                            case 'M':
                                dateFormat = dateFormat.concat("MM");
                                break;
                            case 'y':
                                dateFormat = dateFormat.concat("yyyy");
                                break;
                            case 'd':
                                dateFormat = dateFormat.concat("dd");
                                break;
                        }
                        // The length decides the field widths. With order d, M, y: length 1, such
                        // as "5", becomes "05", then gets the month and then the year, giving
                        // "05032024". Length 2 is a day alone, and lengths 3 and 4 are day and
                        // month, where 3 means a 1-digit day. Length 5 means a 1-digit day with a
                        // 2-digit year, 6 means 2-digit fields, and 7 a 1-digit day with a 4-digit
                        // year. Any other length keeps the full pattern.
                        switch (dateString.length()) {
                            // Special formats
                            case 1:
                                dateString = "0".concat(dateString);
                                dateString = insertMonth(dateString, dateFormat);
                                dateString = insertYear(dateString, dateFormat);
                                break;
                            case 2:
                                dateString = insertMonth(dateString, dateFormat);
                                dateString = insertYear(dateString, dateFormat);
                                break;
                            case 3:
                                dateFormat = dateFormat.replace("dd", "d");
                                dateString = insertYear(dateString, dateFormat);
                                break;
                            case 4:
                                dateString = insertYear(dateString, dateFormat);
                                break;
                            case 5:
                                dateFormat = dateFormat.replace("dd", "d").replace("yyyy", "yy");
                                break;
                            case 6:
                                dateFormat = dateFormat.replace("yyyy", "yy");
                                break;
                            case 7:
                                dateFormat = dateFormat.replace("dd", "d");
                                break;
                        }
                        sdf = new SimpleDateFormat(dateFormat);
                        // Lenient parsing rolls values such as month 13 over instead of rejecting
                        // them. A string that does not fit throws ParseException, and the catch
                        // below resets the value.
                        sdf.setLenient(true);
                        Date d = sdf.parse(dateString);
                        this.setFromDate(d);
                        // Returns before the short-year handling, because a "yy" pattern already
                        // resolves two-digit years inside SimpleDateFormat.
                        return;
                    } else if (parts.length == 2 || parts.length == 3) {
                        // Today's date supplies any field that the input leaves out.
                        DateValue now = DateUtil.now();
                        int first = Integer.parseInt(parts[0]);
                        // Example: "2024/3/5" gives 5 Mar 2024, and "2024/3" gives March 2024 with
                        // today's day.
                        if (first > 999) { // Year first
                            this.year = first;
                            this.month = Integer.parseInt(parts[1]) - 1;
                            this.day = parts.length > 2 ? Integer.parseInt(parts[2]) : now.day;
                        } else if (first > 12) { // Day first
                            this.year = parts.length > 2 ? Integer.parseInt(parts[2]) : now.year;
                            this.month = Integer.parseInt(parts[1]) - 1;
                            this.day = first;
                        } else {
                            // A first number of 12 or less is ambiguous, so the user's field order
                            // decides. With d, M, y, "5/3" gives day 5 and month 2 with the
                            // current year. If the order does not have exactly three chars, no
                            // field is set and the value stays unset.
                            char[] formatChars = LanguagePreference.getDateFormatOrder(context);
                            if (formatChars.length == 3) {  // Parse in the order of the date format
                                int pIx = 0;
                                for (char ch : formatChars) switch (ch) {
                                    case 'M':
                                        if (parts.length > pIx) {
                                            this.month = Integer.parseInt(parts[pIx++]) - 1;
                                        } else this.month = now.month;
                                        break;
                                    case 'y':
                                        if (parts.length > pIx) {
                                            this.year = Integer.parseInt(parts[pIx++]);
                                        } else this.year = now.year;
                                        break;
                                    case 'd':
                                        if (parts.length > pIx) {
                                            this.day = Integer.parseInt(parts[pIx++]);
                                        } else this.day = now.day;
                                        break;
                                }
                            }
                        }
                        // Handle short years
                        int localYear = this.year;
                        // A two-digit year more than three years past the current two-digit year
                        // goes to the 1900s. In 2024, "27" gives 27 - 3 = 24, which is not above
                        // 24, so the year is 2027, while "28" gives 25 > 24 and so 1928.
                        if (localYear < 100) {
                            if (localYear - 3 > now.year % 2000) {
                                this.year = localYear + 1900;
                            } else {
                                this.year = localYear + 2000;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse, number or index error ends here, and the value goes back to unset.
                Log.w("GetDate", e.getMessage());
                this.reset();
            }
        }

        /**
         * Going through Calendar handles month ends and leap years: 31 Dec 2023 plus one day gives
         * 1 Jan 2024.
         */
        public void addDays(int days) {
            Calendar c = this.toCalendar();
            c.add(Calendar.DAY_OF_MONTH, days);
            this.setFromCalendar(c);
        }

        /**
         * Calendar.add keeps the day within the new month: 31 Jan 2024 plus one month gives 29 Feb
         * 2024.
         */
        public void addMonths(int months) {
            Calendar c = this.toCalendar();
            c.add(Calendar.MONTH, months);
            this.setFromCalendar(c);
        }

        public void addYears(int years) {
            // Only the year field changes; the day is not clamped. 29 Feb 2024 becomes (2025, 1,
            // 29), which a later Calendar round trip reads as 1 Mar 2025.
            this.year += years;
        }

        /**
         * Goes through setFields, so a day of 0 in a set year comes back as 1.
         */
        public DateValue copy() {
            return new DateValue(this.year, this.month, this.day);
        }

        /**
         * Counts by stepping one day at a time, so the cost grows with the span. The result is 0
         * when end is on or before this date. Example: from 1 Mar to 4 Mar gives 3.
         */
        public int countDaysUntil(DateValue end) {
            DateValue day = this.copy();
            int days = 0;
            while (end.isAfter(day)) {
                days++;
                day.addDays(1);
            }
            return days;
        }

        public boolean isSameDate(DateValue end) {
            // Two unset values count as the same date even when their fields differ.
            return this.isUnset() && end.isUnset() || this.day == end.day && this.month == end.month && this.year == end.year;
        }

        /**
         * Compares month and year only, with no special case for unset values.
         */
        public boolean isSameMonth(DateValue end) {
            return this.month == end.month && this.year == end.year;
        }

        /**
         * Compares year, then month, then day, using the raw fields without normalizing them.
         */
        public boolean isAfter(DateValue end) {
            return this.year > end.year || this.year == end.year && this.month > end.month || this.year == end.year && this.month == end.month && this.day > end.day;
        }

        /**
         * The same comparison as isAfter, except that an equal day also counts.
         */
        public boolean isAfterOrEqual(DateValue end) {
            return this.year > end.year || this.year == end.year && this.month > end.month || this.year == end.year && this.month == end.month && this.day >= end.day;
        }

    }  //~ DateValue

    /**
     * start is the caller's own object, not a copy, so stepping a DateStep moves the caller's
     * date. end begins unset. The int kind is read by applyStepForward, applyStepBackward,
     * resolveDate and describeStep.
     */
    public static class DateStep {
        public DateStep(DateValue value, int stepKind) {
            this.kind = stepKind;
            this.start = value;
            this.end = new DateUtil.DateValue();
        }

        public int kind;
        public DateValue start;
        public DateValue end;
    }  //~ DateStep

    /**
     * Today's date in the default time zone.
     */
    public static DateValue now() {
        Calendar c = Calendar.getInstance();
        return new DateValue(c);
    }

    public static DateValue currentWeekStart() {
        return toWeekStart(now());
    }

    /**
     * Works on a copy, so the argument is left unchanged. The result is the Monday on or before
     * the date.
     */
    public static DateValue toWeekStart(DateValue date) {
        DateValue weekStart = date.copy();
        weekStart.moveToWeekStart();
        return weekStart;
    }

    /**
     * The array resource must list twelve names in order, January at index 0. Out-of-range months
     * give "?".
     */
    public static String getMonthName(Context context, int month) {
        if (month < 0 || month > 11) return "?";
        String[] months = context.getResources().getStringArray(ArrayRes.months);
        return months[month];
    }

    /**
     * Uses the same 0 = Sunday indexing as getDayOfWeekIndex, and returns "" when the index is out
     * of range.
     */
    public static String getDayName(Context context, int dayIx) {
        if (dayIx < 0 || dayIx > 6) return "";
        String[] weekdays = context.getResources().getStringArray(ArrayRes.weekdays);
        return weekdays[dayIx];
    }

    /**
     * Names of four characters or fewer are kept whole; longer ones are cut to three. So "June"
     * stays "June" and "March" becomes "Mar".
     */
    public static String getShortMonthName(Context context, int month) {
        if (month < 0 || month > 11) return "?";
        String s = getMonthName(context, month);
        return s.length() > 4 ? s.substring(0, 3) : s;
    }

    public static CharSequence formatMonthYear(Context context, int month, int year) {
        return formatMonthLabel(context, month, String.valueOf(year));
    }

    /**
     * Produces, for example, "March 2024". An out-of-range month gives "? 2024".
     */
    public static CharSequence formatMonthLabel(Context context, int month, String yearLabel) {
        return getMonthName(context, month).concat(" ").concat(yearLabel);
    }

    /**
     * Takes milliseconds, unlike toUnixSeconds, and formats in the default locale and time zone.
     */
    public static String formatTimestamp(Long timestamp) {
        Date dateTime = new Date(timestamp);
        return dateTime.toLocaleString();
    }

    /**
     * Integer division drops the milliseconds.
     */
    public static Long toUnixSeconds(Date d) {
        return d.getTime() / 1000;
    }

    public static Long nowUnixSeconds() {
        Calendar c = Calendar.getInstance();
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Gives 24-hour "HH:mm": 9:05 in the evening gives "21:05".
     */
    public static String getCurrentTime(Context context) {
        Calendar c = Calendar.getInstance();
        int hh = c.get(Calendar.HOUR_OF_DAY);
        int mm = c.get(Calendar.MINUTE);
        return String.format("%02d", hh).concat(":").concat(String.format("%02d", mm));
    }

    public static void showDatePicker(Context context, DatePickerDialog.OnDateSetListener callback, DateValue date) {
        showDatePickerDialog(context, callback, date, null);
    }

    /**
     * Below HONEYCOMB it uses the platform DatePickerDialog; otherwise it uses the custom layout
     * in an AlertDialog. In both cases the callback receives the month 0-based.
     */
    public static void showDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener callback, DateValue date, String title) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            showLegacyDatePicker(context, callback, date.year, date.month, date.day, title);
        } else {
            showCustomDatePicker(context, callback, date.year, date.month, date.day, title);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void showCustomDatePicker(Context context, final DatePickerDialog.OnDateSetListener callback,
                                            int year, int month, int day, final String title) {
        // When isBuggySamsung holds, the context is wrapped so that every resource lookup made
        // through it, including the picker's, goes through the getString override below.
        if (isBuggySamsung()) {
            context = new ContextWrapper(context) {
                private Resources resources;

                @Override
                public Resources getResources() {
                    // The wrapped Resources is built on first use and then cached for this
                    // wrapper.
                    if (resources == null) {
                        resources = fixResources(super.getResources());
                    }

                    return resources;
                }

                public Resources fixResources(Resources base) {
                    return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {

                        @Override
                        public String getString(int id, Object... formatArgs)
                                throws NotFoundException {
                            try {
                                return super.getString(id, formatArgs);
                            } catch (IllegalFormatConversionException e) {
                                Log.i("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
                                String template = super.getString(id);
                                // If formatting fails on a conversion such as 'd', every "%d" in
                                // the template becomes "%s" and the string is formatted again in
                                // the configuration's locale.
                                template = template.replaceAll("%" + e.getConversion(), "%s");
                                return String.format(getConfiguration().locale, template, formatArgs);
                            }
                        }
                    };
                }
            };
        }
        // The inflater comes from the possibly wrapped context, so the picker gets the replaced
        // Resources.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.datepicker, null);
        final DatePicker picker = (DatePicker) content.findViewById(R.id.datepicker);
        // No change listener is set, because the date is read only when OK is pressed.
        picker.init(year, month, day, null);
        // setFirstDayOfWeek is called only when LanguagePreference.FirstDayOfWeekAvailable reports
        // it can be.
        if (LanguagePreference.FirstDayOfWeekAvailable()) {
            picker.setFirstDayOfWeek(LanguagePreference.getFirstDayOfWeek(context));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(content)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes on the picker's current values. Cancel has a null
                                // listener, so the callback is not called then.
                                callback.onDateSet(picker, picker.getYear(),
                                        picker.getMonth(), picker.getDayOfMonth());
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null);
        boolean wideLayout = context.getResources().getBoolean(R.bool.isWideLayout);
        boolean largeScreenType = context.getResources().getBoolean(R.bool.isLargeScreen);
        // Below LOLLIPOP, on a narrow layout or a large screen, the title is replaced by today's
        // long date, which overrides the title passed in.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (!wideLayout || largeScreenType)) {
            builder.setTitle(getLongDateText(context));
        }
        final AlertDialog dialog;
        // A wide layout shows the dialog first and then sets the content to wrap its size.
        // Otherwise the NonMaterialDialog style is applied to the builder's theme before the
        // dialog is shown.
        if (wideLayout) {
            dialog = builder.create();
            dialog.show();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            content.setLayoutParams(params);
        } else {
            builder.getContext().getTheme().applyStyle(R.style.NonMaterialDialog, true);
            builder.show();
        }
    }

    public static void showLegacyDatePicker(Context context, final DatePickerDialog.OnDateSetListener callback, int year, int month, int day, String title) {
        DatePickerDialog dlg = new DatePickerDialog(context, callback, year, month, day);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dlg.setTitle(getLongDateText(context));
        }
        // Whatever the first setTitle did, this branch decides the title that stays: below
        // LOLLIPOP with an empty title it is today's long date, and otherwise it is the title
        // given, which may be null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && StringUtils.isEmpty(title)) {
            dlg.setTitle(getLongDateText(context));
        } else dlg.setTitle(title);
        dlg.show();
    }

    /**
     * Moves target in place. The DateStep's end is unset, so kinds 101 and 102 add a month to
     * target.
     */
    public static void stepForward(DateValue target, int stepKind) {
        applyStepForward(new DateStep(target, stepKind));
    }

    /**
     * Changes step.start, and for 101/102 also step.end, in place, so stepForward moves the caller's
     * target. Kind 0 steps a day, 6 a week, 1, 8, 2 and 3 one, two, three and six months, and 4
     * and 5 a year. Other kinds do nothing.
     */
    public static void applyStepForward(DateStep step) {
        DateValue start = step.start;
        DateValue end = step.end;
        switch (step.kind) {
            case 0:
                start.addDays(1);
                break;
            case 101:
            case 102:
                // When only one bound is set, that bound moves by a month; when neither is set,
                // nothing changes.
                if (start.isUnset() || end.isUnset()) {
                    if (!start.isUnset()) start.addMonths(1);
                    else if (!end.isUnset()) end.addMonths(1);
                } else {
                    // The range length is counted inclusively, so the range moves to the next
                    // adjacent range of the same length. For 1 to 7 Mar, countDaysUntil gives 6,
                    // plus 1 is 7, and the range becomes 8 to 14 Mar.
                    int diff = start.countDaysUntil(end) + 1;
                    start.addDays(diff);
                    end.addDays(diff);
                }
                break;
            case 1:
                start.addMonths(1);
                break;
            case 2:
                start.addMonths(3);
                break;
            case 3:
                start.addMonths(6);
                break;
            case 4:
            case 5:
                // Only the year field changes, so 29 Feb is not clamped here.
                start.addYears(1);
                break;
            case 6:
                start.addDays(7);
                break;
            case 8:
                start.addMonths(2);
                break;
        }
    }

    public static void stepBackward(DateValue target, int stepKind) {
        applyStepBackward(new DateStep(target, stepKind));
    }

    /**
     * Mirrors applyStepForward with negative amounts for the same kinds, also in place. Kinds that
     * are not listed do nothing.
     */
    public static void applyStepBackward(DateStep step) {
        DateValue start = step.start;
        DateValue end = step.end;
        switch (step.kind) {
            case 0:
                start.addDays(-1);
                break;
            case 101:
            case 102:
                if (start.isUnset() || end.isUnset()) {
                    if (!start.isUnset()) start.addMonths(-1);
                    else if (!end.isUnset()) end.addMonths(-1);
                } else {
                    // Example: 8 to 14 Mar gives diff 7, and the range moves to 1 to 7 Mar.
                    int diff = start.countDaysUntil(end) + 1;
                    start.addDays(-diff);
                    end.addDays(-diff);
                }
                break;
            case 1:
                start.addMonths(-1);
                break;
            case 2:
                start.addMonths(-3);
                break;
            case 3:
                start.addMonths(-6);
                break;
            case 4:
            case 5:
                start.addYears(-1);
                break;
            case 6:
                start.addDays(-7);
                break;
            case 8:
                start.addMonths(-2);
                break;
        }
    }

    /**
     * Combines AppUtils.isSdkBetween(21, 22) with a case-insensitive match on Build.MANUFACTURER.
     * Only showCustomDatePicker reads it.
     */
    private static boolean isBuggySamsung() {
        return AppUtils.isSdkBetween(21, 22)
                && Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    /**
     * Formats today, taken as local midnight through DateValue.toDate, in the device's long date
     * format.
     */
    private static String getLongDateText(Context context) {
        java.text.DateFormat sdf = DateFormat.getLongDateFormat(context.getApplicationContext());
        Calendar c = Calendar.getInstance();
        return sdf.format(new DateValue(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).toDate());
    }

    /**
     * Normalizes typed times to "HH:mm", or returns null. For example, "9" gives "09:00", "930"
     * gives "09:30", "9.5" gives "09:05", and "2400" gives null because the hour must be below 24.
     */
    public static String parseTime(String time, Context context) {
        String timeOfDay = null;
        try {
            if (StringUtils.isEmpty(time)) return null; // can't change an empty string
            time = time.replace("-", ":").replace(".", ":");
            String[] parts = time.split(":");
            String hh = "";
            String mm = "";
            if (parts.length == 2) {
                hh = parts[0];
                mm = parts[1];
                if (hh.length() == 1) hh = "0".concat(hh);
                if (mm.length() == 1) mm = "0".concat(mm);
            } else if (parts.length == 1) {
                switch (time.length()) {
                    case 1:
                        hh = "0".concat(time);
                        mm = "00";
                        break;
                    case 2:
                        hh = time;
                        mm = "00";
                        break;
                    case 3:
                        hh = "0".concat(time.substring(0, 1));
                        mm = time.substring(1, 3);
                        break;
                    case 4:
                        hh = time.substring(0, 2);
                        mm = time.substring(2, 4);
                        break;
                }
            } else return null;

            // Both parts must be exactly two digits and numeric, so "123:45" gives null.
            if (hh.length() == 2 && mm.length() == 2 && StringUtils.isNumeric(hh) && StringUtils.isNumeric(mm)) {
                int hour = Integer.parseInt(hh);
                int minute = Integer.parseInt(mm);
                if (hour < 24 && minute < 60) {
                    timeOfDay = hh.concat(":").concat(mm);
                }
            }
        } catch (Exception e) {
            // Any exception leaves timeOfDay null.
            Log.w("GetTime", e.getMessage());
        }

        return timeOfDay;
    }

    /**
     * A user pattern is used as it is. Otherwise the system format is cast to SimpleDateFormat and
     * given a 4-digit year.
     */
    public static SimpleDateFormat getDateFormat(Context context) {
        SimpleDateFormat sdf;
        final String datePattern = LanguagePreference.getDateFormatPattern(context);
        // No pattern set: fall back to the system default format
        if (datePattern == null) {
            sdf = (SimpleDateFormat) DateFormat.getDateFormat(context);
            // Every "yy" becomes "yyyy", so "dd/MM/yy" becomes "dd/MM/yyyy". The contains check
            // stops a pattern that already has "yyyy" from being widened again.
            if (!sdf.toPattern().contains("yyyy")) {    // Make year 4-digit
                sdf.applyPattern(sdf.toPattern().replaceAll("y{2}", "yyyy"));
            }
            if (!sdf.toPattern().contains("yyyy")) {
                sdf.applyPattern(sdf.toPattern().replaceAll("y{2}", "yyyy"));
            }
        } else sdf = new SimpleDateFormat(datePattern);
        return sdf;
    }

    /**
     * The DateStep's end is unset, so kinds 101 and 102 give the "since" label, or "all" when
     * value is unset too.
     */
    public static CharSequence describeAction(Context context, DateValue value, int actionIx) {
        DateStep action = new DateStep(value, actionIx);
        return describeStep(context, action);
    }

    /**
     * Returns the first day of the range that ends in start's month. An unset start gives a new
     * unset value.
     */
    public static DateValue resolveDate(DateStep action) {
        if (action.start.isUnset()) return new DateValue();
        // Kind 1 and any kind not listed keep this 1st of start's month. Kind 2 with start 15 May
        // 2024 gives 1 May, and minus two months gives 1 Mar 2024.
        DateValue res = new DateValue(action.start.year, action.start.month, 1);
        switch (action.kind) {
            case 8:
                res.addMonths(-1);
                break;
            case 2:
                res.addMonths(-2);
                break;
            case 3:
                res.addMonths(-5);
                break;
            case 4:
                res = new DateValue(action.start.year, 0, 1);
                break;
            case 5: // Fiscal Year
                // Month 8 is September (0-based), matching getFiscalYear. A start in Mar 2024
                // gives 1 Sep 2023.
                res = new DateValue(action.start.getFiscalYear(), 8, 1);
                break;
            case 9: // Previous Fiscal Year
                res = new DateValue(action.start.getFiscalYear() - 1, 8, 1);
                break;
            case 0:
            case 6:
            case 102:
            case 101:
                res = action.start.copy();
                break;
        }
        return res;
    }

    public static CharSequence describeStep(Context context, DateStep td) {
        // The kinds not listed fall back to the month-and-year label. Kind 2 with start 15 May
        // 2024 gives "Mar - May 2024" through describeRange.
        switch (td.kind) {
            case 1:
                return td.start.getMonthYearLabel(context);
            case 3:
                return describeRange(context, td);
            case 2:
            case 8:
                return describeRange(context, td);
            case 4:
                // The label is the com_year_2 string, a space, and the year.
                return context.getString(R.string.com_year_2).concat(" ").concat(String.valueOf(td.start.year));
            case 5:
                return td.start.getFiscalYearRange();
            case 6:
                // The label is the com_since string and the formatted start date; it is empty
                // after the space when start is unset.
                return context.getString(R.string.com_since).concat(" ").concat(td.start.getFormattedDate(context));
            case 0:
                return describeDate(context, td);
            case 11:
            case 10:
                return describeRange(context, td);
            case 101:
            case 102:
                return describeDateChange(context, td);
            default:
                return td.start.getMonthYearLabel(context);
        }
    }

    private static CharSequence describeDate(Context context, DateStep td) {
        return td.start.getWeekdayLabel(context);
    }

    /**
     * The start month comes from resolveDate, while the end month and the only year shown come
     * from td.start. Kind 2 with start Jan 2025 therefore reads "Nov - Jan 2025".
     */
    private static CharSequence describeRange(Context context, DateStep td) {
        DateValue start = resolveDate(td);
        DateValue stop = td.start;
        return getShortMonthName(context, start.month) + " - " + getShortMonthName(context, stop.month) + " " + stop.year;
    }

    /**
     * Both bounds set gives the up-to label with the end date. Only start set gives the since
     * label. Only end set gives the up-to label, capitalized. Neither set gives the com_all
     * string.
     */
    private static CharSequence describeDateChange(Context context, DateStep td) {
        if (!td.start.isUnset() && !td.end.isUnset()) {
            return context.getString(R.string.core_up_to_date, td.end.getFormattedDate(context));
        } else if (!td.start.isUnset()) {
            return context.getString(R.string.core_since_date, td.start.getFormattedDate(context));
        } else if (!td.end.isUnset()) {
            return StringUtils.capitalize(context.getString(R.string.core_up_to_date, td.end.getFormattedDate(context)));
        } else return context.getString(R.string.com_all);
    }
}
