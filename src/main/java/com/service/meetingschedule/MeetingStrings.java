/*
 * Chooses the label strings for a meeting form by recognising its template once and then resolving
 * each getter against that choice. The constructor asks the PdfFormFiller whether the form has a
 * field named by one of several string resources, stores the first matching version, and each
 * getter switches on it to return one string resource through the held Context. Unlike the
 * per-page arrays, these getters take no index and return a single string. The probe strings are
 * also values some getters return, such as scenario_Student from getStudentLabel on normal, so a
 * detected version yields at least one name known to be on the form.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;

import app.ui.PdfFormFiller;

public class MeetingStrings {

    /**
     * The Activity from the constructor, used by every getter to load a string resource by id on
     * each call.
     */
    private Context context;
    /**
     * Set once by the constructor; normal is never given its own case other than in getSongLabel,
     * where it shares the default body, so notRecognized and normal always get the same string.
     */
    private MeetingVersion version;

    // Detects the template version from the fields present in the form; unknown templates are reported to the filler.
    public MeetingStrings(Activity activity, PdfFormFiller formFiller) {
        this.context = activity;
        // First match wins, so order matters: en2019 is tested before normal, meaning a form
        // carrying both the scenario_Assistant_en2019 and scenario_Student fields counts as
        // en2019, and v2020B is tested before v2020, so a form with both scenario_InitialCall_20B
        // and scenario_Student_20 resolves to v2020B.
        if (formFiller.hasField(activity.getString(R.string.scenario_Opening_21))) {
            version = MeetingVersion.v2021;
        } else if (formFiller.hasField(context.getString(R.string.scenario_Assistant_en2019))) {
            version = MeetingVersion.en2019;
        } else if (formFiller.hasField(context.getString(R.string.scenario_Student))) {
            version = MeetingVersion.normal;
        } else if (formFiller.hasField(context.getString(R.string.scenario_Student_19))) {
            version = MeetingVersion.v2019;
        } else if (formFiller.hasField(context.getString(R.string.scenario_InitialCall_20B))) {
            version = MeetingVersion.v2020B;
        } else if (formFiller.hasField(context.getString(R.string.scenario_Student_20))) {
            version = MeetingVersion.v2020;
        } else {
            version = MeetingVersion.notRecognized;
            // The constructor still returns normally after requesting the dialog; isNotRecognized
            // is how callers learn that the getters are answering from their defaults.
            formFiller.showSaveDialog();
        }
    }

    /**
     * Labels stacked above one body share it: v2019 and en2019 both get scenario_Heading_19, while
     * br2019, normal and notRecognized all get scenario_Heading.
     */
    String getHeading() {
        switch (version) {
            case v2019:
            case en2019:
                return context.getString(R.string.scenario_Heading_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_Heading_20);
            case v2021:
                return context.getString(R.string.scenario_Heading_21);
            case br2019:
            default:
                return context.getString(R.string.scenario_Heading);
        }
    }

    /**
     * For en2019 this returns scenario_Assistant_en2019, the string whose presence selected en2019
     * in the constructor.
     */
    String getAssistantLabel() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_Assistant_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_Assistant_20);
            case v2021:
                return context.getString(R.string.scenario_Assistant_21);
            case en2019:
                return context.getString(R.string.scenario_Assistant_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_Assistant);
        }
    }

    public String getChairmanLabel() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_Chairman_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_Chairman_20);
            case v2021:
                return context.getString(R.string.scenario_Chairman_21);
            case en2019:
                return context.getString(R.string.scenario_Chairman_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_Chairman);
        }
    }

    /**
     * v2020 and v2020B split here into separate strings, as in getStudentLabel, while en2019
     * shares scenario_Reader_19 with v2019.
     */
    String getReaderLabel() {
        switch (version) {
            case v2019:
            case en2019:
                return context.getString(R.string.scenario_Reader_19);
            case v2020:
                return context.getString(R.string.scenario_Reader_20);
            case v2020B:
                return context.getString(R.string.scenario_Reader_20B);
            case v2021:
                return context.getString(R.string.scenario_Reader_21);
            case br2019:
            default:
                return context.getString(R.string.scenario_Reader);
        }
    }

    /**
     * The en2019 case sits after default, but Java matches case labels by value, not position, so
     * en2019 still returns scenario_Date_en2019 and only versions with no named case reach the
     * default body.
     */
    public String getDateLabel() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_Date_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_Date_20);
            case v2021:
                return context.getString(R.string.scenario_Date_21);
            case br2019:
            default:
                return context.getString(R.string.scenario_Date);
            case en2019:
                return context.getString(R.string.scenario_Date_en2019);
        }
    }

    /**
     * For v2021 this returns scenario_Opening_21, the constructor's first probe.
     */
    public String getOpeningLabel() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_Opening_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_Opening_20);
            case v2021:
                return context.getString(R.string.scenario_Opening_21);
            case en2019:
                return context.getString(R.string.scenario_Opening_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_Opening);
        }
    }

    public String getClosingLabel() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_Closing_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_Closing_20);
            case v2021:
                return context.getString(R.string.scenario_Closing_21);
            case en2019:
                return context.getString(R.string.scenario_Closing_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_Closing);
        }
    }

    String getBibleReadingLabel() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_BibleReading_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_BibleReading_20);
            case v2021:
                return context.getString(R.string.scenario_BibleReading_21);
            case en2019:
                return context.getString(R.string.scenario_BibleReading_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_BibleReading);
        }
    }

    /**
     * Only v2020B has its own string, the constructor's probe for that version; every other
     * version, en2019 included, gets scenario_InitialCall.
     */
    String getInitialCallLabel() {
        switch (version) {
            case v2020B:
                return context.getString(R.string.scenario_InitialCall_20B);
            default:
                return context.getString(R.string.scenario_InitialCall);
        }
    }

    public String getHallLabel() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_Hall_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_Hall_20);
            case v2021:
                return context.getString(R.string.scenario_Hall_21);
            case en2019:
                return context.getString(R.string.scenario_Hall_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_Hall);
        }
    }

    public String getOtherLabel() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_Other_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_Other_20);
            case v2021:
                return context.getString(R.string.scenario_Other_21);
            case en2019:
                return context.getString(R.string.scenario_Other_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_Other);
        }
    }

    String getReturnVisitLabel() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_ReturnVisit_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_ReturnVisit_20);
            case v2021:
                return context.getString(R.string.scenario_ReturnVisit_21);
            case en2019:
                return context.getString(R.string.scenario_ReturnVisit_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_ReturnVisit);
        }
    }

    String getReturnVisit2Label() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_ReturnVisit2_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_ReturnVisit2_20);
            // v2021 returns the same ReturnVisit_21 string as getReturnVisitLabel and
            // getReturnVisit3Label, so the three getters yield one value on that template.
            case v2021:
                return context.getString(R.string.scenario_ReturnVisit_21);
            case en2019:
                return context.getString(R.string.scenario_ReturnVisit2_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_ReturnVisit2);
        }
    }

    String getReturnVisit3Label() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_ReturnVisit3_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_ReturnVisit3_20);
            case v2021:
                return context.getString(R.string.scenario_ReturnVisit_21);
            case en2019:
                return context.getString(R.string.scenario_ReturnVisit3_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_ReturnVisit3);
        }
    }

    public String getTalkLabel() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_Talk_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_Talk_20);
            case v2021:
                return context.getString(R.string.scenario_Talk_21);
            case en2019:
                return context.getString(R.string.scenario_Talk_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_Talk);
        }
    }

    /**
     * One body serves every version, so the result is scenario_Song_Normal whatever was detected,
     * notRecognized included.
     */
    String getSongLabel() {
        switch (version) {
            case normal:
            default:
                return context.getString(R.string.scenario_Song_Normal);
        }
    }

    /**
     * en2019 shares scenario_Student_19 with v2019; for normal, v2019 and v2020 the result is the
     * very string the constructor probed to choose that version.
     */
    String getStudentLabel() {
        switch (version) {
            case v2019:
            case en2019:
                return context.getString(R.string.scenario_Student_19);
            case v2020:
                return context.getString(R.string.scenario_Student_20);
            case v2020B:
                return context.getString(R.string.scenario_Student_20B);
            case v2021:
                return context.getString(R.string.scenario_Student_21);
            case br2019:
            default:
                return context.getString(R.string.scenario_Student);
        }
    }

    /**
     * As with the heading, en2019 and v2019 share scenario_Study_19, and v2020 and v2020B share
     * scenario_Study_20.
     */
    String getStudyLabel() {
        switch (version) {
            case v2019:
            case en2019:
                return context.getString(R.string.scenario_Study_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_Study_20);
            case v2021:
                return context.getString(R.string.scenario_Study_21);
            case br2019:
            default:
                return context.getString(R.string.scenario_Study);
        }
    }

    public String getConcludingLabel() {
        switch (version) {
            case v2019:
                return context.getString(R.string.scenario_Concluding_19);
            case v2020:
            case v2020B:
                return context.getString(R.string.scenario_Concluding_20);
            case v2021:
                return context.getString(R.string.scenario_Concluding_21);
            case en2019:
                return context.getString(R.string.scenario_Concluding_en2019);
            case br2019:
            default:
                return context.getString(R.string.scenario_Concluding);
        }
    }

    /**
     * Package-private; true only when none of the six probes matched, in which case every getter
     * still returns its default string.
     */
    boolean isNotRecognized() {
        return version == MeetingVersion.notRecognized;
    }
}
