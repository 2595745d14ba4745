/*
 * Shows one speaker's details: the view is inflated once, and reload fills every field from a
 * Bundle that MeetingScheduleUtil.loadSpeakerBundle builds for the inherited itemId. Each section
 * caption, for talks, contacts and notes, is shown only if at least one of its rows has content.
 * The Bundle stays in the inherited args field, where the editor methods read it and shareDetails
 * takes names and notes, while the rest of the shared HTML is copied from the views' current text,
 * so reload must have run before sharing.
 */
package com.service.meetingschedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.BaseItemFragment;
import com.service.common.HtmlBuilder;
import com.service.common.file.FileUtils;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.TextViewContact;
import com.service.common.widgets.ViewCaption;

public class SpeakerDetailFragment extends BaseItemFragment {

    private QuickContactBadge photoBadge;
    private TextView firstNameView;
    private TextView lastNameView;
    private TextView congregationView;
    private TextView statusView;
    private TextView disabledView;
    private TextView approvedView;
    private ViewCaption talksCaption;
    private TextView ratingView;
    private ViewCaption phonesCaption;
    private TextViewContact emailView;
    private TextViewContact mobileView;
    private ViewCaption notesCaption;
    private TextView notesView;
    private TextView chairmanView;
    private TextView pioneerView;
    private TextView visitingView;
    private TextView symposiumView;
    private TextView talksListView;

    /**
     * Every view field is looked up before reload is called, because reload writes to each of
     * them; running reload before these lookups would hit null fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(
                R.layout.speaker_detail_fragment, container, false);

        firstNameView = (TextView)rootView.findViewById(R.id.txtFirstName);
        lastNameView = (TextView)rootView.findViewById(R.id.txtLastName);
        photoBadge = (QuickContactBadge)rootView
                .findViewById(R.id.quickContactBg);
        disabledView = (TextView)rootView.findViewById(R.id.txtDisabled);
        talksCaption = (ViewCaption)rootView
                .findViewById(R.id.ViewTalksCaption);
        approvedView = (TextView)rootView.findViewById(R.id.txtApproved);
        talksListView = (TextView)rootView.findViewById(R.id.txtListTalks);
        ratingView = (TextView)rootView.findViewById(R.id.txtRating);
        congregationView = (TextView)rootView
                .findViewById(R.id.txtCongregation);
        statusView = (TextView)rootView.findViewById(R.id.txtStatus);
        pioneerView = (TextView)rootView.findViewById(R.id.txtPioneer);
        chairmanView = (TextView)rootView.findViewById(R.id.txtChairman);
        visitingView = (TextView)rootView.findViewById(R.id.txtVisiting);
        symposiumView = (TextView)rootView.findViewById(R.id.txtSymposium);
        phonesCaption = (ViewCaption)rootView
                .findViewById(R.id.ViewPhonesCaption);
        mobileView = (TextViewContact)rootView.findViewById(R.id.txtMobile);
        emailView = (TextViewContact)rootView.findViewById(R.id.txtEmail);
        notesCaption = (ViewCaption)rootView
                .findViewById(R.id.ViewNotesCaption);
        notesView = (TextView)rootView.findViewById(R.id.txtNotes);

        reload();
        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    /**
     * Loads afresh on each call, so it can run again to refresh every view after the speaker
     * changes; it replaces args, which the save and share methods read later.
     */
    @Override
    protected void reload(){
        args = MeetingScheduleUtil.loadSpeakerBundle(itemId, context);
        // An empty Bundle makes every lookup return its default: names blank, flags 0 so their
        // rows hide, Approved 1 so the warning hides, and the local congregation label.
        if(args == null) args = new Bundle();
        firstNameView.setText(args.getString("FirstName"));
        lastNameView.setText(args.getString("LastName"));
        lastNameView.setVisibility(StringUtils.isBlank(lastNameView) ? View.GONE : View.VISIBLE);
        disabledView.setVisibility(args.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);
        // Collects whether any talks-related row is visible; it starts false and is set by the
        // approval warning, the talk list or a rating.
        boolean anyTalksInfo = false;
        // A missing Approved key defaults to 1, so only an explicit value other than 1 shows the
        // not-approved line.
        if (args.getInt("Approved", 1) == 1)
            approvedView.setVisibility(View.GONE);
        else{
            anyTalksInfo = true;
            approvedView.setText(R.string.loc_Approved_not);
            approvedView.setVisibility(View.VISIBLE);
        }
        // The helper's boolean result marks that the talk list text was shown.
        if(AppUtils.setTextOrHideString(talksListView, args.getString("ListTalks")))
            anyTalksInfo = true;

        int rating = args.getInt("Rating", 0);
        // A rating of 0, including a missing key, hides the row; any other value is formatted by
        // SpeakerDetailSave.formatRating.
        if(rating == 0)
            ratingView.setVisibility(View.GONE);
        else {
            ratingView.setText(SpeakerDetailSave.formatRating(context, rating));
            ratingView.setVisibility(View.VISIBLE);
            anyTalksInfo = true;
        }
        talksCaption.setVisibility(anyTalksInfo ? View.VISIBLE : View.GONE);
        // Without a Congregation entry the local congregation label is shown, and shareDetails
        // compares against that same label to choose its layout.
        congregationView.setText(args.getString("Congregation", getString(R.string.loc_congregation_local)));
        int status = args.getInt("Status", 0);
        // Only status 3 and 4 have a label; 0, a missing key or any other value hides the row.
        switch (status) {
            case 3: statusView.setText(R.string.loc_Servant); statusView.setVisibility(View.VISIBLE); break;
            case 4: statusView.setText(R.string.loc_Elder); statusView.setVisibility(View.VISIBLE); break;
            default: statusView.setVisibility(View.GONE);
        }
        bindVisibilityFlag(pioneerView, "Pioneer");
        bindVisibilityFlag(chairmanView, "Chairman");
        bindVisibilityFlag(visitingView, "Visiting");
        bindVisibilityFlag(symposiumView, "Symposium");
        // The contacts caption shows if either the phone or the email helper reports that it set a
        // contact.
        boolean anyContactInfo = mobileView.setPhoneContact(args.getString("PhoneMobile"), R.string.loc_phoneMobile);
        if(emailView.setSmsContact(args.getString("Email"), R.string.loc_email_2))
            anyContactInfo = true;
        phonesCaption.setVisibility(anyContactInfo ? View.VISIBLE : View.GONE);

        boolean anyNotesInfo = AppUtils.setTextOrHideString(notesView, args.getString("Notes"));
        notesCaption.setVisibility(anyNotesInfo ? View.VISIBLE : View.GONE);

        ButtonContact.showBadge(context, photoBadge, args.getString("IdContact"), args.getString("thumbnailUri"));
    }

