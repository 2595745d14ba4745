package com.service.meetingschedule.preferences;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.PreferenceBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opens a settings page the way the settings list does and taps its entries. */
final class SettingsPages {
    private SettingsPages() {}

    static PreferenceActivity open(String action) {
        Intent intent = PreferenceBase.getIntentPreference(action, RuntimeEnvironment.getApplication(),
                MainPreferencesBase.class);
        return Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
    }

    /** Taps the entry as its list row would (PreferenceScreen.onItemClick). */
    @SuppressWarnings("deprecation")
    static void tap(PreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        Preference preference = activity.findPreference(key);
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the first text field of the latest dialog and presses OK. */
    static void enter(String text) {
        AlertDialog dialog = dialog();
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
