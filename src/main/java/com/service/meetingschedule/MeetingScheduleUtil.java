/*
 * Gathers static helpers for the meeting-schedule screens. Launchers build an Intent for an editor
 * or detail activity and start it for a result. Lookups open a MeetingScheduleDatabase, run one
 * query, copy the cursor into a Bundle and close everything. Arithmetic helpers pack ids, dates
 * and offsets into int codes. A list-selection result goes to handleListResult, which stores the
 * chosen ids in the shared static pendingListIds; when the result carries parent id -2, those ids
 * wait there until insertWithPendingList or insertWithPendingListByName creates a row and links
 * them. ProfileFlags reads and writes three booleans in the "meeting" preferences.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.widget.AdapterView;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;

/**
 * Holds only static members; each database helper is created and closed inside the method that
 * uses it, so no connection outlives a call.
 */
public class MeetingScheduleUtil {
    public static long groupIdFactor = -10;
    /**
     * Ids returned by a list-selection screen, shared across calls. handleListResult fills it and
     * clears it after a successful link; the two insert helpers link it to a new row and reset it
     * to empty. Empty means nothing is pending.
     */
    public static String pendingListIds = "";
    public static String viewTypeKey = "Option";
    public static int reminderBroadcastRequestCode = -5;
    public static int unsetMarkerCode = -4;
    public static int unsetStatusCode = -3;
    /**
     * Request codes that handleListResult matches to pick which linking call runs for the returned
     * ids.
     */
    public static final int SUBJECT_TALKS_REQUEST_CODE = 1015;
    public static final int CONGREGATION_SPEAKERS_REQUEST_CODE = 1025;

    /**
     * Asks the helper for the student's congregation id, and finally closes the helper whatever
     * happens; an exception is shown in a dialog and turns the result into 0, so callers cannot
     * tell a failed lookup from a stored 0.
     */
    static public long getStudentCongregationId(long studentId, Context context) {
        long idCongregation = 0;
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
        try {
            helper.withDefaultLimit();

            idCongregation = helper.getStudentCongregationId(studentId);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            idCongregation = 0;
        } finally {
            helper.closeHelper();
        }

        return idCongregation;
    }

