/*
 * Shows the details of one public talk and offers actions on it. reload fetches the talk's data as
 * a Bundle for the item id and fills the number, title, disabled marker, subject and notes, hiding
 * empty sections along with their captions. The move, edit and share actions read the Bundle and
 * group id kept by reload, so they act on the data from the last reload.
 */
package com.service.meetingschedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.BaseItemFragment;
import com.service.common.HtmlBuilder;
import com.service.common.file.FileUtils;
import com.service.common.widgets.ViewCaption;

public class PublicTalkDetailFragment extends BaseItemFragment {
    private TextView numberText;
    private TextView titleText;
    private TextView disabledText;
    private ViewCaption subjectCaption;
    private TextView subjectText;
    private ViewCaption notesCaption;
    private TextView notesText;
    private long groupId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.publictalk_detail_fragment, container, false);

        numberText = (TextView) view.findViewById(R.id.txtNumber);
        titleText = (TextView) view.findViewById(R.id.txtTitle);
        disabledText = (TextView) view.findViewById(R.id.txtDisabled);
        subjectCaption = (ViewCaption) view.findViewById(R.id.ViewSubjectCaption);
        subjectText = (TextView) view.findViewById(R.id.txtSubject);
        notesCaption = (ViewCaption) view.findViewById(R.id.ViewNotesCaption);
        notesText = (TextView) view.findViewById(R.id.txtNotes);

        // The views must be bound before reload, because reload writes into them.
        reload();

        return view;
    }

    @Override
    protected void reload() {
        this.args = MeetingScheduleUtil.loadTalkBundle(this.itemId, this.context);
        // A missing talk gets an empty Bundle, so the reads below fall back to 0 for numbers and
        // null for strings instead of failing.
        if (this.args == null) args = new Bundle();

        numberText.setText(StringUtils.joinSuffixedResources(this.context, R.string.schedule_header_number, String.valueOf(this.args.getInt("Number"))));
        titleText.setText(this.args.getString("Title"));
        // Only a stored value of 1 shows the disabled label; any other value, including a missing
        // key, hides it.
        disabledText.setVisibility(this.args.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);

        // The returned flag sets the caption's visibility, so the subject caption shows only when
        // the subject text is shown.
        boolean isNotEmpty = AppUtils.setTextOrHideString(subjectText, this.args.getString("Subject"));
        this.subjectCaption.setVisibility(isNotEmpty ? View.VISIBLE : View.GONE);

        this.groupId = this.args.getLong("idGroup");

        isNotEmpty = AppUtils.setTextOrHideString(notesText, this.args.getString("Notes"));
        this.notesCaption.setVisibility(isNotEmpty ? View.VISIBLE : View.GONE);
    }

    public void moveToGroup(int groupNumber){
        MeetingScheduleUtil.openPublicTalkForGroup(getActivity(), this.groupId, groupNumber);
    }

    public void updateAssignment(int numAssignment){
        MeetingScheduleUtil.openPublicTalkEditor(getActivity(), this.args, numAssignment);
    }

    public void showDetailsDialog(FileUtils.ShareType shareType, int numAssignment, String message) {
        HtmlBuilder html = new HtmlBuilder(this.context);
        // The heading is the talk caption, a space and the number, so a caption of Talk with
        // number 12 gives Talk 12.
        html.addTitleText(getString(R.string.loc_Talk).concat(" ").concat(String.valueOf(this.args.getInt("Number"))));
        html.addLine(this.args.getString("Title"));
        html.addSectionFromStrings(R.string.schedule_subject, this.args.getString("Subject"));
        html.addSection(this.args.getString("Notes"));

        html.shareWithoutUri(shareType, message);
    }
}
