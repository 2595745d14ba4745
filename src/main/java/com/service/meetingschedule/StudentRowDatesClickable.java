/*
 * Extends the frequency row so the baptism and birthday texts follow the same rule: they are
 * hidden while the row is checked or the text is blank.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class StudentRowDatesClickable extends StudentRowClickable {
    private TextView baptismText = null;
    private TextView birthdayText = null;

    public StudentRowDatesClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // The parent call handles the frequency text first; both date views are then looked up
        // once and cached.
        super.setChecked(checked);
        if (baptismText == null) {
            baptismText = (TextView)findViewById(R.id.txtBaptism);
        }
        setTextVisibility(baptismText);
        if (birthdayText == null) {
            birthdayText = (TextView)findViewById(R.id.txtBirthday);
        }
        setTextVisibility(birthdayText);
    }
}
