/*
 * Maps a meeting form to the field names it uses for each page. It works out once which template
 * layout the form has, then answers per-page lookups from the string arrays that belong to that
 * layout. The constructor asks the PdfFormFiller, through hasField, about one known field per
 * layout and stores the first match in version. Every getter then switches on that stored value,
 * loads a string-array resource through the held Context and returns the entry at the given page
 * index. The constructor always settles version before any getter can run, and version is not
 * changed afterwards; isNotRecognized tells callers when no layout matched.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;

import app.ui.PdfFormFiller;

public class MeetingArrays {

    /**
     * The Activity passed to the constructor, kept so every getter can reach the string-array
     * resources; each call reads its array again through getResources() rather than keeping a
     * copy.
     */
    private Context context;
    /**
     * Chosen once in the constructor and read by every getter's switch; for notRecognized no named
     * case matches, so each getter takes its default branch, which for most getters is the base
     * array also used by normal (getInitialCallText and getReturnVisitText default to their _21
     * arrays instead).
     */
    private MeetingVersion version;

    // Detects the template version from the fields present in the form; unknown templates are reported to the filler.
    public MeetingArrays(Activity activity, PdfFormFiller formFiller) {
        this.context = activity;
        // Probes run in this order and the first field found wins, so reordering them changes
        // results: a form with the field named by s89x4_StudyPoint[0] and the one named by
        // s89x4_BibleReading_19[0], but not s89x4_Student_21[1], is taken as normal. Each probe
        // key is an entry of an array a getter later reads for that version; this probe alone
        // reads index 1, the others index 0.
        if (formFiller.hasField(activity.getResources().getStringArray(R.array.s89x4_Student_21)[1])) {
            version = MeetingVersion.v2021;
        } else if (formFiller.hasField(context.getResources().getStringArray(R.array.s89x4_StudyPoint)[0])) {
            version = MeetingVersion.normal;
        } else if (formFiller.hasField(context.getResources().getStringArray(R.array.s89x4_BibleReading_19)[0])) {
            version = MeetingVersion.v2019;
        } else if (formFiller.hasField(context.getResources().getStringArray(R.array.s89x4_InitialCallText_20B)[0])) {
            version = MeetingVersion.v2020B;
        } else if (formFiller.hasField(context.getResources().getStringArray(R.array.s89x4_BibleReading_20)[0])) {
            version = MeetingVersion.v2020;
        } else if (formFiller.hasField(context.getResources().getStringArray(R.array.br_s89x4_BibleReading_19)[0])) {
            version = MeetingVersion.br2019;
        } else {
            version = MeetingVersion.notRecognized;
            // With no probe matching, version stays notRecognized, the dialog is requested through
            // the filler and the constructor still returns normally, so the object exists and its
            // getters answer from their default branches.
            formFiller.showSaveDialog();
        }
    }

    /**
     * Every getter has this shape: pageNumb indexes the array chosen for version, so it must lie
     * within that array's length or the lookup throws ArrayIndexOutOfBoundsException. Case labels
     * stacked above default share its body, so normal and en2019 read the same s89x4_Assistant
     * array as an unmatched version; for v2021 with pageNumb 0 the result is
     * s89x4_Assistant_21[0].
     */
    public String getAssistant(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_Assistant)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_Assistant_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_Assistant_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_Assistant_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_Assistant_19)[pageNumb];
        }
    }

    /**
     * For v2020B with pageNumb 2 the switch lands on the shared v2020/v2020B body and returns
     * s89x4_BibleReading_20[2]; index 0 of that array is also a constructor probe, so it names a
     * field a v2020 form is known to carry.
     */
    public String getBibleReading(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_BibleReading)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_BibleReading_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_BibleReading_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_BibleReading_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_BibleReading_19)[pageNumb];
        }
    }

    public String getBibleStudy(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_BibleStudy)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_BibleStudy_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_BibleStudy_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_BibleStudy_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_BibleStudy_19)[pageNumb];
        }
    }

    /**
     * Unlike most getters, v2020 and v2020B read separate arrays here, s89x4_Date_20 and
     * s89x4_Date_20B; getStudent makes the same split.
     */
    public String getDate(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_Date)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_Date_19)[pageNumb];
            case v2020:
                return context.getResources().getStringArray(R.array.s89x4_Date_20)[pageNumb];
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_Date_20B)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_Date_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_Date_19)[pageNumb];
        }
    }

    /**
     * getHall0, getHall1 and getHall2 use the same version mapping and differ only in the array
     * family they read, hall0, hall1 or hall2 with the matching suffix.
     */
    public String getHall0(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_hall0)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_hall0_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_hall0_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_hall0_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_hall0_19)[pageNumb];
        }
    }

    public String getHall1(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_hall1)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_hall1_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_hall1_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_hall1_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_hall1_19)[pageNumb];
        }
    }

    public String getHall2(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_hall2)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_hall2_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_hall2_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_hall2_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_hall2_19)[pageNumb];
        }
    }

    public String getInitialCall(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_InitialCall)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_InitialCall_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_InitialCall_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_InitialCall_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_InitialCall_19)[pageNumb];
        }
    }

    /**
     * Only v2020B has its own array here; every other version, normal and notRecognized included,
     * reads s89x4_InitialCallText_21. For v2020B, index 0 is the name the constructor probed to
     * pick that version.
     */
    public String getInitialCallText(int pageNumb) {
        switch (version) {
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_InitialCallText_20B)[pageNumb];
            default:
                return context.getResources().getStringArray(R.array.s89x4_InitialCallText_21)[pageNumb];
        }
    }

    public String getOther(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_Other)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_Other_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_Other_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_Other_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_Other_19)[pageNumb];
        }
    }

    public String getOtherText(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_OtherText)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_OtherText_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_OtherText_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_OtherText_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_OtherText_19)[pageNumb];
        }
    }

    public String getReturnVisit1(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit1)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit1_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit1_20)[pageNumb];
            case v2021:
                // On v2021, getReturnVisit1, getReturnVisit2 and getReturnVisit3 all read
                // s89x4_ReturnVisit_21, so for one pageNumb the three return the same string.
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_ReturnVisit1_19)[pageNumb];
        }
    }

    public String getReturnVisit2(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit2)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit2_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit2_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_ReturnVisit2_19)[pageNumb];
        }
    }

    /**
     * Here default is listed last, but the position of case labels does not change which body a
     * version reaches: br2019 reads the same s89x4_ReturnVisit3_19 array as v2019, while normal,
     * en2019 and notRecognized fall into default.
     */
    public String getReturnVisit3(int pageNumb) {
        switch (version) {
            case v2019:
            case br2019:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit3_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit3_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit_21)[pageNumb];
            default:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisit3)[pageNumb];
        }
    }

    /**
     * The switch has a single body, so every version, notRecognized included, reads
     * s89x4_ReturnVisitText_21 at pageNumb.
     */
    public String getReturnVisitText(int pageNumb) {
        switch (version) {
            case v2021:
            default:
                return context.getResources().getStringArray(R.array.s89x4_ReturnVisitText_21)[pageNumb];
        }
    }

    /**
     * For v2021 this reads s89x4_Student_21, the array whose index 1 the constructor probes, so
     * getStudent(1) on such a form returns that probed name.
     */
    public String getStudent(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_Student)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_Student_19)[pageNumb];
            case v2020:
                return context.getResources().getStringArray(R.array.s89x4_Student_20)[pageNumb];
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_Student_20B)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_Student_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_Student_19)[pageNumb];
        }
    }

    /**
     * As in getReturnVisit3, br2019 and v2019 share the _19 array, and normal, en2019 and
     * notRecognized reach the default s89x4_StudyPoint; for normal, index 0 is the very name the
     * constructor probed.
     */
    public String getStudyPoint(int pageNumb) {
        switch (version) {
            case br2019:
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_StudyPoint_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_StudyPoint_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_StudyPoint_21)[pageNumb];
            default:
                return context.getResources().getStringArray(R.array.s89x4_StudyPoint)[pageNumb];
        }
    }

    public String getTalk(int pageNumb) {
        switch (version) {
            case normal:
            case en2019:
            default:
                return context.getResources().getStringArray(R.array.s89x4_Talk)[pageNumb];
            case v2019:
                return context.getResources().getStringArray(R.array.s89x4_Talk_19)[pageNumb];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.s89x4_Talk_20)[pageNumb];
            case v2021:
                return context.getResources().getStringArray(R.array.s89x4_Talk_21)[pageNumb];
            case br2019:
                return context.getResources().getStringArray(R.array.br_s89x4_Talk_19)[pageNumb];
        }
    }

    /**
     * True only when construction found none of the probed fields; getters still return values
     * then, from their default branches, so this is the way to tell a real match from the
     * fallback.
     */
    public boolean isNotRecognized() {
        return version == MeetingVersion.notRecognized;
    }
}
