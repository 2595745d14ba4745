/*
 * Edits or creates one public talk record. The form is filled from the launching intent's extras,
 * a background loader fills the group spinner, and saving writes the record to
 * MeetingScheduleDatabase and returns its id and number as the activity result. The same extras
 * are the baseline that hasChanges compares against, so back and cancel ask for confirmation only
 * when a field differs. talkId sets the mode: -1 (no "_id" extra) means insert, and any other
 * value means update. groupId is the group to select when the spinner's cursor arrives; it comes
 * from extras, saved state or a newly created group.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import com.service.common.AppUtils;
import app.share.ShareHelper;

public class PublicTalkDetailSave extends AppCompatActivity
    implements LoaderManager.LoaderCallbacks<Cursor> {

  private Context context;
  private Bundle extras;

  private EditText numberField;
  private EditText titleField;
  private CheckBox disabledBox;
  private Spinner groupSpinner;
  private SimpleCursorAdapter adapter;
  private EditText notesField;
  private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

  private boolean isNew = false;
  /**
   * Stays -1 until an "_id" extra is read or an insert succeeds; it is the value returned as "_id"
   * after a save.
   */
  private long talkId = -1;
  /**
   * Row id that onLoadFinished tries to select in the spinner; 0 leads to no selection, and -1 is
   * only the starting value.
   */
  private long groupId = -1;

  private void cancelAndFinish() {
    setResult(RESULT_CANCELED);
    finish();
  }

  private void cancel() {
    cancelAndFinish();
  }

  private void setupGroupSpinner() {
    try {
      adapter = AppUtils.createCursorAdapterLayout(this, null);
      groupSpinner.setAdapter(adapter);
      groupSpinner.setOnItemSelectedListener(
          new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              // Picking the row whose id is -2 starts creating a group instead of choosing one.
              if (id == -2) {
                createGroup();
              }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
          });
      // Loader 0 feeds the group spinner. forceLoad is required because SaveCursorLoader does not
      // start itself in onStartLoading, so without it no cursor would be delivered.
      loaderCallbacks = this;
      getSupportLoaderManager().initLoader(0, null, loaderCallbacks).forceLoad();
    } catch (Exception e) {
      ShareHelper.reportActivityException(e, this);
    }
  }

  private void createGroup() {
    AppUtils.showNewGroupDialogDefault(
        this,
        new AppUtils.OnGroupCreateListener() {
          @Override
          public long onNewGroup(String value, View v) {
            MeetingScheduleDatabase db =
                new MeetingScheduleDatabase(PublicTalkDetailSave.this, false);
            try {
              db.withDefaultLimit();
              // The new row id is stored so that the reload below ends with onLoadFinished
              // selecting that group.
              groupId = MeetingScheduleUtil.insertWithPendingListByName(value, db);
              LoaderManager loaderManager = getSupportLoaderManager();
              // A load that is still running is destroyed before the restart, so the spinner is
              // refilled from a fresh query that includes the new group.
              if (loaderManager.hasRunningLoaders()) {
                loaderManager.destroyLoader(0);
              }
              loaderManager.restartLoader(0, null, loaderCallbacks).forceLoad();
              return groupId;
            } finally {
              db.close();
            }
          }
        });
    // Clears the selection of the -2 row that triggered this call; the new group is selected only
    // when the restarted load finishes.
    groupSpinner.setSelection(Spinner.INVALID_POSITION);
  }

  private boolean onCancelRequested() {
    // Returns false while the confirmation dialog is showing and true once the activity has been
    // cancelled. Continue in the dialog cancels, and the negative button only closes the dialog.
    if (hasChanges()) {
      new AlertDialog.Builder(this)
          .setTitle(getTitle())
          .setIcon(AppUtils.getAppIcon(this))
          .setMessage(R.string.com_warn_changes_lost)
          .setPositiveButton(
              R.string.com_action_continue,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  cancel();
                }
              })
          .setNegativeButton(R.string.com_action_cancel, null)
          .show();

      return false;
    }
    cancel();
    return true;
  }

  /**
   * Returns true only when the insert yields an id other than -1 or the update reports success. A
   * duplicate number shows its own toast and returns before the showAppInfo fallback. Failed
   * validation and caught exceptions fall through to that fallback. The finally block closes the
   * database on every path, including the early return.
   */
  private boolean save() {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
    boolean saved = false;
    try {
      if (validateInputs()) {
        db.withDefaultLimit();
        // talkId is passed along with the number field; it is -1 for a new talk.
        if (!db.isUniqueTalkNumber(numberField, talkId)) {
          ShareHelper.showShortToast(this, R.string.pt_warn_duplicate_number);
          return false;
        }

        ContentValues talk =
            db.buildTalkValuesWithGroup(
                AppUtils.getIntValue(numberField),
                titleField.getText().toString(),
                AppUtils.getSpinnerItemId(groupSpinner),
                AppUtils.getCheckedValue(disabledBox),
                notesField.getText().toString());
        if (isNew) {
          // talkId takes the new row id here, which is what onOptionsItemSelected later puts in
          // the result.
          talkId = db.insertPublicTalk(talk);
          saved = (talkId != -1);
        } else {
          saved = db.updatePublicTalk(talkId, talk);
        }
      }
    } catch (Exception e) {
      ShareHelper.reportActivityException(e, this);
    } finally {
      db.close();
    }
    if (saved) {
      return true;
    }
    ShareHelper.showAppInfo(this);
    return false;
  }

  private void restoreGroupId(Bundle savedInstanceState) {
    // getLong yields 0 when the key is absent, and onLoadFinished treats 0 as no selection. In
    // edit mode this also reads "idGroup" from the launch extras.
    groupId = savedInstanceState.getLong("idGroup");
  }

  private boolean validateInputs() {
    // Both checks always run, because & does not short-circuit. The title field is validated even
    // when the number field already failed, and the earlier result is passed into the title check.
    boolean valid =
        AppUtils.validateNotEmpty(numberField, this, true);
    // chain validations with &
    valid =
        AppUtils.validateNotEmpty(titleField, this, valid)
            & valid;
    return valid;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Only loader 0 exists here. The swapped-out cursor is closed unless it is the same object
    // just delivered.
    if (loader.getId() == 0) {
      Cursor oldCursor = adapter.swapCursor(cursor);
      if (oldCursor != null && oldCursor != cursor) {
        oldCursor.close();
      }
      int position = Spinner.INVALID_POSITION;
      // A groupId of 0 leaves position at INVALID_POSITION, which clears the selection. Otherwise
      // rows are scanned by "_id"; for example, groupId 7 found on the third row selects position
      // 2. If no row matches, the method returns early and keeps the spinner's current selection.
      if (groupId != 0 && cursor != null && cursor.moveToFirst()) {
        int idColumn = cursor.getColumnIndex("_id");
        do {
          long id = cursor.getLong(idColumn);
          if (groupId == id) {
            position = cursor.getPosition();
            break;
          }
        } while (cursor.moveToNext());
        if (position == Spinner.INVALID_POSITION) {
          return;
        }
      }
      groupSpinner.setSelection(position);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new SaveCursorLoader(this, args);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // The loader is going away, so the adapter releases its cursor and the old cursor is closed
    // here.
    Cursor oldCursor = adapter.swapCursor(null);
    if (oldCursor != null) {
      oldCursor.close();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Missing extras become an empty Bundle, so later reads, including those in hasChanges, get
    // defaults such as 0 or null instead of failing.
    extras = getIntent().getExtras();
    if (extras == null)
      extras = new Bundle();
    super.onCreate(savedInstanceState);

    AppUtils.setTitleLocalized(this, R.string.pt_tab_item);
    setContentView(R.layout.publictalk_activity_save);
    context = this;

    // Collect Views
    numberField = (EditText) findViewById(R.id.txtNumber);
    titleField = (EditText) findViewById(R.id.txtTitle);
    disabledBox = (CheckBox) findViewById(R.id.chkDisabled);
    groupSpinner = (Spinner) findViewById(R.id.spinnerBox);
    notesField = (EditText) findViewById(R.id.TxtNotes);

    if (extras.containsKey("_id")) {
      talkId = extras.getLong("_id");
    }
    // Without an "_id" extra, talkId stays -1 and the screen creates a new talk.
    isNew = (talkId == -1);

    // Fields are filled only on a fresh start. After recreation the views restore their own saved
    // state, and groupId comes back through onRestoreInstanceState.
    if (savedInstanceState == null) {
      if (isNew) {
        // create new
        groupId = extras.getLong("idGroup");
        titleField.setText(extras.getString("Title"));
      } else {
        // edit: populate
        restoreGroupId(extras);
        numberField.setText(
            String.valueOf(extras.getInt("Number")));
        titleField.setText(extras.getString("Title"));
        disabledBox.setChecked(AppUtils.isOne(extras.getInt("Disabled")));
        notesField.setText(extras.getString("Notes"));
        AppUtils.setKeyboardAdjustResize(this);
      }
    }
    setupGroupSpinner();

    if (isNew) {
      // A new talk cannot be marked as disabled.
      disabledBox.setEnabled(false);
    }

    if (isNew) {
      getSupportActionBar().setTitle(R.string.com_action_new);
    } else {
      getSupportActionBar().setTitle(getResources().getString(R.string.com_title_detail, ""));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.com_save_cancel, menu);
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back is consumed only when cancelling happens at once. While the changes dialog is open,
        // false is returned.
        return onCancelRequested();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.com_menu_save:
        // The result carries the saved row id and the number parsed from the field. If the save
        // fails, the activity stays open.
        if (save()) {
          Intent data = new Intent();
          data.putExtra("_id", talkId);
          data.putExtra("Number", AppUtils.getIntValue(numberField));
          setResult(RESULT_OK, data);
          finish();
        }
        return true;

      case R.id.com_menu_cancel:
        onCancelRequested();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    if (state != null) {
      restoreGroupId(state);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the id of the selected spinner row rather than the groupId field, so a group the user
    // picked survives recreation.
    outState.putLong(
        "idGroup", AppUtils.getSpinnerItemId(groupSpinner));
  }

  /** Check for any change. */
  public boolean hasChanges() {
    // Each field is compared with the extra it was filled from. For a new talk most keys are
    // absent, so the comparison is against defaults, such as 0 for "Number".
    return AppUtils.getIntValue(numberField) != extras.getInt("Number")
        || AppUtils.isTextChanged(
            titleField,
            "Title",
            extras)
        || AppUtils.isCheckboxChanged(
            disabledBox,
            "Disabled",
            extras)
        || AppUtils.isSpinnerChanged(
            groupSpinner,
            "idGroup",
            extras)
        || AppUtils.isTextChanged(
            notesField,
            "Notes",
            extras);
  }

  /**
   * Background loader for the group rows shown in the spinner, as sorted by the database query.
   */
  public static final class SaveCursorLoader extends AsyncTaskLoader<Cursor> {

    private final Context context;

    public SaveCursorLoader(Context context, Bundle args) {
      super(context);
      this.context = context;
    }

    @Override
    public Cursor loadInBackground() {
      MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
      Cursor cursor = null;
      try {
        db.withDefaultLimit();
        cursor = db.queryPublicTalkSubjectsSorted();
        if (cursor != null) {
          // Calling getCount makes the query run on the loader thread, so the UI thread receives a
          // cursor whose rows have already been read.
          cursor.getCount();
        }
      } finally {
        db.close();
      }
      return cursor;
    }
  }
}
