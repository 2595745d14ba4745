/*
 * Checks the settings entry screen in two layouts, with PAGES as the expected order for both. On a
 * normal screen the preference list must hold the ten page keys in order, and clicking each entry
 * must start an activity whose action is that key and which builds a page with at least one
 * preference. On an xlarge screen each header, in the same order, must name a fragment class
 * deriving from PreferenceFragmentBase. Each intent from AppUtils.createPreferencesIntent must
 * then show such a fragment with content.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings frame lists every page, and each entry opens its page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFrameTest {
    /**
     * Order matters: the first test compares the whole key list and the second matches headers to
     * pages by position.
     */
    private static final List<String> PAGES = Arrays.asList("PREFS_LANGUAGES", "PREFS_IMPORT", "PREFS_EXPORT",
            "PREFS_ONLINEBD", "PREFS_LOCALBD", "PREFS_GENERAL", "PREFS_LOCALCONGREGATION",
            "PREFS_PREDEFINED_TEXTS", "PREFS_SECURITY", "PREFS_ABOUT");

    @Test
    @SuppressWarnings("deprecation")
    public void settingsListOpensEveryPage() {
        // The intent names the activity class explicitly and carries no action, so the entry list
        // is built rather than a single page.
        MainPreferencesBase settings = Robolectric.buildActivity(MainPreferencesBase.class,
                new Intent().setClassName("com.service.meetingschedule", MainPreferencesBase.class.getName())).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) keys.add(screen.getPreference(i).getKey());
        assertEquals(PAGES, keys);

        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference entry = screen.getPreference(i);
            // The click listener is invoked directly; the test expects it to start the page with
            // startActivityForResult, which the shadow records and the next line takes.
            entry.getOnPreferenceClickListener().onPreferenceClick(entry);
            Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(entry.getKey(), started.getAction());
            // The started intent is replayed into a fresh MainPreferencesBase, so the action alone
            // decides which page is built.
            PreferenceActivity page = Robolectric.buildActivity(MainPreferencesBase.class, started).setup().get();
            // Idling the main looper lets posted setup finish before the preferences are counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(entry.getKey(), page.getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void headersOnLargeScreensNameEveryPageFragment() throws Exception {
        MainPreferencesBaseHeader settings = Robolectric.buildActivity(MainPreferencesBaseHeader.class).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        settings.onBuildHeaders(headers);
        assertEquals(PAGES.size(), headers.size());
        for (int i = 0; i < headers.size(); i++) {
            // getPreferenceFragmentName is the mapping from action to fragment name, so a header
            // that disagrees with it for any page fails here.
            assertEquals(MainPreferencesBaseHeader.getPreferenceFragmentName(PAGES.get(i), settings), headers.get(i).fragment);
            // Class.forName throws if a header names a missing class, which fails the test with an
            // exception rather than an assertion.
            assertTrue(PreferenceFragmentBase.class.isAssignableFrom(Class.forName(headers.get(i).fragment)));
        }
        assertNotNull(headers.get(0).titleRes);

        // each page opens as the app opens it (AppUtils.createPreferencesIntent)
        for (String action : PAGES) {
            Intent intent = com.service.common.AppUtils.createPreferencesIntent(settings, action);
            MainPreferencesBaseHeader page = Robolectric.buildActivity(MainPreferencesBaseHeader.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The framework's own id for the frame that PreferenceActivity places the shown
            // fragment in.
            android.app.Fragment shown = page.getFragmentManager().findFragmentById(com.android.internal.R.id.prefs);
            assertTrue(action, shown instanceof PreferenceFragmentBase);
            assertTrue(action, ((PreferenceFragmentBase) shown).getPreferenceScreen().getPreferenceCount() > 0);
        }
    }
}
