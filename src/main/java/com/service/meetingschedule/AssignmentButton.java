/*
 * Shows one meeting assignment as a row with a main label and an optional study-point line. bind
 * stores the assignment, derives the view id from its type and fills both labels through
 * updateLabels, and getAssignment hands back whatever bind last stored.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.share.StringUtils;

import com.service.common.DateUtil;

public class AssignmentButton extends RelativeLayout {
    private Context context;
    private RelativeLayout mainLayout;
    private TextView assignmentText;
    private TextView studyPointText;
    private View rootView;
    private WeekFragment.Assignment assignment;

    public AssignmentButton(Context context) {
        super(context);

        // Inflating with attachToRoot true makes the layout's children part of this button, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.schedule_assignment_button, this, true);
        this.rootView = this;
        this.context = context;

        this.mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        this.assignmentText = (TextView) findViewById(R.id.txtAssignment);
        this.studyPointText = (TextView) findViewById(R.id.txtStudyPoint);
    }

    /**
     * Needs bind to have run first, since it reads the stored assignment. Type 0 with a non-empty
     * otherText shows that text, and every other case shows the label for the type and week.
     */
    public void updateLabels(DateUtil.DateValue weekDate){
        WeekFragment.Assignment assignment = this.assignment;

        if (assignment.assignmentType == 0 && !StringUtils.isEmpty(assignment.otherText))
            this.assignmentText.setText(assignment.otherText);
        else
            this.assignmentText.setText(AssignmentFragment.getTypeLabel(this.context, assignment.assignmentType, weekDate));


        // The video flag wins over the study point. A point of 0 without video clears and hides
        // the line, then returns early so the VISIBLE call below does not run; a point of 5 shows
        // the formatted point text.
        if (assignment.video){
            this.studyPointText.setText(R.string.loc_video);
        }else if (assignment.studyPoint == 0) {
            this.studyPointText.setText("");
            this.studyPointText.setVisibility(View.GONE);
            return;
        }
        else
            this.studyPointText.setText(this.context.getString(R.string.schedule_studypoint, assignment.studyPoint));

        this.studyPointText.setVisibility(View.VISIBLE);
    }

    public void bind(WeekFragment.Assignment assignment, DateUtil.DateValue weekDate){
        this.assignment = assignment;

        // The id is the negated type, so type 3 gives id -3.
        this.setId(-assignment.assignmentType);

        updateLabels(weekDate);
    }

    public WeekFragment.Assignment getAssignment(){
        return this.assignment;
    }

    @Override
    public boolean performClick() {
        // perform click on the internal view ...
        return this.mainLayout.performClick();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // set click to internal view NOT to parent ...
        this.mainLayout.setOnClickListener(l);
    }
}
