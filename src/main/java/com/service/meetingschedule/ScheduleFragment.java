/*
 * Drives the schedule start page, where the user steps a meeting date month by month, picks a
 * meeting day from a spinner and ticks a download box. The fragment keeps the current date and day
 * index and sends each date or day change to the hosting ScheduleActivity, which can also set both
 * values through setMeeting. Both values go into the saved instance state and are restored from
 * it, and updateViews redraws them whenever the views exist.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.service.common.DateUtil;
import com.service.common.TabStateFragment;

public class ScheduleFragment extends TabStateFragment {
    /**
     * Set in onAttach and cleared in onDetach; selectMeeting and the spinner listener use it, so
     * they need the fragment to be attached.
     */
    private ScheduleActivity activity;
    private TextView monthText = null;
    private TextView yearText;
    private Spinner daySpinner;
    private CheckBox downloadCheck;
    private DateUtil.DateValue meeting;
    private int meetingIndex;

    /**
     * Tells the activity about the new date first, then redraws the month, year and day selection.
     */
    private void selectMeeting() {
        this.activity.setDate(this.meeting);
        updateViews();
    }

    private void updateViews() {
        // Returns early until onCreateView has bound the views or while no date is set, so calls
        // from onCreate or setMeeting made before the view exists do nothing.
        if ((this.monthText == null) || (this.meeting == null)) return;

        this.monthText.setText(DateUtil.getMonthName(this.activity, this.meeting.month));
        this.yearText.setText(String.valueOf(this.meeting.year));
        this.daySpinner.setSelection(meetingIndex);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other Activity.
        this.activity = (ScheduleActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            this.meeting = new DateUtil.DateValue(savedInstanceState);
            this.meetingIndex = savedInstanceState.getInt("MeetingIndex");

            // If the views are not built yet, this call does nothing and onCreateView shows the
            // restored values instead.
            updateViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_fragment_start, container, false);

        this.monthText = (TextView) view.findViewById(R.id.txtMonth);
        this.yearText = (TextView) view.findViewById(R.id.txtYear);
        this.daySpinner = (Spinner) view.findViewById(R.id.spinMeetingDay);
        this.downloadCheck = (CheckBox) view.findViewById(R.id.chkDownload);

        updateViews();

        this.daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // Kept here too, so a rebuilt view shows the chosen day rather than the first one.
                ScheduleFragment.this.meetingIndex = position;
                ScheduleFragment.this.activity.setMeetingIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });


        Button prevButton = (Button)view.findViewById(R.id.btnMonthPrevious);
        Button nextButton = (Button)view.findViewById(R.id.btnMonthNext);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the stored date back one month and then notifies the activity; meeting
                // must already be set before either button is used.
                ScheduleFragment.this.meeting.addMonths(-1);
                selectMeeting();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduleFragment.this.meeting.addMonths(1);
                selectMeeting();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared only on detach: the pager destroys and rebuilds this page's view while the
        // fragment stays attached, and the rebuilt view still needs the activity.
        this.activity = null;
    }

    /**
     * Called by the host to set the date and day index; the views refresh only if they already
     * exist.
     */
    public void setMeeting(DateUtil.DateValue meeting, int meetingIndex) {
        this.meeting = meeting;
        this.meetingIndex = meetingIndex;
        updateViews();
    }

    /**
     * Reads the checkbox, so onCreateView must have run first.
     */
    public boolean isDownloadChecked(){
        return this.downloadCheck.isChecked();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the date fields, then the index under MeetingIndex, which is the key onCreate
        // reads back.
        this.meeting.writeToBundle(outState);
        outState.putInt("MeetingIndex", meetingIndex);
    }
}
