/*
 * Runs the export settings screen. LoadPreferences binds each preference item to a handler that
 * starts a file or folder picker with startActivityForResult. onActivityResult sends each returned
 * request code to a save method, which stores the chosen location under a URI key and a path key
 * and then refreshes the item's summary. Static getters let export code read the stored files,
 * folders and enabled flags without an instance. The class also creates the S89x4 spreadsheet
 * template from an asset, filling localized labels into four cards, and can reset that template
 * together with its stored cell positions.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.data.XlsxWorkbook;
import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.file.FileUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;

@SuppressWarnings("deprecation")
public class ExportPreference extends PreferenceBase
{
    /**
     * Request code for the general spreadsheet folder picker. Every request code in this class
     * (10, 30, 31, 32, 35, 36, 112) is distinct, so onActivityResult can tell which picker
     * answered.
     */
    private static final int GET_XLS_FOLDER = 10;

    /**
     * Used only to find the preference item that opens the S89x4 spreadsheet; this class stores no
     * value under this key.
     */
    private static final String KEY_prefExportS89Excelx4 = "prefExportS89Excelx4";

    /**
     * Each location is kept under two keys, a URI key and a folder or file key, and this class
     * always passes the two together to FileUtils. The folder key also serves as the key of the
     * matching preference item in LoadPreferences.
     */
    public static final String KEY_prefExportS89ExcelFolderUri = "prefExportS89ExcelFolderUri";
    private static final String KEY_prefExportS89ExcelFolder = "prefExportS89ExcelFolder";

    public static final String KEY_prefExportS89FolderUri = "prefExportS89FolderUri";
    private static final String KEY_prefExportS89Folder = "prefExportS89Folder";

    /**
     * Serves as both the checkbox's key and the enabled flag that GetS99Enabled reads.
     */
    public static final String KEY_prefExportS99 = "prefExportS99";
    public static final String KEY_prefExportS99Uri = "prefExportS99Uri";
    public static final String KEY_prefExportS99File = "prefExportS99File";

    private static final String KEY_prefExportS99Folder = "prefExportS99Folder";
    public static final String KEY_prefExportS99FolderUri = "prefExportS99FolderUri";

    public static final String KEY_prefExportS89x1 = "prefExportS89x1";
    public static final String KEY_prefExportS89x1Uri = "prefExportS89x1Uri";
    public static final String KEY_prefExportS89x1File = "prefExportS89x1File";

    public static final String KEY_prefExportS89x4 = "prefExportS89x4";
    public static final String KEY_prefExportS89x4Uri = "prefExportS89x4Uri";
    public static final String KEY_prefExportS89x4File = "prefExportS89x4File";

    /**
     * These items are looked up once in LoadPreferences; the save methods later update their
     * summaries and checked states.
     */
    private PreferenceScreen prefExportXlsFolder;
    private CheckBoxPreference prefS89x1;
    private CheckBoxPreference prefS89x4;
    private PreferenceScreen prefExportS89Folder;
    private PreferenceScreen prefExportS89ExcelFolder;
    private PreferenceScreen prefExportS89Excelx4;
    private CheckBoxPreference prefConfS99;
    private PreferenceScreen prefExportS99Folder;

    /**
     * The picker request codes are handled in onActivityResult. The two permission codes below are
     * never handled there; they are only passed along with permission checks.
     */
    private static final int GET_S89x1_FILE = 30;
    private static final int GET_S89x4_FILE = 31;
    private static final int GET_S89_FOLDER = 32;
    private static final int GET_S99_FILE = 35;
    private static final int GET_S99_FOLDER = 36;
    private static final int GET_S89EXCEL_FOLDER = 112;
    /**
     * Passed by openS89Excelx4 to the template-creating call, so a permission request made while
     * copying the asset can be told apart from other requests.
     */
    public static final int PERMISSION_OPEN_S89x4 = 124;
    public static final int PERMISSION_RESET_S89 = 1200;

    /**
     * Resolves the spreadsheet export folder from the URI key and the folder key; the two
     * PDF-related getters below follow the same pattern with their own key pairs.
     */
    public static FileUtils.StorageFile GetExportS89ExcelFolder(Context context)
    {
        return FileUtils.getOrCreateStorageFile(context, KEY_prefExportS89ExcelFolderUri, KEY_prefExportS89ExcelFolder);
    }

    public static FileUtils.StorageFile GetExportS89PdfFolder(Context context)
    {
        return FileUtils.getOrCreateStorageFile(context, KEY_prefExportS89FolderUri, KEY_prefExportS89Folder);
    }

    public static FileUtils.StorageFile GetExportS99Folder(Context context)
    {
        return FileUtils.getOrCreateStorageFile(context, KEY_prefExportS99FolderUri, KEY_prefExportS99Folder);
    }

    /**
     * Only locates S89x4.xlsx inside the default storage folder and never creates it. ResetS89,
     * DeleteCurrentS89x4Excel and the summary all use this lookup, so they act on the same file
     * that the public overload creates.
     */
    private static FileUtils.StorageFile GetFileS89x4Excel(Context context)
    {
        return GetFolderAsset(context).findChildFile(context, "S89x4.xlsx");
    }

    /**
     * Returns the S89x4 template and creates it from the bundled asset on first use. An existing
     * file is returned untouched, so the labels are written only once and later edits to the sheet
     * survive. If the copy yields no URI, the workbook cannot be loaded, or anything is thrown,
     * the failure is reported rather than rethrown. In those cases the original, still missing,
     * file is returned, so callers must check exists.
     */
    public static FileUtils.StorageFile GetFileS89x4Excel(Activity activity, int requestPermission)
    {
        // The lookup happens first, so an existing template is never overwritten.
        FileUtils.StorageFile result = GetFileS89x4Excel(activity);
        if (result.exists(activity) == false)
        {
            // The bundled asset is copied into the same default folder that the lookup searches,
            // so the next lookup will find the copy.
            Uri uri = FileUtils.copyAssetToStorage(activity, GetFolderAsset(activity), "S89x4.xlsx",
                    requestPermission);
            if (uri != null)
            {
                try
                {
                    XlsxWorkbook book = new XlsxWorkbook();
                    if (book.load(activity, uri))
                    {
                        XlsxWorkbook.Sheet sheet;

                        // The student label goes into label and the date label into shift; each
                        // has a suffix added by appendSuffix before being written.
                        String label = StringUtils.appendSuffix(activity, R.string.loc_Student);
                        String assistant = StringUtils.appendSuffix(activity, R.string.loc_Assistant);
                        String shift = StringUtils.appendSuffix(activity, R.string.com_date);

                        // The separator position gives the distance between cards: Col is the
                        // column step and Row is the row step.
                        ExportS89ExcelPreference.SettingsCard.Position position = ExportS89ExcelPreference.getSeparator(activity);
                        
                        // Fill the four cards of the sheet, offset by the separator position
                        for (int i = 0; i < 4; i++)
                        {
                                // Each card's offsets are worked out from i. Card 0 gets (0, 0),
                                // card 1 gets (Col, 0), card 2 gets (0, Row) and card 3 gets (Col,
                                // Row). For example, with Col = 11 and Row = 22, card 3's title
                                // lands at column 11, row 22. The first argument of setStringCell
                                // takes the column offset and the second takes the row offset.
                                int colOffset = 0, rowOffset = 0;
                                switch (i)
                                {
                                case 1:
                                    colOffset = position.Col;
                                    break;
                                case 2:
                                    rowOffset = position.Row;
                                    break;
                                case 3:
                                    colOffset = position.Col;
                                    rowOffset = position.Row;
                                	break;
                                }
                                
                            // All four cards go onto the same sheet, id 1. If that sheet is
                            // missing, the call below throws, the exception is caught and
                            // reported, and the still-missing file is returned.
                            sheet = book.findSheetById(1);
                            
                            // Fixed layout relative to each card's corner. Column 0 holds the
                            // title, date, assistant, student, study point, hall and notes at rows
                            // 0, 1, 2, 3, 5, 13 and 20. Column 3 holds three part labels at rows
                            // 6, 8 and 10, plus the hall labels at rows 14, 16 and 18. Column 8
                            // holds three more part labels at rows 6, 8 and 10.
                            sheet.setStringCell(0 + colOffset, 0 + rowOffset, activity.getString(R.string.loc_S89_Title));
                            sheet.setStringCell(0 + colOffset, 1 + rowOffset, shift);
                            sheet.setStringCell(0 + colOffset, 2 + rowOffset, assistant);
                            sheet.setStringCell(0 + colOffset, 3 + rowOffset, label);
                            sheet.setStringCell(0 + colOffset, 5 + rowOffset, activity.getString(R.string.loc_studyPoint));
                            sheet.setStringCell(0 + colOffset, 13 + rowOffset, activity.getString(R.string.loc_hall));
                            sheet.setStringCell(3 + colOffset, 6 + rowOffset, activity.getString(R.string.loc_BibleReading));
                            sheet.setStringCell(3 + colOffset, 8 + rowOffset, activity.getString(R.string.loc_InitialCall));
                            sheet.setStringCell(3 + colOffset, 10 + rowOffset, activity.getString(R.string.loc_ReturnVisit));
                        sheet.setStringCell(8 + colOffset, 6 + rowOffset, activity.getString(R.string.loc_BibleStudy));
                        sheet.setStringCell(8 + colOffset, 8 + rowOffset, activity.getString(R.string.loc_Talk));
                        sheet.setStringCell(8 + colOffset, 10 + rowOffset, activity.getString(R.string.loc_Other));
                            sheet.setStringCell(3 + colOffset, 14 + rowOffset, activity.getString(R.string.loc_hall0));
                        sheet.setStringCell(3 + colOffset, 16 + rowOffset, activity.getString(R.string.loc_hall1));
                        sheet.setStringCell(3 + colOffset, 18 + rowOffset, activity.getString(R.string.loc_hall2));
                        // The three note strings are joined with single spaces into one cell at
                        // row 20 of the card.
                        sheet.setStringCell(
                                0 + colOffset,
                                20 + rowOffset,
                                activity.getString(R.string.loc_S89_notes1)
                                        + " "
                                        + activity.getString(R.string.loc_S89_notes2)
                                        + " "
                                        + activity.getString(R.string.loc_S89_notes3));
                        }
                        
                        // The workbook is saved once, after all four cards are filled, so the file
                        // on storage is written a single time.
                        book.save(activity, uri);

                        // Returns a new wrapper around the copied URI, because result still refers
                        // to the earlier lookup, which found no file.
                        return new FileUtils.StorageFile(uri);
                    }
                }
                catch (Error e)
                {
                    ShareHelper.reportError(e, activity);
                }
                catch (Exception e1)
                {
                    ShareHelper.reportActivityException(e1, activity);
                }
            }
        }
        
        return result;
    }

    /**
     * The default storage folder is both the copy target and the lookup folder for the template,
     * which keeps creation and lookup in agreement.
     */
    public static FileUtils.StorageFile GetFolderAsset(Context context)
    {
        return FileUtils.getDefaultStorageFile(context);
    }

    /**
     * Reads the checkbox's stored state, with false when it has never been set. The checkbox only
     * becomes true after a file has been picked.
     */
    public static boolean GetS89x1Enabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                KEY_prefExportS89x1, false);
    }

    /**
     * Builds the file from the URI and file keys that saveS89x1File fills when the picker returns;
     * the S89x4 and S99 variants below do the same with their own keys.
     */
    public static FileUtils.StorageFile GetS89x1File(Context context)
    {
        return new FileUtils.StorageFile(context, KEY_prefExportS89x1Uri, KEY_prefExportS89x1File);
    }

    public static boolean GetS89x4Enabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                KEY_prefExportS89x4, false);
    }

    public static FileUtils.StorageFile GetS89x4File(Context context)
    {
        return new FileUtils.StorageFile(context, KEY_prefExportS89x4Uri, KEY_prefExportS89x4File);
    }

    public static boolean GetS99Enabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                KEY_prefExportS99, false);
    }

    public static FileUtils.StorageFile GetS99File(Context context)
    {
        return new FileUtils.StorageFile(context, KEY_prefExportS99Uri, KEY_prefExportS99File);
    }

    /**
     * Both constructors run LoadPreferences at once, so the preference items must already be
     * present. Otherwise findPreference finds nothing and the first use of an item throws.
     */
    public ExportPreference(PreferenceActivity activity)
    {
        super(activity);
        LoadPreferences();
    }

    public ExportPreference(PreferenceFragment fragment)
    {
        super(fragment);
        LoadPreferences();
    }

    /**
     * Deletes only the template file; the stored cell positions are kept, unlike in ResetS89. The
     * next call to the public GetFileS89x4Excel then finds no file and copies the asset again.
     */
    public static void DeleteCurrentS89x4Excel(Context context)
    {
        FileUtils.StorageFile file = GetFileS89x4Excel(context);
        FileUtils.deleteStorageFile(context, file);
    }

    @SuppressWarnings("deprecation")
    private void LoadPreferences()
    {
        // This item uses the literal keys prefExportXlsUri and prefExportXlsFolder, which must
        // match the ones in saveExportFolder. Its summary comes from FileUtils.getExportXlsFile
        // rather than from a getter in this class.
        this.prefExportXlsFolder = (PreferenceScreen) findPreference("prefExportXlsFolder");
        SetSummaryExportXlsFolder();
        this.prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                // The picker is built from the stored keys and the item's title; the chosen folder
                // is saved only when onActivityResult receives GET_XLS_FOLDER with RESULT_OK.
                Intent intent = FileUtils.getCreateDirectoryIntent(mContext, "prefExportXlsUri",
                        "prefExportXlsFolder", (String) prefExportXlsFolder.getTitle());
                startActivityForResult(intent, GET_XLS_FOLDER);
                return true;
            }
        });

        this.prefS89x1 = (CheckBoxPreference) findPreference(KEY_prefExportS89x1);
        // The text shown while unchecked is built from the besteheTeil format with the S89 label.
        // The text shown while checked is set from the stored file path.
        prefS89x1.setSummaryOff(mContext.getString(R.string.besteheTeil, mContext
                .getString(R.string.loc_S89)));
        SetSummaryS89x1File();
        this.prefS89x1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // newValue is the boxed new state, so equals(true) tests for checking. Returning
                // false keeps the box unchecked while the picker is open. saveS89x1File checks it
                // only after a file comes back with RESULT_OK, so cancelling leaves it unchecked.
                if (newValue.equals(true))
                {
                    Intent intent = FileUtils.getPdfOpenIntent(mContext, KEY_prefExportS89x1Uri,
                            KEY_prefExportS89x1File);
                    startActivityForResult(intent, GET_S89x1_FILE);
                    return false;
                }

                // Unchecking releases the persisted URI permission, tells the backup manager the
                // data changed, and returns true so the unchecked state is stored. The file key is
                // left in place here.
                releasePersistableUriPermissionDocument(KEY_prefExportS89x1Uri);
                backupManagerDataChanged();
                return true;
            }
        });

        this.prefS89x4 = (CheckBoxPreference) findPreference(KEY_prefExportS89x4);
        prefS89x4.setSummaryOff(mContext.getString(R.string.besteheTeil, mContext
                .getString(R.string.loc_S89)));
        SetSummaryS89x4File();
        this.prefS89x4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Same flow as the S89x1 checkbox, using the S89x4 keys and the GET_S89x4_FILE
                // request code.
                if (newValue.equals(true))
                {
                    Intent intent = FileUtils.getPdfOpenIntent(mContext, KEY_prefExportS89x4Uri,
                            KEY_prefExportS89x4File);
                    startActivityForResult(intent, GET_S89x4_FILE);
                    return false;
                }

                releasePersistableUriPermissionDocument(KEY_prefExportS89x4Uri);
                backupManagerDataChanged();
                return true;
            }
        });

        this.prefExportS89Folder = (PreferenceScreen) findPreference(KEY_prefExportS89Folder);
        SetSummaryExportS89PdfFolder();
        this.prefExportS89Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                Intent intent = FileUtils.getCreateDirectoryIntent(mContext, KEY_prefExportS89FolderUri,
                        KEY_prefExportS89Folder, (String) prefExportS89Folder.getTitle());
                startActivityForResult(intent, GET_S89_FOLDER);
                return true;
            }
        });

        // configPreference is reused for several items that only open a sub-screen by name.
        // openPreference's result is returned as the click-handled flag.
        PreferenceScreen configPreference = (PreferenceScreen) findPreference("prefExportS89Conf");
        configPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                return openPreference("PREFS_EXPORT_S89_PDF");
            }
        });

        this.prefExportS89ExcelFolder = (PreferenceScreen) findPreference(KEY_prefExportS89ExcelFolder);
        SetSummaryExportS89ExcelFolder();
        this.prefExportS89ExcelFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                Intent intent = FileUtils.getCreateDirectoryIntent(mContext, KEY_prefExportS89ExcelFolderUri,
                        KEY_prefExportS89ExcelFolder, (String) prefExportS89ExcelFolder.getTitle());
                startActivityForResult(intent, GET_S89EXCEL_FOLDER);
                return true;
            }
        });

        this.prefExportS89Excelx4 = (PreferenceScreen) findPreference(KEY_prefExportS89Excelx4);
        SetSummaryExportS89ExcelFilex4();
        this.prefExportS89Excelx4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                openS89Excelx4();
                return true;
            }
        });

        configPreference = (PreferenceScreen) findPreference("prefExportS89ExcelConf");
        configPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                return openPreference("PREFS_EXPORT_S89_EXCEL");
            }
        });

        // Reset needs confirmation. Only OK calls ResetS89; Cancel just closes the dialog.
        configPreference = (PreferenceScreen) findPreference("prefExportS89ExcelReset");
        configPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setIcon(AppUtils.getAppIcon(mContext))
                        .setTitle(R.string.loc_prefExportS89Title_excel)
                        .setMessage(StringUtils.joinLinesResources(mContext, R.string.menuSpreadsheetReset, R.string.lblReset))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                ResetS89();
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
        });

        this.prefConfS99 = (CheckBoxPreference) findPreference(KEY_prefExportS99);
        prefConfS99.setSummaryOff(mContext.getString(R.string.besteheTeil, mContext.getString(R.string.loc_S99)));
        SetSummaryS99();
        this.prefConfS99.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Same flow as the S89 checkboxes, except that unchecking also removes the stored
                // file key through deleteSettings.
                if (newValue.equals(true))
                {
                    Intent intent = FileUtils.getPdfOpenIntent(mContext, KEY_prefExportS99Uri,
                            KEY_prefExportS99File);
                    startActivityForResult(intent, GET_S99_FILE);
                    return false;
                }

                releasePersistableUriPermissionDocument(KEY_prefExportS99Uri);
                backupManagerDataChanged();
                deleteSettings(KEY_prefExportS99File);
                return true;
            }
        });
        this.prefExportS99Folder = (PreferenceScreen) findPreference(KEY_prefExportS99Folder);
        SetSummaryExportS99Folder();
        this.prefExportS99Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                Intent intent = FileUtils.getCreateDirectoryIntent(mContext, KEY_prefExportS99FolderUri,
                        KEY_prefExportS99Folder, (String) prefExportS99Folder.getTitle());
                startActivityForResult(intent, GET_S99_FOLDER);
                return true;
            }
        });
        configPreference = (PreferenceScreen) findPreference("prefExportS99Conf");
        configPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                return openPreference("PREFS_EXPORT_S99");
            }
        });
    }

    /**
     * Resets the S89x4 template and its stored positions. If checkPermission returns false,
     * nothing else runs and no toast is shown.
     */
    private void ResetS89()
    {
        FileUtils.StorageFile file = GetFileS89x4Excel(mActivity);
        if (file.checkPermission(mActivity, PERMISSION_RESET_S89))
        {
            int message = 0;
            // The short-circuit means deletion is only tried when the file exists. If the file is
            // absent, the keys are removed and success is shown. If the file exists but cannot be
            // deleted, no keys are removed and the permission-denied message is shown.
            if (!file.exists(mActivity) || file.deleteFile(mActivity))
            {
                // Removes the stored column and row of every label field, the other-text field,
                // the three halls and the separator, as one pair of keys per item.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                editor.remove("prefExport89StudentCol");
                editor.remove("prefExport89StudentRow");
                editor.remove("prefExport89AssistantCol");
                editor.remove("prefExport89AssistantRow");
                editor.remove("prefExport89DateCol");
                editor.remove("prefExport89DateRow");
                editor.remove("prefExport89StudyPointCol");
                editor.remove("prefExport89StudyPointRow");
                editor.remove("prefExport89BibleReadingCol");
                editor.remove("prefExport89BibleReadingRow");
                editor.remove("prefExport89InitialCallCol");
                editor.remove("prefExport89InitialCallRow");
                editor.remove("prefExport89ReturnVisitCol");
                editor.remove("prefExport89ReturnVisitRow");
                editor.remove("prefExport89BibleStudyCol");
                editor.remove("prefExport89BibleStudyRow");
                editor.remove("prefExport89TalkCol");
                editor.remove("prefExport89TalkRow");
                editor.remove("prefExport89OtherCol");
                editor.remove("prefExport89OtherRow");
                editor.remove("prefExport89OtherTxtCol");
                editor.remove("prefExport89OtherTxtRow");
                editor.remove("prefExport89Hall0Col");
                editor.remove("prefExport89Hall0Row");
                editor.remove("prefExport89Hall1Col");
                editor.remove("prefExport89Hall1Row");
                editor.remove("prefExport89Hall2Col");
                editor.remove("prefExport89Hall2Row");
                editor.remove("prefExport89SepCol");
                editor.remove("prefExport89SepRow");
                // apply saves the edits in the background; the backup manager is told about the
                // change only after the edits are queued.
                editor.apply();
                backupManagerDataChanged();
                message = R.string.com_Success;
            }
            else
            {
                message = R.string.com_PermissionDenied_2;
            }
            ShareHelper.showShortToast(mContext, message);
        }
    }

    private void SetSummaryExportS89ExcelFilex4()
    {
        // Shows the display name of the template found by the plain lookup, so this summary never
        // creates the file.
        prefExportS89Excelx4.setSummary(GetFileS89x4Excel(mContext).getDisplayName(mContext));
    }

    private void SetSummaryExportS89ExcelFolder()
    {
        // The three folder summaries show the path resolved by the matching static getter, so they
        // reflect whatever the save methods last stored.
        prefExportS89ExcelFolder.setSummary(GetExportS89ExcelFolder(mContext).getPath());
    }

    private void SetSummaryExportS89PdfFolder()
    {
        prefExportS89Folder.setSummary(GetExportS89PdfFolder(mContext).getPath());
    }

    private void SetSummaryExportS99Folder()
    {
        prefExportS99Folder.setSummary(GetExportS99Folder(mContext).getPath());
    }

    private void SetSummaryExportXlsFolder()
    {
        prefExportXlsFolder.setSummary(FileUtils.getExportXlsFile(mContext).getPath());
    }

    private void SetSummaryS89x1File()
    {
        FileUtils.StorageFile file = GetS89x1File(mContext);
        this.prefS89x1.setSummaryOn(file.getDisplayPath(mContext));
    }

    private void SetSummaryS89x4File()
    {
        FileUtils.StorageFile file = GetS89x4File(mContext);
        this.prefS89x4.setSummaryOn(file.getDisplayPath(mContext));
    }

    private void SetSummaryS99()
    {
        FileUtils.StorageFile file = GetS99File(mContext);
        this.prefConfS99.setSummaryOn(file.getDisplayPath(mContext));
    }

    private void openS89Excelx4()
    {
        try
        {
            FileUtils.StorageFile file = GetFileS89x4Excel(mActivity, PERMISSION_OPEN_S89x4);
            // The creating call returns the missing file when it fails, so the file is opened only
            // when it really exists.
            if (file.exists(mContext))
            {
                FileUtils.openFile(file.toUri(mContext), mActivity,
                        (String) this.prefExportS89Excelx4.getTitle());
                // The summary is refreshed after opening, since the template may have just been
                // created.
                SetSummaryExportS89ExcelFilex4();
            }
        }
        catch (Exception e)
        {
            ShareHelper.reportActivityException(e, mActivity);
        }
    }

    private void saveExportFolder(Intent data)
    {
        // Stores the picked folder under the same literal keys the click handler used, then
        // refreshes the summary. The other folder savers follow this pattern.
        saveSettingsFolderWrite(data, "prefExportXlsUri", "prefExportXlsFolder");
        SetSummaryExportXlsFolder();
    }

    private void saveS89ExcelFolder(Intent data)
    {
        saveSettingsFolderWrite(data, KEY_prefExportS89ExcelFolderUri, KEY_prefExportS89ExcelFolder);
        SetSummaryExportS89ExcelFolder();
    }

    private void saveS89PdfFolder(Intent data)
    {
        saveSettingsFolderWrite(data, KEY_prefExportS89FolderUri, KEY_prefExportS89Folder);
        SetSummaryExportS89PdfFolder();
    }

    private void saveS89x1File(Intent data)
    {
        // Saves the picked file under its two keys, refreshes the path summary, then checks the
        // box. setChecked stores true under the checkbox key, which GetS89x1Enabled reads. This
        // completes the change that the listener refused while the picker was open.
        saveSettingsFile(data, KEY_prefExportS89x1Uri, KEY_prefExportS89x1File);
        SetSummaryS89x1File();
        prefS89x1.setChecked(true);
    }

    private void saveS89x4File(Intent data)
    {
        saveSettingsFile(data, KEY_prefExportS89x4Uri, KEY_prefExportS89x4File);
        SetSummaryS89x4File();
        prefS89x4.setChecked(true);
    }

    private void saveS99File(Intent data)
    {
        saveSettingsFile(data, KEY_prefExportS99Uri, KEY_prefExportS99File);
        SetSummaryS99();
        prefConfS99.setChecked(true);
    }

    private void saveS99Folder(Intent data)
    {
        saveSettingsFolderWrite(data, KEY_prefExportS99FolderUri, KEY_prefExportS99Folder);
        SetSummaryExportS99Folder();
    }

    /**
     * Only RESULT_OK is acted on. A cancelled picker or an unknown request code leaves the
     * settings unchanged, and any exception from a save is reported instead of thrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            try
            {
                switch (requestCode)
                {
                case GET_XLS_FOLDER:
                    saveExportFolder(data);
                    break;
                case GET_S89_FOLDER:
                    saveS89PdfFolder(data);
                    break;
                case GET_S89x1_FILE:
                    saveS89x1File(data);
                    break;
                case GET_S89x4_FILE:
                    saveS89x4File(data);
                    break;
                case GET_S89EXCEL_FOLDER:
                    saveS89ExcelFolder(data);
                    break;
                case GET_S99_FILE:
                    saveS99File(data);
                    break;
                case GET_S99_FOLDER:
                    saveS99Folder(data);
                    break;
                }
            }
            catch (Exception e)
            {
                ShareHelper.reportActivityException(e, mActivity);
            }
        }
    }
}
