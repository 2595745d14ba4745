/*
 * Robolectric tests of the export settings page and its S-89 Excel, S-89 PDF and S-99 sub-pages.
 * Each sub-page is opened by its header name through TestSupport, and dialogs are answered with
 * tap, enter and press. Document pickers are answered with pick, which feeds a chosen Uri back to
 * the page. Results are checked in the default shared preferences, in ExportS89ExcelPreference's
 * settings card, and in the template workbook copied into the asset folder.
 */
package com.service.meetingschedule.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.data.XlsxWorkbook;

import com.service.common.file.FileUtils;
import com.service.meetingschedule.R;

import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The export settings and their three sub-pages. */
@RunWith(RobolectricTestRunner.class)
public class ExportPreferenceTest {

    @Test
    public void foldersTemplatesExcelCardAndSizes() throws Exception {
        // The page and every sub-page opened later share the default shared preferences read here.
        PreferenceActivity page = TestSupport.open("PREFS_EXPORT");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);

        // general export folder
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AExport");
        // The picked tree is stored under prefExportXlsUri, a key that differs from the one
        // tapped.
        pick(page, "prefExportXlsFolder", tree);
        assertEquals(tree.toString(), prefs.getString("prefExportXlsUri", null));

        // the user's own one-slip S-89 form: the box is ticked only once a file is picked
        CheckBoxPreference s89x1 = (CheckBoxPreference) page.findPreference("prefExportS89x1");
        Uri form = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        // The box is checked only once the picker returns a file, and the Uri is stored under its
        // own key.
        pick(page, "prefExportS89x1", form);
        assertTrue(s89x1.isChecked());
        assertEquals(form.toString(), prefs.getString(ExportPreference.KEY_prefExportS89x1Uri, null));

        // the four-slip Excel template: copied from the asset, labels written into all four cards
        TestSupport.tap(page, "prefExportS89Excelx4");
        FileUtils.StorageFile template = ExportPreference.GetFolderAsset(page).findChildFile(page, "S89x4.xlsx");
        assertTrue(template.exists(page));
        XlsxWorkbook book = new XlsxWorkbook();
        book.load(page, template.toUri(page));
        ExportS89ExcelPreference.SettingsCard card = ExportS89ExcelPreference.GetSettingsCard(page);
        // The separator cell given by the settings card should hold the localized S-89 title; cell
        // turns the card's row into a sheet row.
        XlsxWorkbook.Sheet sheet = book.findSheetById(1);
        assertEquals(page.getString(R.string.loc_S89_Title),
                cell(sheet, card.Separator.Col, card.Separator.Row));

        // cell positions, then the reset that drops the template and the positions
        PreferenceActivity positions = TestSupport.open("PREFS_EXPORT_S89_EXCEL");
        // The column entered on the sub-page is read back through a card built from the main
        // page's context, which shows both read the same preferences.
        TestSupport.tap(positions, "prefExport89StudentCol");
        TestSupport.enter("4");
        assertEquals(4, ExportS89ExcelPreference.GetSettingsCard(page).Student.Col);
        // Confirming the reset removes the copied template and the stored positions; confirming is
        // required, because the reset waits for the dialog's positive button.
        TestSupport.tap(page, "prefExportS89ExcelReset");
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(template.exists(page));
        assertFalse(prefs.contains("prefExport89StudentCol"));

        // S-89 PDF size: typed, then reset to the default
        PreferenceActivity sizes = TestSupport.open("PREFS_EXPORT_S89_PDF");
        TestSupport.tap(sizes, "prefExportS89ConfSizeReports");
        TestSupport.enter("12");
        assertEquals("12", prefs.getString("prefExportS89ConfSizeReports", null));
        // The size reset writes the default string resource back rather than removing the key.
        TestSupport.tap(sizes, "prefExportS89Reset");
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(page.getString(R.string.DefaultS89SizeReports), prefs.getString("prefExportS89ConfSizeReports", null));

        // S-99 template and size
        CheckBoxPreference s99 = (CheckBoxPreference) page.findPreference("prefExportS99");
        // The same picked document serves as the S-99 form, and picking it checks that box too.
        pick(page, "prefExportS99", form);
        assertTrue(s99.isChecked());
        PreferenceActivity s99sizes = TestSupport.open("PREFS_EXPORT_S99");
        TestSupport.tap(s99sizes, "prefExportS99ConfSizeReports");
        TestSupport.enter("9");
        assertEquals("9", prefs.getString("prefExportS99ConfSizeReports", null));
    }

    @Test
    public void settingsCardTakesStoredCellsElseTheTemplateCells() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The talk row is stored but its column is not, and the study-point row "x" is not a
        // number, while its column "3" is.
        prefs.edit().putString("prefExport89TalkRow", "30").putString("prefExport89StudyPointCol", "3")
                .putString("prefExport89StudyPointRow", "x").apply();
        ExportS89ExcelPreference.SettingsCard card = ExportS89ExcelPreference.GetSettingsCard(context);
        assertEquals(30, card.Talk.Row);
        // A cell with no stored column falls back to the integer resource for the template's
        // default.
        assertEquals(context.getResources().getInteger(R.integer.DefaultTalkCol), card.Talk.Col);
        // An unreadable row leaves the whole study-point cell null, even though its column is
        // valid.
        assertEquals(null, card.StudyPoint);
        prefs.edit().putString("prefExport89StudyPointRow", "5").apply();
        // Once the row is "5" the card is built again and the study-point cell comes back with row
        // 5.
        assertEquals(5, ExportS89ExcelPreference.GetSettingsCard(context).StudyPoint.Row);
    }

    @Test
    public void findChildFileTakesTheExactNameNotALongerOne() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        TestSupport.MediaFiles.install();
        FileUtils.StorageFile folder = ExportPreference.GetFolderAsset(context);
        // "12.pdf" is looked up as LIKE "12%.pdf", which also matches the older "120.pdf"
        Uri longer = folder.createFile(context, "120.pdf");
        Uri exact = folder.createFile(context, "12.pdf");
        // The new file gets the Uri that MediaFiles gives for its exact name.
        assertEquals(TestSupport.MediaFiles.uriOf("12.pdf"), exact);
        assertEquals(exact, folder.findChildFile(context, "12.pdf").getUri());
        assertEquals(longer, folder.findChildFile(context, "120.pdf").getUri());
    }

    /**
     * Taps the preference, takes the intent it started for a result, answers it with RESULT_OK and
     * the Uri, then idles so that the page's handling has run.
     */
    private static void pick(PreferenceActivity page, String key, Uri result) {
        TestSupport.tap(page, key);
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent().setData(result));
        TestSupport.idle();
    }

    private static String cell(XlsxWorkbook.Sheet sheet, int col, int row) {
        // The row from the card is one less than the sheet's row number, so 1 is added before
        // reading.
        return sheet.getOrCreateRow(row + 1).getString(col, null);
    }
}
