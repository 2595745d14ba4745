/*
 * Exercises the PIN flows end to end by clicking preference rows, capturing the intent each click
 * starts, replaying it into an AuthenticationActivity and pressing its digit buttons. The
 * "operation" extra carries an AuthMode ordinal, which the tests read to check which screen was
 * requested. Results go back through receiveResult so the settings page or the launcher reacts as
 * after a real return. Writing 0 to validateLastTime makes the next authentication check ask for
 * the PIN again. The helpers tap, findOnScreen, type and userRows are shared by the tests, and
 * userRows reads the bks database file directly.
 */
package com.service.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import com.service.common.TestSupport;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

/** PIN lock (define, lock screen, remove), fingerprint offer and the data-reset PIN; the launcher's PIN gate. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void definePinThenLockScreenRefusesWrongAcceptsRightThenRemove() throws Exception {
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_SECURITY);
        // The checkbox state is read after each returned result to confirm the page updates it.
        CheckBoxPreference pin = (CheckBoxPreference) page.findPreference("prefSecurityPin");

        // define: the PIN is asked twice
        Intent define = tap(page, "prefSecurityPin");
        // The mode is compared as an ordinal because the screen receives it as an int extra.
        assertEquals(AuthenticationActivity.AuthMode.DefinePin.ordinal(), define.getIntExtra("operation", -1));
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, define).setup().get();
        type(auth, "1234");
        // After the first entry the screen stays open, waiting for the repeat.
        assertFalse(auth.isFinishing());
        type(auth, "1234");
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // Handing the result back is what lets the page tick the checkbox.
        shadowOf(page).receiveResult(define, Activity.RESULT_OK, null);
        assertTrue(pin.isChecked());
        assertTrue(AuthenticationActivity.hasSecurityPin(page));

        // after the timeout the lock screen comes up and takes only the right PIN
        PreferenceManager.getDefaultSharedPreferences(page).edit().putLong("validateLastTime", 0).commit();
        // With validateLastTime at 0 the check returns false and also starts the lock screen,
        // whose intent is taken next.
        assertFalse(AuthenticationActivity.checkAuthentication(page));
        Intent lock = shadowOf(page).getNextStartedActivityForResult().intent;
        AuthenticationActivity lockScreen = Robolectric.buildActivity(AuthenticationActivity.class, lock).setup().get();
        type(lockScreen, "9999");
        // a wrong PIN blocks the pad for 2 s (a background wait), then the pad is usable again
        View ok = lockScreen.findViewById(com.service.common.IdRes.okButton);
        assertFalse(ok.isEnabled());
        // Waits until the OK button is enabled again before the right PIN is typed.
        TestSupport.waitFor(ok::isEnabled);
        assertFalse(lockScreen.isFinishing());
        type(lockScreen, "1234");
        assertTrue(lockScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lockScreen).getResultCode());
        // within the timeout no lock screen
        assertTrue(AuthenticationActivity.checkAuthentication(page));

        // remove: confirmed with the PIN
        Intent remove = tap(page, "prefSecurityPin");
        assertEquals(AuthenticationActivity.AuthMode.RemovePin.ordinal(), remove.getIntExtra("operation", -1));
        AuthenticationActivity removeScreen = Robolectric.buildActivity(AuthenticationActivity.class, remove).setup().get();
        type(removeScreen, "1234");
        // Passes back whatever result the remove screen set, rather than assuming success.
        shadowOf(page).receiveResult(remove, shadowOf(removeScreen).getResultCode(), null);
        assertFalse(pin.isChecked());
        assertFalse(AuthenticationActivity.hasSecurityPin(page));
    }

    @Test
    public void dataResetPinWipesTheData() throws Exception {
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_SECURITY);
        // Sets the ordinary PIN 1234 the same way as the first test, before the reset PIN is
        // defined.
        Intent define = tap(page, "prefSecurityPin");
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, define).setup().get();
        type(auth, "1234");
        type(auth, "1234");
        shadowOf(page).receiveResult(define, Activity.RESULT_OK, null);

        // the reset PIN: a warning first, then entered twice
        TestSupport.tap(page, "prefDataResetPin");
        // Confirms the warning dialog; the define screen for the reset PIN is started only after
        // this.
        TestSupport.press(android.app.AlertDialog.BUTTON_POSITIVE);
        Intent defineReset = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticationActivity.AuthMode.DefineResetPin.ordinal(), defineReset.getIntExtra("operation", -1));
        AuthenticationActivity resetScreen = Robolectric.buildActivity(AuthenticationActivity.class, defineReset).setup().get();
        type(resetScreen, "5678");
        type(resetScreen, "5678");
        // No result is handed back here; the reset PIN is checked straight from storage after the
        // second entry.
        assertTrue(AuthenticationActivity.hasResetPin(page));
        // The database must already hold rows, so that the zero count later shows the wipe.
        assertTrue(userRows(page) > 0);

        // The launcher asks for the PIN first; the reset PIN typed there wipes PINs and tables,
        // and the launcher (a DataResetActivity) starts again on the emptied data
        PreferenceManager.getDefaultSharedPreferences(page).edit().putLong("validateLastTime", 0).commit();
        // Built after validateLastTime is cleared, so the launcher asks for authentication as soon
        // as it starts.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent lock = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticationActivity.AuthMode.Authenticate.ordinal(), lock.getIntExtra("operation", -1));
        AuthenticationActivity lockScreen = Robolectric.buildActivity(AuthenticationActivity.class, lock).setup().get();
        // The reset PIN 5678, not the ordinary 1234, is typed at the ordinary lock screen.
        type(lockScreen, "5678");
        assertEquals(Activity.RESULT_OK, shadowOf(lockScreen).getResultCode());
        // The DataReset extra in the result is what the launcher acts on once the result is handed
        // to it.
        assertTrue(shadowOf(lockScreen).getResultIntent().getBooleanExtra("DataReset", false));
        assertFalse(AuthenticationActivity.hasSecurityPin(page));
        assertFalse(AuthenticationActivity.hasResetPin(page));
        assertEquals(0, userRows(page));
        shadowOf(launcher).receiveResult(lock, Activity.RESULT_OK, shadowOf(lockScreen).getResultIntent());
        // The launcher finishes and starts MainActivity again, so the new instance runs on the
        // emptied database.
        assertTrue(launcher.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fingerprintOfferedOnlyWithHardwareAndSetting() {
        // no hardware: the entry is not on the page
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_SECURITY);
        // With no fingerprint hardware reported, the entry is absent from the rows the screen
        // shows.
        assertNull(findOnScreen(page, "prefSecurityFingerprint"));

        // The shadow is changed on the application's system service, so pages opened afterwards
        // see the hardware and one enrolled fingerprint.
        ShadowFingerprintManager fingerprints = org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        page = TestSupport.open(PreferenceBase.ACTION_PREFS_SECURITY);
        assertNotNull(findOnScreen(page, "prefSecurityFingerprint"));

        // the lock screen shows the fingerprint only when the setting is on
        Context context = RuntimeEnvironment.getApplication();
        Intent lock = new Intent(context, AuthenticationActivity.class)
                .putExtra("operation", AuthenticationActivity.AuthMode.Authenticate.ordinal());
        // The same intent builds both screens; they differ only in the prefSecurityFingerprint
        // setting written between them.
        AuthenticationActivity off = Robolectric.buildActivity(AuthenticationActivity.class, lock).setup().get();
        assertEquals(View.GONE, off.findViewById(com.service.common.IdRes.fingerprintIcon).getVisibility());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefSecurityFingerprint", true).commit();
        AuthenticationActivity on = Robolectric.buildActivity(AuthenticationActivity.class, lock).setup().get();
        assertEquals(View.VISIBLE, on.findViewById(com.service.common.IdRes.fingerprintIcon).getVisibility());
    }

    @Test
    public void launcherOffersFingerprintAndAsksOnce() {
        ShadowFingerprintManager fingerprints = org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_SECURITY);
        Intent define = tap(page, "prefSecurityPin");
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, define).setup().get();
        type(auth, "1234");
        type(auth, "1234");
        PreferenceManager.getDefaultSharedPreferences(page).edit().putBoolean("prefSecurityFingerprint", true)
                .putLong("validateLastTime", 0).commit();

        // a new start: one lock screen, and it offers the fingerprint
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settling lets posted work finish, so a second lock request would already be recorded
        // before the check below.
        TestSupport.settle();
        Intent lock = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // A null second intent proves the launcher started only one lock screen.
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        AuthenticationActivity lockScreen = Robolectric.buildActivity(AuthenticationActivity.class, lock).setup().get();
        assertEquals(View.VISIBLE, lockScreen.findViewById(com.service.common.IdRes.fingerprintIcon).getVisibility());

        // a PIN kept only in the database (an older version's data) still moves to the preferences
        AuthenticationActivity.getSecurityPrefs(page).edit().clear().commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AuthenticationActivity.hasSecurityPin(page));
    }

    /** Taps the row of the entry and returns the activity it starts. */
    private static Intent tap(PreferenceActivity page, String key) {
        TestSupport.tap(page, key);
        // Takes and removes the most recent recorded start, so each tap consumes exactly one
        // intent.
        return shadowOf(page).getNextStartedActivityForResult().intent;
    }

    @SuppressWarnings("deprecation")
    private static Preference findOnScreen(PreferenceActivity page, String key) {
        // Walks the root adapter, which lists the rows the screen shows with nested groups
        // flattened, so an entry left off the screen is not found.
        ListAdapter adapter = page.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference preference = (Preference) adapter.getItem(i);
            if (key.equals(preference.getKey())) return preference;
        }
        return null;
    }

    /** Presses the digit buttons of the pad. */
    private static void type(AuthenticationActivity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each digit is found by the button label under the window's decor view and clicked,
            // one lookup per digit.
            TestSupport.find(screen.getWindow().getDecorView(),
                    v -> v instanceof Button && String.valueOf(digit).contentEquals(((Button) v).getText())).performClick();
        }
        // One idle after the whole entry lets the screen act on the complete PIN before the caller
        // checks the outcome.
        TestSupport.idle();
    }

    /** Rows in all tables of the app database (the wipe empties every table). */
    private static int userRows(Context context) {
        // Opened read-only from the file path, separately from any connection the app holds.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("bks").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        int rows = 0;
        // android_metadata and sqlite_sequence are framework and SQLite bookkeeping tables, left
        // out so only the app's own tables are counted.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name NOT IN ('android_metadata','sqlite_sequence')", null)) {
            while (tables.moveToNext()) {
                // Table names come from sqlite_master, so they are joined into the query text;
                // count(*) always returns one row.
                try (Cursor count = db.rawQuery("SELECT count(*) FROM " + tables.getString(0), null)) {
                    count.moveToFirst();
                    rows += count.getInt(0);
                }
            }
        } finally {
            db.close();
        }
        return rows;
    }
}
