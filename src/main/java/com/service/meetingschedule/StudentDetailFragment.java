/*
 * Shows one student's record as a detail screen and shares it as HTML. reload() loads the
 * student's fields into the bundle args, then fills or hides each view group from it: assignments,
 * other assignments, info, contacts, notes and the contact badge. When the lmmoProfile privilege
 * is set, it also starts StudentLoader through the LoaderManager under id 0. The loader's callback
 * fills the family section later, on the main thread, and then destroys the loader. shareDetails()
 * and the editor methods read the same args bundle and the text already set on the views, so
 * reload() must have run before they are called.
 */
package com.service.meetingschedule;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import app.share.ShareHelper;
import app.share.StringUtils;
import com.service.common.AppUtils;
import com.service.common.BaseItemFragment;
import com.service.common.DateUtil;
import com.service.common.HtmlBuilder;
import com.service.common.file.FileUtils;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.TextViewContact;
import com.service.common.widgets.ViewCaption;

public class StudentDetailFragment extends BaseItemFragment {
    /**
     * Built in onCreateView before the first reload(); reload() reads lmmoProfile, cbeProfile and
     * ptcProfile from it to decide which sections and whether the loader run.
     */
    private MeetingScheduleUtil.ProfileFlags privileges;
    private QuickContactBadge contactBadge;
    private TextView firstNameView, lastNameView, genderView2, disabledView;
    private TextView noneView, bibleReadingView, assistantView, initialCallView, returnVisitsView, bibleStudyView, talkView, frequencyView;
    private TextView noneOtherView, prayersView, chairmanLAMMView, treasuresView, gemsView, counselorView, livingView, congregationBSView, readerBSView, chairmanPMView, readerWView;
    private TextView statusView, genderView, birthDateView, pioneerView;
    private TextViewContact mobileView, emailView;
    private ViewCaption infoCaption, phonesCaption, familyCaption, notesCaption;
    private TextView familyView, notesView;
    private View assignmentStudentCaption, assignmentOtherCaption;
    /**
     * Stays null until the first initStudentLoader() call creates it; after that, the non-null
     * value tells initStudentLoader() to restart loader 0 instead of initialising it.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = null;

    /**
     * Background loader for the family list: it takes the student id from the "_id" key of the
     * bundle passed to initLoader or restartLoader, which is the fragment's args.
     */
    static public final class StudentLoader extends CursorLoader {
        private Context context;
        private long id;

        public StudentLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            // Bundle.getLong returns 0 when "_id" is absent, for example when args was replaced by
            // an empty bundle in reload().
            this.id = args.getLong("_id");
        }

