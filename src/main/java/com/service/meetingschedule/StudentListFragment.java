/*
 * Shows a list of people from the meeting schedule database and can export the same rows to a file
 * or share target. Setup goes through initArguments, or through initFamily and initAssignment,
 * which call it. After that, onListReady writes an optional header, builds an adapter with
 * createAdapter and starts StudentCursorLoader, which runs one of several queries on a background
 * thread from the state bundle. The adapter builders pick a row layout and a column-to-view
 * mapping from the sort code, the item type and the others flag, and their view binders turn role
 * flags, frequencies, dates and assignment columns into display text. The fields sortMenu,
 * sortASC, itemType, groupId, familyId, others and assignmentBundle drive the adapter choice, the
 * sort string from buildQueryString, the loader query and the export, so applySort compares old
 * and new values before overwriting them.
 */
package com.service.meetingschedule;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.BaseActivity;
import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.actionbar.CursorAdapterBase;
import com.service.common.actionbar.CursorListAdapter;
import com.service.common.actionbar.ImageLoader;
import com.service.common.actionbar.SectionCursorAdapter;
import com.service.common.actionbar.DatabaseAdapter.SortOrder;
import com.service.common.file.FileUtils;

import java.util.ArrayList;
import java.util.List;

import app.data.CellVisitor;
import app.data.ColumnSet;
import app.data.XlsxWorkbook.Sheet;
import app.share.ShareHelper;
import app.share.StringUtils;

/**
 * Several members used here (context, groupId, indexValue, searchQuery, multiSelection,
 * fastScroll, bindAdapter, startLoader, createStateBundle) are not declared in this class and come
 * from CursorListFragment; this class adds the student-specific sort, filter and mode fields
 * below.
 */
