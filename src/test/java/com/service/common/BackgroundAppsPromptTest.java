/*
 * Checks that the background-apps prompt stops appearing once its "don't ask again" checkbox is
 * ticked before the dialog is dismissed. The test makes one system activity resolvable, shows the
 * prompt once, ticks the box, dismisses, and expects a second call to return false.
 */
package com.service.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackgroundAppsPromptTest {

    @Test
    public void dontAskAgainSticks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first assertion needs this component to resolve, so the test adds it to the shadow
        // package manager.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
        assertTrue(AppUtils.showBackgroundAppsPromptDefault(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(android.R.id.checkbox)).setChecked(true);
        // The box is ticked before dismiss, so the saved choice is in place when the second call
        // checks it.
        dialog.dismiss();
        assertFalse(AppUtils.showBackgroundAppsPromptDefault(activity));
    }
}
