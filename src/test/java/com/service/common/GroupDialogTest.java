package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GroupDialogTest {

    private final List<String> calls = new ArrayList<>();

    private final AppUtils.OnGroupEditListener listener = new AppUtils.OnGroupEditListener() {
        public long onNewGroup(String name, View dlgContent) {
            calls.add("new " + name);
            return 1L;
        }

        public boolean onDeleteGroup(long id) {
            calls.add("delete " + id);
            return true;
        }

        public boolean onEditGroup(long id, String name, View view) {
            calls.add("edit " + id + " " + name);
            return true;
        }
    };

    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void createRenameDeleteAndTextEntry() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        AppUtils.showNewGroupDialogDefault(activity, listener);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(IdRes.name_edit)).setText("Hall B");
        click(DialogInterface.BUTTON_POSITIVE);

        AppUtils.showGroupDialogInflated("Hall B", 5L, activity, "Edit", listener);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(IdRes.name_edit)).setText("Hall C");
        click(DialogInterface.BUTTON_POSITIVE);

        AppUtils.showGroupDialogInflated("Hall C", 5L, activity, "Edit", listener);
        click(DialogInterface.BUTTON_NEUTRAL);
        click(DialogInterface.BUTTON_POSITIVE);

        AppUtils.showInputDialog("", R.string.com_Group_new, R.string.com_name_2, activity, 7,
                (reqId, text) -> calls.add("text " + reqId + " " + text));
        ViewGroup content = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) content.getChildAt(0)).setText("Zoom");
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("new Hall B", "edit 5 Hall C", "delete 5", "text 7 Zoom"), calls);
    }
}
