/*
 * Wires the click actions and summaries of an About preference screen whose entries are looked up
 * by key. Both constructors hand the activity or fragment to PreferenceBase and then call
 * LoadPreferences, which expects every keyed preference to exist with the type it is cast to.
 * Clicks open a companion app or its store page, compose an email, open the store, hand off to the
 * application, or open a privacy page. Resource flags choose the privacy title, its URL and
 * whether the application adds more entries. The name and version helpers produce text such as
 * "Notes (2.1)".
 */
package com.service.common.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import app.share.ShareHelper;

import com.service.common.AppUtils;
import com.service.common.BaseApplication;
import com.service.common.BoolRes;
import com.service.common.ResourceIds;

public class AboutPreference extends PreferenceBase {
    public AboutPreference(PreferenceActivity activity) {
        super(activity);
        this.LoadPreferences();
    }

    public AboutPreference(PreferenceFragment fragment) {
        super(fragment);
        this.LoadPreferences();
    }

    /**
     * Every listener returns true so the click counts as handled, even after an error has been
     * reported.
     */
    @SuppressWarnings("deprecation")
    private void LoadPreferences() {
        ((PreferenceScreen) this.findPreference("PrefAppDonation")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // If the companion package has no launchable activity, its store page is opened
                // instead.
                Intent contributionIntent = AboutPreference.this.mActivity.getPackageManager().getLaunchIntentForPackage("com.service.contribution");
                if (contributionIntent == null) {
                    AppUtils.openPlayStorePage(AboutPreference.this.mActivity, "com.service.contribution");
                    return true;
                }
                // SINGLE_TOP reuses the companion's activity when it is already on top instead of
                // stacking another copy.
                contributionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                AboutPreference.this.mActivity.startActivity(contributionIntent);
                return true;
            }
        });
        ((PreferenceScreen) this.findPreference("PrefAboutDeveloper")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Sends to a fixed address and passes the app name and version, built by
                // getAppNameVersion.
                ShareHelper.sendEmail(AboutPreference.this.mContext, "contact@mail.example", AboutPreference.this.getAppNameVersion(), null);
                return true;
            }
        });
        ((PreferenceScreen) this.findPreference("PrefAboutRate")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.openPlayStore(AboutPreference.this.mActivity);
                return true;
            }
        });
        ((PreferenceScreen) this.findPreference("PrefAboutRecommend")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // This entry delegates to the application's rateApp, while PrefAboutRate opens the
            // store directly.
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((BaseApplication) AboutPreference.this.mContext.getApplicationContext()).rateApp(AboutPreference.this.mContext);
                return true;
            }
        });
        ((PreferenceScreen) this.findPreference("PrefAboutVersion")).setSummary(this.getVersionName());
        final PreferenceScreen privacyPolicy = (PreferenceScreen) this.findPreference("PrefAboutPrivacyPolicy");
        // The alternative title is used only when the altPrivacyPolicy flag is set; otherwise the
        // title from the preference XML stays.
        if (this.mContext.getResources().getBoolean(BoolRes.altPrivacyPolicy)) {
            privacyPolicy.setTitle(ResourceIds.privacyPolicyAltTitle);
        }
        privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // extendedAbout takes precedence: with both flags true the first URL is
                    // chosen, with only altPrivacyPolicy the second, and with neither the third.
                    String url = AboutPreference.this.mContext.getResources().getBoolean(BoolRes.extendedAbout) ? "https://policy.example/privacy-a" : AboutPreference.this.mContext.getResources().getBoolean(BoolRes.altPrivacyPolicy) ? "https://policy.example/privacy-b" : "https://policy.example/privacy-c";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NO_HISTORY keeps the opened page out of the back stack once the user leaves
                    // it.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    AboutPreference.this.mActivity.startActivity(browserIntent);
                    return true;
                } catch (Exception e) {
                    // Failures, such as no app being able to open the link, are reported instead
                    // of crashing the settings screen.
                    ShareHelper.reportActivityException(e, AboutPreference.this.mActivity);
                    return true;
                }
            }
        });
        // The application receives the About category and the privacy entry, so it can place its
        // extra entries relative to that entry.
        if (this.mContext.getResources().getBoolean(BoolRes.extendedAbout)) {
            final PreferenceCategory preferenceCategory = (PreferenceCategory) this.findPreference("PrefAbout");
            BaseApplication baseApplication = (BaseApplication) this.mContext.getApplicationContext();
            baseApplication.onAddPreferences(this.mContext, preferenceCategory, privacyPolicy);
        }
    }

    private String getAppName() {
        return AboutPreference.getAppName(this.mContext);
    }

    private static String getAppName(Context context) {
        // Needs the app label to be a string resource; for a literal label labelRes is 0 and the
        // lookup fails.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    private String getAppNameVersion() {
        return this.getAppName().concat(" (").concat(this.getVersionName()).concat(")");
    }

    /**
     * Static form for callers without an AboutPreference instance, reading the version from the
     * given context.
     */
    public static String getAppNameVersion(Context context) {
        return AboutPreference.getAppName(context).concat(" (").concat(ShareHelper.getAppVersion(context)).concat(")");
    }

    private String getVersionName() {
        return ShareHelper.getAppVersion(this.mActivity);
    }
}
