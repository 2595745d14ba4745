package com.service.meetingschedule.preferences;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.service.meetingschedule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J36: the predefined texts page (edit, reset) and the languages page (choose one). */
@RunWith(RobolectricTestRunner.class)
public class PredefinedTextsPreferenceTest {

    @Test
    public void editAndResetTextsAndChooseLanguage() {
        PreferenceActivity page = SettingsPages.open("PREFS_PREDEFINED_TEXTS");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);

        SettingsPages.tap(page, "prefPredefinedTextSpeaker");
        SettingsPages.enter("Dear brother, please give a talk.");
        assertEquals("Dear brother, please give a talk.", prefs.getString("prefPredefinedTextSpeaker", null));

        SettingsPages.tap(page, "prefPredefinedTextsReset");
        SettingsPages.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(page.getString(R.string.loc_invitations_msg01), prefs.getString("prefPredefinedTextSpeaker", null));

        PreferenceActivity languages = SettingsPages.open("PREFS_LANGUAGES");
        SettingsPages.tap(languages, "prefConflanguage");
        org.robolectric.Shadows.shadowOf(SettingsPages.dialog()).clickOnItem(1);
        SettingsPages.idle();
        assertEquals("en", prefs.getString("prefConflanguage", null));
    }
}