    /**
     * Starts the assignment editor with the student's id and name as extras; the result returns to
     * the activity's onActivityResult under requestCode.
     */
    public static void openAssignmentForStudent(Activity activity, long idStudent, String studentName, int requestCode) {
        Intent intent = new Intent(activity, AssignmentDetailSave.class);

        intent.putExtra("idStudent", idStudent);
        intent.putExtra("StudentName", studentName);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Delegates with an empty subject, so the editor opens for the group with a blank Title extra.
     */
    public static void openPublicTalkForGroup(Activity activity, final long idGroup, int requestCode) {
        String subject = "";

        openPublicTalkEditorWithGroup(activity, subject, idGroup, requestCode);
    }

    public static void openPublicTalkEditorWithGroup(Activity activity, String subject, final long idGroup, int requestCode) {
        Intent intent = new Intent(activity, PublicTalkDetailSave.class);

        intent.putExtra("idGroup", idGroup);
        intent.putExtra("Title", subject);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Copies all of the bundle's entries into the intent's extras and starts the talk editor.
     */
    public static void openPublicTalkEditor(Activity activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, PublicTalkDetailSave.class);

        intent.putExtras(bundle);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A null bundle, which the load methods below return after a failed query, starts nothing, so
     * the user stays on the current screen.
     */
    public static void openAssignmentEditor(Activity activity, Bundle bundle, int requestCode) {
        if (null != bundle) {
            Intent intent = new Intent(activity, AssignmentDetailSave.class);

            intent.putExtras(bundle);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Same null guard as openAssignmentEditor, targeting the speaker assignment editor.
     */
    public static void openSpeakerAssignmentEditor(Activity activity, Bundle bundle, int requestCode) {
        if (null != bundle) {
            Intent intent = new Intent(activity, SpeakerAssignmentDetailSave.class);

            intent.putExtras(bundle);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Sends idCongregation -1L and no other extras before starting the speaker assignment editor.
     */
    public static void openSpeakerAssignmentNew(Activity activity, boolean forNewCongregation, int requestCode) {
        Intent intent = new Intent(activity, SpeakerAssignmentDetailSave.class);

        intent.putExtra("idCongregation", (-1L));

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Shares its extras with putStudentExtrasAndStart, which adds idStudent and StudentName to the
     * given intent.
     */
    public static void openSpeakerAssignmentForStudent(Activity activity, long idStudent, String studentName, int requestCode) {
        Intent intent = new Intent(activity, SpeakerAssignmentDetailSave.class);

        putStudentExtrasAndStart(activity, idStudent, studentName, requestCode, intent);
    }

    /**
     * Adds the two student extras to a caller-built intent and starts it, so any target activity
     * can reuse the same keys.
     */
    public static void putStudentExtrasAndStart(Activity activity, long idStudent, String studentName, int requestCode, Intent intent) {
        intent.putExtra("idStudent", idStudent);
        intent.putExtra("StudentName", studentName);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Carries idTalk, Number and Title so the speaker assignment editor opens with that talk.
     */
    public static void openSpeakerAssignmentDetail(Activity activity, long idTalk, int number, String title, int requestCode) {
        Intent intent = new Intent(activity, SpeakerAssignmentDetailSave.class);

        intent.putExtra("idTalk", idTalk);
        intent.putExtra("Number", number);
        intent.putExtra("Title", title);

        activity.startActivityForResult(intent, requestCode);
    }

    public static void openSpeakerEditor(Activity activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, SpeakerDetailSave.class);

        intent.putExtras(bundle);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Only ids other than -5L are sent as idCongregation; with -5L the editor gets no such extra
     * at all.
     */
    public static void openSpeakerEditorForCongregation(Activity activity, long existingCongregationId, int requestCode) {
        Intent intent = new Intent(activity, SpeakerDetailSave.class);

        if (-5L != existingCongregationId) {
            intent.putExtra("idCongregation", existingCongregationId);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Counts with countSpecialWeekType for the month; an exception shows a dialog and yields 0,
     * the same value as an empty count.
     */
    public static int queryIntForRecord(DateValue month, Context context) {
        int count = 0;
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
        try {
            helper.withDefaultLimit();

            count = helper.countSpecialWeekType(month);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            count = 0;
        } finally {
            helper.closeHelper();
        }

        return count;
    }

    /**
     * Inserts a congregation row and, when ids are pending from an earlier list selection, links
     * them to the new id. The caller owns the helper and must open and close it; the insert's
     * value, possibly -1, is returned as is.
     */
    public static long insertWithPendingList(String name, int numColumn, MeetingScheduleDatabase helper) {
        long value = helper.insertCongregation(name, numColumn);

        // An empty list has nothing to link, and an insert result of -1 is excluded, which keeps
        // the ids pending.
        if ((0 != pendingListIds.length()) && (-1 != value)) {
            helper.isStudentInCongregation(pendingListIds, value);
            pendingListIds = "";
        }

        return value;
    }

    /**
     * With null data nothing happens. The ListIds extra is passed with the parent id and addingIds
     * to linkFamilyMembers; exceptions are not caught here, but finally closes the helper before
     * they propagate.
     */
    public static void saveListIdsFromIntent(Context context, long idStudentParent, Intent data, boolean addingIds) {
        if (null != data) {
            MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, false);
            try {
                String listIds = data.getExtras().getString("ListIds");

                helper.withDefaultLimit();

                helper.linkFamilyMembers(idStudentParent, listIds, addingIds);
            } finally {
                helper.closeHelper();
            }
        }
    }

    /**
     * Opens the helper with false, like saveListIdsFromIntent and handleListResult, runs
     * resetFamilyOperation for the student, and closes the helper even if that throws.
     */
    public static void deleteRecordById(Context context, final long idStudent) {
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, false);
        try {
            helper.withDefaultLimit();

            helper.resetFamilyOperation(idStudent);
        } finally {
            helper.closeHelper();
        }
    }

    /**
     * Stores the ListIds extra in pendingListIds before anything else, so the ids are kept even
     * when nothing is linked now. IdParent -2 skips the database and leaves the ids pending for
     * the insert helpers; any other parent has them linked at once, chosen by requestCode. data
     * and its extras are read without null checks, so callers must pass a result intent carrying
     * both.
     */
    public static void handleListResult(int requestCode, int resultCode, Intent data, Activity activity) {
        boolean ok = true;
        pendingListIds = data.getExtras().getString("ListIds");
        long parentId = data.getExtras().getLong("IdParent");

        if (parentId != -2L) {
            MeetingScheduleDatabase helper = new MeetingScheduleDatabase(activity, false);
            try {
                helper.withDefaultLimit();


                // Request codes other than 1015 and 1025 leave ok true, so the toast is
                // shown and the pending list is cleared without a database call.
                switch (requestCode) {
                    case SUBJECT_TALKS_REQUEST_CODE:
                        ok = helper.existsPublicTalkNumber(pendingListIds, parentId);
                        break;
                    case CONGREGATION_SPEAKERS_REQUEST_CODE:
                        ok = helper.isStudentInCongregation(pendingListIds, parentId);
                        break;
                    default:
                        break;
                }

            } catch (Exception ex) {
                // A failure is reported and forces ok to false, so the toast is skipped and
                // pendingListIds keeps the ids.
                ok = false;
                ShareHelper.reportActivityException(ex, activity);
            } finally {
                helper.closeHelper();
            }

            // The message is shown unless the database call reported false or threw
            if (ok) {
                ShareHelper.showShortToast(activity, R.string.com_Success);
                pendingListIds = "";
            }
        }
    }

    /**
     * Mirrors insertWithPendingList for talk subjects: inserts the subject, then links pending ids
     * to the new row unless the list is empty or the insert returned -1. The caller opens and
     * closes the helper.
     */
    public static long insertWithPendingListByName(String subject, MeetingScheduleDatabase helper) {
        long value = helper.insertPublicTalkSubject(subject);

        if ((0 != pendingListIds.length()) && (-1 != value)) {
            helper.existsPublicTalkNumber(pendingListIds, value);
            pendingListIds = "";
        }

        return value;
    }

    /**
     * Starts the assignment editor with no extras, so it opens empty.
     */
    public static void openNewAssignment(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AssignmentDetailSave.class);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A null bundle starts nothing; otherwise all its entries go to the special events editor.
     */
    public static void openSpecialEventEditor(Activity activity, Bundle bundle, int requestCode) {
        if (null != bundle) {
            Intent intent = new Intent(activity, SpecialEventsDetailSave.class);

            intent.putExtras(bundle);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Opens the student editor with marker 0 and no additional role.
     */
    public static void openStudentEditor(Activity activity, int requestCode) {
        openStudentEditorWithStatus(activity, 0, requestCode);
    }

    public static void openStudentEditorWithStatus(Activity activity, int marker, int requestCode) {
        MeetingScheduleUtil.openStudentEditorWithRole(activity, marker, null, requestCode);
    }

    /**
     * Marker 5 is split into two extras: Status becomes PIONEER_AUXILIARY (2) and Pioneer becomes
     * PIONEER_REG (1). Any other marker goes into Status unchanged; marker 3, for example, gives
     * Status 3 and no Pioneer extra.
     */
    public static void openStudentEditorWithRole(Activity activity, int marker, String additionalRole, int requestCode) {
        final int PIONEER_REG = 1;
        final int PIONEER_AUXILIARY = 2;
        Intent intent = new Intent(activity, StudentDetailSaveActivity.class);

        if (marker == 5) {
            intent.putExtra("Status", PIONEER_AUXILIARY);
            intent.putExtra("Pioneer", PIONEER_REG);
        } else {
            intent.putExtra("Status", marker);
        }

        // A non-empty additionalRole is used as an extra key, not a value, and its value is
        // PIONEER_REG (1); null or empty adds nothing.
        if (!StringUtils.isEmpty(additionalRole)) {
            intent.putExtra(additionalRole, PIONEER_REG);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    public static void openStudentEditorWithBundle(Activity activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, StudentDetailSaveActivity.class);

        intent.putExtras(bundle);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Sends the talk id under _id, whereas openSpeakerAssignmentDetail sends it under idTalk.
     */
    public static void openPublicTalkDetail(Activity activity, long idTalk, int number, String title, int requestCode) {
        Intent intent = new Intent(activity, PublicTalkDetailActivity.class);

        intent.putExtra("_id", idTalk);
        intent.putExtra("Number", number);
        intent.putExtra("Title", title);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The speaker id goes under _id and markerStatus travels under the Favorite key.
     */
    public static void openSpeakerDetail(Activity activity, long speakerId, String fullName, int markerStatus, int requestCode) {
        Intent intent = new Intent(activity, SpeakerDetailActivity.class);

        intent.putExtra("_id", speakerId);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Favorite", markerStatus);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same keys as openSpeakerDetail, targeting the student detail screen.
     */
    public static void openStudentDetail(Activity activity, long studentId, String fullName, int markerStatus, int requestCode) {
        Intent intent = new Intent(activity, StudentDetailActivity.class);

        intent.putExtra("_id", studentId);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Favorite", markerStatus);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the student list in multi-selection mode with request code 184 fixed in code, so its
     * result always arrives under 184. KEY_FILTER_PARENT is always false here, and editingMode is
     * passed through.
     */
    public static void openStudentListForSelection(Activity activity, long idStudent, String fullName, boolean editingMode) {
        Intent intent = new Intent(activity, StudentListActivity.class);

        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("idStudent", idStudent);
        intent.putExtra("FullName", fullName);
        intent.putExtra(StudentListFragment.KEY_FILTER_PARENT, false);
        intent.putExtra(StudentListFragment.KEY_EDITING_MODE, editingMode);

        activity.startActivityForResult(intent, 184);
    }

    /**
     * Returns the String that AppUtils.showNotification gives for these arguments. The three title
     * helpers differ only in key, string, icon and the last number (-5, -7, -6).
     */
    public static String getMeetingsTitle(Context context) {
        return AppUtils.showNotification(context,
                "meetings", R.string.loc_app_name, R.drawable.ic_library_white_24dp, -5);
    }

    public static String getOutlinesTitle(Context context) {
        return AppUtils.showNotification(context,
                "Outlines", R.string.loc_outline, R.drawable.ic_note_text_outline_white_24px, -7);
    }

    public static String getS89Title(Context context) {
        return AppUtils.showNotification(context,
                "S89", R.string.loc_Assignment_plural, R.drawable.ic_file_document_box_outline_white, -6);
    }

    /**
     * The cast requires menuInfo to come from an AdapterView context menu, since any other type
     * throws ClassCastException. The long-pressed row's id selects the record.
     */
    public static Bundle loadBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long id = info.id;

        return loadBundleForId(id, context);
    }

    /**
     * Queries getAssignmentDetails and converts the cursor with AppUtils.readBundle; any exception
     * shows a dialog and yields null. finally closes the cursor, if one was returned, before
     * closing the helper, so both are released on success and on failure.
     */
    public static Bundle loadBundleForId(long id, Context context) {
        Bundle bundle = null;
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withDefaultLimit();

            cursor = helper.getAssignmentDetails(id);

            bundle = AppUtils.readBundle(cursor);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            bundle = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            helper.closeHelper();
        }

        return bundle;
    }

    /**
     * Same open, query, readBundle and close sequence as loadBundleForId, using
     * queryStudentWithCongregation; null on any exception.
     */
    public static Bundle loadSpeakerBundle(long idSpeaker, Context context) {
        Bundle bundle = null;
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withDefaultLimit();

            cursor = helper.queryStudentWithCongregation(idSpeaker);

            bundle = AppUtils.readBundle(cursor);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            bundle = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            helper.closeHelper();
        }

        return bundle;
    }

    /**
     * Same sequence using getTalkWithSubject; null on any exception.
     */
    public static Bundle loadTalkBundle(long idTalk, Context context) {
        Bundle bundle = null;
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withDefaultLimit();

            cursor = helper.getTalkWithSubject(idTalk);

            bundle = AppUtils.readBundle(cursor);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            bundle = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            helper.closeHelper();
        }

        return bundle;
    }

    /**
     * Needs an AdapterView context menu, like loadBundleFromMenu, and loads the talk for the
     * pressed row.
     */
    public static Bundle loadTalkBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long id = info.id;

        return loadTalkBundle(id, context);
    }

    /**
     * Loads the speaker bundle for the pressed row's id.
     */
    public static Bundle loadSpeakerBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long id = info.id;

        return loadSpeakerBundle(id, context);
    }

    /**
     * Loads the bundle from loadGroupBundle for the pressed row's id.
     */
    public static Bundle loadGroupBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long id = info.id;

        return loadGroupBundle(id, context);
    }

    /**
     * Same sequence using queryAssignmentById; null on any exception.
     */
    public static Bundle loadGroupBundle(long id, Context context) {
        Bundle bundle = null;
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withDefaultLimit();

            cursor = helper.queryAssignmentById(id);

            bundle = AppUtils.readBundle(cursor);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            bundle = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            helper.closeHelper();
        }

        return bundle;
    }

    /**
     * Same sequence using queryCongregation; null on any exception.
     */
    public static Bundle loadMeetingBundle(long id, Context context) {
        Bundle bundle = null;
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withDefaultLimit();

            cursor = helper.queryCongregation(id);

            bundle = AppUtils.readBundle(cursor);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            bundle = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            helper.closeHelper();
        }

        return bundle;
    }

    /**
     * Same sequence using getStudent; null on any exception.
     */
    public static Bundle loadStudentBundle(long id, Context context) {
        Bundle bundle = null;
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withDefaultLimit();

            cursor = helper.getStudent(id);

            bundle = AppUtils.readBundle(cursor);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            bundle = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            helper.closeHelper();
        }

        return bundle;
    }

    /**
     * Loads the student bundle for the pressed row's id; a null result passes through.
     */
    public static Bundle loadStudentBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long id = info.id;
        Bundle bundle = loadStudentBundle(id, context);

        return bundle;
    }

    /**
     * Passes both month and id to queryUnassignedWeekExcluding; null on any exception.
     */
    public static Bundle loadBundleByTypeAndId(DateValue month, long id, Context context) {
        Bundle bundle = null;
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withDefaultLimit();

            cursor = helper.queryUnassignedWeekExcluding(month, id);

            bundle = AppUtils.readBundle(cursor);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            bundle = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            helper.closeHelper();
        }

        return bundle;
    }

    /**
     * Queries special weeks for the month; null on any exception.
     */
    public static Bundle loadBundleByRecord(DateValue month, Context context) {
        Bundle bundle = null;
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
        Cursor cursor = null;

        try {
            helper.withDefaultLimit();

            cursor = helper.querySpecialWeeksByWeek(month);

            bundle = AppUtils.readBundle(cursor);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            bundle = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            helper.closeHelper();
        }

        return bundle;
    }

    /**
     * Same sequence using getSpecialWeekCursor; null on any exception.
     */
    public static Bundle loadCongregationBundle(long id, Context context) {
        Bundle bundle = null;
        MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withDefaultLimit();

            cursor = helper.getSpecialWeekCursor(id);

            bundle = AppUtils.readBundle(cursor);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            bundle = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            helper.closeHelper();
        }

        return bundle;
    }

    /**
     * Loads the bundle from loadCongregationBundle for the pressed row's id.
     */
    public static Bundle loadCongregationBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long id = info.id;
        Bundle bundle = loadCongregationBundle(id, context);

        return bundle;
    }

    /**
     * Multiplies seconds by 1000 in long arithmetic, then adds offset after narrowing: seconds 3
     * and offset 7 give 3000 + 7 = 3007.
     */
    public static int encodeSecondsOffset(long seconds, int offset) {
        long value = seconds * 1000;
        int result = addIdToOffset(value, offset);

        return result;
    }

    /**
     * Id 42 gives 500042. reminderContentRequestCode uses base 800000, so the same id yields
     * 800042; the two ranges stay apart while ids are below 300000.
     */
    public static int reminderNotificationId(long id) {
        int base = 500000;
        return addIdToOffset(id, base);
    }

    public static int reminderContentRequestCode(long id) {
        int base = 800000;
        return addIdToOffset(id, base);
    }

    /**
     * The cast keeps only the low 32 bits of id before the add, and the int sum wraps on overflow.
     * Each encoder in this class except the export ids funnels through here.
     */
    private static int addIdToOffset(long id, int offset) {
        int value = offset + (int) id;

        return value;
    }

    /**
     * The four export ids share AppUtils.getDateNotificationId and differ only by base: 100000
     * midweek, 110000 calendar, 120000 symposium, 130000 talk table.
     */
    public static int calendarExportNotificationId(DateValue date, int offset) {
        int base = 110000;

        return AppUtils.getDateNotificationId(base, date, offset);
    }

    public static int symposiumExportNotificationId(DateValue date, int offset) {
        int base = 120000;

        return AppUtils.getDateNotificationId(base, date, offset);
    }

    public static int talkTableExportNotificationId(DateValue date, int offset) {
        int base = 130000;

        return AppUtils.getDateNotificationId(base, date, offset);
    }

    public static int midweekExportNotificationId(DateValue date, int offset) {
        int base = 100000;

        return AppUtils.getDateNotificationId(base, date, offset);
    }

    /**
     * Index 2 and offset 5 give 2 * 200 + 5000 = 5400, then 5405; indexes one apart stay 200
     * apart.
     */
    public static int encodeIndexedOffset(int index, int offset) {
        int base = 5000;
        int value = index * 200 + base;

        return addIdToOffset(value, offset);
    }

    /**
     * Year times 248 plus the month: a year value of 10 and month 3 give 2480 + 3 = 2483.
     */
    public static int encodeMonthDayOffset(DateValue month) {
        int value = month.year * 248;
        return addIdToOffset(value, month.month);
    }

    /**
     * Year times 100 plus offset: a year value of 10 and offset 4 give 1004, and an offset of 100
     * or more reaches the next year's range.
     */
    public static int encodeMonthOffset(DateValue month, int offset) {
        int value = month.year * 100;
        return addIdToOffset(value, offset);
    }

    /**
     * monthCode times 2000, plus 1234 plus the year: monthCode 3 with a year value of 10 gives
     * 6000 + 1244 = 7244.
     */
    public static int encodeMonthCode(long monthCode, DateValue month) {
        int base = 1234;
        long value = monthCode * 2000;
        return addIdToOffset(value, base + month.year);
    }

    /**
     * Sums the comma-separated ids as parsed by AppUtils.parseInt and subtracts the sum from
     * offset before encodeMonthOffset. Ids "3,4" and offset 10 give 10 - 7 = 3, so a year value of
     * 10 yields 1003; id sets with equal sums give equal codes.
     */
    public static int encodeExcludingIds(DateValue month, int offset, String ids) {
        String[] listIds = ids.split(",");
        int idsValue = 0;
        for (String str : listIds) {
            idsValue += AppUtils.parseInt(str);
        }

        int finalOffset = offset - idsValue;
        return encodeMonthOffset(month, finalOffset);
    }

    /**
     * Computes (rowRange + 1) times 4000, plus columnRange, which is first scaled by 100 when
     * bothLimits is false. Row 2 and column 5 give 12005 with bothLimits true and 12000 + 500 =
     * 12500 with it false.
     */
    public static int encodeRangeCode(long rowRange, long columnRange, boolean bothLimits) {
        int base = 4000;
        long value = (rowRange + 1) * base;

        if (!bothLimits) {
            columnRange *= 100;
        }

        return addIdToOffset(value, (int) columnRange);
    }

    /**
     * Id -2 returns the month's year instead; any other id is narrowed to int.
     */
    public static int resolveIdOrDefault(long id, DateValue month) {
        if (id == -2) {
            return month.year;
        }

        return (int) id;
    }

    /**
     * 75 becomes "75%".
     */
    public static String formatPercent(int value) {
        return String.valueOf(value).concat("%");
    }

    /**
     * Builds a DateValue from the named date column of the cursor, which must not be null, and
     * formats it as an age.
     */
    public static String formatAgeFromCursor(Context context, int marker, Cursor notNullCursor, String dateColumn) {
        String result = formatAgeText(context, marker, new DateValue(notNullCursor, dateColumn));

        return result;
    }

    /**
     * Returns null for an unset date. Otherwise it computes whole years and remaining months from
     * day to today and picks the months plural under one year, the years plural otherwise. The
     * text and marker then go to StringUtils.joinSuffixedResources.
     */
    public static String formatAgeText(Context context, int marker, DateValue day) {
        if (!day.isUnset()) {
            DateValue currentDay = DateUtil.now();
            int years = currentDay.year - day.year;
            int months = currentDay.month - day.month;

            // A birthday not yet reached this year removes one year and adds 12 months. Birth
            // month 5 day 20 and today month 3 day 10, four years later, give years 3 and months
            // -2 + 12 = 10.
            if (currentDay.month < day.month || (currentDay.month == day.month && currentDay.day < day.day)) {
                years--;
                months += 12;
            }

            // A day of the month not yet reached removes one more month, which finishes that
            // example at 3 years 9 months; in the birth month itself the added 12 becomes 11.
            if (currentDay.day < day.day) {
                months--;
            }

            String result = "";
            String ageValue;
            // Under one year the month count both picks the plural form and fills it.
            if (years == 0) {
                ageValue = context.getResources().getQuantityString(R.plurals.plurals_ageMonth, months, months);
            } else {
                // Otherwise years picks the plural form while the fractional value fills it: 3 + 9
                // / 12 = 3.75.
                float ageValueNumber = years + (float) months / 12;
                ageValue = context.getResources().getQuantityString(R.plurals.plurals_ageYear, years, ageValueNumber);
            }

            result = StringUtils.joinSuffixedResources(context, marker, ageValue);

            return result;
        } else {
            return null;
        }
    }

    /**
     * Three profile switches mirrored from the "meeting" preferences under PROFILE_CBE,
     * PROFILE_PTC and PROFILE_LMMO. The fields are public, so callers change them and then call
     * saveProfileFlags.
     */
    static public class ProfileFlags {
        public boolean cbeProfile;
        public boolean ptcProfile;
        public boolean lmmoProfile;

        /**
         * Reads the "meeting" preferences with false as the default, so missing keys read as
         * false.
         */
        public ProfileFlags(Context context) {
            this(context.getSharedPreferences("meeting", Context.MODE_PRIVATE), false);
        }

        /**
         * defaultValues is used for each key that is absent.
         */
        public ProfileFlags(SharedPreferences preferences, boolean defaultValues) {
            cbeProfile = preferences.getBoolean("PROFILE_CBE", defaultValues);
            ptcProfile = preferences.getBoolean("PROFILE_PTC", defaultValues);
            lmmoProfile = preferences.getBoolean("PROFILE_LMMO", defaultValues);
        }

        /**
         * True when at least one of the three flags is set.
         */
        public boolean isAnyProfileSet() {
            return cbeProfile || ptcProfile || lmmoProfile;
        }

        /**
         * Writes all three flags in one editor with commit, which writes synchronously and returns
         * whether it succeeded; that result is returned unchanged.
         */
        public boolean saveProfileFlags(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("meeting", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();

            sharedPreferencesEditor.putBoolean("PROFILE_CBE", cbeProfile);
            sharedPreferencesEditor.putBoolean("PROFILE_PTC", ptcProfile);
            sharedPreferencesEditor.putBoolean("PROFILE_LMMO", lmmoProfile);

            boolean applied = sharedPreferencesEditor.commit();

            return applied;
        }
    }
}
