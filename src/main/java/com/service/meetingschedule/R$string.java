/*
 * Holds 795 public int constants, one per name, with no methods and no state that changes after
 * class loading. The names appear in character-code order, so every name that starts with an
 * uppercase letter comes before the lowercase ones. Each value is 0x7f0e0000 plus the number of
 * constants declared before it, so the values rise by exactly one from 0x7f0e0000 to 0x7f0e031a.
 * Callers only read the constants. Each field is a compile-time constant, so the Java compiler
 * copies its value into every class that reads it.
 */
package com.service.meetingschedule;

/**
 * The class is final and its only constructor is private, so it can be neither subclassed nor
 * instantiated and acts purely as a namespace for the static fields. Each field is an int, so the
 * compiler cannot tell one of these values from any other int. Passing the wrong constant, or an
 * unrelated number, to code that expects one of them compiles without complaint.
 */
public final class R$string {

  /**
   * The numbering starts here with a low part of 0x0000, so this constant equals the shared base
   * exactly: 0x7f0e0000 is 127 × 16777216 + 14 × 65536 = 2131623936 in decimal. The base sits
   * below Integer.MAX_VALUE (0x7fffffff), so every value in the list is positive. Up to 65536
   * names fit before the low 16 bits would run into the 0x7f0f range.
   */
  public static final int DefaultS89SizeOther = 0x7f0e0000;
  public static final int DefaultS89SizeReports = 0x7f0e0001;
  public static final int DefaultS99SizeReports = 0x7f0e0002;
  /**
   * This name sorts after the Default names because 'W' (0x57) is above 'D' (0x44). It still sorts
   * before every lowercase name, because all uppercase ASCII letters lie below 'a' (0x61). Its low
   * part 0x0003 matches the three constants declared above it, which is the rule that holds for
   * every entry.
   */
  public static final int Whatsapp = 0x7f0e0003;
  /**
   * The abc_ family starts here and runs to 0x002a: 39 names, because 0x2a − 0x04 + 1 = 39. Adding
   * a new abc_ name in its sorted place shifts app_name and every later constant up by one. A
   * class compiled earlier keeps the old inlined numbers, which would then equal the values of
   * different names, so every class that reads these fields must be recompiled after any
   * insertion.
   */
  public static final int abc_action_bar_home_description = 0x7f0e0004;
  public static final int abc_action_bar_up_description = 0x7f0e0005;
  public static final int abc_action_menu_overflow_description = 0x7f0e0006;
  public static final int abc_action_mode_done = 0x7f0e0007;
  public static final int abc_activity_chooser_view_see_all = 0x7f0e0008;
  public static final int abc_activitychooserview_choose_application = 0x7f0e0009;
  public static final int abc_capital_off = 0x7f0e000a;
  public static final int abc_capital_on = 0x7f0e000b;
  /**
   * The twelve abc_font_family_ names are ordered purely by spelling. The four display_ entries
   * run in digit order (display_1 at 0x0010 through display_4 at 0x0013) only because '1' to '4'
   * are consecutive characters, not because anything here ties the values to those digits.
   */
  public static final int abc_font_family_body_1_material = 0x7f0e000c;
  public static final int abc_font_family_body_2_material = 0x7f0e000d;
  public static final int abc_font_family_button_material = 0x7f0e000e;
  public static final int abc_font_family_caption_material = 0x7f0e000f;
  public static final int abc_font_family_display_1_material = 0x7f0e0010;
  public static final int abc_font_family_display_2_material = 0x7f0e0011;
  public static final int abc_font_family_display_3_material = 0x7f0e0012;
  public static final int abc_font_family_display_4_material = 0x7f0e0013;
  public static final int abc_font_family_headline_material = 0x7f0e0014;
  public static final int abc_font_family_menu_material = 0x7f0e0015;
  public static final int abc_font_family_subhead_material = 0x7f0e0016;
  public static final int abc_font_family_title_material = 0x7f0e0017;
  /**
   * Each shortcut label name is its own constant. abc_prepend_shortcut_label (0x0021) follows all
   * nine abc_menu_ labels because "prepend" sorts after "menu", not because the values encode any
   * grouping. A caller walking from abc_menu_alt_shortcut_label by adding one would reach it after
   * nine steps, but only while no new name sorts between them.
   */
  public static final int abc_menu_alt_shortcut_label = 0x7f0e0018;
  public static final int abc_menu_ctrl_shortcut_label = 0x7f0e0019;
  public static final int abc_menu_delete_shortcut_label = 0x7f0e001a;
  public static final int abc_menu_enter_shortcut_label = 0x7f0e001b;
  public static final int abc_menu_function_shortcut_label = 0x7f0e001c;
  public static final int abc_menu_meta_shortcut_label = 0x7f0e001d;
  public static final int abc_menu_shift_shortcut_label = 0x7f0e001e;
  public static final int abc_menu_space_shortcut_label = 0x7f0e001f;
  public static final int abc_menu_sym_shortcut_label = 0x7f0e0020;
  public static final int abc_prepend_shortcut_label = 0x7f0e0021;
  public static final int abc_search_hint = 0x7f0e0022;
  public static final int abc_searchview_description_clear = 0x7f0e0023;
  public static final int abc_searchview_description_query = 0x7f0e0024;
  public static final int abc_searchview_description_search = 0x7f0e0025;
  public static final int abc_searchview_description_submit = 0x7f0e0026;
  public static final int abc_searchview_description_voice = 0x7f0e0027;
  public static final int abc_shareactionprovider_share_with = 0x7f0e0028;
  public static final int abc_shareactionprovider_share_with_application = 0x7f0e0029;
  public static final int abc_toolbar_collapse_description = 0x7f0e002a;
  /**
   * The low part 0x2b = 43 equals the 3 Default names, Whatsapp, and the 39 abc_ names above it (3
   * + 1 + 39 = 43). This gives a quick check that the first block has no skipped or repeated
   * number. Renaming app_name so that it sorts elsewhere would renumber every constant between its
   * old and new place.
   */
  public static final int app_name = 0x7f0e002b;
  /**
   * The six base_ names take 0x002c to 0x0031. base_notSave1 (0x002f) and base_notSave2 (0x0030)
   * differ by one only because of their spelling. Any arithmetic such as base_notSave1 + 1 would
   * silently yield a different constant if a name sorting between them were added, so each should
   * be referenced by its own field.
   */
  public static final int base_activityNotHandled = 0x7f0e002c;
  public static final int base_contact_developer = 0x7f0e002d;
  public static final int base_error = 0x7f0e002e;
  public static final int base_notSave1 = 0x7f0e002f;
  public static final int base_notSave2 = 0x7f0e0030;
  public static final int base_sep = 0x7f0e0031;
  /**
   * color_toBeDefined falls between the base_ and com_ families because "col" sorts before "com".
   * It gets 0x0032 and belongs to the same single sequence as every other field here.
   */
  public static final int color_toBeDefined = 0x7f0e0032;
  /**
   * The com_ family is the longest contiguous run in the list: 328 names from 0x0033 to 0x017a
   * (0x17a − 0x33 + 1 = 0x148 = 328). Inside it, every name whose first letter after "com_" is
   * uppercase comes before those starting with a lowercase letter. So com_WithoutGroup (0x00ae)
   * directly precedes com_activityNotHandled (0x00af).
   */
  public static final int com_BackupAvailable = 0x7f0e0033;
  public static final int com_BackupFailed = 0x7f0e0034;
  /**
   * A shorter name always sorts before a longer name that it prefixes, so com_BackupFailed gets
   * 0x0034 and com_BackupFailed_storageQuotaExceeded1 gets 0x0035. The trailing 1 and 2 on the two
   * quota names give them consecutive values only because nothing else sorts between them.
   */
  public static final int com_BackupFailed_storageQuotaExceeded1 = 0x7f0e0035;
  public static final int com_BackupFailed_storageQuotaExceeded2 = 0x7f0e0036;
  /**
   * The _2 suffix on many com_ names is just part of the identifier and has no effect on the
   * value, which comes only from position. For example, com_BackupNotFound_2 is 0x0037 because 55
   * constants precede it (0x37 = 55).
   */
  public static final int com_BackupNotFound_2 = 0x7f0e0037;
  public static final int com_BackupRestored_2 = 0x7f0e0038;
  public static final int com_BackupRestoring1_2 = 0x7f0e0039;
  public static final int com_BackupRestoring2_2 = 0x7f0e003a;
  public static final int com_BackupSaved_2 = 0x7f0e003b;
  public static final int com_Canceled = 0x7f0e003c;
  public static final int com_CantRead_2 = 0x7f0e003d;
  public static final int com_CantWrite_2 = 0x7f0e003e;
  public static final int com_ClearSearchHistoryDone = 0x7f0e003f;
  public static final int com_ClearSearchHistorySummary = 0x7f0e0040;
  public static final int com_ClearSearchHistoryTitle = 0x7f0e0041;
  public static final int com_Configuration = 0x7f0e0042;
  public static final int com_Day = 0x7f0e0043;
  public static final int com_Detail_2 = 0x7f0e0044;
  public static final int com_Downloading = 0x7f0e0045;
  public static final int com_ErrorOpenExcel1 = 0x7f0e0046;
  public static final int com_ErrorOpenExcel2 = 0x7f0e0047;
  public static final int com_ExternalMemory = 0x7f0e0048;
  public static final int com_FileNotFound_2 = 0x7f0e0049;
  public static final int com_Group = 0x7f0e004a;
  public static final int com_Group_new = 0x7f0e004b;
  public static final int com_Help = 0x7f0e004c;
  public static final int com_Invalid = 0x7f0e004d;
  /**
   * The twelve com_Months names are in alphabetical order, not calendar order: April is 0x004e,
   * August 0x004f, and so on to September at 0x0059. A month name's value therefore cannot be used
   * to compute a month number or to step from one month to the next by adding one.
   */
  public static final int com_MonthsApril_2 = 0x7f0e004e;
  public static final int com_MonthsAugust_2 = 0x7f0e004f;
  public static final int com_MonthsDecember_2 = 0x7f0e0050;
  public static final int com_MonthsFebruary_2 = 0x7f0e0051;
  public static final int com_MonthsJanuary_2 = 0x7f0e0052;
  public static final int com_MonthsJuly_2 = 0x7f0e0053;
  public static final int com_MonthsJune_2 = 0x7f0e0054;
  public static final int com_MonthsMarch_2 = 0x7f0e0055;
  public static final int com_MonthsMay_2 = 0x7f0e0056;
  public static final int com_MonthsNovember_2 = 0x7f0e0057;
  public static final int com_MonthsOctober_2 = 0x7f0e0058;
  public static final int com_MonthsSeptember_2 = 0x7f0e0059;
  public static final int com_NoBackupFound_2 = 0x7f0e005a;
  public static final int com_NoInternet = 0x7f0e005b;
  public static final int com_NoRecordFound = 0x7f0e005c;
  public static final int com_NoRecordSelected = 0x7f0e005d;
  public static final int com_NotAvailable = 0x7f0e005e;
  public static final int com_OutOfMemory = 0x7f0e005f;
  public static final int com_PermissionDenied_2 = 0x7f0e0060;
  public static final int com_PermissionExternalStorage = 0x7f0e0061;
  public static final int com_PermissionNeeded = 0x7f0e0062;
  /**
   * In each com_PrefAbout Summary/Title pair, the Summary name sorts first because 'S' precedes
   * 'T'. So Apps is 0x0063/0x0064, Developer 0x0066/0x0067, Rate 0x0068/0x0069 and Recommend
   * 0x006a/0x006b. com_PrefAboutCategory_2 (0x0065) sits between the Apps and Developer pairs
   * purely by spelling.
   */
  public static final int com_PrefAboutAppsSummary_2 = 0x7f0e0063;
  public static final int com_PrefAboutAppsTitle_2 = 0x7f0e0064;
  public static final int com_PrefAboutCategory_2 = 0x7f0e0065;
  public static final int com_PrefAboutDeveloperSummary_2 = 0x7f0e0066;
  public static final int com_PrefAboutDeveloperTitle_2 = 0x7f0e0067;
  public static final int com_PrefAboutRateSummary_2 = 0x7f0e0068;
  public static final int com_PrefAboutRateTitle_2 = 0x7f0e0069;
  public static final int com_PrefAboutRecommendSummary_2 = 0x7f0e006a;
  public static final int com_PrefAboutRecommendTitle_2 = 0x7f0e006b;
  public static final int com_PrefAboutVersionTitle_2 = 0x7f0e006c;
  public static final int com_PrefAppDonationSummary_2 = 0x7f0e006d;
  public static final int com_PrefAppDonationTitle_2 = 0x7f0e006e;
  /**
   * The 22 com_PrefDB names span 0x006f to 0x0084 (0x84 − 0x6f + 1 = 22). They are grouped by the
   * word after "PrefDB" in spelling order: Backup, Local, Make, Online, Restore, Send. Names that
   * share a theme are therefore interleaved by spelling rather than kept in one block.
   */
  public static final int com_PrefDBBackupAutoTitle_2 = 0x7f0e006f;
  public static final int com_PrefDBBackupSummaryEmpty_2 = 0x7f0e0070;
  public static final int com_PrefDBBackupSummaryNenhum_2 = 0x7f0e0071;
  public static final int com_PrefDBBackupSummaryUltima_2 = 0x7f0e0072;
  public static final int com_PrefDBBackupTitle_2 = 0x7f0e0073;
  public static final int com_PrefDBBackupWarning1 = 0x7f0e0074;
  public static final int com_PrefDBBackupWarning2 = 0x7f0e0075;
  public static final int com_PrefDBBackupWarning3 = 0x7f0e0076;
  public static final int com_PrefDBBackupWarning_2 = 0x7f0e0077;
  public static final int com_PrefDBLocalBackupAutoDisabled = 0x7f0e0078;
  public static final int com_PrefDBMakeSendEmailSummary = 0x7f0e0079;
  public static final int com_PrefDBMakeSendSummary_2 = 0x7f0e007a;
  public static final int com_PrefDBOnlineBackupAutoDisabled = 0x7f0e007b;
  public static final int com_PrefDBOnlineBackupSummary = 0x7f0e007c;
  public static final int com_PrefDBRestoreFile = 0x7f0e007d;
  public static final int com_PrefDBRestoreFile_summary = 0x7f0e007e;
  public static final int com_PrefDBRestoreMenuTitle = 0x7f0e007f;
  public static final int com_PrefDBRestoreSummary = 0x7f0e0080;
  public static final int com_PrefDBRestoreSummary1_2 = 0x7f0e0081;
  public static final int com_PrefDBRestoreTitle_2 = 0x7f0e0082;
  public static final int com_PrefDBSendEmailTitle = 0x7f0e0083;
  public static final int com_PrefDBSendTitle = 0x7f0e0084;
  public static final int com_PrivacyPolicy_2 = 0x7f0e0085;
  public static final int com_PrivacyPolicy_TermsOfUse = 0x7f0e0086;
  public static final int com_RateMeMessage1_2 = 0x7f0e0087;
  public static final int com_RateMeMessage2_2 = 0x7f0e0088;
  public static final int com_Refresh = 0x7f0e0089;
  public static final int com_Required = 0x7f0e008a;
  public static final int com_Reset = 0x7f0e008b;
  public static final int com_RestoreBackup = 0x7f0e008c;
  public static final int com_RunBackground_Prevent_Notification_2 = 0x7f0e008d;
  public static final int com_RunBackground_Title_2 = 0x7f0e008e;
  public static final int com_RunBackground_xApp_2 = 0x7f0e008f;
  public static final int com_ShowMeetingScheduleApp_2 = 0x7f0e0090;
  public static final int com_ShowNewApp_2 = 0x7f0e0091;
  public static final int com_ShowSecretaryScheduleApp_2 = 0x7f0e0092;
  public static final int com_ShowServiceReportScheduleApp = 0x7f0e0093;
  public static final int com_ShowTerritoryApp_2 = 0x7f0e0094;
  public static final int com_ShowToolmapsApp_2 = 0x7f0e0095;
  public static final int com_ShowWaterConsumptionApp_2 = 0x7f0e0096;
  public static final int com_Success = 0x7f0e0097;
  public static final int com_TranslateFrom_2 = 0x7f0e0098;
  public static final int com_TranslateTo_2 = 0x7f0e0099;
  public static final int com_TryIt_2 = 0x7f0e009a;
  public static final int com_Updating = 0x7f0e009b;
  public static final int com_UploadingFile = 0x7f0e009c;
  public static final int com_Warning_2 = 0x7f0e009d;
  /**
   * Each short week-day name sorts directly before its long form because it is a prefix of it, for
   * example Fri at 0x009e and Friday at 0x009f. Across days the order is alphabetical (Fri, Mon,
   * Sat, Sun, Thu, Tue, Wed), so the values from 0x009e to 0x00ab do not follow the order of the
   * week.
   */
  public static final int com_WeekDaysFri_2 = 0x7f0e009e;
  public static final int com_WeekDaysFriday_2 = 0x7f0e009f;
  public static final int com_WeekDaysMon_2 = 0x7f0e00a0;
  public static final int com_WeekDaysMonday_2 = 0x7f0e00a1;
  public static final int com_WeekDaysSat_2 = 0x7f0e00a2;
  public static final int com_WeekDaysSaturday_2 = 0x7f0e00a3;
  public static final int com_WeekDaysSun_2 = 0x7f0e00a4;
  public static final int com_WeekDaysSunday_2 = 0x7f0e00a5;
  public static final int com_WeekDaysThu_2 = 0x7f0e00a6;
  public static final int com_WeekDaysThursday_2 = 0x7f0e00a7;
  public static final int com_WeekDaysTue_2 = 0x7f0e00a8;
  public static final int com_WeekDaysTuesday_2 = 0x7f0e00a9;
  public static final int com_WeekDaysWed_2 = 0x7f0e00aa;
  public static final int com_WeekDaysWednesday_2 = 0x7f0e00ab;
  /**
   * com_Week_2 (0x00ac) comes after all fourteen com_WeekDays names because '_' (0x5f) sorts above
   * 'D' (0x44). This holds even though "Week" is the shorter stem.
   */
  public static final int com_Week_2 = 0x7f0e00ac;
  public static final int com_Week_plural = 0x7f0e00ad;
  public static final int com_WithoutGroup = 0x7f0e00ae;
  /**
   * Several com_ names repeat the tail of a base_ name as separate constants with distinct values.
   * com_activityNotHandled is 0x00af while base_activityNotHandled is 0x002c, and com_error
   * (0x00db) differs from base_error (0x002e). These names are not aliases, so swapping one prefix
   * for the other changes the value that is passed.
   */
  public static final int com_activityNotHandled = 0x7f0e00af;
  public static final int com_address = 0x7f0e00b0;
  public static final int com_all = 0x7f0e00b1;
  public static final int com_alphabet = 0x7f0e00b2;
  public static final int com_app_update = 0x7f0e00b3;
  public static final int com_app_update_continue = 0x7f0e00b4;
  public static final int com_askSave = 0x7f0e00b5;
  public static final int com_biannual = 0x7f0e00b6;
  public static final int com_bimonthly = 0x7f0e00b7;
  public static final int com_cancelRecord_2 = 0x7f0e00b8;
  public static final int com_city = 0x7f0e00b9;
  public static final int com_clear_2 = 0x7f0e00ba;
  public static final int com_contact = 0x7f0e00bb;
  public static final int com_contactConnect = 0x7f0e00bc;
  public static final int com_contactDisconect = 0x7f0e00bd;
  public static final int com_contactRefresh = 0x7f0e00be;
  public static final int com_contact_developer = 0x7f0e00bf;
  public static final int com_continue_2 = 0x7f0e00c0;
  public static final int com_copied = 0x7f0e00c1;
  public static final int com_dataReset_Warning = 0x7f0e00c2;
  public static final int com_dataReset_prefEnabledTitle = 0x7f0e00c3;
  public static final int com_dataReset_prefWarning = 0x7f0e00c4;
  public static final int com_data_reset = 0x7f0e00c5;
  public static final int com_date = 0x7f0e00c6;
  public static final int com_dateBegin = 0x7f0e00c7;
  public static final int com_dateEnd = 0x7f0e00c8;
  public static final int com_dateFrom = 0x7f0e00c9;
  public static final int com_dateTo = 0x7f0e00ca;
  /**
   * Uppercase letters sort before '_' (0x5f), and '_' sorts before lowercase letters. That is why
   * com_date_plural (0x00cb) lands after com_dateTo (0x00ca) and before com_dateformat_system
   * (0x00cc), rather than next to com_date (0x00c6).
   */
  public static final int com_date_plural = 0x7f0e00cb;
  public static final int com_dateformat_system = 0x7f0e00cc;
  public static final int com_deleteRecord_2 = 0x7f0e00cd;
  public static final int com_deleteRecord_plural = 0x7f0e00ce;
  public static final int com_description = 0x7f0e00cf;
  public static final int com_disableRecord = 0x7f0e00d0;
  public static final int com_disableRecord_plural = 0x7f0e00d1;
  public static final int com_disabled = 0x7f0e00d2;
  public static final int com_disabled_plural = 0x7f0e00d3;
  public static final int com_dont_show_again_2 = 0x7f0e00d4;
  public static final int com_drive_Connecting = 0x7f0e00d5;
  public static final int com_drive_Error = 0x7f0e00d6;
  public static final int com_drive_NotConnected = 0x7f0e00d7;
  public static final int com_emptylist_addRecord = 0x7f0e00d8;
  public static final int com_enabledAutoBackupOnline1 = 0x7f0e00d9;
  public static final int com_enabledAutoBackupOnline2 = 0x7f0e00da;
  public static final int com_error = 0x7f0e00db;
  public static final int com_errorFile = 0x7f0e00dc;
  public static final int com_excel_file = 0x7f0e00dd;
  public static final int com_excel_file_plural = 0x7f0e00de;
  public static final int com_export_PrefDBTitle = 0x7f0e00df;
  public static final int com_failed = 0x7f0e00e0;
  public static final int com_favorite = 0x7f0e00e1;
  public static final int com_favorite_add = 0x7f0e00e2;
  public static final int com_favorite_added = 0x7f0e00e3;
  public static final int com_favorite_plural = 0x7f0e00e4;
  public static final int com_favorite_remove = 0x7f0e00e5;
  public static final int com_favorite_removed = 0x7f0e00e6;
  public static final int com_favorite_settingAs_plural = 0x7f0e00e7;
  /**
   * The _one and _other suffixes produce two independent constants that are adjacent only because
   * "one" sorts before "other" ('n' is below 't'). Here they are 0x00e8 and 0x00e9. Nothing in
   * this class links the pair.
   */
  public static final int com_file_Result_one = 0x7f0e00e8;
  public static final int com_file_Result_other = 0x7f0e00e9;
  public static final int com_file_created = 0x7f0e00ea;
  public static final int com_fingerprint_icon_description = 0x7f0e00eb;
  public static final int com_fingerprint_status_not_recognized = 0x7f0e00ec;
  public static final int com_fingerprint_status_success = 0x7f0e00ed;
  public static final int com_folder_notDefined = 0x7f0e00ee;
  public static final int com_folder_notDefined_tip = 0x7f0e00ef;
  public static final int com_group_NotDefined = 0x7f0e00f0;
  public static final int com_group_newEntry = 0x7f0e00f1;
  public static final int com_home = 0x7f0e00f2;
  public static final int com_import_Column = 0x7f0e00f3;
  /**
   * com_import_Failed_one and com_import_Failed_other take 0x00f4 and 0x00f5. Further on,
   * com_import_ResultZero (0x00fd) precedes com_import_Result_one (0x00fe) because 'Z' (0x5a)
   * sorts below '_' (0x5f).
   */
  public static final int com_import_Failed_one = 0x7f0e00f4;
  public static final int com_import_Failed_other = 0x7f0e00f5;
  public static final int com_import_Gender = 0x7f0e00f6;
  public static final int com_import_Gender_MW = 0x7f0e00f7;
  public static final int com_import_Importing = 0x7f0e00f8;
  public static final int com_import_PrefDBHelpSummary = 0x7f0e00f9;
  public static final int com_import_PrefDBHelpTitle = 0x7f0e00fa;
  public static final int com_import_PrefDBSummary = 0x7f0e00fb;
  public static final int com_import_PrefDBTitle = 0x7f0e00fc;
  public static final int com_import_ResultZero = 0x7f0e00fd;
  public static final int com_import_Result_one = 0x7f0e00fe;
  public static final int com_import_Result_other = 0x7f0e00ff;
  public static final int com_import_YesNo = 0x7f0e0100;
  public static final int com_import_howto = 0x7f0e0101;
  /**
   * The ten howto names run from com_import_howto (0x0101) to com_import_howto8 (0x010a). The bare
   * prefix comes first, then 1a and 1b, then digit order. An expression such as com_import_howto2
   * + k reaches howto8 at k = 6 only while no other name sorts inside this run.
   */
  public static final int com_import_howto1a = 0x7f0e0102;
  public static final int com_import_howto1b = 0x7f0e0103;
  public static final int com_import_howto2 = 0x7f0e0104;
  public static final int com_import_howto3 = 0x7f0e0105;
  public static final int com_import_howto4 = 0x7f0e0106;
  public static final int com_import_howto5 = 0x7f0e0107;
  public static final int com_import_howto6 = 0x7f0e0108;
  public static final int com_import_howto7 = 0x7f0e0109;
  public static final int com_import_howto8 = 0x7f0e010a;
  public static final int com_import_uniqueNumber = 0x7f0e010b;
  public static final int com_last = 0x7f0e010c;
  public static final int com_loading = 0x7f0e010d;
  /**
   * The 22 com_menu_ names cover 0x010e to 0x0123 (0x123 − 0x10e + 1 = 22). Adding or removing one
   * here moves every later value, including the common_, loc_ and s89x1_ families, which is why
   * the list behaves as a single numbered sequence rather than separate tables.
   */
  public static final int com_menu_add = 0x7f0e010e;
  public static final int com_menu_close_2 = 0x7f0e010f;
  public static final int com_menu_delete = 0x7f0e0110;
  public static final int com_menu_disable = 0x7f0e0111;
  public static final int com_menu_edit = 0x7f0e0112;
  public static final int com_menu_exit = 0x7f0e0113;
  public static final int com_menu_export = 0x7f0e0114;
  public static final int com_menu_export_item = 0x7f0e0115;
  public static final int com_menu_next = 0x7f0e0116;
  public static final int com_menu_open = 0x7f0e0117;
  public static final int com_menu_previous = 0x7f0e0118;
  public static final int com_menu_select = 0x7f0e0119;
  public static final int com_menu_selectall = 0x7f0e011a;
  public static final int com_menu_send = 0x7f0e011b;
  public static final int com_menu_sendbackup_2 = 0x7f0e011c;
  public static final int com_menu_settings_2 = 0x7f0e011d;
  public static final int com_menu_share = 0x7f0e011e;
  public static final int com_menu_share_item = 0x7f0e011f;
  public static final int com_menu_showDisabled = 0x7f0e0120;
  public static final int com_menu_sort = 0x7f0e0121;
  public static final int com_menu_sort_data = 0x7f0e0122;
  public static final int com_menu_unselectall = 0x7f0e0123;
  public static final int com_month_2 = 0x7f0e0124;
  public static final int com_monthly = 0x7f0e0125;
  public static final int com_more = 0x7f0e0126;
  public static final int com_moreInformation_2 = 0x7f0e0127;
  public static final int com_nameFirst = 0x7f0e0128;
  public static final int com_nameLast = 0x7f0e0129;
  public static final int com_nameLast_useFirst = 0x7f0e012a;
  public static final int com_nameLast_useFirst_summary = 0x7f0e012b;
  public static final int com_nameMiddle = 0x7f0e012c;
  public static final int com_name_2 = 0x7f0e012d;
  public static final int com_navigation_drawer_close = 0x7f0e012e;
  public static final int com_navigation_drawer_open = 0x7f0e012f;
  public static final int com_never_2 = 0x7f0e0130;
  public static final int com_newFile = 0x7f0e0131;
  public static final int com_new_2 = 0x7f0e0132;
  public static final int com_new_folder = 0x7f0e0133;
  public static final int com_no = 0x7f0e0134;
  public static final int com_noFile = 0x7f0e0135;
  public static final int com_noResults = 0x7f0e0136;
  public static final int com_notEditRecord = 0x7f0e0137;
  public static final int com_notNow_2 = 0x7f0e0138;
  public static final int com_notSave1 = 0x7f0e0139;
  public static final int com_notSave2 = 0x7f0e013a;
  public static final int com_notes_2 = 0x7f0e013b;
  public static final int com_number = 0x7f0e013c;
  public static final int com_options_2 = 0x7f0e013d;
  public static final int com_prefAddShortcut = 0x7f0e013e;
  public static final int com_prefConfCategory_2 = 0x7f0e013f;
  public static final int com_prefDBLocalCategory = 0x7f0e0140;
  public static final int com_prefDBLocalFolderTip_2 = 0x7f0e0141;
  public static final int com_prefDBLocalFolderTitle_2 = 0x7f0e0142;
  public static final int com_prefDBOnlineAccountDefaultOff = 0x7f0e0143;
  public static final int com_prefDBOnlineAccountDefaultTitle = 0x7f0e0144;
  public static final int com_prefDBOnlineAppFolderTitle = 0x7f0e0145;
  public static final int com_prefDBOnlineBackupClearSummary = 0x7f0e0146;
  public static final int com_prefDBOnlineCategory_2 = 0x7f0e0147;
  public static final int com_prefDBOnlineConfigTitle = 0x7f0e0148;
  public static final int com_prefDateFirstDayTitle = 0x7f0e0149;
  public static final int com_prefDateFormatTitle = 0x7f0e014a;
  public static final int com_prefExportFolderTitle = 0x7f0e014b;
  public static final int com_prefLanguageCategory_2 = 0x7f0e014c;
  public static final int com_prefLanguageTitle_2 = 0x7f0e014d;
  public static final int com_prefLanguageTranslateSummary = 0x7f0e014e;
  public static final int com_prefLanguageTranslateTitle_2 = 0x7f0e014f;
  public static final int com_quartely = 0x7f0e0150;
  public static final int com_record = 0x7f0e0151;
  public static final int com_recordsCount = 0x7f0e0152;
  public static final int com_save = 0x7f0e0153;
  /**
   * The ten com_security names run from 0x0154 to 0x015d. The five pin names sort before the pref
   * names because 'i' (0x69) is below 'r' (0x72).
   */
  public static final int com_security = 0x7f0e0154;
  public static final int com_security_pin_incorrect = 0x7f0e0155;
  public static final int com_security_pin_insert = 0x7f0e0156;
  public static final int com_security_pin_insert_fingerprint = 0x7f0e0157;
  public static final int com_security_pin_new = 0x7f0e0158;
  public static final int com_security_pin_new_confirm = 0x7f0e0159;
  public static final int com_security_prefEnabledTitle = 0x7f0e015a;
  public static final int com_security_prefFingerprintTitle = 0x7f0e015b;
  public static final int com_security_prefTimelimitTitle = 0x7f0e015c;
  public static final int com_security_prefWarning = 0x7f0e015d;
  public static final int com_sep = 0x7f0e015e;
  public static final int com_sepHour_2 = 0x7f0e015f;
  public static final int com_serviceYear = 0x7f0e0160;
  public static final int com_shortcut_added = 0x7f0e0161;
  public static final int com_since = 0x7f0e0162;
  public static final int com_size = 0x7f0e0163;
  public static final int com_street = 0x7f0e0164;
  public static final int com_summaryOff_2 = 0x7f0e0165;
  public static final int com_summaryOn_2 = 0x7f0e0166;
  public static final int com_tapToManage = 0x7f0e0167;
  public static final int com_tapToOpen = 0x7f0e0168;
  public static final int com_thumbnails_update = 0x7f0e0169;
  public static final int com_time_2 = 0x7f0e016a;
  public static final int com_time_date = 0x7f0e016b;
  public static final int com_time_hour = 0x7f0e016c;
  public static final int com_time_hour_2_plural = 0x7f0e016d;
  public static final int com_time_minutes_2 = 0x7f0e016e;
  /**
   * com_time_minutes_2 (0x016e) comes before com_timelimit_minutes (0x016f) because the '_' after
   * "time" (0x5f) sorts below 'l' (0x6c). For the same reason, every com_time_ name precedes both
   * com_timelimit_ names.
   */
  public static final int com_timelimit_minutes = 0x7f0e016f;
  public static final int com_timelimit_seconds = 0x7f0e0170;
  public static final int com_tip_2 = 0x7f0e0171;
  public static final int com_tryLater = 0x7f0e0172;
  public static final int com_try_again = 0x7f0e0173;
  public static final int com_try_again_later = 0x7f0e0174;
  public static final int com_view_grid = 0x7f0e0175;
  public static final int com_view_list = 0x7f0e0176;
  public static final int com_weekly = 0x7f0e0177;
  public static final int com_year_2 = 0x7f0e0178;
  public static final int com_yearly_2 = 0x7f0e0179;
  public static final int com_yes = 0x7f0e017a;
  /**
   * All 18 common_ names, from 0x017b to 0x018c, follow every com_ name. This is because the '_'
   * in "com_" (0x5f) is lower than the 'm' in "comm" (0x6d).
   */
  public static final int common_google_play_services_enable_button = 0x7f0e017b;
  public static final int common_google_play_services_enable_text = 0x7f0e017c;
  public static final int common_google_play_services_enable_title = 0x7f0e017d;
  public static final int common_google_play_services_install_button = 0x7f0e017e;
  public static final int common_google_play_services_install_text = 0x7f0e017f;
  public static final int common_google_play_services_install_title = 0x7f0e0180;
  public static final int common_google_play_services_notification_channel_name = 0x7f0e0181;
  public static final int common_google_play_services_notification_ticker = 0x7f0e0182;
  public static final int common_google_play_services_unknown_issue = 0x7f0e0183;
  public static final int common_google_play_services_unsupported_text = 0x7f0e0184;
  public static final int common_google_play_services_update_button = 0x7f0e0185;
  public static final int common_google_play_services_update_text = 0x7f0e0186;
  public static final int common_google_play_services_update_title = 0x7f0e0187;
  public static final int common_google_play_services_updating_text = 0x7f0e0188;
  public static final int common_google_play_services_wear_update_text = 0x7f0e0189;
  public static final int common_open_on_phone = 0x7f0e018a;
  public static final int common_signin_button_text = 0x7f0e018b;
  public static final int common_signin_button_text_long = 0x7f0e018c;
  /**
   * database_name is the only constant between the common_ and en_ names. It gets 0x018d purely
   * from its spelling.
   */
  public static final int database_name = 0x7f0e018d;
  /**
   * The twelve en_s89x1_ names each share their tail with an s89x1_ name that ends in _19, but
   * they are separate constants with different values. For example, en_s89x1_Talk_19 is 0x0196
   * while s89x1_Talk_19 is 0x030a. en_s89x1_OtherText_19 precedes en_s89x1_Other_19 because 'T'
   * sorts below '_'.
   */
  public static final int en_s89x1_BibleReading_19 = 0x7f0e018e;
  public static final int en_s89x1_BibleStudy_19 = 0x7f0e018f;
  public static final int en_s89x1_InitialCall_19 = 0x7f0e0190;
  public static final int en_s89x1_OtherText_19 = 0x7f0e0191;
  public static final int en_s89x1_Other_19 = 0x7f0e0192;
  public static final int en_s89x1_ReturnVisit1_19 = 0x7f0e0193;
  public static final int en_s89x1_ReturnVisit2_19 = 0x7f0e0194;
  public static final int en_s89x1_ReturnVisit3_19 = 0x7f0e0195;
  public static final int en_s89x1_Talk_19 = 0x7f0e0196;
  public static final int en_s89x1_hall0_19 = 0x7f0e0197;
  public static final int en_s89x1_hall1_19 = 0x7f0e0198;
  public static final int en_s89x1_hall2_19 = 0x7f0e0199;
  public static final int font_fontFamily_medium = 0x7f0e019a;
  /**
   * The loc_ family holds 280 names from 0x019b to 0x02b2 (0x2b2 − 0x19b + 1 = 280). The first 115
   * start with an uppercase letter after "loc_" and end at loc_Weekend (0x020d), and loc_absent
   * (0x020e) opens the lowercase part.
   */
  public static final int loc_Approved = 0x7f0e019b;
  public static final int loc_Approved_not = 0x7f0e019c;
  public static final int loc_Approved_not_plural = 0x7f0e019d;
  public static final int loc_Approved_plural = 0x7f0e019e;
  public static final int loc_AssignedTo = 0x7f0e019f;
  public static final int loc_Assignment = 0x7f0e01a0;
  public static final int loc_AssignmentOthers_AuxiliaryClasses = 0x7f0e01a1;
  public static final int loc_AssignmentOthers_AuxiliaryClasses_Counselor = 0x7f0e01a2;
  public static final int loc_AssignmentOthers_Congregation_BS = 0x7f0e01a3;
  public static final int loc_AssignmentOthers_Gems = 0x7f0e01a4;
  public static final int loc_AssignmentOthers_Living = 0x7f0e01a5;
  public static final int loc_AssignmentOthers_Prayers = 0x7f0e01a6;
  public static final int loc_AssignmentOthers_Treasures = 0x7f0e01a7;
  public static final int loc_AssignmentOthers_plural = 0x7f0e01a8;
  public static final int loc_AssignmentStudent_new = 0x7f0e01a9;
  public static final int loc_AssignmentStudent_plural = 0x7f0e01aa;
  public static final int loc_Assignment_all = 0x7f0e01ab;
  public static final int loc_Assignment_all_but = 0x7f0e01ac;
  public static final int loc_Assignment_none = 0x7f0e01ad;
  public static final int loc_Assignment_plural = 0x7f0e01ae;
  public static final int loc_Assignment_type = 0x7f0e01af;
  public static final int loc_Assistant = 0x7f0e01b0;
  public static final int loc_Assistant_of = 0x7f0e01b1;
  public static final int loc_Assistant_only = 0x7f0e01b2;
  /**
   * The Baptism and Birth names have the same shape (Age, Date, Date_abrev), so each group takes
   * three consecutive values: 0x01b3 to 0x01b5 and 0x01bc to 0x01be. Between them come the
   * loc_Baptized, loc_BibleReading and loc_BibleStudy names, which sort there by spelling.
   */
  public static final int loc_BaptismAge = 0x7f0e01b3;
  public static final int loc_BaptismDate = 0x7f0e01b4;
  public static final int loc_BaptismDate_abrev = 0x7f0e01b5;
  public static final int loc_Baptized = 0x7f0e01b6;
  public static final int loc_Baptized_plural = 0x7f0e01b7;
  public static final int loc_BibleReading = 0x7f0e01b8;
  public static final int loc_BibleReading_short = 0x7f0e01b9;
  public static final int loc_BibleStudy = 0x7f0e01ba;
  public static final int loc_BibleStudy_short = 0x7f0e01bb;
  public static final int loc_BirthAge = 0x7f0e01bc;
  public static final int loc_BirthDate = 0x7f0e01bd;
  public static final int loc_BirthDate_abrev = 0x7f0e01be;
  public static final int loc_Column = 0x7f0e01bf;
  public static final int loc_Column_plural = 0x7f0e01c0;
  public static final int loc_Elder = 0x7f0e01c1;
  public static final int loc_Elders_plural = 0x7f0e01c2;
  public static final int loc_Event = 0x7f0e01c3;
  public static final int loc_Family = 0x7f0e01c4;
  public static final int loc_Frequency = 0x7f0e01c5;
  public static final int loc_Greetings = 0x7f0e01c6;
  /**
   * Each _short name directly follows its full name because the full name is its prefix. For
   * example, loc_InitialCall is 0x01c7 and loc_InitialCall_short is 0x01c8, and the same holds for
   * the Other and Talk names.
   */
  public static final int loc_InitialCall = 0x7f0e01c7;
  public static final int loc_InitialCall_short = 0x7f0e01c8;
  public static final int loc_LastYears = 0x7f0e01c9;
  public static final int loc_Midweek = 0x7f0e01ca;
  public static final int loc_Other = 0x7f0e01cb;
  public static final int loc_Other_short = 0x7f0e01cc;
  public static final int loc_Other_txt = 0x7f0e01cd;
  public static final int loc_Pioneer = 0x7f0e01ce;
  public static final int loc_Pioneers_plural = 0x7f0e01cf;
  public static final int loc_Prayer = 0x7f0e01d0;
  public static final int loc_Prayer_Concluding = 0x7f0e01d1;
  public static final int loc_Prayer_do = 0x7f0e01d2;
  public static final int loc_Publisher = 0x7f0e01d3;
  public static final int loc_Rating = 0x7f0e01d4;
  public static final int loc_Rating_not_plural = 0x7f0e01d5;
  public static final int loc_Reader = 0x7f0e01d6;
  public static final int loc_Reading = 0x7f0e01d7;
  public static final int loc_Reading_BS = 0x7f0e01d8;
  public static final int loc_Reading_W = 0x7f0e01d9;
  /**
   * The ordinal names are not evenly spaced, because loc_ReturnVisit_plural sorts between "first"
   * and "second". So first is 0x01db, second 0x01de and third 0x01e0, gaps of 3 and 2. No fixed
   * step leads from one ordinal to the next.
   */
  public static final int loc_ReturnVisit = 0x7f0e01da;
  public static final int loc_ReturnVisit_first = 0x7f0e01db;
  public static final int loc_ReturnVisit_first_short = 0x7f0e01dc;
  public static final int loc_ReturnVisit_plural = 0x7f0e01dd;
  public static final int loc_ReturnVisit_second = 0x7f0e01de;
  public static final int loc_ReturnVisit_second_short = 0x7f0e01df;
  public static final int loc_ReturnVisit_third = 0x7f0e01e0;
  public static final int loc_ReturnVisit_third_short = 0x7f0e01e1;
  public static final int loc_Row = 0x7f0e01e2;
  public static final int loc_Row_plural = 0x7f0e01e3;
  /**
   * '_' (0x5f) sorts below 'x' (0x78), so loc_S89_Title and the three loc_S89_notes names (0x01e5
   * to 0x01e8) come before loc_S89x1 (0x01e9). loc_S99 (0x01ec) follows all the S89 names because
   * '9' is above '8'.
   */
  public static final int loc_S89 = 0x7f0e01e4;
  public static final int loc_S89_Title = 0x7f0e01e5;
  public static final int loc_S89_notes1 = 0x7f0e01e6;
  public static final int loc_S89_notes2 = 0x7f0e01e7;
  public static final int loc_S89_notes3 = 0x7f0e01e8;
  public static final int loc_S89x1 = 0x7f0e01e9;
  public static final int loc_S89x4 = 0x7f0e01ea;
  public static final int loc_S89x4_T = 0x7f0e01eb;
  public static final int loc_S99 = 0x7f0e01ec;
  public static final int loc_SReportWaring = 0x7f0e01ed;
  public static final int loc_Schedule_Download = 0x7f0e01ee;
  public static final int loc_Separator = 0x7f0e01ef;
  public static final int loc_Servant = 0x7f0e01f0;
  public static final int loc_Servant_abrev = 0x7f0e01f1;
  public static final int loc_Servants_plural = 0x7f0e01f2;
  /**
   * loc_SpeakerAssignment and its four suffixed forms (0x01f4 to 0x01f8) come before
   * loc_Speaker_Approved (0x01f9) because 'A' sorts below '_'. So all the Speaker_ names sit after
   * the SpeakerAssignment block rather than next to loc_Speaker.
   */
  public static final int loc_Speaker = 0x7f0e01f3;
  public static final int loc_SpeakerAssignment = 0x7f0e01f4;
  public static final int loc_SpeakerAssignment_future = 0x7f0e01f5;
  public static final int loc_SpeakerAssignment_new = 0x7f0e01f6;
  public static final int loc_SpeakerAssignment_past = 0x7f0e01f7;
  public static final int loc_SpeakerAssignment_plural = 0x7f0e01f8;
  public static final int loc_Speaker_Approved = 0x7f0e01f9;
  public static final int loc_Speaker_Public_plural = 0x7f0e01fa;
  public static final int loc_Speaker_plural = 0x7f0e01fb;
  public static final int loc_Speaker_same_chairman = 0x7f0e01fc;
  public static final int loc_Speaker_visiting = 0x7f0e01fd;
  public static final int loc_Speaker_visiting_plural = 0x7f0e01fe;
  public static final int loc_SpecialEvent = 0x7f0e01ff;
  public static final int loc_SpecialEvents_plural = 0x7f0e0200;
  public static final int loc_StartingIn = 0x7f0e0201;
  public static final int loc_Student = 0x7f0e0202;
  public static final int loc_Student_plural = 0x7f0e0203;
  public static final int loc_Symposium_do = 0x7f0e0204;
  public static final int loc_Symposium_with = 0x7f0e0205;
  public static final int loc_Talk = 0x7f0e0206;
  public static final int loc_Talk_plural = 0x7f0e0207;
  public static final int loc_Talk_short = 0x7f0e0208;
  public static final int loc_ToBeGivenIn = 0x7f0e0209;
  public static final int loc_Total_2 = 0x7f0e020a;
  public static final int loc_Watchtower = 0x7f0e020b;
  public static final int loc_WatchtowerConductor_abrev = 0x7f0e020c;
  public static final int loc_Weekend = 0x7f0e020d;
  public static final int loc_absent = 0x7f0e020e;
  /**
   * The age names form two _one/_other pairs, Month at 0x020f/0x0210 and Year at 0x0211/0x0212.
   * Month precedes Year because 'M' is below 'Y', and within each pair "one" precedes "other".
   */
  public static final int loc_ageMonth_one = 0x7f0e020f;
  public static final int loc_ageMonth_other = 0x7f0e0210;
  public static final int loc_ageYear_one = 0x7f0e0211;
  public static final int loc_ageYear_other = 0x7f0e0212;
  public static final int loc_app_name = 0x7f0e0213;
  public static final int loc_baptized_brothers_plural = 0x7f0e0214;
  public static final int loc_chairman = 0x7f0e0215;
  public static final int loc_chairmanship = 0x7f0e0216;
  public static final int loc_chairmanship_LAMM = 0x7f0e0217;
  public static final int loc_chairmanship_PM = 0x7f0e0218;
  public static final int loc_chairmanship_define = 0x7f0e0219;
  public static final int loc_chairmanship_not = 0x7f0e021a;
  public static final int loc_change_tap = 0x7f0e021b;
  public static final int loc_change_to = 0x7f0e021c;
  public static final int loc_changedTo = 0x7f0e021d;
  public static final int loc_coma = 0x7f0e021e;
  public static final int loc_confirm_to = 0x7f0e021f;
  public static final int loc_confirmed = 0x7f0e0220;
  public static final int loc_confirmed_not = 0x7f0e0221;
  public static final int loc_confirmed_to = 0x7f0e0222;
  public static final int loc_congregation = 0x7f0e0223;
  public static final int loc_congregationAddressSummary = 0x7f0e0224;
  public static final int loc_congregation_add = 0x7f0e0225;
  public static final int loc_congregation_local = 0x7f0e0226;
  public static final int loc_congregation_new = 0x7f0e0227;
  public static final int loc_congregation_to = 0x7f0e0228;
  public static final int loc_congregations_other = 0x7f0e0229;
  public static final int loc_dateNotUnique = 0x7f0e022a;
  public static final int loc_dateNotUnique_switch = 0x7f0e022b;
  public static final int loc_date_on = 0x7f0e022c;
  public static final int loc_delayed_1day_2 = 0x7f0e022d;
  public static final int loc_deleteAssignments = 0x7f0e022e;
  public static final int loc_dot = 0x7f0e022f;
  public static final int loc_email_2 = 0x7f0e0230;
  public static final int loc_event_AssembliesConventions = 0x7f0e0231;
  public static final int loc_event_Assembly = 0x7f0e0232;
  public static final int loc_event_CircuitOverseerVisit_short = 0x7f0e0233;
  public static final int loc_event_Convention = 0x7f0e0234;
  public static final int loc_event_Memorial = 0x7f0e0235;
  public static final int loc_event_choose = 0x7f0e0236;
  public static final int loc_female_abrev = 0x7f0e0237;
  public static final int loc_frequency_faster = 0x7f0e0238;
  public static final int loc_frequency_normal = 0x7f0e0239;
  public static final int loc_frequency_slower = 0x7f0e023a;
  public static final int loc_frequency_stopped = 0x7f0e023b;
  public static final int loc_gender_female = 0x7f0e023c;
  public static final int loc_gender_male = 0x7f0e023d;
  public static final int loc_goto_currentweek = 0x7f0e023e;
  public static final int loc_hall = 0x7f0e023f;
  public static final int loc_hall0 = 0x7f0e0240;
  public static final int loc_hall1 = 0x7f0e0241;
  public static final int loc_hall1_abrev = 0x7f0e0242;
  public static final int loc_hall2 = 0x7f0e0243;
  public static final int loc_hall2_abrev = 0x7f0e0244;
  public static final int loc_hall_plural = 0x7f0e0245;
  public static final int loc_halls_auxiliary_plural = 0x7f0e0246;
  public static final int loc_importInfo_Rating = 0x7f0e0247;
  public static final int loc_importInfo_StudyPoint = 0x7f0e0248;
  public static final int loc_importInfo_Talks = 0x7f0e0249;
  public static final int loc_import_congregation = 0x7f0e024a;
  public static final int loc_import_publictalks_hint = 0x7f0e024b;
  public static final int loc_info = 0x7f0e024c;
  public static final int loc_invitation = 0x7f0e024d;
  public static final int loc_invitation_plural = 0x7f0e024e;
  /**
   * Offsets from loc_invitations_msg01 do not follow the message number. msg01 is followed by
   * three longer variants, so msg02 is 0x0253, four above msg01 at 0x024f, and msg12 is 0x025c.
   */
  public static final int loc_invitations_msg01 = 0x7f0e024f;
  public static final int loc_invitations_msg01_feminine = 0x7f0e0250;
  public static final int loc_invitations_msg01_student = 0x7f0e0251;
  public static final int loc_invitations_msg01_student_feminine = 0x7f0e0252;
  public static final int loc_invitations_msg02 = 0x7f0e0253;
  public static final int loc_invitations_msg03 = 0x7f0e0254;
  public static final int loc_invitations_msg04 = 0x7f0e0255;
  public static final int loc_invitations_msg05 = 0x7f0e0256;
  public static final int loc_invitations_msg06 = 0x7f0e0257;
  public static final int loc_invitations_msg07 = 0x7f0e0258;
  public static final int loc_invitations_msg08 = 0x7f0e0259;
  public static final int loc_invitations_msg09 = 0x7f0e025a;
  public static final int loc_invitations_msg10 = 0x7f0e025b;
  public static final int loc_invitations_msg12 = 0x7f0e025c;
  public static final int loc_invitations_msg13 = 0x7f0e025d;
  public static final int loc_invitations_msg14 = 0x7f0e025e;
  public static final int loc_invitations_msg15 = 0x7f0e025f;
  public static final int loc_invitations_msg16 = 0x7f0e0260;
  public static final int loc_invitations_msg17 = 0x7f0e0261;
  public static final int loc_invitations_msg18 = 0x7f0e0262;
  public static final int loc_invitations_msg19 = 0x7f0e0263;
  public static final int loc_invitations_msg20 = 0x7f0e0264;
  /**
   * loc_invitations_pending_one, _other and _plural take 0x0265 to 0x0267 in spelling order. The
   * two invitations_saved and _saving names follow at 0x0268 and 0x0269.
   */
  public static final int loc_invitations_pending_one = 0x7f0e0265;
  public static final int loc_invitations_pending_other = 0x7f0e0266;
  public static final int loc_invitations_pending_plural = 0x7f0e0267;
  public static final int loc_invitations_saved = 0x7f0e0268;
  public static final int loc_invitations_saving = 0x7f0e0269;
  public static final int loc_lastTime = 0x7f0e026a;
  public static final int loc_male_abrev = 0x7f0e026b;
  public static final int loc_meeting_day = 0x7f0e026c;
  public static final int loc_meeting_midweek = 0x7f0e026d;
  public static final int loc_meeting_public = 0x7f0e026e;
  public static final int loc_meeting_time = 0x7f0e026f;
  public static final int loc_meeting_times_plural = 0x7f0e0270;
  public static final int loc_meeting_weekend = 0x7f0e0271;
  public static final int loc_menu_complete = 0x7f0e0272;
  public static final int loc_menu_contacts = 0x7f0e0273;
  public static final int loc_menu_names = 0x7f0e0274;
  public static final int loc_menu_remove = 0x7f0e0275;
  public static final int loc_menus = 0x7f0e0276;
  public static final int loc_nospeaker_warning = 0x7f0e0277;
  public static final int loc_numberNotUnique = 0x7f0e0278;
  public static final int loc_or = 0x7f0e0279;
  public static final int loc_outline = 0x7f0e027a;
  public static final int loc_outline_folder = 0x7f0e027b;
  public static final int loc_outline_notFound = 0x7f0e027c;
  public static final int loc_outline_open = 0x7f0e027d;
  public static final int loc_phoneHome = 0x7f0e027e;
  public static final int loc_phoneMobile = 0x7f0e027f;
  public static final int loc_phoneNumber = 0x7f0e0280;
  public static final int loc_phoneWork = 0x7f0e0281;
  public static final int loc_plain_text = 0x7f0e0282;
  public static final int loc_predefined_texts = 0x7f0e0283;
  public static final int loc_predefined_texts_reset = 0x7f0e0284;
  public static final int loc_predefined_texts_reseting = 0x7f0e0285;
  public static final int loc_predefined_texts_send = 0x7f0e0286;
  public static final int loc_prefConfCongregationTitle = 0x7f0e0287;
  public static final int loc_prefConfPublicTalkSubjectTitle = 0x7f0e0288;
  /**
   * The two loc_prefExportS89Title names differ only by the _excel and _pdf suffixes and get
   * 0x0289 and 0x028a. loc_prefExportS99Title follows at 0x028b.
   */
  public static final int loc_prefExportS89Title_excel = 0x7f0e0289;
  public static final int loc_prefExportS89Title_pdf = 0x7f0e028a;
  public static final int loc_prefExportS99Title = 0x7f0e028b;
  public static final int loc_profile = 0x7f0e028c;
  public static final int loc_profile_CBE = 0x7f0e028d;
  public static final int loc_profile_LMO = 0x7f0e028e;
  public static final int loc_profile_PTC = 0x7f0e028f;
  public static final int loc_publictalk = 0x7f0e0290;
  public static final int loc_publictalk_date_warning = 0x7f0e0291;
  public static final int loc_publictalk_plural = 0x7f0e0292;
  public static final int loc_publictalk_remind_to = 0x7f0e0293;
  public static final int loc_publictalk_special = 0x7f0e0294;
  public static final int loc_publictalk_specialEvent_warning = 0x7f0e0295;
  public static final int loc_rated_more = 0x7f0e0296;
  public static final int loc_recomended_plural = 0x7f0e0297;
  public static final int loc_remind_to = 0x7f0e0298;
  public static final int loc_reminder = 0x7f0e0299;
  public static final int loc_removeRelative = 0x7f0e029a;
  public static final int loc_responsible = 0x7f0e029b;
  public static final int loc_schedule = 0x7f0e029c;
  public static final int loc_schedule_Midweek_NO = 0x7f0e029d;
  public static final int loc_schedule_NO = 0x7f0e029e;
  public static final int loc_schedule_all = 0x7f0e029f;
  public static final int loc_schedule_saving = 0x7f0e02a0;
  public static final int loc_select_day = 0x7f0e02a1;
  public static final int loc_send_message = 0x7f0e02a2;
  public static final int loc_show_Assistant = 0x7f0e02a3;
  public static final int loc_song = 0x7f0e02a4;
  public static final int loc_studyPoint = 0x7f0e02a5;
  public static final int loc_studyPoint_abrev = 0x7f0e02a6;
  public static final int loc_studyPoint_th = 0x7f0e02a7;
  public static final int loc_subject = 0x7f0e02a8;
  public static final int loc_subject_new = 0x7f0e02a9;
  public static final int loc_subject_without = 0x7f0e02aa;
  public static final int loc_talks_hint = 0x7f0e02ab;
  public static final int loc_time_assistant_one = 0x7f0e02ac;
  public static final int loc_time_assistant_other = 0x7f0e02ad;
  public static final int loc_title = 0x7f0e02ae;
  public static final int loc_toBeDefined = 0x7f0e02af;
  public static final int loc_video = 0x7f0e02b0;
  public static final int loc_zoom = 0x7f0e02b1;
  public static final int loc_zoom_id = 0x7f0e02b2;
  /**
   * The eight month_ names take 0x02b3 to 0x02ba in alphabetical order. Their values do not line
   * up with the loc_ names that have the same tails, for example month_Talk at 0x02ba against
   * loc_Talk at 0x0206.
   */
  public static final int month_BibleReading = 0x7f0e02b3;
  public static final int month_BibleStudy = 0x7f0e02b4;
  public static final int month_InitialCall = 0x7f0e02b5;
  public static final int month_Other = 0x7f0e02b6;
  public static final int month_ReturnVisit_first = 0x7f0e02b7;
  public static final int month_ReturnVisit_second = 0x7f0e02b8;
  public static final int month_ReturnVisit_third = 0x7f0e02b9;
  public static final int month_Talk = 0x7f0e02ba;
  public static final int online_backup_config = 0x7f0e02bb;
  /**
   * online_backup_config (0x02bb) stands alone between month_ and pdf_. The 17 pdf_ names then run
   * from 0x02bc to 0x02cc.
   */
  public static final int pdf_autosize = 0x7f0e02bc;
  public static final int pdf_hasNoField = 0x7f0e02bd;
  public static final int pdf_notDefined = 0x7f0e02be;
  public static final int pdf_notRecognized_send = 0x7f0e02bf;
  public static final int pdf_notRecognized_title = 0x7f0e02c0;
  public static final int pdf_prefExportConfSize = 0x7f0e02c1;
  public static final int pdf_prefExportConfSummary = 0x7f0e02c2;
  public static final int pdf_prefExportConfTitle = 0x7f0e02c3;
  public static final int pdf_prefExportPDFSummary = 0x7f0e02c4;
  public static final int pdf_prefExportResetSummary = 0x7f0e02c5;
  public static final int pdf_prefExportResetTitle = 0x7f0e02c6;
  /**
   * The six pdf_recommended_form names are consecutive, so pdf_recommended_form1 + 5 currently
   * equals pdf_recommended_form6 (0x02c7 + 5 = 0x02cc). This holds only while no name sorts inside
   * that run.
   */
  public static final int pdf_recommended_form1 = 0x7f0e02c7;
  public static final int pdf_recommended_form2 = 0x7f0e02c8;
  public static final int pdf_recommended_form3 = 0x7f0e02c9;
  public static final int pdf_recommended_form4 = 0x7f0e02ca;
  public static final int pdf_recommended_form5 = 0x7f0e02cb;
  public static final int pdf_recommended_form6 = 0x7f0e02cc;
  /**
   * The eight pub_ names take 0x02cd to 0x02d4. pub_GDPR is followed by its _1, _2 and _Europe
   * forms because digits sort before letters.
   */
  public static final int pub_GDPR = 0x7f0e02cd;
  public static final int pub_GDPR_1 = 0x7f0e02ce;
  public static final int pub_GDPR_2 = 0x7f0e02cf;
  public static final int pub_GDPR_Europe = 0x7f0e02d0;
  public static final int pub_Publisher = 0x7f0e02d1;
  public static final int pub_Publisher_deletings1 = 0x7f0e02d2;
  public static final int pub_Publisher_deletings2 = 0x7f0e02d3;
  public static final int pub_Publisher_plural = 0x7f0e02d4;
  public static final int ref_sepHourEnd_2 = 0x7f0e02d5;
  /**
   * The s89x1_ family holds 67 names from 0x02d6 to 0x0318. Most base names are followed by _19,
   * _20 and _21 forms, and some also have a _20B form. The spacing between base names therefore
   * varies with how many suffixed forms each one has.
   */
  public static final int s89x1_Assistant = 0x7f0e02d6;
  public static final int s89x1_Assistant_19 = 0x7f0e02d7;
  public static final int s89x1_Assistant_20 = 0x7f0e02d8;
  public static final int s89x1_Assistant_21 = 0x7f0e02d9;
  public static final int s89x1_BibleReading = 0x7f0e02da;
  public static final int s89x1_BibleReading_19 = 0x7f0e02db;
  public static final int s89x1_BibleReading_20 = 0x7f0e02dc;
  public static final int s89x1_BibleReading_21 = 0x7f0e02dd;
  public static final int s89x1_BibleStudy = 0x7f0e02de;
  public static final int s89x1_BibleStudy_19 = 0x7f0e02df;
  public static final int s89x1_BibleStudy_20 = 0x7f0e02e0;
  public static final int s89x1_BibleStudy_21 = 0x7f0e02e1;
  public static final int s89x1_Date = 0x7f0e02e2;
  public static final int s89x1_Date_19 = 0x7f0e02e3;
  public static final int s89x1_Date_20 = 0x7f0e02e4;
  /**
   * s89x1_Date_20B (0x02e5) sorts after s89x1_Date_20 because the shorter name is its prefix. It
   * sorts before s89x1_Date_21 because '0' is below '1'.
   */
  public static final int s89x1_Date_20B = 0x7f0e02e5;
  public static final int s89x1_Date_21 = 0x7f0e02e6;
  public static final int s89x1_InitialCall = 0x7f0e02e7;
  /**
   * The InitialCallText names for 20B and 21 (0x02e8, 0x02e9) sort before s89x1_InitialCall_19
   * (0x02ea) because 'T' is below '_'. A text form and the plain form for the same suffix are
   * therefore not adjacent.
   */
  public static final int s89x1_InitialCallText_20B = 0x7f0e02e8;
  public static final int s89x1_InitialCallText_21 = 0x7f0e02e9;
  public static final int s89x1_InitialCall_19 = 0x7f0e02ea;
  public static final int s89x1_InitialCall_20 = 0x7f0e02eb;
  public static final int s89x1_InitialCall_21 = 0x7f0e02ec;
  public static final int s89x1_Other = 0x7f0e02ed;
  public static final int s89x1_OtherText = 0x7f0e02ee;
  public static final int s89x1_OtherText_19 = 0x7f0e02ef;
  public static final int s89x1_OtherText_20 = 0x7f0e02f0;
  public static final int s89x1_OtherText_21 = 0x7f0e02f1;
  public static final int s89x1_Other_19 = 0x7f0e02f2;
  public static final int s89x1_Other_20 = 0x7f0e02f3;
  public static final int s89x1_Other_21 = 0x7f0e02f4;
  /**
   * Each numbered ReturnVisit name has only a base, _19 and _20 form. The two _21 names,
   * s89x1_ReturnVisitText_21 (0x02fe) and s89x1_ReturnVisit_21 (0x02ff), follow ReturnVisit3_20
   * because '3' sorts below 'T', and 'T' below '_'.
   */
  public static final int s89x1_ReturnVisit1 = 0x7f0e02f5;
  public static final int s89x1_ReturnVisit1_19 = 0x7f0e02f6;
  public static final int s89x1_ReturnVisit1_20 = 0x7f0e02f7;
  public static final int s89x1_ReturnVisit2 = 0x7f0e02f8;
  public static final int s89x1_ReturnVisit2_19 = 0x7f0e02f9;
  public static final int s89x1_ReturnVisit2_20 = 0x7f0e02fa;
  public static final int s89x1_ReturnVisit3 = 0x7f0e02fb;
  public static final int s89x1_ReturnVisit3_19 = 0x7f0e02fc;
  public static final int s89x1_ReturnVisit3_20 = 0x7f0e02fd;
  public static final int s89x1_ReturnVisitText_21 = 0x7f0e02fe;
  public static final int s89x1_ReturnVisit_21 = 0x7f0e02ff;
  public static final int s89x1_Student = 0x7f0e0300;
  public static final int s89x1_Student_19 = 0x7f0e0301;
  public static final int s89x1_Student_20 = 0x7f0e0302;
  public static final int s89x1_Student_20B = 0x7f0e0303;
  public static final int s89x1_Student_21 = 0x7f0e0304;
  public static final int s89x1_StudyPoint = 0x7f0e0305;
  public static final int s89x1_StudyPoint_19 = 0x7f0e0306;
  public static final int s89x1_StudyPoint_20 = 0x7f0e0307;
  public static final int s89x1_StudyPoint_21 = 0x7f0e0308;
  public static final int s89x1_Talk = 0x7f0e0309;
  public static final int s89x1_Talk_19 = 0x7f0e030a;
  public static final int s89x1_Talk_20 = 0x7f0e030b;
  public static final int s89x1_Talk_21 = 0x7f0e030c;
  /**
   * Each hall name has exactly four forms (base, _19, _20, _21). So hall0 is 0x030d, hall1 0x0311
   * and hall2 0x0315, and hall0 + 4 × k currently gives the base name of hall k for k from 0 to 2.
   */
  public static final int s89x1_hall0 = 0x7f0e030d;
  public static final int s89x1_hall0_19 = 0x7f0e030e;
  public static final int s89x1_hall0_20 = 0x7f0e030f;
  public static final int s89x1_hall0_21 = 0x7f0e0310;
  public static final int s89x1_hall1 = 0x7f0e0311;
  public static final int s89x1_hall1_19 = 0x7f0e0312;
  public static final int s89x1_hall1_20 = 0x7f0e0313;
  public static final int s89x1_hall1_21 = 0x7f0e0314;
  public static final int s89x1_hall2 = 0x7f0e0315;
  public static final int s89x1_hall2_19 = 0x7f0e0316;
  public static final int s89x1_hall2_20 = 0x7f0e0317;
  public static final int s89x1_hall2_21 = 0x7f0e0318;
  /**
   * search_menu_title sorts after every s89x1_ name because '8' (0x38) is below 'e' (0x65). The
   * last constant, status_bar_notification_info_overflow, has low part 0x031a = 794, so the list
   * holds 795 constants, and a name sorting after it would get 0x7f0e031b.
   */
  public static final int search_menu_title = 0x7f0e0319;
  public static final int status_bar_notification_info_overflow = 0x7f0e031a;

  /**
   * Nothing in the class creates an instance, so the private constructor only blocks construction
   * from outside. Reading any of these constant fields does not trigger initialization of this
   * class.
   */
  private R$string() {}
}