    /**
     * Opens the editor for the speaker's congregation; -5 is passed when args has no
     * idCongregation, as with the empty Bundle.
     */
    public void saveCongregation(int requestCode) {
        MeetingScheduleUtil.openSpeakerEditorForCongregation(getActivity(), args.getLong("idCongregation", -5L), requestCode);
    }

    /**
     * Passes the whole args Bundle, so the editor starts from the values reload loaded.
     */
    public void saveSpeaker(int requestCode) {
        MeetingScheduleUtil.openSpeakerEditor(getActivity(), args, requestCode);
    }

    /**
     * Names and notes come from args, the other sections from the views' current text, so what
     * reload last put in the views shapes the output.
     */
    public void shareDetails(FileUtils.ShareType type, int tabIndex, String eventId) {
        HtmlBuilder html = new HtmlBuilder(context);
        html.addTitleRes(R.string.com_name_2);
        html.addLine(args.getString("FirstName"));
        html.addLine(args.getString("LastName"));
        html.addSectionFromViews(R.string.loc_Talk_plural, talksListView);
        // For the local congregation its name is left out and the four role flags are listed; for
        // another congregation its name is listed with status and pioneer only.
        if(StringUtils.equalsNullSafe(congregationView.getText().toString(), getString(R.string.loc_congregation_local)))
            html.addSectionFromViews(R.string.loc_congregation, statusView,
                    pioneerView, chairmanView, visitingView, symposiumView);
        else
            html.addSectionFromViews(R.string.loc_congregation, congregationView, statusView,
                pioneerView);
        html.addSectionFromStrings(R.string.com_contact, mobileView.getText().toString(),
                emailView.getText().toString());
        // Notes are read from args as loaded rather than from notesView.
        html.addSection(args.getString("Notes"));

        html.shareWithoutUri(type, eventId);
    }

    /**
     * A flag counts as set only when its int is exactly 1; a missing key reads 0 and hides the
     * view; the same result is returned to the caller.
     */
    protected boolean bindVisibilityFlag(TextView view, String columnName) {
        boolean hasView = args.getInt(columnName) == 1;
        view.setVisibility(hasView ? View.VISIBLE : View.GONE);
        return hasView;
    }

}
