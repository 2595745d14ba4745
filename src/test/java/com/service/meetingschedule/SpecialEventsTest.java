/*
 * Drives the special-weeks screens under Robolectric. Each test builds a SpecialEventsListActivity
 * and saves entries through the add helper. The helper clicks the list's button, builds the editor
 * from the intent that click started, fills date, type and notes, saves, and hands the editor's
 * result back to the list. The tests then read rows from the SpecialWeekFragment in the activity's
 * container. They cover editing and deleting through the editor, stepping by year, filtering by
 * type and notes, re-sorting, and an export whose file TestSupport.MediaFiles captures.
 */
package com.service.meetingschedule;

import static com.service.common.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import com.service.common.DateUtil;
import com.service.common.widgets.EditTextDate;

import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The special weeks list, its editor and its export. */
@RunWith(RobolectricTestRunner.class)
public class SpecialEventsTest {

    /**
     * Keeps entries inside the year the list opens on, which the two-row count in the filter test
     * relies on. For example, thisYear(2, 10) is day 10 of month 2 of DateUtil.now().year.
     */
    private static DateUtil.DateValue thisYear(int month, int day) {
        return new DateUtil.DateValue(DateUtil.now().year, month, day);
    }

    /** Saves one special week through the editor, as the list's add button opens it. */
    static void add(SpecialEventsListActivity list, DateUtil.DateValue date, int type, String notes) {
        list.findViewById(R.id.fab).performClick();
        // The started intent is used twice: to build the editor, and as the request intent in
        // receiveResult, so the result answers the request the list made.
        Intent intent = shadowOf(list).getNextStartedActivity();
        SpecialEventsDetailSave save = Robolectric.buildActivity(SpecialEventsDetailSave.class, intent).setup().get();
        ((EditTextDate) save.findViewById(R.id.txtDate)).setDate(date);
        ((Spinner) save.findViewById(R.id.spinEvents)).setSelection(type);
        ((EditText) save.findViewById(R.id.TxtNotes)).setText(notes);
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        // Fails here, before the list gets any result, when the editor rejects the input and stays
        // open.
        assertTrue(save.isFinishing());
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        settle();
    }

    private static SpecialWeekFragment list(SpecialEventsListActivity activity) {
        return (SpecialWeekFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void addEditAndDeleteSpecialWeek() {
        SpecialEventsListActivity list = Robolectric.buildActivity(SpecialEventsListActivity.class).setup().get();
        settle();
        add(list, thisYear(2, 10), 1, "Visit");
        // The helper's spinner position 1 is the type that the toolbar type filter's position 1
        // keeps and that the export labels with the short circuit overseer visit text.
        assertEquals(1, ScheduleTests.rows(list(list)).getCount());
        assertEquals("Visit", ScheduleTests.rowText(list(list), 0, R.id.txtNotes));

        // edit: a tap opens the editor with the row
        ScheduleTests.clickRow(list(list), 0);
        // The row tap starts the editor. Its intent is built from the row, since the editor shows
        // the saved notes.
        Intent intent = shadowOf(list).getNextStartedActivity();
        SpecialEventsDetailSave edit = Robolectric.buildActivity(SpecialEventsDetailSave.class, intent).setup().get();
        assertEquals("Visit", ((EditText) edit.findViewById(R.id.TxtNotes)).getText().toString());
        ((EditText) edit.findViewById(R.id.TxtNotes)).setText("Visit of the overseer");
        shadowOf(edit).clickMenuItem(R.id.com_menu_save);
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        settle();
        assertEquals("Visit of the overseer", ScheduleTests.rowText(list(list), 0, R.id.txtNotes));

        // delete from the editor, after the confirmation
        edit = Robolectric.buildActivity(SpecialEventsDetailSave.class, intent).setup().get();
        // The editor is rebuilt from the same edit intent, so it opens the saved row again. Delete
        // only takes effect once the dialog's positive button is pressed.
        shadowOf(edit).clickMenuItem(R.id.com_menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(edit.isFinishing());
        // The delete answer carries an empty intent. The list is then expected to hold no rows.
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals(0, ScheduleTests.rows(list(list)).getCount());
    }

    @Test
    public void listFiltersByTypeYearNotesAndSorts() {
        ActivityController<SpecialEventsListActivity> controller = Robolectric.buildActivity(SpecialEventsListActivity.class).setup();
        SpecialEventsListActivity list = controller.get();
        settle();
        add(list, thisYear(1, 5), 2, "Memorial evening");
        add(list, thisYear(5, 20), 1, "Overseer");
        DateUtil.DateValue nextYear = thisYear(3, 3);
        // Moves the third entry one year ahead, so the current year shows only the first two.
        nextYear.addYears(1);
        add(list, nextYear, 1, "Next year");
        assertEquals(2, ScheduleTests.rows(list(list)).getCount());

        // the next year (the year view steps by year)
        shadowOf(list).clickMenuItem(R.id.menu_next);
        settle();
        assertEquals(1, ScheduleTests.rows(list(list)).getCount());
        shadowOf(list).clickMenuItem(R.id.menu_previous);
        settle();

        // type filter: the toolbar spinner, CO visits only
        ViewGroup toolbar = list.findViewById(R.id.toolbar);
        Spinner types = null;
        // The type spinner is found as a Spinner child of the toolbar. If there were several, the
        // last one would win.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof Spinner) types = (Spinner) toolbar.getChildAt(i);
        }
        assertNotNull(types);
        // Position 1 keeps the two type-1 entries of this year: the first entry has type 2, the
        // next-year entry is out of view. Position 0 drops the filter again.
        types.setSelection(1);
        settle();
        assertEquals(2, ScheduleTests.rows(list(list)).getCount());
        types.setSelection(0);
        settle();

        // notes search
        SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // Only "Memorial evening" matches. Clearing the query restores both rows.
        search.setQuery("Memorial", false);
        settle();
        assertEquals(1, ScheduleTests.rows(list(list)).getCount());
        search.setQuery("", false);
        settle();

        // sort by event (item 7), then the same item again turns the order round
        android.view.MenuItem byEvent = shadowOf(list).getOptionsMenu().findItem(7);
        list.onOptionsItemSelected(byEvent);
        settle();
        String first = ScheduleTests.rowText(list(list), 0, R.id.txtNotes);
        list.onOptionsItemSelected(byEvent);
        settle();
        assertTrue(!first.equals(ScheduleTests.rowText(list(list), 0, R.id.txtNotes)));
    }

    @Test
    public void exportsSpecialWeeks() throws Exception {
        // Installed before the export so that the written sheet can be read back through the
        // returned callable.
        java.util.concurrent.Callable<File> exported = TestSupport.MediaFiles.install();
        SpecialEventsListActivity list = Robolectric.buildActivity(SpecialEventsListActivity.class).setup().get();
        settle();
        add(list, thisYear(4, 1), 1, "Overseer");
        shadowOf(list).clickMenuItem(R.id.com_menu_export);
        String text = ScheduleTests.awaitSheet(exported);
        // Cells of the exported sheet end with '|', so both the notes and the type label are
        // matched as whole cells.
        assertTrue(text, text.contains("Overseer|"));
        assertTrue(text.contains(list.getString(R.string.loc_event_CircuitOverseerVisit_short) + "|"));
    }
}