public class StudentListFragment extends CursorListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * These keys are shared by saveExtraState, restoreExtraState and StudentCursorLoader; a loader
     * built from a bundle that lacks one of them reads the Bundle default of false or 0.
     */
    public static String KEY_FILTER_PARENT = "FilerParent";
    public static String KEY_EDITING_MODE = "EditingMode";
    public static String KEY_OTHERS = "Others";
    private static String KEY_ITEM = "Item";
    /**
     * The current list adapter. It is replaced rather than reconfigured whenever the layout or the
     * section index must change, because its columns, views and layout are fixed when it is built.
     */
    private CursorAdapterBase adapter;
    /**
     * One contact-photo loader shared by every adapter this fragment builds; its cache is cleared
     * in onStop and before each adapter rebuild in refreshAdapter.
     */
    private ImageLoader adapterHelper;
    /**
     * The sort menu code, which buildQueryString maps to sort terms: 12 last name, 13 Birth, 21
     * Bapt, 22 frequency, 5 and 6 assignment times, 7 TimeLast, 23 no term of its own, and 11 or
     * any unlisted code first name.
     */
    private int sortMenu;
    private boolean sortASC;
    /**
     * A value of 20 selects the assignment layout with previous, next and recent assignment
     * columns; every other value uses the ordinary student rows.
     */
    private int itemType;
    /**
     * When non-zero, the loader and the export use queryAvailableStudents for this id instead of
     * the group queries.
     */
    private long familyId = 0;
    private String filterValue;
    /**
     * filterParent picks the three-dot row layout and suppresses the family header. editingMode is
     * only stored and passed to the family query. others switches rows to the role summary, or to
     * buildOthersAdapter when an assignment bundle is present, and switches the loader to
     * queryStudents.
     */
    private boolean filterParent, editingMode, others = false;
    /**
     * Holds the assignment being filled, with its date, type code, assistant flag and student;
     * null outside assignment mode. It is saved whole under the Assignment key and passed on to
     * the queries.
     */
    private Bundle assignmentBundle;

    /**
     * True only when a bundle exists and its AssignmentAssistant entry is true; a missing key
     * reads as false.
     */
    private boolean isAssistantAssignment() {
        return assignmentBundle != null && assignmentBundle.getBoolean("AssignmentAssistant");

    }

    /**
     * Frequency is a percentage. A value of 0 gives the unavailable label, and 100 gives an empty
     * string, so a full frequency adds nothing to a row. Any other value, for example 50, is
     * formatted by MeetingScheduleUtil.formatPercent.
     */
    public static String frequencyText(Context context, int frequency) {
        switch (frequency) {
            case 0:
                return context.getString(R.string.label_unavailable);
            case 100:
                return "";
            default:
                return MeetingScheduleUtil.formatPercent(frequency);
        }
    }

    /**
     * Gives the column used as the section index for SectionCursorAdapter: FullName for code 11,
     * LastName for code 12 and null for every other sort.
     */
    private String sortFieldName() {
        switch (sortMenu) {
            case 11:
                return "FullName";
            case 12:
                return "LastName";
        }
        return null;
    }

    /**
     * Codes 13 and 21 are the Birth and Bapt sorts in buildQueryString. They need the date row
     * layout, so applySort builds a new adapter when a change crosses this test.
     */
    private static boolean isDateSort(int sortMenu) {
        return (sortMenu == 13) || (sortMenu == 21);
    }

    /**
     * Keeps indexValue tied to sortMenu; setting sortMenu directly instead of through this method
     * would leave the old section index in place.
     */
    private void setSortState(int sortMenu, boolean ascending, int itemType) {
        this.itemType = itemType;
        this.sortMenu = sortMenu;
        sortASC = ascending;
        indexValue = sortFieldName();
    }

    /**
     * Appends one role to a comma-led list, but only when enabled is 1. The frequency note is HTML
     * text: 0 adds the unavailable label in a red font, 100 adds nothing, and any other value adds
     * the percentage in parentheses. Callers must render the result with Html.fromHtml and strip
     * the leading comma.
     */
    private static void appendRoleText(Context context, StringBuilder sb, int enabled, int frequency, int resId) {
        if (enabled == 1) {
            sb.append(", ");
            sb.append(context.getString(resId));
            if (frequency == 0) {
                sb.append(" (");
                sb.append("<font color=\"#C0392B\">");
                sb.append(context.getString(R.string.label_unavailable));
                sb.append("</font>");
                sb.append(")");
            } else if (frequency == 100) {
                // 100: nothing appended
            } else {
                sb.append(" (");
                sb.append(MeetingScheduleUtil.formatPercent(frequency));
                sb.append(")");
            }
        }
    }


    /**
     * True only when the flag is set and the group id is -2. Every caller in this class passes the
     * others flag here, not the editingMode field; this case gets the header-row list and the
     * header-counting cursor.
     */
    public static boolean isOthersGroup(boolean editingMode, long groupId) {
        return editingMode && (groupId == -2);
    }

    /**
     * Callers pass a label string resource as the int argument and Birth or Bapt as the key, and
     * both go to MeetingScheduleUtil.formatAgeFromCursor. An empty result hides the view and
     * clears its text so a reused row shows nothing stale. It always returns true, so
     * SimpleCursorAdapter skips its default binding.
     */
    private static Boolean bindDateCell(Context context, View view, Cursor cursor, int column, String baseKey) {
        TextView txt = (TextView) view;
        String dateText = MeetingScheduleUtil.formatAgeFromCursor(context, column, cursor, baseKey);
        if (StringUtils.isEmpty(dateText)) {
            txt.setVisibility(View.GONE);
            dateText = null;
        } else {
            txt.setVisibility(View.VISIBLE);
        }
        txt.setText(dateText);
        return true;
    }

    /**
     * Handles only the ChairmanLAMM column, which in role mode is the anchor mapped to
     * txtAssignment. It reads ten role flags and their ten frequencies from the same row and
     * writes one summary into that view. It returns false for every other column so the default
     * binding fills them.
     */
    private static boolean bindRoleCell(Context context, View view, Cursor cursor, int column) {
        if (column == cursor.getColumnIndex("ChairmanLAMM")) {
            TextView roleText = (TextView) view;
            int chairmanLamm = cursor.getInt(column);
            int chairmanLammFrequency = cursor.getInt(cursor.getColumnIndex("ChairmanLAMMFrequency"));

            int prayers = cursor.getInt(cursor.getColumnIndex("Prayers"));
            int prayersFrequency = cursor.getInt(cursor.getColumnIndex("PrayersFrequency"));

            int treasures = cursor.getInt(cursor.getColumnIndex("Treasures"));
            int treasuresFrequency = cursor.getInt(cursor.getColumnIndex("TreasuresFrequency"));

            int gems = cursor.getInt(cursor.getColumnIndex("Gems"));
            int gemsFrequency = cursor.getInt(cursor.getColumnIndex("GemsFrequency"));

            int counselor = cursor.getInt(cursor.getColumnIndex("Counselor"));
            int counselorFrequency = cursor.getInt(cursor.getColumnIndex("CounselorFrequency"));

            int living = cursor.getInt(cursor.getColumnIndex("Living"));
            int livingFrequency = cursor.getInt(cursor.getColumnIndex("LivingFrequency"));

            int congregationBS = cursor.getInt(cursor.getColumnIndex("CongregationBS"));
            int congregationBSFrequency = cursor.getInt(cursor.getColumnIndex("CongregationBSFrequency"));

            int readerBS = cursor.getInt(cursor.getColumnIndex("ReaderBS"));
            int readerBSFrequency = cursor.getInt(cursor.getColumnIndex("ReaderBSFrequency"));

            int chairman = cursor.getInt(cursor.getColumnIndex("Chairman"));
            int chairmanFrequency = cursor.getInt(cursor.getColumnIndex("ChairmanFrequency"));

            int readerW = cursor.getInt(cursor.getColumnIndex("ReaderW"));
            int readerWFrequency = cursor.getInt(cursor.getColumnIndex("ReaderWFrequency"));

            // All ten roles enabled and all at frequency 100 collapse to a single all label; one
            // reduced frequency is enough to fall through, so the percentages stay visible.
            if ((chairmanLamm == 1 && prayers == 1 && treasures == 1 && gems == 1 && counselor == 1 && living == 1 && congregationBS == 1 && readerBS == 1 && chairman == 1 && readerW == 1) && (
                    (chairmanLammFrequency == 100) && (prayersFrequency == 100) && (treasuresFrequency == 100) && (gemsFrequency == 100) && (counselorFrequency == 100) && (livingFrequency == 100) && (congregationBSFrequency == 100) && (readerBSFrequency == 100) && (chairmanFrequency == 100) && (readerWFrequency == 100))) {
                roleText.setText(R.string.label_all);
            } else if ((chairmanLamm == 0 && prayers == 0 && treasures == 0 && gems == 0 && counselor == 0 && living == 0 && congregationBS == 0 && readerBS == 0 && chairman == 0 && readerW == 0)) {
                roleText.setText(R.string.label_none);
            } else {
                // The mixed case builds two sections separately, the eight roles under
                // section_christian and the two under section_watchtower, and joins them with a
                // line break.
                int christianRoleCount = chairmanLamm + prayers + treasures + gems + counselor + living + congregationBS + readerBS;
                // This test includes the frequency of a disabled role, so the all-except shortcut
                // also needs the missing role's frequency to be 100.
                boolean christianAllFull = (chairmanLammFrequency == 100) && (prayersFrequency == 100) && (treasuresFrequency == 100) && (gemsFrequency == 100) && (counselorFrequency == 100) && (livingFrequency == 100) && (congregationBSFrequency == 100) && (readerBSFrequency == 100);
                StringBuilder christianText = new StringBuilder();

                // Example: prayers 0, the other seven 1, and all eight frequencies 100 give count
                // 7 and all full, so the text becomes a space, the all-except label, a space and
                // the prayers label. The else-if chain names the first role that is 0, which is
                // the only one when the count is 7.
                if (christianRoleCount == 8 && christianAllFull) {
                    christianText.append(" ");
                    christianText.append(context.getString(R.string.label_all));
                } else if (christianRoleCount == 7 && christianAllFull) {
                    christianText.append(" ");
                    christianText.append(context.getString(R.string.label_all_except));

                    if (prayers == 0) {
                        christianText.append(" ");
                        christianText.append(context.getString(R.string.role_prayers));
                    } else if (chairmanLamm == 0) {
                        christianText.append(" ");
                        christianText.append(context.getString(R.string.role_chairman_lamm));
                    } else if (treasures == 0) {
                        christianText.append(" ");
                        christianText.append(context.getString(R.string.role_treasures));
                    } else if (gems == 0) {
                        christianText.append(" ");
                        christianText.append(context.getString(R.string.role_gems));
                    } else if (counselor == 0) {
                        christianText.append(" ");
                        christianText.append(context.getString(R.string.role_counselor));
                    } else if (living == 0) {
                        christianText.append(" ");
                        christianText.append(context.getString(R.string.role_living));
                    } else if (congregationBS == 0) {
                        christianText.append(" ");
                        christianText.append(context.getString(R.string.role_congregation_bs));
                    } else if (readerBS == 0) {
                        christianText.append(" ");
                        christianText.append(context.getString(R.string.role_reader_bs));
                    }

                } else {
                    // Otherwise each enabled role is listed in this fixed order, and every call
                    // adds a leading comma and space.
                    appendRoleText(context, christianText, prayers, prayersFrequency, R.string.role_prayers);
                    appendRoleText(context, christianText, chairmanLamm, chairmanLammFrequency, R.string.role_chairman_lamm);
                    appendRoleText(context, christianText, treasures, treasuresFrequency, R.string.role_treasures);
                    appendRoleText(context, christianText, gems, gemsFrequency, R.string.role_gems);
                    appendRoleText(context, christianText, counselor, counselorFrequency, R.string.role_counselor);
                    appendRoleText(context, christianText, living, livingFrequency, R.string.role_living);
                    appendRoleText(context, christianText, congregationBS, congregationBSFrequency, R.string.role_congregation_bs);
                    appendRoleText(context, christianText, readerBS, readerBSFrequency, R.string.role_reader_bs);
                    // This removes only the first comma, so the remaining space separates the list
                    // from the heading inserted below. On an empty builder, delete clamps its end
                    // to the length and does nothing.
                    christianText.delete(0, 1);
                }
                // Only a section with text gets its grey bullet heading, so a row with no roles
                // under section_christian shows just the other section.
                if (christianText.length() > 0) {
                    christianText.insert(0, "<font color=\"#404040\">\u2022 ".concat(StringUtils.appendSuffix(context, R.string.section_christian)).concat("</font>"));
                }


                StringBuilder watchtowerText = new StringBuilder();
                // Both roles enabled at 100 collapse to the all label. Example: chairman 1 at 50
                // and readerW 0 give a comma, the chairman label and the percentage in
                // parentheses, which after delete(0, 1) starts with the space that follows the
                // heading.
                if (chairman == 1 && readerW == 1 && readerWFrequency == 100 && chairmanFrequency == 100) {
                    watchtowerText.append(" ");
                    watchtowerText.append(context.getString(R.string.label_all));
                } else {
                    appendRoleText(context, watchtowerText, chairman, chairmanFrequency, R.string.role_chairman);
                    appendRoleText(context, watchtowerText, readerW, readerWFrequency, R.string.role_reader_watchtower);
                    watchtowerText.delete(0, 1);
                }



                if (watchtowerText.length() > 0) {
                    watchtowerText.insert(0, "<font color=\"#404040\">\u2022 ".concat(StringUtils.appendSuffix(context, R.string.section_watchtower)).concat("</font>"));
                }
                // Html.fromHtml renders the colour font tags that appendRoleText and the headings
                // add, and the two sections are separated by a line break element.
                roleText.setText(Html.fromHtml(StringUtils.joinNonEmpty(christianText.toString(), "<br></br>", watchtowerText.toString())));
            }

            return true;
        }

        return false;
    }

    /**
     * Binds one of the AssignmentPrev, AssignmentNext or AssignmentRecent columns, and hides the
     * view when the value is null. The base key selects the sibling columns. For example, Next
     * reads HallNext and AssistantNext, and DateValue is built from the cursor with the same key.
     */
    private static Boolean bindAssistantCell(final Context context, View view, Cursor cursor, int column, String baseKey) {
        if (cursor.isNull(column)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);

            DateValue dateValue = new DateValue(cursor, baseKey);
            int hall = cursor.getInt(cursor.getColumnIndex("Hall".concat(baseKey)));
            String result;
            // An assistant part shows only the assistant label. Otherwise hall 0 uses the full
            // assignment label, which also receives the date value, and any other hall uses the
            // short label.
            if (cursor.getInt(cursor.getColumnIndex("Assistant".concat(baseKey))) == 1)
                result = context.getString(R.string.role_assistant);
            else if (hall == 0)
                result = AssignmentFragment.getAssignmentLabel(context, cursor, column, dateValue, baseKey);
            else
                result = AssignmentFragment.getAssignmentLabelShort(context, cursor, column, baseKey);

            // The formatted date is joined after the label, then halls 1 and 2 add their hour
            // label in parentheses; other hall values add nothing. Example: HallNext 2 and
            // AssistantNext 0 give the short label, the date and the hour-two label.
            result = StringUtils.joinSuffixed(context, result, dateValue.getFormattedDate(context));

            if (hall == 1)
                result = result.concat(" (").concat(context.getString(R.string.label_hour1)).concat(")");
            else if (hall == 2)
                result = result.concat(" (").concat(context.getString(R.string.label_hour2)).concat(")");
            ((TextView) view).setText(result);
        }


        // It returns true in the hidden case too, so the default binding never writes the raw
        // column value.
        return true;
    }


    /**
     * Binds the two non-role columns. Frequency shows a percentage, and Assistant, the anchor on
     * txtAssignment, shows a summary of the student parts. It returns false for any other column.
     */
    private static boolean bindFrequencyCell(Context context, View viewAt, Cursor cursor, int column) {
        if (column == cursor.getColumnIndex("Frequency")) {
            int frequency = cursor.getInt(column);
            final TextView txtFrequency = (TextView) viewAt;
            // A value of 100 hides the view and clears its text so a reused row does not keep an
            // old value; 0 shows the unavailable label and other values the percentage.
            if (frequency == 100) {
                txtFrequency.setVisibility(View.GONE);
                txtFrequency.setText("");
            } else {
                txtFrequency.setVisibility(View.VISIBLE);
                if (frequency == 0)
                    txtFrequency.setText(R.string.label_unavailable);
                else
                    txtFrequency.setText(MeetingScheduleUtil.formatPercent(frequency));
            }
            return true;
        } else if (column == cursor.getColumnIndex("Assistant")) {
            final TextView txtRole = (TextView) viewAt;
            int assistant = cursor.getInt(column);
            int initialCall = cursor.getInt(cursor.getColumnIndex("InitialCall"));
            int returnVisits = cursor.getInt(cursor.getColumnIndex("ReturnVisits"));
            int bibleStudy = cursor.getInt(cursor.getColumnIndex("BibleStudy"));
            // SexMF 1 adds BibleReading and Talk, which gives six parts for men and four
            // otherwise; the sums below are counted against those totals.
            boolean isMan = cursor.getInt(cursor.getColumnIndex("SexMF")) == 1;
            if (isMan) {
                int bibleReading = cursor.getInt(cursor.getColumnIndex("BibleReading"));
                int talk = cursor.getInt(cursor.getColumnIndex("Talk"));
                // Three fixed cases come first: all six parts, only the assistant part, or no
                // parts.
                if (assistant == 1 && initialCall == 1 && returnVisits == 1 && bibleStudy == 1 && bibleReading == 1 && talk == 1)
                    txtRole.setText(R.string.label_all);
                else if (assistant == 1 && initialCall == 0 && returnVisits == 0 && bibleStudy == 0 && bibleReading == 0 && talk == 0)
                    txtRole.setText(R.string.label_only_assistant);
                else if (assistant == 0 && initialCall == 0 && returnVisits == 0 && bibleStudy == 0 && bibleReading == 0 && talk == 0)
                    txtRole.setText(R.string.label_none);
                else {
                    // A sum of 5 out of 6 means exactly one part is off, so the all-except form
                    // names it. Example: talk 0 and the rest 1 give the all-except label followed
                    // by the talk label.
                    int sum = bibleReading + initialCall + returnVisits + bibleStudy + talk + assistant;
                    if (sum == 5) {
                        StringBuilder sb = new StringBuilder(context.getString(R.string.label_all_except));
                        if (bibleReading == 0) {
                            sb.append(" ");
                            sb.append(context.getString(R.string.role_bible_reading));
                        } else if (initialCall == 0) {
                            sb.append(" ");
                            sb.append(context.getString(R.string.role_initial_call));
                        } else if (returnVisits == 0) {
                            sb.append(" ");
                            sb.append(context.getString(R.string.role_return_visits));
                        } else if (bibleStudy == 0) {
                            sb.append(" ");
                            sb.append(context.getString(R.string.role_bible_study));
                        } else if (talk == 0) {
                            sb.append(" ");
                            sb.append(context.getString((R.string.label_talk)));
                        } else if (assistant == 0) {
                            sb.append(" ");
                            sb.append(context.getString(R.string.role_assistant));
                        }
                        txtRole.setText(sb.toString());
                    } else {
                        // Any other mix lists the enabled parts in this order, and substring(2)
                        // drops the leading comma and space. Example: only initialCall and
                        // returnVisits at 1 give those two labels separated by a comma.
                        StringBuilder sb = new StringBuilder();
                        if (bibleReading == 1) {
                            sb.append(", ");
                            sb.append(context.getString(R.string.role_bible_reading));
                        }
                        if (initialCall == 1) {
                            sb.append(", ");
                            sb.append(context.getString(R.string.role_initial_call));
                        }
                        if (returnVisits == 1) {
                            sb.append(", ");
                            sb.append(context.getString(R.string.role_return_visits));
                        }
                        if (bibleStudy == 1) {
                            sb.append(", ");
                            sb.append(context.getString(R.string.role_bible_study));
                        }
                        if (talk == 1) {
                            sb.append(", ");
                            sb.append(context.getString(R.string.label_talk));
                        }
                        if (assistant == 1) {
                            sb.append(", ");
                            sb.append(context.getString(R.string.role_assistant));
                        }
                        if (sb.length() > 0)
                            txtRole.setText(sb.toString().substring(2));
                        else
                            txtRole.setText("");
                    }
                }

            } else {
                // Without SexMF 1 there are four parts. The same three fixed cases come first,
                // then a sum of 3 out of 4 uses the all-except form.
                if (assistant == 1 && initialCall == 1 && returnVisits == 1 && bibleStudy == 1)
                    txtRole.setText(R.string.label_all);
                else if (assistant == 1 && initialCall == 0 && returnVisits == 0 && bibleStudy == 0)
                    txtRole.setText(R.string.label_only_assistant);
                else if (assistant == 0 && initialCall == 0 && returnVisits == 0 && bibleStudy == 0)
                    txtRole.setText(R.string.label_none);
                else {
                    int sum = initialCall + returnVisits + bibleStudy + assistant;

                    if (sum == 3) {

                        StringBuilder sb = new StringBuilder(context.getString(R.string.label_all_except));
                        if (initialCall == 0) {
                            sb.append(" ");
                            sb.append(context.getString(R.string.role_initial_call));
                        } else if (returnVisits == 0) {
                            sb.append(" ");
                            sb.append(context.getString(R.string.role_return_visits));
                        } else if (bibleStudy == 0) {
                            sb.append(" ");
                            sb.append(context.getString(R.string.role_bible_study));
                        } else if (assistant == 0) {
                            sb.append(" ");
                            sb.append(context.getString(R.string.role_assistant));
                        }

                        txtRole.setText(sb.toString());
                    } else {
                        // Lists the enabled parts as the six-part branch does, and substring(2)
                        // strips the first separator.
                        StringBuilder partsText = new StringBuilder();
                        if (initialCall == 1) {
                            partsText.append(", ");
                            partsText.append(context.getString(R.string.role_initial_call));
                        }
                        if (returnVisits == 1) {
                            partsText.append(", ");
                            partsText.append(context.getString(R.string.role_return_visits));
                        }
                        if (bibleStudy == 1) {
                            partsText.append(", ");
                            partsText.append(context.getString(R.string.role_bible_study));
                        }
                        if (assistant == 1) {
                            partsText.append(", ");
                            partsText.append(context.getString(R.string.role_assistant));
                        }
                        if (partsText.length() > 0)
                            txtRole.setText(partsText.substring(2));
                        else
                            txtRole.setText("");
                    }

                }
            }
            return true;
        }
        return false;
    }

    /**
     * In others mode with an assignment, the others adapter with status and last-date columns is
     * used. Otherwise buildAdapter receives the others flag as its editingMode argument, so the
     * role summary depends on others, not on the editingMode field.
     */
    private CursorAdapterBase createAdapter() {
        if (others && assignmentBundle != null)
            return buildOthersAdapter(context, adapterHelper);
        else {
            return buildAdapter(context, this, adapterHelper, groupId, itemType, indexValue, sortMenu, filterParent, isAssistantAssignment(), others);
        }
    }

    /**
     * columns and to are parallel lists: each column name pairs with the view id at the same
     * index, so they must always grow together. Every row maps IdContact to the photo and FullName
     * to the name. One of three branches then adds columns and picks a layout: itemType 20 for
     * assignment history, sort 13 or 21 for date rows, or the plain list. The method is static so
     * buildDefaultAdapter can call it with a null fragment.
     */
    private static CursorAdapterBase buildAdapter(final Context context, CursorListFragment fragment
            , final ImageLoader imageLoader, final long groupId, final int itemType, final String indexValue, final int sortMenu, boolean filterParent, boolean isAssistantAssignment, final boolean editingMode) {
        final CursorAdapterBase adapter;
        final List<String> columns = new ArrayList<>();
        final List<Integer> to = new ArrayList<>();
        columns.add("IdContact");
        to.add(R.id.quickContactBg);

        columns.add("FullName");
        to.add(R.id.txtFullName);
        // Permission is checked once per adapter, so a grant made later only takes effect after a
        // new adapter is built, for example by refreshAdapter.
        final boolean hasContacts = AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);
        // Assignment rows always use SectionCursorAdapter with the current index column, whatever
        // the group.
        if (itemType == 20) {
            columns.add("AssignmentPrev");
            to.add(R.id.txtAssignmentPrev);
            columns.add("AssignmentNext");
            to.add(R.id.txtAssignmentNext);
            columns.add("AssignmentRecent");
            to.add(R.id.txtAssignmentRecent);
            // The times-as-assistant column is added only when an assistant is being chosen.
            if (isAssistantAssignment) {
                columns.add("AssignmentAssistant");
                to.add(R.id.txtAssistant);
            }

            adapter = new SectionCursorAdapter(context, R.layout.student_row_assignments, null, columns, to, 0, indexValue);

            // Each binder returns true for the columns it binds itself; a false return lets
            // SimpleCursorAdapter apply its default binding, which is how FullName gets filled.
            adapter.setViewBinder(new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int column) {
                    if (column == cursor.getColumnIndex("IdContact")) {
                        // Without contacts permission no photo is loaded, but true is still
                        // returned so the default binding never touches the photo view.
                        if (hasContacts) {
                            imageLoader.displayContactImage(view, cursor.getString(column), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                        }
                        return true;
                    } else if (column == cursor.getColumnIndex("AssignmentPrev")) {
                        return bindAssistantCell(context, view, cursor, column, "Prev");
                    } else if (column == cursor.getColumnIndex("AssignmentNext")) {
                        return bindAssistantCell(context, view, cursor, column, "Next");
                    } else if (column == cursor.getColumnIndex("AssignmentRecent")) {
                        return bindAssistantCell(context, view, cursor, column, "Recent");
                    } else if (column == cursor.getColumnIndex("AssignmentAssistant")) {
                        // A count of 0 hides the view. Otherwise the plural resource gets the
                        // count twice, once to pick the plural form and once as the format
                        // argument; for example, 3 picks the form for three and fills in 3.
                        int times = cursor.getInt(column);
                        if (times == 0) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                            ((TextView) view).setText(context.getResources().getQuantityString(R.plurals.plurals_times_assistant, times, times));
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else if (isDateSort(sortMenu)) {
            columns.add(MeetingScheduleDatabase.YEAR_BIRTH);
            to.add(R.id.txtBirthday);

            columns.add(MeetingScheduleDatabase.YEAR_BAPT);
            to.add(R.id.txtBaptism);

            // In role mode, meaning the others flag (see createAdapter), txtAssignment gets the
            // ChairmanLAMM anchor for bindRoleCell. Otherwise it gets Assistant, and Frequency
            // gets its own view.
            if (editingMode) {
                columns.add("ChairmanLAMM");
                to.add(R.id.txtAssignment);
            } else {
                columns.add("Assistant");
                to.add(R.id.txtAssignment);

                columns.add("Frequency");
                to.add(R.id.txtFrequency);
            }
            // BaseActivity.getColumnWidthOrDefault picks one of three layouts using the fragment,
            // and that layout is used by both adapter kinds below.
            int layout = BaseActivity.getColumnWidthOrDefault(context, fragment
                    , R.layout.student_row_dates_select_small
                    , R.layout.student_row_dates_select_normal
                    , R.layout.student_row_dates_check);
            // Group -2 in role mode gets a CursorListAdapter with GroupDesc mapped to the
            // clickable header layout; every other case is a sectioned list keyed by indexValue.
            if (isOthersGroup(editingMode, groupId)) {
                columns.add("GroupDesc");
                to.add(R.id.txtHeader);
                adapter = new CursorListAdapter(context, layout, R.layout.com_row_header_clickable, null, columns, to);
            } else {
                adapter = new SectionCursorAdapter(context, layout, null, columns, to, 0, indexValue);
            }


            adapter.setViewBinder(new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int column) {
                    // The date columns are matched first. bindDateCell receives the label resource
                    // and the key prefix rather than the column index.
                    if (column == cursor.getColumnIndex(MeetingScheduleDatabase.YEAR_BIRTH)) {
                        return bindDateCell(context, view, cursor, R.string.label_birth, "Birth");
                    } else if (column == cursor.getColumnIndex(MeetingScheduleDatabase.YEAR_BAPT)) {
                        return bindDateCell(context, view, cursor, R.string.label_baptism, "Bapt");
                    } else if (column == cursor.getColumnIndex("IdContact")) {
                        if (hasContacts) {
                            imageLoader.displayContactImage(view, cursor.getString(column), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                        }
                        return true;
                    } else if (editingMode) {
                        return bindRoleCell(context, view, cursor, column);
                    } else {
                        return bindFrequencyCell(context, view, cursor, column);
                    }
                }
            });
        } else {
            if (editingMode) {
                columns.add("ChairmanLAMM");
                to.add(R.id.txtAssignment);
            } else {
                columns.add("Assistant");
                to.add(R.id.txtAssignment);

                columns.add("Frequency");
                to.add(R.id.txtFrequency);
            }
            int layout;
            // filterParent, set from the showParents argument, uses the three-dot row; otherwise
            // getChoiceColumnCount picks the select or check layout.
            if (filterParent) {
                layout = R.layout.student_row_list_3dots;
            } else {
                layout = BaseActivity.getChoiceColumnCount(context, fragment
                        , R.layout.student_row_list_select
                        , R.layout.student_row_list_check);
            }

            if (isOthersGroup(editingMode, groupId)) {
                columns.add("GroupDesc");
                to.add(R.id.txtHeader);
                adapter = new CursorListAdapter(context, layout, R.layout.com_row_header_clickable, null, columns, to);
            } else {
                adapter = new SectionCursorAdapter(context, layout, null, columns, to, 0, indexValue);
            }


            adapter.setViewBinder(new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int column) {
                    if (column == cursor.getColumnIndex("IdContact")) {
                        if (hasContacts) {
                            imageLoader.displayContactImage(view, cursor.getString(column), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                        }
                        return true;
                    } else if (editingMode) {
                        return bindRoleCell(context, view, cursor, column);
                    } else {
                        return bindFrequencyCell(context, view, cursor, column);
                    }
                }
            });
        }
        return adapter;
    }


    /**
     * Builds the list used for the others group inside an assignment: name, status with a pioneer
     * note, and the last date with its frequency. It is sectioned by FullName regardless of the
     * current sort. It is public and static, so it can be built without this fragment.
     */
    public static CursorAdapterBase buildOthersAdapter(final Context context, final ImageLoader imageLoader) {
        final boolean hasContacts = AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);
        final List<String> columns = new ArrayList<>();
        final List<Integer> to = new ArrayList<>();
        columns.add("IdContact");
        to.add(R.id.quickContactBg);

        columns.add("FullName");
        to.add(R.id.txtFullName);

        columns.add("Status");
        to.add(R.id.txtStatus);

        columns.add(MeetingScheduleDatabase.lastYearKey);
        to.add(R.id.txtLastDate);

        CursorAdapterBase adapter = new SectionCursorAdapter(context, R.layout.student_row_assignments_others, null, columns, to, 0, "FullName");

        adapter.setViewBinder(new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                if (column == cursor.getColumnIndex("IdContact")) {
                    if (hasContacts) {
                        imageLoader.displayContactImage(view, cursor.getString(column), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                    }
                    return true;
                } else if (column == cursor.getColumnIndex("Status")) {
                    int status = cursor.getInt(column);
                    int resourceId;
                    // Status codes 3 and 4 have their own labels; every other code, unknown ones
                    // included, shows the baptized publisher label.
                    switch (status) {
                        case 3:
                            resourceId = R.string.status_no_longer_associating;
                            break;
                        case 4:
                            resourceId = R.string.status_dead;
                            break;
                        default:
                            resourceId = R.string.status_baptized_publisher;
                            break;
                    }
                    String text = context.getString(resourceId);
                    // A Pioneer value of 1 joins the pioneer role to the status text with a
                    // bullet.
                    if (cursor.getInt(cursor.getColumnIndex("Pioneer")) == 1)
                        text = StringUtils.joinWithBullet(text, context.getString(R.string.role_pioneer));
                    ((TextView) view).setText(text);
                    return true;
                } else if (column == cursor.getColumnIndex(MeetingScheduleDatabase.lastYearKey)) {
                    // The date is read with the Last key, and an unset date hides the view.
                    // Otherwise the frequency text follows the date; because frequencyText returns
                    // an empty string for 100, a full frequency adds no percentage.
                    DateValue dateValue = new DateValue(cursor, "Last");
                    if (dateValue.isUnset()) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        int frequency = cursor.getInt(cursor.getColumnIndex("Frequency"));
                        String frequencyText = frequencyText(context, frequency);
                        ((TextView) view).setText(StringUtils.joinWithBullet(dateValue.getFormattedDate(context), frequencyText));
                    }
                    return true;
                }
                return false;
            }
        });

        return adapter;
    }

    /**
     * Gives other callers a default list: group -2, itemType 0, index FullName, sort 23 and every
     * flag false. Traced through buildAdapter, itemType is not 20 and 23 is not a date sort, so
     * the plain branch adds Assistant and Frequency. A false filterParent with a null fragment
     * goes to getChoiceColumnCount, and isOthersGroup(false, -2) is false, so the result is a
     * SectionCursorAdapter.
     */
    public static CursorAdapterBase buildDefaultAdapter(final Context context, final ImageLoader imageLoader) {
        return buildAdapter(context, null, imageLoader, -2, 0, "FullName", 23, false, false, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fast scrolling is switched on before the list is built, and the image loader must exist
        // before onListReady calls createAdapter.
        fastScroll = true;

        adapterHelper = new ImageLoader(context);
    }


    /**
     * This must run before onListReady, which reads these fields to choose the header, the adapter
     * and the loader query. setSortState runs first so indexValue matches sortType. The others
     * flag is left as it is; initAssignment sets it afterwards.
     */
    public void initArguments(long groupId, int sortType, boolean sortAsc, int itemType, boolean multiSelection, long familyId, String filterValue, boolean showParents, boolean editingMode, Bundle assignment) {
        setSortState(sortType, sortAsc, itemType);
        this.groupId = groupId;
        this.multiSelection = multiSelection;
        this.familyId = familyId;
        this.filterValue = filterValue;
        this.filterParent = showParents;
        this.editingMode = editingMode;
        this.assignmentBundle = assignment;
    }

    @Override
    public void saveExtraState(Bundle outState) {
        // The keys written here are the same ones StudentCursorLoader reads from its args bundle,
        // and SORT_KEY carries the sort string built from the current sort code and direction.
        outState.putInt("IdMenuSort", sortMenu);
        outState.putBoolean("sortASC", sortASC);
        outState.putInt(KEY_ITEM, itemType);
        outState.putLong("idFamily", familyId);
        outState.putBoolean(KEY_FILTER_PARENT, filterParent);
        outState.putBoolean(KEY_EDITING_MODE, editingMode);
        outState.putBoolean(KEY_OTHERS, others);
        outState.putBundle("Assignment", assignmentBundle);
        outState.putString(CursorListFragment.SORT_KEY, buildQueryString());
    }

    @Override
    public void restoreExtraState(Bundle savedInstanceState) {
        // Reads back each key that saveExtraState writes; a missing key reads as 0, false or null.
        sortMenu = savedInstanceState.getInt("IdMenuSort");
        sortASC = savedInstanceState.getBoolean("sortASC");
        itemType = savedInstanceState.getInt(KEY_ITEM);
        familyId = savedInstanceState.getLong("idFamily");
        filterParent = savedInstanceState.getBoolean(KEY_FILTER_PARENT);
        editingMode = savedInstanceState.getBoolean(KEY_EDITING_MODE);
        others = savedInstanceState.getBoolean(KEY_OTHERS);
        assignmentBundle = savedInstanceState.getBundle("Assignment");
    }

    
    /**
     * The argument named groupId becomes familyId, while the list groupId is set to -2. Sort 23
     * ascending, itemType 0, single selection and no assignment are fixed here. A non-zero
     * argument therefore makes the loader use queryAvailableStudents.
     */
    public void initFamily(long groupId, String famFilter, boolean showParents, boolean editingMode) {
        initArguments(-2, 23, true, 0, false, groupId, famFilter, showParents, editingMode, null);
    }

    /**
     * others is set after initArguments, so createAdapter picks buildOthersAdapter when assignment
     * is non-null and the loader runs queryStudents.
     */
    public void initAssignment(long groupId, int sortType, boolean sortAsc, int itemType, boolean multiSelection, Bundle assignment) {
        initArguments(groupId, sortType, sortAsc, itemType, multiSelection, 0, null, false, false, assignment);
        others = true;
    }

    @Override
    public void onListReady() {
        // The family header appears only when a family is set and parents are not shown. Otherwise
        // an assignment bundle gives a header with its date and type. Each message is set only
        // when ensureHeader returns true.
        if (familyId != 0 && !filterParent) {
            if (ensureHeader()) {
                String message = StringUtils.joinSuffixedResources(context, R.string.info_family_list, filterValue);
                setHeaderMessage(true, message);
            }
        } else if (assignmentBundle != null) {
            if (ensureHeader()) {
                DateValue dateValue = new DateValue(assignmentBundle);
                // An assignment without a date falls back to the current date.
                if (dateValue.isUnset()) {
                    dateValue = DateUtil.now();
                }
                String typeLabel = null;
                // In assistant mode, the header names the student being assisted when idStudent is
                // present, and shows the plain assistant label otherwise. Outside assistant mode,
                // a stored Assignment type code gives the type label.
                if (isAssistantAssignment()) {
                    if (assignmentBundle.containsKey("idStudent")) {
                        typeLabel = context.getString(R.string.btn_assistant_to, assignmentBundle.getString("StudentName"));
                    } else {
                        typeLabel = context.getString(R.string.role_assistant);
                    }
                } else if (assignmentBundle.containsKey("Assignment")) {
                    int typeCode = assignmentBundle.getInt("Assignment");
                    typeLabel = AssignmentFragment.getTypeLabel(context, typeCode, dateValue);
                }
                String message = StringUtils.joinSuffixed(context, dateValue.getFormattedDate(context), typeLabel);
                setHeaderMessage(true, message);
            }

        }

        // The adapter is built after the header and before the loader starts, so the first cursor
        // that arrives goes into the matching layout.
        adapter = createAdapter();
        bindAdapter(adapter);
        startLoader(false, createStateBundle());
    }


    @Override
    public void onStop() {
        super.onStop();
        // Drops the contact-photo cache whenever the fragment stops.
        adapterHelper.clearCache();
    }

    /**
     * Copies the argument into singleChoice and sets ignoreMenuCallbacks; it neither restarts the
     * loader nor changes the adapter.
     */
    public void setHasLoaded(boolean multiSelection) {
        singleChoice = multiSelection;
        ignoreMenuCallbacks = true;
    }

    /**
     * This loader is a static class, so it holds no reference to the fragment. Every input is
     * copied from the args bundle in the constructor, so a load sees the state captured when its
     * bundle was made.
     */
    public final static class StudentCursorLoader extends androidx.loader.content.CursorLoader {

        private final Context context;
        private final String sortOrder;
        private final String queryText;
        private final long selectedId;
        private final int itemTypeArg;
        private final long familyIdArg;
        private final boolean filterParentArg;
        private final boolean editingModeArg;
        private final boolean othersArg;
        private final Bundle assignmentArgs;

        public StudentCursorLoader(Context context, Bundle savedInstanceState) {
            super(context);
            this.context = context;
            // queryText takes the SORT_KEY value and sortOrder takes the SEARCH_KEY value, and the
            // queries receive them in that order.
            queryText = savedInstanceState.getString(CursorListFragment.SORT_KEY);
            sortOrder = savedInstanceState.getString(CursorListFragment.SEARCH_KEY);
            selectedId = savedInstanceState.getLong(CursorListFragment.GROUP_ID_KEY);
            itemTypeArg = savedInstanceState.getInt(KEY_ITEM);
            familyIdArg = savedInstanceState.getLong("idFamily");
            filterParentArg = savedInstanceState.getBoolean(KEY_FILTER_PARENT);
            editingModeArg = savedInstanceState.getBoolean(KEY_EDITING_MODE);
            othersArg = savedInstanceState.getBoolean(KEY_OTHERS);
            assignmentArgs = savedInstanceState.getBundle("Assignment");
        }

        @Override
        public Cursor loadInBackground() {
            // Each load opens its own database instance, which finally closes whether the query
            // returns or throws.
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
            try {
                db.withDefaultLimit();
                Cursor cursor;
                // A family id takes priority; after that, the others flag picks queryStudents, and
                // otherwise getStudentsForGroup runs. Each of these passes false as the last
                // argument, where the export passes true.
                if (familyIdArg != 0) {
                    cursor = db.queryAvailableStudents(queryText, sortOrder, familyIdArg, filterParentArg, editingModeArg, false);
                } else {
                    if (othersArg) {
                        cursor = db.queryStudents(queryText, sortOrder, selectedId, itemTypeArg, assignmentArgs, false);
                    } else {
                        cursor = db.getStudentsForGroup(queryText, sortOrder, selectedId, itemTypeArg, assignmentArgs, false);
                    }

                }

                if (cursor == null) {
                    return null;
                } else if (isOthersGroup(othersArg, selectedId)) {
                    return new HeaderCountingCursor(cursor);
                } else {
                    // warm the cursor
                    cursor.getCount();
                    return cursor;
                }
            } finally {
                db.closeHelper();
            }
        }
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new StudentCursorLoader(context, args);
    }

    /**
     * Restarts the loader only when the text actually changes, so repeating the same query does
     * not reload the list.
     */
    public void setSearchText(String query) {
        if (!searchQuery.equals(query)) {
            searchQuery = query;
            restartLoader();
        }
    }

    /**
     * Runs the export on a new thread so database reads and file writing stay off the UI thread;
     * title and subject are cast to String.
     */
    public void startExport(final FileUtils.ShareType shareType, int self, final CharSequence title, final CharSequence subject,
                            final String query) {

        new Thread(createExportTask(shareType, self, getActivity(), (String) title, (String) subject, query)).start();
    }

    /**
     * Builds a fresh state bundle from the current fields each time, so it must be called after
     * any change to sort, group, item type or search text.
     */
    public void restartLoader() {
        startLoader(false, createStateBundle());
    }

    /**
     * The runnable reads familyId, others, groupId, itemType and assignmentBundle when it runs,
     * not when it is created, and it uses the activity as its context.
     */
    private Runnable createExportTask(final FileUtils.ShareType shareType, final int menuId,
                                      final Activity activity, final String title, final String subject, final String query) {
        return new Runnable() {
            @Override
            public void run() {

                final Context ctx = activity;
                final MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
                try {
                    db.withDefaultLimit();
                    Cursor toShare;

                    // Follows the loader's order, with an extra id-list case. A family id comes
                    // first, with parents included. Next comes a non-null query of ids, then the
                    // others or group query. The family, others and group calls pass an empty
                    // string where the loader passes its SEARCH_KEY value, and every call passes
                    // true as the last argument.
                    if (familyId != 0)
                        toShare = db.queryAvailableStudents(sortOrder, "", familyId, true, false, true);
                    else if (query != null) {
                        toShare = db.getStudentsByIdList(sortOrder, query, others, true);
                    } else {
                        if (others) {
                            toShare = db.queryStudents(sortOrder, "", groupId, itemType, assignmentBundle, true);
                        } else {
                            toShare = db.getStudentsForGroup(sortOrder, "", groupId, itemType, assignmentBundle, true);
                        }

                    }
                    // Menu ids map to three levels: complete sets exportFull, contacts sets
                    // exportContacts and assignments sets exportName. Any other id leaves all
                    // three false, so only the name column is exported and no sheet visitor is
                    // attached.
                    boolean exportName = false, exportFull = false, exportContacts = false;

                    switch (menuId) {
                        case R.id.menu_share_complete:
                        case R.id.menu_export_complete:
                            exportFull = true;
                            break;
                        case R.id.menu_export_contacts:
                        case R.id.menu_share_contacts:
                            exportContacts = true;
                            break;
                        case R.id.menu_share_assignments:
                        case R.id.menu_export_assignments:
                            exportName = true;
                            break;
                    }

                    // The visitor is only created for name and full exports, the two kinds that
                    // add flag columns.
                    CellVisitor xlsHandler = (exportName || exportFull) ? new CellVisitor() {

                        int nextColumn;
                        app.data.XlsxWorkbook.CellFormat groupFormat;

                        @Override
                        public boolean matchesRow(Sheet sheet, Cursor cursor, int column, int position, Sheet.Row row) {
                            // sex replacement
                            if (column == cursor.getColumnIndex("SexMF")) {
                                boolean isMan = cursor.getInt(column) == 1;
                                row.setString(position, ctx.getString(isMan ? R.string.label_sex_man : R.string.label_sex_woman));
                                return true;
                            }
                            // empty == 0
                            else if (column == cursor.getColumnIndex("BibleReading")
                                    || column == cursor.getColumnIndex("Assistant")
                                    || column == cursor.getColumnIndex("InitialCall")
                                    || column == cursor.getColumnIndex("ReturnVisits")
                                    || column == cursor.getColumnIndex("BibleStudy")

                                    || column == cursor.getColumnIndex("Talk")
                                    || column == cursor.getColumnIndex("Pioneer")
                                    ) {
                                return cursor.getInt(column) == 0;
                            } else if (column == cursor.getColumnIndex("Prayers")
                                    || column == cursor.getColumnIndex("ChairmanLAMM")
                                    || column == cursor.getColumnIndex("Treasures")
                                    || column == cursor.getColumnIndex("Gems")
                                    || column == cursor.getColumnIndex("Counselor")
                                    || column == cursor.getColumnIndex("Living")
                                    || column == cursor.getColumnIndex("CongregationBS")
                                    || column == cursor.getColumnIndex("ReaderBS")

                                    || column == cursor.getColumnIndex("Chairman")
                                    || column == cursor.getColumnIndex("ReaderW")

                                    ) {
                                // empty == 0
                                return cursor.getInt(column) == 0;
                            }
                            // empty == 100
                            else if (column == cursor.getColumnIndex("Frequency")) {
                                return cursor.getInt(column) == 100;
                            }
                            // status
                            else if (column == cursor.getColumnIndex("Status")) {
                                // The status code indexes the status string array. A code outside
                                // the array writes nothing but still returns true.
                                int statusCode = cursor.getInt(column);
                                String statuses[] = ctx.getResources().getStringArray(R.array.status);
                                if (statusCode >= 0 && statusCode < statuses.length) {
                                    row.setString(position, statuses[statusCode]);
                                }
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onRowEnd(Sheet sheet, Cursor cursor, int column, int pos, Sheet.Row row) {
                            final Sheet.Cell cell;
                            // write row group
                            if (pos == 0) {
                                cell = row.setString(pos, ctx.getString(R.string.label_group));
                            } else if (column == cursor.getColumnIndex("BibleReading")
                                    || column == cursor.getColumnIndex("Assistant")
                                    || column == cursor.getColumnIndex("InitialCall")
                                    || column == cursor.getColumnIndex("ReturnVisits")
                                    || column == cursor.getColumnIndex("BibleStudy")
                                    || column == cursor.getColumnIndex("Talk")
                                    || column == cursor.getColumnIndex("Pioneer")

                                    || column == cursor.getColumnIndex("Prayers")
                                    || column == cursor.getColumnIndex("ChairmanLAMM")
                                    || column == cursor.getColumnIndex("Treasures")
                                    || column == cursor.getColumnIndex("Gems")
                                    || column == cursor.getColumnIndex("Counselor")
                                    || column == cursor.getColumnIndex("Living")
                                    || column == cursor.getColumnIndex("CongregationBS")
                                    || column == cursor.getColumnIndex("ReaderBS")

                                    || column == cursor.getColumnIndex("Chairman")
                                    || column == cursor.getColumnIndex("ReaderW")

                                    ) {
                                cell = row.setSum(pos, nextColumn, row.index - 1);
                            } else {
                                cell = row.createCell(pos);
                            }
                            cell.setStyle(groupFormat);
                        }

                        @Override
                        public void onColumn(Sheet sheet, Cursor cursor, int column, Sheet.Cell cell, Sheet.Row row) {
                            // On the first cell of a row, this sets the row height, creates a new
                            // bold format in the workbook and stores row.index + 1 in nextColumn.
                            // Despite its name, nextColumn holds a row index, and onRowEnd uses it
                            // as the first row of each sum.
                            if (cell.column == 0) {
                                row.setHeight(12.0f);
                                groupFormat = sheet.workbook.newCellFormatWithFont(sheet.workbook.boldFont());
                                nextColumn = row.index + 1;
                            }
                        }
                    } : null;

                    // Columns are added in export order, each with a header resource and a width,
                    // and FullName always comes first.
                    ColumnSet columnAdapter = new ColumnSet(activity, toShare);

                    columnAdapter.addStringColumn("FullName", R.string.label_name, 3);
                    if (exportName || exportFull) {
                        // Outside others mode the sex, student part flags and frequency are
                        // exported; in others mode the ten role flags are exported, the same ones
                        // the visitor treats as empty when 0.
                        if (!others) {
                            columnAdapter.addStringColumn("SexMF", R.string.label_sex, 1.5f);
                            columnAdapter.addStringColumn("BibleReading", R.string.header_bible_reading, 1.5f);
                            columnAdapter.addStringColumn("Assistant", R.string.role_assistant, 1.5f);
                            columnAdapter.addStringColumn("InitialCall", R.string.header_initial_call, 1.5f);
                            columnAdapter.addStringColumn("ReturnVisits", R.string.role_return_visits, 1.5f);
                            columnAdapter.addStringColumn("BibleStudy", R.string.header_bible_study, 1.5f);
                            columnAdapter.addStringColumn("Talk", R.string.header_talk, 1.5f);
                            columnAdapter.addStringColumn("Frequency", R.string.label_frequency, 1.5f);
                        } else {
                            columnAdapter.addStringColumn("Prayers", R.string.role_prayers, 1.5f);
                            columnAdapter.addStringColumn("ChairmanLAMM", R.string.header_chairman_lamm, 1.5f);
                            columnAdapter.addStringColumn("Treasures", R.string.role_treasures, 1.5f);
                            columnAdapter.addStringColumn("Gems", R.string.role_gems, 1.5f);
                            columnAdapter.addStringColumn("Counselor", R.string.role_counselor, 1.5f);
                            columnAdapter.addStringColumn("Living", R.string.role_living, 1.5f);
                            columnAdapter.addStringColumn("CongregationBS", R.string.role_congregation_bs, 1.5f);
                            columnAdapter.addStringColumn("ReaderBS", R.string.header_reader_bs, 1.5f);
                            columnAdapter.addStringColumn("Chairman", R.string.role_chairman, 1.5f);
                            columnAdapter.addStringColumn("ReaderW", R.string.role_reader_watchtower, 1.5f);
                        }
                    }
                    // Full exports add status, pioneer and the birth and baptism values; contacts
                    // and full exports add phone and email; only full exports add notes.
                    if (exportFull) {
                        columnAdapter.addStringColumn("Status", R.string.label_status, 2);
                        columnAdapter.addStringColumn("Pioneer", R.string.role_pioneer, 1.2f);
                        columnAdapter.addStringColumn(MeetingScheduleDatabase.YEAR_BIRTH, R.string.header_birth, 1.7f);
                        columnAdapter.addStringColumn(MeetingScheduleDatabase.YEAR_BAPT, R.string.header_baptism, 1.7f);
                    }
                    if (exportContacts || exportFull) {
                        columnAdapter.addStringColumn("PhoneMobile", R.string.label_phone_mobile, 2.2f);
                        columnAdapter.addStringColumn("Email", R.string.label_email, 3.8f);
                    }
                    if (exportFull) {
                        columnAdapter.addStringColumn("Notes", R.string.announcement_notes, 5);
                    }


                    // Writes the cursor through the column set and the visitor, if any, then hands
                    // the result to the chosen share type.
                    FileUtils.shareCursorSimple(shareType, toShare, columnAdapter, null, xlsHandler, activity, title, subject, MeetingScheduleUtil.unsetStatusCode, R.drawable.ic_library_white_24dp, null);

                } catch (Error e) {
                    // Errors and exceptions are reported to the activity by separate helpers, and
                    // finally closes the database in every case.
                    ShareHelper.reportError(e, activity);
                } catch (Exception e) {
                    ShareHelper.reportActivityException(e, activity);
                } finally {
                    db.closeHelper();
                }
            }
        };
    }

    /**
     * Builds the sort string that is stored under SORT_KEY. Most codes add their own term and then
     * the name term as a tiebreak. Code 12 and the default case, which includes 11, use a single
     * last-name or first-name term instead. Example: code 13 ascending gives the Birth term and
     * then the name term.
     */
    private String buildQueryString() {
        SortOrder order = new SortOrder("students", sortASC);
        boolean addName = true;
        switch (sortMenu) {
            case 12:
                order.addLastNameTerm(false);
                addName = false;
                break;
            case 13:
                order.addTableTermKey("Birth");
                break;
            case 21:
                order.addTableTermKey("Bapt");
                break;
            case 22:
                // In the others list without an assignment, sorting is by the sum of nine role
                // frequencies, with null counted as 100; otherwise it is by the Frequency column.
                // Example: all nine null sum to 900, and PrayersFrequency 0 with the other eight
                // null sums to 800.
                if (others && assignmentBundle == null) {
                    order.addRawTerm("IfNull(" + "PrayersFrequency" + ", 100)"
                            + "+ IfNull(" + "ChairmanLAMMFrequency" + ", 100)"
                            + "+ IfNull(" + "TreasuresFrequency" + ", 100)"
                            + "+ IfNull(" + "GemsFrequency" + ", 100)"
                            + "+ IfNull(" + "CounselorFrequency" + ", 100)"
                            + "+ IfNull(" + "LivingFrequency" + ", 100)"
                            + "+ IfNull(" + "CongregationBSFrequency" + ", 100)"
                            + "+ IfNull(" + "ReaderBSFrequency" + ", 100)"
                            + "+ IfNull(" + "ReaderWFrequency" + ", 100)"

                    );
                } else {
                    order.addTerm("Frequency");
                }
                break;
            case 5:
                // Code 5 adds terms only for itemType 20: AssignmentAssistant first, then the
                // earlier of the next and previous times, then each time on its own. For any other
                // itemType only the name term follows.
                if (itemType == 20) {
                    order.addTermWith(null, "AssignmentAssistant");
                    // The time terms take the opposite of sortASC. SQLite's two-argument MIN
                    // returns null when either time is null, so rows missing one time are ordered
                    // by the TimeNext and TimePrev terms that follow.
                    order.addTermDesc(null, "MIN(" + "TimeNext" + ", " + "TimePrev" + ")", !sortASC);
                    order.addTermDesc(null, "TimeNext", !sortASC);
                    order.addTermDesc(null, "TimePrev", !sortASC);

                }
                break;
            case 6:
                // Code 6 uses the same time ordering as code 5, without the assistant term and for
                // any itemType.
                order.addTermDesc(null, "MIN(" + "TimeNext" + ", " + "TimePrev" + ")", !sortASC);
                order.addTermDesc(null, "TimeNext", !sortASC);
                order.addTermDesc(null, "TimePrev", !sortASC);
                break;
            case 7:
                order.addTermDesc(null, "TimeLast", !sortASC);
                break;
            // Code 23 adds no term of its own, so only the name term orders the list.
            case 23:
                break;
            default:
                order.addFirstNameTerm(false);
                addName = false;
                break;
        }
        // addName is false only for codes that already added a name term.
        if (addName) order.addNameTerm(context, false);
        return order.toString();
    }

    /**
     * Keeps the current group and item type and changes only the sort code and direction.
     */
    public void updateSortAndFilter(int groupBy, boolean sortAsc) {
        applySort(groupId, groupBy, sortAsc, itemType);
    }


    public void applySort(long groupId, int sortType, boolean sortAsc, int itemType) {
        // The old and new modes must be compared before the fields below are overwritten. Each
        // test matches one branch in buildAdapter: the others-group header list, the date-sort
        // layout, and the itemType 20 assignment layout. A change in any of them, or in the
        // section index, needs a new adapter; any other change only reloads data into the current one.
        String oldIndexValue = indexValue;
        boolean switchListMode = isOthersGroup(others, this.groupId) != isOthersGroup(others, groupId)
                || (isDateSort(this.sortMenu) != isDateSort(sortType))
                || (this.itemType == 20) != (itemType == 20);

        this.groupId = groupId;
        this.itemType = itemType;
        // setSortState also recomputes indexValue, which the check below compares with the saved
        // value.
        setSortState(sortType, sortAsc, itemType);

        // Example: going from 11 to 12 changes the index from FullName to LastName, so a new
        // adapter is built. Going from 22 to 7 keeps a null index, and neither is a date sort, so
        // only the loader restarts.
        if (switchListMode || !TextUtils.equals(oldIndexValue, indexValue)) {
            refreshAdapter();
        }
        // The loader restarts on every call, since even a change that keeps the layout alters the
        // sort string or the query.
        restartLoader();
    }


    /**
     * Clears the photo cache, then builds and binds a new adapter from the current fields. It does
     * not restart the loader.
     */
    public void refreshAdapter() {
        adapterHelper.clearCache();
        adapter = createAdapter();
        bindAdapter(adapter);
    }


    /**
     * Passes its argument as the new groupId and keeps the sort and item type; moving to or from
     * group -2 in others mode gets a new adapter.
     */
    public void setFamily(long groupId) {
        applySort(groupId, sortMenu, sortASC, itemType);
    }

    /**
     * A change that crosses the itemType 20 boundary makes applySort build a new adapter; any
     * other change only reloads.
     */
    public void setItemSort(int itemType) {
        applySort(groupId, sortMenu, sortASC, itemType);
    }
}
