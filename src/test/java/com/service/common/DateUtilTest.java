/*
 * Exercises DateUtil and DateValue: week starts, week and month steps, month ends, range shifts,
 * day counts and locale-based formatting. DateValue months are zero-based, while toDashedString
 * prints them one-based, so DateValue(2024, 2, 6) prints as "2024-3-6". The step methods change
 * the value passed to them in place.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.service.common.DateUtil.DateStep;
import com.service.common.DateUtil.DateValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateUtilTest {

    /**
     * Keeps each expected date readable as year-month-day with a one-based month.
     */
    private static String ymd(DateValue d) {
        return d.toDashedString();
    }

    @Test
    public void weekAndMonthSteps() {
        // Wednesday 6 March 2024: the week starts on Monday 4 March.
        DateValue week = DateUtil.toWeekStart(new DateValue(2024, 2, 6));
        assertEquals("2024-3-4", ymd(week));
        // With 6 the week start moves by seven days, from 4 March to 11 March, and two steps back
        // land on 26 February.
        DateUtil.stepForward(week, 6);
        assertEquals("2024-3-11", ymd(week));
        DateUtil.stepBackward(week, 6);
        DateUtil.stepBackward(week, 6);
        assertEquals("2024-2-26", ymd(week));

        // A month step from 31 January lands on the last day of February (leap year).
        DateValue month = new DateValue(2024, 0, 31);
        DateUtil.stepForward(month, 1);
        assertEquals("2024-2-29", ymd(month));
        // In the non-leap year 2023, moveToMonthEnd from 10 February gives the 28th.
        DateValue end = new DateValue(2023, 1, 10);
        end.moveToMonthEnd();
        assertEquals("2023-2-28", ymd(end));

        // A range moves by its inclusive length.
        DateStep range = new DateStep(new DateValue(2024, 2, 1), 101);
        range.end = new DateValue(2024, 2, 7);
        // The range 1–7 March is seven days long counting both ends, so both ends move by seven,
        // to 8 and 14 March.
        DateUtil.applyStepForward(range);
        assertEquals("2024-3-8", ymd(range.start));
        assertEquals("2024-3-14", ymd(range.end));

        assertEquals(4, new DateValue(2024, 2, 1).countDaysUntil(new DateValue(2024, 2, 5)));
        // countDaysUntil gives 4 from 1 to 5 March, and 0 rather than -4 when the target lies
        // earlier.
        assertEquals(0, new DateValue(2024, 2, 5).countDaysUntil(new DateValue(2024, 2, 1)));
    }

    @Test
    public void formatting() {
        Context context = RuntimeEnvironment.getApplication();
        DateValue date = new DateValue(2024, 2, 5);
        // The compact and year-month forms pad the month to two digits ("03"), unlike
        // toDashedString.
        assertEquals("20240305", date.toCompactDate());
        assertEquals("2024-03", date.toYearMonthSeparated("-"));
        assertEquals("3/5/2024", date.getFormattedDate(context));
        // A DateValue built with no arguments formats to an empty string.
        assertEquals("", new DateValue().getFormattedDate(context));
        assertEquals("Tuesday", date.getWeekdayLabel(context));
        assertEquals("March 2024", DateUtil.describeAction(context, date, 1).toString());
        // With 1 the label is the month and year; with 2 it is "Jan - Mar 2024", a span ending at
        // the date's month.
        assertEquals("Jan - Mar 2024", DateUtil.describeAction(context, date, 2).toString());
        // The month index is zero-based, so 5 gives June.
        assertEquals("June", DateUtil.getShortMonthName(context, 5));
    }
}
