/*
 * Robolectric test that types a speaker invitation on the predefined texts page and checks it is
 * stored under prefPredefinedTextSpeaker. It then confirms the reset and checks that the key holds
 * the loc_invitations_msg01 resource text again.
 */
package com.service.meetingschedule.preferences;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.service.meetingschedule.R;

import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The predefined texts page (edit, reset); the languages page is LanguagePageTest. */
@RunWith(RobolectricTestRunner.class)
public class PredefinedTextsPreferenceTest {

    @Test
    public void editAndResetTexts() {
        PreferenceActivity page = TestSupport.open("PREFS_PREDEFINED_TEXTS");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);

        TestSupport.tap(page, "prefPredefinedTextSpeaker");
        TestSupport.enter("Dear brother, please give a talk.");
        assertEquals("Dear brother, please give a talk.", prefs.getString("prefPredefinedTextSpeaker", null));

        TestSupport.tap(page, "prefPredefinedTextsReset");
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        // The expected text is read from resources, so the check holds in whatever locale the test
        // runs.
        assertEquals(page.getString(R.string.loc_invitations_msg01), prefs.getString("prefPredefinedTextSpeaker", null));
    }
}
