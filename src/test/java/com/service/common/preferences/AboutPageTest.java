/*
 * Opens the about preference page, checks the version summary against ShareHelper, and taps each
 * entry to read back the intent it started.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;

import app.share.ShareHelper;

import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The about page shows the version and opens mail, store, share and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {

    @Test
    public void versionAndEveryEntryOpensItsTarget() {
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_ABOUT);
        assertEquals(ShareHelper.getAppVersion(page), page.findPreference("PrefAboutVersion").getSummary());

        // The developer entry opens mail with a SENDTO intent.
        assertEquals(Intent.ACTION_SENDTO, tap(page, "PrefAboutDeveloper").getAction());
        // The store links are checked only by the package id in their URI.
        assertTrue(tap(page, "PrefAboutRate").getData().toString().contains("id=com.service.meetingschedule"));
        assertTrue(tap(page, "PrefAppDonation").getData().toString().contains("id=com.service.contribution"));
        assertEquals(Intent.ACTION_VIEW, tap(page, "PrefAboutPrivacyPolicy").getAction());
        Intent share = tap(page, "PrefAboutRecommend");
        // Either action is accepted, because sharing may start directly or be wrapped in a
        // chooser.
        assertTrue(share.getAction().equals(Intent.ACTION_SEND) || share.getAction().equals(Intent.ACTION_CHOOSER));
    }

    /**
     * Taps a preference and returns the next activity the page started, or null if the tap started
     * none.
     */
    private static Intent tap(PreferenceActivity page, String key) {
        TestSupport.tap(page, key);
        return shadowOf(page).getNextStartedActivity();
    }
}
