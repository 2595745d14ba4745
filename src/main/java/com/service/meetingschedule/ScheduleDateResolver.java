/*
 * Works out which layout a fillable PDF schedule form uses, then returns the date text for a given
 * block and column of that layout. The constructor probes the form once for known fields in a
 * fixed order and keeps the first match as the version; if nothing matches, it asks the filler to
 * show its save dialog. getScheduleDate then uses that version and a position to pick one of six
 * string-array resources, and returns one column of it.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;

import app.ui.PdfFormFiller;

public class ScheduleDateResolver {
    private Context context;
    /**
     * Fixed in the constructor. getScheduleDate branches on it and treats any value without its
     * own branch like normal.
     */
    private MeetingVersion version;

    /**
     * Probes run top to bottom and stop at the first hit, so a form that has both the PT field and
     * Text1.44.0 counts as normalPT.
     */
    public ScheduleDateResolver(Activity activity, PdfFormFiller pdfFiller) {
        // The activity is used only as the Context for resource lookups.
        this.context = activity;

        // detect the form layout by probing for known field names
        this.version = pdfFiller.hasField("Text1.0.5.1.1.1.8.1.1.13.17") ?
                        MeetingVersion.normalPT:
                        pdfFiller.hasField("Text1.44.0") ? MeetingVersion.normal
                      : pdfFiller.hasField("Text1.43.0") ? MeetingVersion.normalFR
                      : pdfFiller.hasField("Text1.42.0") ? MeetingVersion.normalZH
                      : pdfFiller.hasField("Text1.41.0") ? MeetingVersion.normalRU
                      : pdfFiller.hasField("Text1.37.0") ? MeetingVersion.normalRO
                      : MeetingVersion.notRecognized;

        // An unrecognized form still gets a working resolver that reads the default arrays, and
        // callers can check isUnrecognized.
        if (isUnrecognized())
            pdfFiller.showSaveDialog();
    }

    /**
     * Positions 0 to 5 pick one of the six arrays, and any other position returns an empty string
     * before any resource is read. col is one-based, so col 1 reads element 0. For example,
     * normalFR with position 2 and col 1 returns the first entry of fr_s99_Dates3.
     */
    public String getScheduleDate(int position, int col) {
        int res;
        // Each language version has its own six arrays, and the switches below differ only in the
        // resource names.
        if (version == MeetingVersion.normalFR) {
            switch (position) {
                case 0:
                    res = R.array.fr_s99_Dates1;
                    break;
                case 1:
                    res = R.array.fr_s99_Dates2;
                    break;
                case 2:
                    res = R.array.fr_s99_Dates3;
                    break;
                case 3:
                    res = R.array.fr_s99_Dates4;
                    break;
                case 4:
                    res = R.array.fr_s99_Dates5;
                    break;
                case 5:
                    res = R.array.fr_s99_Dates6;
                    break;
                // Out-of-range positions end here without touching resources.
                default:
                    return "";
            }
        }
        else if (version == MeetingVersion.normalPT) {
            switch (position) {
                case 0:
                    res = R.array.pt_s99_Dates1;
                    break;

                case 1:
                    res = R.array.pt_s99_Dates2;
                    break;

                case 2:
                    res = R.array.pt_s99_Dates3;
                    break;

                case 3:
                    res = R.array.pt_s99_Dates4;
                    break;

                case 4:
                    res = R.array.pt_s99_Dates5;
                    break;

                case 5:
                    res = R.array.pt_s99_Dates6;
                    break;

                default:
                    return "";
            }
        }
        else if (version == MeetingVersion.normalZH) {
            switch (position) {
                case 0:
                    res = R.array.zh_s99_Dates1;
                    break;

                case 1:
                    res = R.array.zh_s99_Dates2;
                    break;

                case 2:
                    res = R.array.zh_s99_Dates3;
                    break;

                case 3:
                    res = R.array.zh_s99_Dates4;
                    break;

                case 4:
                    res = R.array.zh_s99_Dates5;
                    break;

                case 5:
                    res = R.array.zh_s99_Dates6;
                    break;

                default:
                    return "";
            }
        }
        else if (version == MeetingVersion.normalRO) {
            switch (position) {
                case 0:
                    res = R.array.ro_s99_Dates1;
                    break;

                case 1:
                    res = R.array.ro_s99_Dates2;
                    break;

                case 2:
                    res = R.array.ro_s99_Dates3;
                    break;

                case 3:
                    res = R.array.ro_s99_Dates4;
                    break;

                case 4:
                    res = R.array.ro_s99_Dates5;
                    break;

                case 5:
                    res = R.array.ro_s99_Dates6;
                    break;

                default:
                    return "";
            }
        }
        else if (version == MeetingVersion.normalRU) {
            switch (position) {
                case 0:
                    res = R.array.ru_s99_Dates1;
                    break;

                case 1:
                    res = R.array.ru_s99_Dates2;
                    break;

                case 2:
                    res = R.array.ru_s99_Dates3;
                    break;

                case 3:
                    res = R.array.ru_s99_Dates4;
                    break;

                case 4:
                    res = R.array.ru_s99_Dates5;
                    break;

                case 5:
                    res = R.array.ru_s99_Dates6;
                    break;

                default:
                    return "";
            }
        }
        else {
            // normal, notRecognized and every other version without a branch above share the
            // default arrays.
            switch (position) {
                case 0:
                    res = R.array.s99_Dates1;
                    break;

                case 1:
                    res = R.array.s99_Dates2;
                    break;

                case 2:
                    res = R.array.s99_Dates3;
                    break;

                case 3:
                    res = R.array.s99_Dates4;
                    break;

                case 4:
                    res = R.array.s99_Dates5;
                    break;

                case 5:
                    res = R.array.s99_Dates6;
                    break;

                default:
                    return "";
            }
        }

        // col must be from 1 to the array's length, or the indexing throws
        // ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(res)[col - 1];
    }

    /**
     * True when no probe matched in the constructor; the version never changes after that.
     */
    public boolean isUnrecognized() {
        return version == MeetingVersion.notRecognized;
    }
}
