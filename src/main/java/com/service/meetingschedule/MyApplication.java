/*
 * Supplies the app-specific pieces the base application asks for: the database name and opener,
 * the preference screens and their handlers, and backup-related values. It also decides whether
 * reminder scheduling must be redone. Preference screens are identified by key strings such as
 * "PREFS_GENERAL". The same eight keys are mapped in createPreference, createPreferenceFragment
 * and transformKey, while the header and footer methods list five of them, so a new screen needs
 * an entry in each place. The two header methods at the end build the same five entries as
 * fragment headers.
 */
package com.service.meetingschedule;

import androidx.multidex.MultiDex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.service.common.BaseApplication;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.ExportPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS89ExcelPreference;
import com.service.meetingschedule.preferences.ExportS89ExcelPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS89PdfPreference;
import com.service.meetingschedule.preferences.ExportS89PdfPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS99Preference;
import com.service.meetingschedule.preferences.ExportS99PreferenceFragment;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.GeneralPreferenceFragment;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.ImportPreferenceFragment;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreferenceFragment;
import com.service.meetingschedule.preferences.PredefinedTextsPreference;
import com.service.meetingschedule.preferences.PredefinedTextsPreferenceFragment;

import java.lang.reflect.Field;
import java.util.List;

public class MyApplication extends BaseApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex needs the base context attached, so it runs after super.
        MultiDex.install(this);
    }

    /**
     * Adds import then export to the given screen; addFooterPreferences adds the other three
     * listed screens.
     */
    @Override
    public void addHeaderPreferences (PreferenceScreen screen, Activity context,
                                      Class<?> classPreference, Preference.OnPreferenceClickListener listener) {
        screen.addPreference(PreferenceBase.getPreference(R.string.com_import_PrefDBTitle, "PREFS_IMPORT", context, classPreference, listener));
        screen.addPreference(PreferenceBase.getPreference(R.string.com_export_PrefDBTitle, "PREFS_EXPORT", context, classPreference, listener));
    }

    @Override
    public void addFooterPreferences (PreferenceScreen screen, Activity context,
                                      Class<?> classPreference, Preference.OnPreferenceClickListener listener) {
        screen.addPreference(PreferenceBase.getPreference(R.string.com_prefConfCategory_2, "PREFS_GENERAL", context, classPreference, listener));
        screen.addPreference(PreferenceBase.getPreference(R.string.loc_congregation_local, "PREFS_LOCALCONGREGATION", context, classPreference, listener));
        screen.addPreference(PreferenceBase.getPreference(R.string.loc_predefined_texts, "PREFS_PREDEFINED_TEXTS", context, classPreference, listener));
    }

    @Override
    public String getDatabaseName() {
        return "bks";
    }

    @Override
    public DatabaseAdapter openDatabase(Context context, boolean readOnly) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, readOnly);
        db.withDefaultLimit();
        return db;
    }

    @Override
    public String getAppKey() {
        return "dataMeeting";
    }

    /**
     * Loads the screen's XML into the activity before returning the object that handles it. The
     * three S89 and S99 export keys are handled here even though neither the header nor the footer
     * method adds them. Unknown keys load nothing and give null.
     */
    @Override
    public PreferenceBase createPreference(PreferenceActivity activity, String key) {
        if (key.equals("PREFS_GENERAL")) {
            activity.addPreferencesFromResource(R.xml.preferences_general);
            return new GeneralPreference(activity);
        }
        else if (key.equals("PREFS_LOCALCONGREGATION")) {
            activity.addPreferencesFromResource(R.xml.preferences_localcongregation);
            return new LocalCongregationPreference(activity);
        }
        else if (key.equals("PREFS_PREDEFINED_TEXTS")) {
            activity.addPreferencesFromResource(R.xml.preferences_predefined_texts);
            return new PredefinedTextsPreference(activity);
        }
        else if (key.equals("PREFS_IMPORT")) {
            activity.addPreferencesFromResource(R.xml.preferences_import);
            return new ImportPreference(activity);
        }
        else if (key.equals("PREFS_EXPORT")) {
            activity.addPreferencesFromResource(R.xml.preferences_export);
            return new ExportPreference(activity);
        }
        else if (key.equals("PREFS_EXPORT_S89_PDF")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s89_pdf);
            return new ExportS89PdfPreference(activity);
        }
        else if (key.equals("PREFS_EXPORT_S89_EXCEL")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s89_excel);
            return new ExportS89ExcelPreference(activity);
        }
        else if (key.equals("PREFS_EXPORT_S99")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s99);
            return new ExportS99Preference(activity);
        }
        return null;
    }

    /**
     * Mirrors createPreference key for key for the fragment-based screens; unknown keys give null.
     */
    @Override
    public PreferenceFragmentBase createPreferenceFragment(String key) {
        if (key.equals("PREFS_GENERAL")) {
            return new GeneralPreferenceFragment();
        }
        else if (key.equals("PREFS_LOCALCONGREGATION")) {
            return new LocalCongregationPreferenceFragment();
        }
        else if (key.equals("PREFS_PREDEFINED_TEXTS")) {
            return new PredefinedTextsPreferenceFragment();
        }
        else if (key.equals("PREFS_IMPORT")) {
            return new ImportPreferenceFragment();
        }
        else if (key.equals("PREFS_EXPORT")) {
            return new ExportPreferenceFragment();
        }
        else if (key.equals("PREFS_EXPORT_S89_PDF")) {
            return new ExportS89PdfPreferenceFragment();
        }
        else if (key.equals("PREFS_EXPORT_S89_EXCEL")) {
            return new ExportS89ExcelPreferenceFragment();
        }
        else if (key.equals("PREFS_EXPORT_S99")) {
            return new ExportS99PreferenceFragment();
        }
        return null;
    }

    @Override
    public String transformKey(String key) {
        if (key.equals("PREFS_GENERAL"))
            return GeneralPreferenceFragment.class.getName();
        else if (key.equals("PREFS_LOCALCONGREGATION"))
            return LocalCongregationPreferenceFragment.class.getName();
        else if (key.equals("PREFS_PREDEFINED_TEXTS"))
            return PredefinedTextsPreferenceFragment.class.getName();
        else if (key.equals("PREFS_IMPORT"))
            return ImportPreferenceFragment.class.getName();
        else if (key.equals("PREFS_EXPORT"))
            return ExportPreferenceFragment.class.getName();
        else if (key.equals("PREFS_EXPORT_S89_PDF"))
            return ExportS89PdfPreferenceFragment.class.getName();
        else if (key.equals("PREFS_EXPORT_S89_EXCEL"))
            return ExportS89ExcelPreferenceFragment.class.getName();
        else if (key.equals("PREFS_EXPORT_S99"))
            return ExportS99PreferenceFragment.class.getName();
        return null;

    }

    @Override
    public int getBackupVersion() {
        return R.array.LanguagesName;
    }

    @Override
    public int getMinVersion() {
        return R.array.LanguagesValues;
    }

    @Override
    public Field[] getPreferenceFields() {
        return R.string.class.getFields();
    }

    @Override
    public String getPreferenceKey() {
        return "invitations_talks";
    }

    @Override
    @TargetApi(value = Build.VERSION_CODES.HONEYCOMB)
    public void loadHeaders(List<PreferenceActivity.Header> target, Context context) {
        PreferenceActivity.Header header = new PreferenceActivity.Header();
        header.fragment = ImportPreferenceFragment.class.getName();
        header.titleRes = R.string.com_import_PrefDBTitle;
        target.add(header);

        header = new PreferenceActivity.Header();
        header.fragment = ExportPreferenceFragment.class.getName();
        header.titleRes = R.string.com_export_PrefDBTitle;
        target.add(header);
    }

    @Override
    @TargetApi(value = Build.VERSION_CODES.HONEYCOMB)
    public void addHeaders(List<PreferenceActivity.Header> target) {
        PreferenceActivity.Header header = new PreferenceActivity.Header();
        header.fragment = GeneralPreferenceFragment.class.getName();
        header.titleRes = R.string.com_prefConfCategory_2;
        target.add(header);

        header = new PreferenceActivity.Header();
        header.fragment = LocalCongregationPreferenceFragment.class.getName();
        header.titleRes = R.string.loc_congregation_local;
        target.add(header);

        header = new PreferenceActivity.Header();
        header.fragment = PredefinedTextsPreferenceFragment.class.getName();
        header.titleRes = R.string.loc_predefined_texts;
        target.add(header);
    }

    @Override
    public boolean shouldSync(Context context) {
        return GeneralPreference.isPublictalkReminderEnabled(context)
                && AlarmReceiver.getExistingPendingIntent(context, PendingIntent.FLAG_NO_CREATE) == null;
    }

}