        @Override
        public Cursor loadInBackground() {
            // Opens a fresh database helper for each load and closes it in the finally block,
            // whether the query succeeds or throws.
            MeetingScheduleDatabase database = new MeetingScheduleDatabase(this.context, true);
            Cursor cursor;
            try {
                database.withDefaultLimit();
                // The full-name expression from the database class is passed as the sorting
                // argument of the query.
                String sorting = MeetingScheduleDatabase.getFullName(this.context);
                cursor = database.queryAvailableStudents(sorting, "", id, true, false, false);
                if (cursor != null) {
                    // Forces the query to run on the loader thread.
                    cursor.getCount();
                }
            } finally {
                database.closeHelper();
            }
            // Null when queryAvailableStudents returned null; onLoadFinished treats null like an
            // empty result and hides the family section.
            return cursor;
        }
    }

    /**
     * Creates the callbacks and calls initLoader on the first call; every later call, such as a
     * repeated reload(), goes through restartStudentLoader() so the query runs again for the
     * current args.
     */
    private void initStudentLoader() {
        if (loaderCallbacks != null)
            restartStudentLoader();
        else {
            loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    // context and args here are the fragment's fields, read when the LoaderManager
                    // asks for a loader.
                    return new StudentLoader(context, args);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                    // Only loader id 0 is handled; results from any other id skip straight to
                    // destroyLoader().
                    if (loader.getId() == 0) {
                        StringBuilder names = new StringBuilder();
                        // A closed or null cursor leaves names empty, so the family section ends
                        // up hidden.
                        if (cursor != null && !cursor.isClosed()) {
                            try {
                                if (cursor.moveToFirst()) {
                                    final int colPos = cursor.getColumnIndex("FullName");
                                    do {
                                        // Each name is prefixed with a newline, so the text starts
                                        // with one extra newline. For rows "A" and "B" the builder
                                        // holds "\nA\nB".
                                        names.append("\n");
                                        names.append(cursor.getString(colPos));
                                    } while (cursor.moveToNext());
                                }
                            } catch (Exception ex) {
                                // An error while reading rows shows a dialog, keeps whatever names
                                // were read before the failure, and still reaches the close in
                                // finally.
                                ShareHelper.showExceptionDialog(ex, context);
                            } finally {
                                cursor.close();
                            }
                        }
                        // An empty builder means no rows were read, and only then is the family
                        // section hidden.
                        if (names.length() == 0) {
                            familyCaption.setVisibility(View.GONE);
                            familyView.setVisibility(View.GONE);
                        } else {
                            familyCaption.setVisibility(View.VISIBLE);
                            familyView.setVisibility(View.VISIBLE);
                            // substring(1) drops the leading newline, so "\nA\nB" becomes "A\nB".
                            familyView.setText(names.toString().substring(1));
                        }
                    }
                    // The loader is torn down after each delivery, so the next reload() needs a
                    // restartLoader() rather than relying on a live loader.
                    destroyLoader();
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    // A reset clears the family section, because the cursor it was built from is
                    // no longer valid.
                    familyCaption.setVisibility(View.GONE);
                    familyView.setVisibility(View.GONE);
                }
            };

            // The fragment's args bundle is passed so StudentLoader can read "_id" from it.
            LoaderManager.getInstance(this).initLoader(0, args, loaderCallbacks);
        }
    }

    private void restartStudentLoader() {
        LoaderManager manager = LoaderManager.getInstance(this);
        // A loader still running is destroyed first, so its pending result is dropped before the
        // new one starts.
        if (manager.hasRunningLoaders())
            manager.destroyLoader(0);
        manager.restartLoader(0, args, loaderCallbacks);
    }

    /**
     * Shows the view only when args holds 1 under showKey, and returns that flag so callers can OR
     * the results. A percent of exactly 100 shows the bare label. Any other value, including 0
     * when freqKey is missing, shows the label joined with formatPercent(percent): for a value of
     * 50, that is the label plus the formatted 50.
     */
    protected boolean showFrequencyText(TextView view, int stringId, String showKey, String freqKey) {
        boolean show = args.getInt(showKey) == 1;
        if (show) {
            view.setVisibility(View.VISIBLE);
            int percent = args.getInt(freqKey);
            if (percent == 100)
                view.setText(stringId);
            else
                view.setText(StringUtils.joinSuffixedResources(context, stringId, MeetingScheduleUtil.formatPercent(percent)));
        } else
            view.setVisibility(View.GONE);
        return show;
    }

    /**
     * A missing key reads as 0, so the view is hidden and false is returned.
     */
    protected boolean showIfFlagged(TextView textView, String key) {
        boolean flagged = args.getInt(key) == 1;
        textView.setVisibility(flagged ? View.VISIBLE : View.GONE);
        return flagged;
    }

    @Override
    public View onCreateView(LayoutInflater inflatter, ViewGroup container, Bundle savedInstanceState) {
        // Every view field must be bound here before reload() runs below, since reload() writes to
        // all of them.
        View view = inflatter.inflate(R.layout.student_detail_fragment, container, false);
        firstNameView = (TextView) view.findViewById(R.id.txtFirstName);
        lastNameView = (TextView) view.findViewById(R.id.txtLastName);
        genderView2 = (TextView) view.findViewById(R.id.txtGender);
        contactBadge = (QuickContactBadge) view.findViewById(R.id.quickContactBg);
        disabledView = (TextView) view.findViewById(R.id.txtDisabled);
        assignmentStudentCaption = view.findViewById(R.id.ViewAssignmentStudentCaption);
        noneView = (TextView) view.findViewById(R.id.txtNone);
        bibleReadingView = (TextView) view.findViewById(R.id.txtBibleReading);
        assistantView = (TextView) view.findViewById(R.id.txtAssistant);
        initialCallView = (TextView) view.findViewById(R.id.txtInitialCall);
        returnVisitsView = (TextView) view.findViewById(R.id.txtReturnVisits);
        bibleStudyView = (TextView) view.findViewById(R.id.txtBibleStudy);
        talkView = (TextView) view.findViewById(R.id.txtTalk);
        frequencyView = (TextView) view.findViewById(R.id.txtFrequency);
        assignmentOtherCaption = view.findViewById(R.id.ViewAssignmentOtherCaption);
        noneOtherView = (TextView) view.findViewById(R.id.txtNoneOther);
        prayersView = (TextView) view.findViewById(R.id.txtPrayers);
        chairmanLAMMView = (TextView) view.findViewById(R.id.txtChairmanLAMM);
        treasuresView = (TextView) view.findViewById(R.id.txtTreasures);
        gemsView = (TextView) view.findViewById(R.id.txtGems);
        counselorView = (TextView) view.findViewById(R.id.txtCounselor);
        livingView = (TextView) view.findViewById(R.id.txtLiving);
        congregationBSView = (TextView) view.findViewById(R.id.txtCongregationBS);
        readerBSView = (TextView) view.findViewById(R.id.txtReaderBS);
        chairmanPMView = (TextView) view.findViewById(R.id.txtChairmanPM);
        readerWView = (TextView) view.findViewById(R.id.txtReaderW);
        infoCaption = (ViewCaption) view.findViewById(R.id.ViewInfoCaption);
        statusView = (TextView) view.findViewById(R.id.txtStatus);
        genderView = (TextView) view.findViewById(R.id.txtDateBapt);
        birthDateView = (TextView) view.findViewById(R.id.txtDateBirth);
        pioneerView = (TextView) view.findViewById(R.id.txtPioneer);
        phonesCaption = (ViewCaption) view.findViewById(R.id.ViewPhonesCaption);
        mobileView = (TextViewContact) view.findViewById(R.id.txtMobile);
        emailView = (TextViewContact) view.findViewById(R.id.txtEmail);
        familyCaption = (ViewCaption) view.findViewById(R.id.ViewFamilyCaption);
        familyView = (TextView) view.findViewById(R.id.txtFamily);
        notesCaption = (ViewCaption) view.findViewById(R.id.ViewNotesCaption);
        notesView = (TextView) view.findViewById(R.id.txtNotes);
        // Must be built before reload(), which branches on these flags.
        privileges = new MeetingScheduleUtil.ProfileFlags(context);
        reload();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops loader 0 before the views go away, so onLoadFinished won't write to views of a
        // destroyed layout.
        destroyLoader();
        super.onDestroyView();
    }

    @Override
    protected void reload() {
        // Replaces args with the stored record for itemId on each reload; a null result becomes an
        // empty bundle, so every getInt and getString below falls back to its default or to null.
        args = MeetingScheduleUtil.loadStudentBundle(itemId, context);
        if (args == null)
            args = new Bundle();
        // Started before the views are filled; the family section is filled later by the loader
        // callback, not by this method.
        if (privileges.lmmoProfile)
            initStudentLoader();
        firstNameView.setText(args.getString("FirstName"));
        lastNameView.setText(args.getString("LastName"));
        // Hides the last-name row when the text just set is blank, including a null value.
        lastNameView.setVisibility(StringUtils.isBlank(lastNameView) ? View.GONE : View.VISIBLE);
        // -1 marks a missing "SexMF" value and hides the row; 0 shows the female label and any
        // other value shows the male label.
        int gender = args.getInt("SexMF", -1);
        if (gender == -1) {
            genderView2.setText("");
            genderView2.setVisibility(View.GONE);
        } else {
            genderView2.setText(getString(gender == 0 ? R.string.loc_gender_female : R.string.loc_gender_male));
            genderView2.setVisibility(View.VISIBLE);
        }
        disabledView.setVisibility(args.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);
        // A missing "Status" reads as 0; this value drives the "none" rows below and the status
        // text.
        int status = args.getInt("Status", 0);
        if (privileges.lmmoProfile) {
            boolean hasNoteworthy = false;
            // All six calls run, because |= doesn't short-circuit, so every view gets its
            // visibility set even after one returns true.
            hasNoteworthy |= showIfFlagged(bibleReadingView, "BibleReading");
            hasNoteworthy |= showIfFlagged(initialCallView, "InitialCall");
            hasNoteworthy |= showIfFlagged(returnVisitsView, "ReturnVisits");
            hasNoteworthy |= showIfFlagged(bibleStudyView, "BibleStudy");
            hasNoteworthy |= showIfFlagged(talkView, "Talk");
            hasNoteworthy |= showIfFlagged(assistantView, "Assistant");

            if (hasNoteworthy) {
                // Assignments are available.
                assignmentStudentCaption.setVisibility(View.VISIBLE);
                noneView.setVisibility(View.GONE);
                // The default of 100 means a missing "Frequency" hides the line. 0 shows the label
                // with the "stopped" text, and any other value, for example 40, shows the label
                // with formatPercent(40).
                int percent = args.getInt("Frequency", 100);
                if (percent == 0) {
                    frequencyView.setText(StringUtils.joinSuffixedResources(context, R.string.loc_Frequency, context.getString(R.string.loc_frequency_stopped)));
                    frequencyView.setVisibility(View.VISIBLE);
                } else if (percent == 100) {
                    frequencyView.setText("");
                    frequencyView.setVisibility(View.GONE);
                } else {
                    frequencyView.setText(StringUtils.joinSuffixedResources(context, R.string.loc_Frequency, MeetingScheduleUtil.formatPercent(percent)));
                    frequencyView.setVisibility(View.VISIBLE);
                }
            } else {
                // No assignments.
                if (status == 3 || status == 4) {
                    assignmentStudentCaption.setVisibility(View.GONE);
                    noneView.setVisibility(View.GONE);
                } else {
                    assignmentStudentCaption.setVisibility(View.VISIBLE);
                    noneView.setVisibility(View.VISIBLE);
                }
                frequencyView.setVisibility(View.GONE);
            }
        } else {
            // Without the lmmoProfile privilege, the whole student-assignment section is hidden
            // whatever args holds.
            bibleReadingView.setVisibility(View.GONE);
            initialCallView.setVisibility(View.GONE);
            returnVisitsView.setVisibility(View.GONE);
            bibleStudyView.setVisibility(View.GONE);
            talkView.setVisibility(View.GONE);
            assistantView.setVisibility(View.GONE);
            assignmentStudentCaption.setVisibility(View.GONE);
            noneView.setVisibility(View.GONE);
            frequencyView.setVisibility(View.GONE);
        }
        // Either privilege is enough to show the other-assignments section.
        if (privileges.cbeProfile || privileges.ptcProfile) {
            boolean hasNoteworthy = false;
            hasNoteworthy |= showFrequencyText(prayersView, R.string.loc_AssignmentOthers_Prayers, "Prayers", "PrayersFrequency");
            hasNoteworthy |= showFrequencyText(chairmanLAMMView, R.string.loc_chairmanship_LAMM, "ChairmanLAMM", "ChairmanLAMMFrequency");
            hasNoteworthy |= showFrequencyText(treasuresView, R.string.loc_AssignmentOthers_Treasures, "Treasures", "TreasuresFrequency");
            hasNoteworthy |= showFrequencyText(gemsView, R.string.loc_AssignmentOthers_Gems, "Gems", "GemsFrequency");
            hasNoteworthy |= showFrequencyText(counselorView, R.string.loc_AssignmentOthers_AuxiliaryClasses_Counselor, "Counselor", "CounselorFrequency");
            hasNoteworthy |= showFrequencyText(livingView, R.string.loc_AssignmentOthers_Living, "Living", "LivingFrequency");
            hasNoteworthy |= showFrequencyText(congregationBSView, R.string.loc_AssignmentOthers_Congregation_BS, "CongregationBS", "CongregationBSFrequency");
            hasNoteworthy |= showFrequencyText(readerBSView, R.string.loc_Reading_BS, "ReaderBS", "ReaderBSFrequency");
            // The chairman row for this label reads the "Chairman" and "ChairmanFrequency" keys.
            hasNoteworthy |= showFrequencyText(chairmanPMView, R.string.loc_chairmanship_PM, "Chairman", "ChairmanFrequency");
            hasNoteworthy |= showFrequencyText(readerWView, R.string.loc_Reading_W, "ReaderW", "ReaderWFrequency");
            if (hasNoteworthy) {
                // Assignments are available.
                assignmentOtherCaption.setVisibility(View.VISIBLE);
                noneOtherView.setVisibility(View.GONE);
            } else {
                // No assignments.
                if (status == 3 || status == 4) {
                    assignmentOtherCaption.setVisibility(View.VISIBLE);
                    noneOtherView.setVisibility(View.VISIBLE);
                } else {
                    assignmentOtherCaption.setVisibility(View.GONE);
                    noneOtherView.setVisibility(View.GONE);
                }
            }
        } else {
            // Without cbeProfile or ptcProfile, every other-assignment row and its caption are
            // hidden.
            prayersView.setVisibility(View.GONE);
            chairmanLAMMView.setVisibility(View.GONE);
            treasuresView.setVisibility(View.GONE);
            gemsView.setVisibility(View.GONE);
            counselorView.setVisibility(View.GONE);
            livingView.setVisibility(View.GONE);
            congregationBSView.setVisibility(View.GONE);
            readerBSView.setVisibility(View.GONE);
            chairmanPMView.setVisibility(View.GONE);
            readerWView.setVisibility(View.GONE);
            assignmentOtherCaption.setVisibility(View.GONE);
            noneOtherView.setVisibility(View.GONE);
        }
        AppUtils.setTextOrHide(birthDateView, new DateUtil.DateValue(args, "Birth"), context, R.string.loc_BirthDate);
        // genderView is bound to the txtDateBapt view and receives the "Bapt" date value here.
        AppUtils.setTextOrHide(genderView, new DateUtil.DateValue(args, "Bapt"), context, R.string.loc_BaptismDate);
        String[] statusStrings = context.getResources().getStringArray(R.array.status);
        boolean hasInfo = false;
        // The status value indexes the status string array; a negative value or one past the end
        // hides the row and doesn't count as info.
        if (status >= 0 && status < statusStrings.length) {
            statusView.setText(statusStrings[status]);
            statusView.setVisibility(View.VISIBLE);
            hasInfo = true;
        } else {
            statusView.setText("");
            statusView.setVisibility(View.GONE);
        }
        // The info caption shows when any of status, pioneer flag or the two date rows has
        // content; the dates are checked by the text the calls above left on their views.
        hasInfo |= showIfFlagged(pioneerView, "Pioneer");
        hasInfo |= !StringUtils.isBlank(genderView);
        hasInfo |= !StringUtils.isBlank(birthDateView);
        infoCaption.setVisibility(hasInfo ? View.VISIBLE : View.GONE);
        boolean hasPhones = false;
        // Each contact setter returns a boolean that is ORed into hasPhones, and the caption shows
        // only when at least one returned true.
        hasPhones |= mobileView.setPhoneContact(args.getString("PhoneMobile"), R.string.loc_phoneMobile);
        hasPhones |= emailView.setSmsContact(args.getString("Email"), R.string.loc_email_2);
        phonesCaption.setVisibility(hasPhones ? View.VISIBLE : View.GONE);
        boolean hasNotes = AppUtils.setTextOrHideString(notesView, args.getString("Notes"));
        notesCaption.setVisibility(hasNotes ? View.VISIBLE : View.GONE);
        // The badge receives the raw "IdContact" and "thumbnailUri" strings from args, which are
        // null when the record has none.
        ButtonContact.showBadge(context, contactBadge, args.getString("IdContact"), args.getString("thumbnailUri"));
    }

    public void updateStatus(int state) {
        // Passes the status currently stored in args, default 0, together with the requested state
        // to the editor.
        MeetingScheduleUtil.openStudentEditorWithStatus(getActivity(), args.getInt("Status", 0), state);
    }

    public void destroyLoader() {
        LoaderManager manager = LoaderManager.getInstance(this);
        // Only destroys loader 0 while the manager reports running loaders, so it can be called
        // again after the loader is gone.
        if (manager.hasRunningLoaders())
            manager.destroyLoader(0);
    }

    public void saveRecord(int filter) {
        // Hands the whole args bundle and the filter to the editor; it depends on reload() having
        // filled args.
        MeetingScheduleUtil.openStudentEditorWithBundle(getActivity(), args, filter);
    }

    public void shareDetails(FileUtils.ShareType shareType, int menuItem, String subject) {
        HtmlBuilder html = new HtmlBuilder(context);
        boolean includeAssignments, includeProfile, includeContact;
        // Each send/share menu pair picks one mode: assignments only, complete profile, or
        // contacts only. Any other id leaves all three off, so only the title and name lines are
        // shared.
        switch (menuItem) {
            case R.id.menu_send_assignments:
            case R.id.menu_share_assignments:
                includeAssignments = true;
                includeProfile = false;
                includeContact = false;
                break;
            case R.id.menu_send_complete:
            case R.id.menu_share_complete:
                includeAssignments = false;
                includeProfile = true;
                includeContact = false;
                break;
            case R.id.menu_send_contacts:
            case R.id.menu_share_contacts:
                includeAssignments = false;
                includeProfile = false;
                includeContact = true;
                break;
            default:
                includeAssignments = false;
                includeProfile = false;
                includeContact = false;
                break;
        }
        html.addTitleRes(R.string.com_name_2);
        // The name lines are added in every mode, straight from args.
        html.addLine(args.getString("FirstName"));
        html.addLine(args.getString("LastName"));
        // Both assignment sections are built from the views' current text and visibility, so they
        // reflect the last reload() and the current privileges.
        if (includeAssignments || includeProfile) {
            html.addSectionFromViews(R.string.loc_AssignmentStudent_plural,
                    noneView,
                    bibleReadingView, assistantView, initialCallView, returnVisitsView, bibleStudyView, talkView,
                    frequencyView
            );
            html.addSectionFromViews(R.string.loc_AssignmentOthers_plural,
                    noneOtherView,
                    prayersView, chairmanLAMMView, treasuresView, gemsView, counselorView, livingView, congregationBSView,
                    readerBSView, chairmanPMView, readerWView
            );
        }
        if (includeProfile) {
            html.addSectionFromViews(R.string.loc_info,
                    statusView,
                    pioneerView,
                    genderView,
                    birthDateView
            );
        }
        if (includeContact || includeProfile) {
            // The contact section uses the text shown on the mobile and email views, not the raw
            // args values.
            html.addSectionFromStrings(R.string.com_contact,
                    mobileView.getText().toString(),
                    emailView.getText().toString()
            );
        }
        if (includeProfile) {
            // Notes are added from args only for the complete profile, with no section title.
            html.addSection(args.getString("Notes"));
        }
        html.shareWithoutUri(shareType, subject);
    }
}
