package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import app.share.ShareHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J40: the about page shows the version and opens mail, store, share and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {

    @Test
    public void versionAndEveryEntryOpensItsTarget() {
        Intent intent = PreferenceBase.getIntentPreference(PreferenceBase.ACTION_PREFS_ABOUT,
                RuntimeEnvironment.getApplication(), MainPreferencesBase.class);
        PreferenceActivity page = Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
        assertEquals(ShareHelper.getAppVersion(page), page.findPreference("PrefAboutVersion").getSummary());

        assertEquals(Intent.ACTION_SENDTO, tap(page, "PrefAboutDeveloper").getAction());
        assertTrue(tap(page, "PrefAboutRate").getData().toString().contains("id=com.service.meetingschedule"));
        assertTrue(tap(page, "PrefAppDonation").getData().toString().contains("id=com.service.contribution"));
        assertEquals(Intent.ACTION_VIEW, tap(page, "PrefAboutPrivacyPolicy").getAction());
        Intent share = tap(page, "PrefAboutRecommend");
        assertTrue(share.getAction().equals(Intent.ACTION_SEND) || share.getAction().equals(Intent.ACTION_CHOOSER));
    }

    @SuppressWarnings("deprecation")
    private static Intent tap(PreferenceActivity page, String key) {
        PreferenceScreen screen = page.getPreferenceScreen();
        Preference preference = page.findPreference(key);
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(page).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + key);
    }
}
