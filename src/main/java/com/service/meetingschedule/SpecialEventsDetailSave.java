/*
 * Edits or creates one special-event week record. onCreate reads an optional "_id" from the
 * launching extras, and that id decides whether the screen edits an existing row or adds a new
 * one. Save validates the spinner and date, builds values through the database helper, then
 * inserts or updates and returns the id to the caller with RESULT_OK. Delete runs only after a
 * confirmation dialog. Each database operation opens its own helper and closes it in finally, and
 * the spinner position and date survive recreation through the instance-state bundle.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import app.share.ShareHelper;

import com.service.common.AppUtils;
import com.service.common.widgets.EditTextDate;

public class SpecialEventsDetailSave extends androidx.appcompat.app.AppCompatActivity {
    private EditTextDate dateInput;
    private EditText notesInput;
    private Spinner eventSpinner;
    private Bundle extras;
    private boolean isNew = false;
    /**
     * -1 means no row exists yet. onCreate replaces it from the "_id" extra, and a successful
     * insert replaces it with the new row id.
     */
    private long eventId = -1;

    /**
     * Returns the helper's delete result for eventId, or false after reporting any exception; the
     * helper is closed on every path.
     */
    private boolean deleteEvent() {
        MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, false);
        try {
            database.withDefaultLimit();
            return database.deleteSpecialWeek(eventId);
        } catch (Exception ex) {
            ShareHelper.reportActivityException(ex, this);
            return false;
        } finally {
            database.closeHelper();
        }
    }

    private void confirmDelete() {
        AppUtils.showOkDialog(this, getString(R.string.loc_SpecialEvent), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity finishes with RESULT_OK only when the delete returned true;
                // otherwise the screen stays open.
                if (deleteEvent()) finishWithResult();
            }
        });
    }

    private boolean saveEvent() {
        MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, false);
        try {
            // Validation runs inside the try so the already constructed helper is still closed in
            // finally when input is rejected.
            if (!validateInput()) return false;
            database.withDefaultLimit();
            // The spinner position itself is passed as the week type value.
            ContentValues values = database.buildWeekTypeValues(dateInput.getValidDate(), eventSpinner.getSelectedItemPosition(), notesInput.getText().toString());

            if (isNew) {
                eventId = database.insertSpecialWeek(values);
                // A -1 insert result counts as failure and also leaves eventId at -1.
                return eventId != -1;
            } else {
                return database.updateSpecialWeek(eventId, values);
            }
        } catch (Exception ex) {
            ShareHelper.reportActivityException(ex, this);
            return false;
        } finally {
            database.closeHelper();
        }
    }

    /**
     * Used both for saved instance state and, when editing, for the launch extras, so an edit
     * caller must supply "WeekType" and the date under the keys the date input reads.
     */
    private void restoreFields(Bundle savedInstanceState) {
        eventSpinner.setSelection(savedInstanceState.getInt("WeekType", 0));
        dateInput.setDate(savedInstanceState);
    }

    private boolean validateInput() {
        boolean valid = true;
        // The first spinner entry means no event type was chosen
        if (eventSpinner.getSelectedItemPosition() == 0) {
            valid = false;
            ShareHelper.showShortToast(this, R.string.com_Required);
            eventSpinner.requestFocus();
        }
        // The spinner result goes into the date check and is also and-ed afterwards, so a missing
        // event type fails validation whatever the date check returns.
        return dateInput.validate(valid, true) && valid;
    }

    private void finishCancelled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void finishWithResult() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing extras bundle becomes an empty one, so later containsKey and get calls need no
        // null checks.
        extras = getIntent().getExtras();
        if (extras == null) extras = new Bundle();
        super.onCreate(savedInstanceState);
        AppUtils.setTitleLocalized(this, R.string.loc_SpecialEvents_plural);
        setContentView(R.layout.specialevents_activity_save);

        dateInput = (EditTextDate) findViewById(R.id.txtDate);
        eventSpinner = (Spinner) findViewById(R.id.spinEvents);
        notesInput = (EditText) findViewById(R.id.TxtNotes);
        if (extras.containsKey("_id")) eventId = extras.getLong("_id");
        // No "_id" extra, or an explicit -1, both mean a new record.
        isNew = eventId == -1;

        // Fields are filled from extras only on first creation; after recreation
        // onRestoreInstanceState restores spinner and date instead.
        if (savedInstanceState == null) {
            Bundle source = extras;
            if (isNew) {
                // A new record can be preset with a type chosen by the caller, such as the list
                // screen's current filter position.
                if (source.containsKey("WeekType")) eventSpinner.setSelection(extras.getInt("WeekType", 0));
            } else {
                restoreFields(source);
                notesInput.setText(extras.getString("Notes"));
                AppUtils.setKeyboardAdjustResize(this);
            }
        }
        if (isNew) {
            getSupportActionBar().setSubtitle(R.string.com_new_2);
        } else {
            getSupportActionBar().setSubtitle(getResources().getString(R.string.com_menu_edit, ""));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
        MenuItem deleteItem = menu.findItem(R.id.com_menu_delete);
        if (isNew) {
            // A new record has no row to delete, so the delete entry is hidden.
            deleteItem.setVisible(false);
        } else {
            deleteItem.setTitle(getString(R.string.com_menu_delete, getString(R.string.loc_SpecialEvent)));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.com_menu_delete:
                confirmDelete();
                return true;
            case R.id.com_menu_save:
                // On success the caller receives the stored or newly inserted id as "_id"; on
                // failure the screen stays open and ShareHelper.showAppInfo is shown.
                if (saveEvent()) {
                    Intent intent = new Intent();
                    intent.putExtra("_id", eventId);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    ShareHelper.showAppInfo(this);
                }
                return true;
            case R.id.com_menu_cancel:
                finishCancelled();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) restoreFields(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "WeekType" key that restoreFields reads back.
        outState.putInt("WeekType", eventSpinner.getSelectedItemPosition());
        dateInput.saveState(outState);
    }
}
