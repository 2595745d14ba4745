/*
 * Starts the app the way the system would, through the package's launch intent, and checks the
 * first-start state: the bks database at version 50, a seven-row navigation drawer and
 * AssignmentFragment in the main container. Drawer clicks are checked by position: position 1
 * switches the main fragment and positions 2 to 6 start activities. The profile test answers the
 * first-start chooser and reads the saved flags back. It then checks that a later start shows no
 * new dialog and that the menu reopens the chooser with the saved choice. start is shared by all
 * three tests and idles the main looper so posted work runs before the checks.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.service.common.NavigationDrawerFragment;
import com.service.common.AppUtils;
import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.service.meetingschedule");
        // Guards that the manifest still names MainActivity as the launcher, since start builds
        // that class directly.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void firstStartCreatesTheDatabaseAndShowsTheDrawerAndTheMidweekList() {
        MainActivity activity = start();
        File file = activity.getDatabasePath("bks");
        assertTrue(file.exists());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // 50 is the schema version the database is expected to have after first creation.
            assertEquals(50, db.getVersion());
        }
        ListView drawer = (ListView) ((NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).getView();
        // Seven rows match positions 0 to 6, which the next test clicks through.
        assertEquals(7, drawer.getAdapter().getCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof AssignmentFragment);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        MainActivity activity = start();
        ListView drawer = (ListView) ((NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).getView();
        // For position 1 the id passed is MainActivity.WEEKEND; later rows get position + 1 as
        // their id.
        drawer.performItemClick(drawer, 1, MainActivity.WEEKEND);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof AssignmentListFragment2);
        String[] screens = {StudentListActivity.class.getName(), SpeakerListActivity.class.getName(),
                PublicTalkListActivity.class.getName(), SpecialEventsListActivity.class.getName(),
                AppUtils.createPreferencesIntent(activity, null).getComponent().getClassName()};
        // screens is indexed by position minus 2: position 2 expects StudentListActivity and
        // position 6 the preferences activity.
        for (int position = 2; position < 7; position++) {
            drawer.performItemClick(drawer, position, position + 1);
            // Each call takes one recorded start, so every click is expected to start exactly one
            // activity.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[position - 2], started.getComponent().getClassName());
        }
    }

    @Test
    public void firstStartAsksForTheProfilesAndTheMenuAsksAgain() {
        MainActivity activity = start();
        AlertDialog chooser = TestSupport.dialog();
        assertEquals(activity.getString(R.string.loc_profile), shadowOf(chooser).getTitle().toString());
        ListView profiles = chooser.getListView();
        assertEquals(3, profiles.getCount());
        for (int i = 0; i < 3; i++) profiles.getAdapter().getView(i, null, profiles);   // the rows take their preset
        assertTrue(profiles.isItemChecked(0) && profiles.isItemChecked(1) && profiles.isItemChecked(2));
        shadowOf(chooser).clickOnItem(1);   // no Bible study conductor
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        // ProfileFlags reads the saved choice back; only the second profile was cleared.
        MeetingScheduleUtil.ProfileFlags flags = new MeetingScheduleUtil.ProfileFlags(activity);
        assertTrue(flags.lmmoProfile && !flags.cbeProfile && flags.ptcProfile);

        // a profile is set: the next start asks no more, the menu asks again with the saved choice
        start();
        // assertSame shows the latest dialog is still the first chooser, so the second start
        // opened none.
        assertSame(chooser, TestSupport.dialog());
        shadowOf(activity).clickMenuItem(R.id.main_menu_profile);
        profiles = TestSupport.dialog().getListView();
        for (int i = 0; i < 3; i++) profiles.getAdapter().getView(i, null, profiles);
        // Row 1 is unchecked here, taken from the saved flags rather than the all-checked preset
        // of the first start.
        assertTrue(profiles.isItemChecked(0) && !profiles.isItemChecked(1));
    }
}
