/*
 * Row widget that hides its frequency text whenever the row is checked or the text is blank.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.share.StringUtils;

import com.service.common.widgets.RowCheckClickable;

public class StudentRowClickable extends RowCheckClickable {
    private TextView frequencyText = null;

    public StudentRowClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // The view is looked up once and cached for later toggles.
        if (frequencyText == null) {
            frequencyText = (TextView)findViewById(R.id.txtFrequency);
        }
        setTextVisibility(frequencyText);
    }

    protected void setTextVisibility(TextView textView) {
        // A checked row wins over content and hides even non-blank text; the dates subclass reuses
        // this rule.
        int visibility = checked ? View.GONE
                : StringUtils.isBlank(textView) ? View.GONE
                : View.VISIBLE;
        textView.setVisibility(visibility);
    }
}
