package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.share.ShareHelper;

import com.service.common.AppUtils;
import com.service.common.widgets.EditTextDate;

/**
 * Editor of one public-talk assignment: date, talk number, speaker, confirmation and notes.
 * Extras: a row of the weekend list ("_id" above 0 edits that row), the reminder's isReminder with
 * the talk's date, idStudent and StudentName of a speaker, idTalk, Number and Title of a talk, or
 * idCongregation -1 for a new talk at home.
 * The row's chairman, reader, prayer, song and symposium are kept. Returns RESULT_OK with "_id".
 */
public class SpeakerAssignmentDetailSave extends AppCompatActivity {
    private EditTextDate dateInput;
    private EditText numberInput;
    private EditText speakerInput;
    private CheckBox confirmedCheck;
    private EditText notesInput;
    private Bundle extras;
    private long assignmentId = -1;

    private boolean saveAssignment() {
        if (!dateInput.validate(true, true)) return false;
        MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, false);
        try {
            database.withDefaultLimit();
            String speaker = speakerInput.getText().toString().trim();
            // A speaker left as it came keeps the id; another name is looked up (0 keeps the name).
            long idStudent = speaker.equals(extras.getString("StudentName", ""))
                    ? extras.getLong("idStudent") : database.findStudentIdByName(speaker);
            int number = AppUtils.parseInt(numberInput.getText().toString());
            long idTalk = number == extras.getInt("Number") && extras.getLong("idTalk") != 0
                    ? extras.getLong("idTalk") : database.findPublicTalkId(number);
            // The row keeps where the talk is given (idCongregation); none, or -1 for a new one, is at home.
            ContentValues values = database.buildTalkInvitationValues(dateInput.getValidDate(), idTalk,
                    extras.getString("Title"), idStudent, speaker, extras.getLong("idSymposium"),
                    confirmedCheck.isChecked() ? 1 : 0, extras.getInt("Prayer"), extras.getLong("idChairman"),
                    extras.getInt("Song"), Math.max(0, extras.getLong("idCongregation")),
                    extras.getLong("idReader"), extras.getLong("idPrayerC"), notesInput.getText().toString());
            if (assignmentId == -1) {
                assignmentId = database.insertPublicTalkAssignment(values);
                return assignmentId != -1;
            }
            return database.updatePublicTalkAssignment(assignmentId, values);
        } catch (Exception ex) {
            ShareHelper.reportActivityException(ex, this);
            return false;
        } finally {
            database.closeHelper();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        extras = getIntent().getExtras();
        if (extras == null) extras = new Bundle();
        super.onCreate(savedInstanceState);
        AppUtils.setTitleLocalized(this, R.string.loc_SpeakerAssignment);
        setContentView(R.layout.speaker_assignment_activity_save);

        dateInput = (EditTextDate) findViewById(R.id.txtDate);
        numberInput = (EditText) findViewById(R.id.txtNumber);
        speakerInput = (EditText) findViewById(R.id.txtSpeaker);
        confirmedCheck = (CheckBox) findViewById(R.id.chkConfirmed);
        notesInput = (EditText) findViewById(R.id.TxtNotes);
        if (extras.getLong("_id") > 0) assignmentId = extras.getLong("_id");

        if (savedInstanceState == null) {
            if (extras.containsKey("Year")) dateInput.setDate(extras);
            if (extras.getInt("Number") != 0) numberInput.setText(String.valueOf(extras.getInt("Number")));
            speakerInput.setText(extras.getString("StudentName"));
            confirmedCheck.setChecked(extras.getInt("Confirmed") == 1);
            notesInput.setText(extras.getString("Notes"));
        }
        ((TextView) findViewById(R.id.txtTalk)).setText(extras.getString("Title"));
        getSupportActionBar().setSubtitle(assignmentId == -1 ? getString(R.string.com_new_2) : getString(R.string.com_menu_edit, ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.com_menu_save) {
            if (saveAssignment()) {
                setResult(RESULT_OK, new Intent().putExtra("_id", assignmentId));
                finish();
            }
            return true;
        } else if (id == R.id.com_menu_cancel) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
