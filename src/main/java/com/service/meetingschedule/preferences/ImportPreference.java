package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import app.data.XlsxWorkbook;
import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.DialogHelper;
import com.service.common.file.FileUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.MeetingScheduleDatabase;
import com.service.meetingschedule.R;

@SuppressWarnings("deprecation")
public class ImportPreference extends PreferenceBase {
	/**
	 * These request codes let onRequestPermissionsResult restart the import that asked for
	 * contacts access. Public talks read no contacts and have no code.
	 */
	private static final int PERMISSION_READ_CONTACT_STUDENT = 10;
	private static final int PERMISSION_READ_CONTACT_STUDENT_ASSIGNMENTS = 15;
	private static final int PERMISSION_READ_CONTACT_SPEAKER = 20;
	private static final int PERMISSION_READ_CONTACT_SPEAKER_ASSIGNMENTS = 25;
	/**
	 * These indexes must match the order of getItensImportar and of the builders passed to
	 * showOptionsDialog.
	 */
	public static final int ItemStudents = 0;
	public static final int ItemStudentsAssignments = 1;
	public static final int ItemPublicTalks = 2;
	public static final int ItemSpeakers = 3;
	public static final int ItemPublicTalkAssignments = 4;
	
	private FileUtils.StorageFile fileResult;
	
	public ImportPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}
	
	public ImportPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}
	
	private DialogHelper.ContactInfoBuilder GetHowToPublicMeetingAssignments() {
		return new DialogHelper.ContactInfoBuilder(mContext)
		.addPrefixedResource(R.string.menu_import_speaker_assignments)
		.addResource(R.string.how_to_imp_talk_assigns_01)
		.addResource(R.string.how_to_imp_talk_assigns_01_a).addSuffix(R.string.how_to_imp_assigns_02_a)
		.addResource(R.string.how_to_imp_talk_assigns_02).addSuffix(R.string.how_to_imp_talks_01)
		.addResource(R.string.how_to_imp_talk_assigns_03).addSuffix(R.string.how_to_imp_talks_02)
		.addResource(R.string.how_to_imp_talk_assigns_04).addSuffix(R.string.how_to_imp_assigns_02_a)
		.addResource(R.string.how_to_imp_speakers_05).addResourceLine(R.string.how_to_imp_speakers_05_n)
		.addResource(R.string.how_to_imp_talk_assigns_05).addSuffix(R.string.how_to_imp_assigns_02_a)
		.addResource(R.string.how_to_imp_talk_assigns_06).addSuffix(R.string.how_to_imp_assigns_02_a)
		.addResource(R.string.how_to_imp_talk_assigns_07).addSuffix(R.string.how_to_imp_assigns_02_a)
		.addResource(R.string.how_to_imp_students_05);
	}
	
	private DialogHelper.ContactInfoBuilder GetHowToPublicTalks() {
		return new DialogHelper.ContactInfoBuilder(mContext)
		.addPrefixedResource(R.string.menu_import_public_talks)
		.addResource(R.string.how_to_imp_talks_01).addSuffix(R.string.how_to_imp_talks_01_a)
		.addResource(R.string.how_to_imp_talks_02)
		.addResource(R.string.how_to_imp_talks_03)
		.addResource(R.string.how_to_imp_talks_04)
		.addNone();
	}
	
	private DialogHelper.ContactInfoBuilder GetHowToSpeakers() {
		return new DialogHelper.ContactInfoBuilder(mContext)
		.addPrefixedResource(R.string.menu_import_speakers)
		.addResource(R.string.how_to_imp_students_01)
		.addResource(R.string.how_to_imp_students_02)
		.addResource(R.string.menu_import_public_talks).addResourceLine(R.string.how_to_imp_speakers_03_n)
		.addResource(R.string.how_to_imp_speakers_04).addResourceLine(R.string.how_to_imp_speakers_03)
		.addResource(R.string.how_to_imp_speakers_05)
		.addResource(R.string.how_to_imp_students_14).addNone()
		.addResource(R.string.how_to_imp_speakers_06).addNone()
		.addResource(R.string.how_to_imp_speakers_07).addSuffix(R.string.how_to_imp_speakers_07_a)
		.addResource(R.string.how_to_imp_speakers_08).addSuffix(R.string.how_to_imp_speakers_07_a)
		.addResource(R.string.how_to_imp_students_05);
	}
	
	private DialogHelper.ContactInfoBuilder GetHowToStudent() {
		return new DialogHelper.ContactInfoBuilder(mContext)
		.addPrefixedResource(R.string.menu_import_students)
		.addResource(R.string.how_to_imp_students_01)
		.addResource(R.string.how_to_imp_students_02)
		.addResource(R.string.how_to_imp_students_03).addNone()
		.addResource(R.string.option_class1).addNone()
		.addResource(R.string.how_to_imp_int3).addNone()
		.addResource(R.string.option_class2).addNone()
		.addResource(R.string.how_to_imp_int_4).addNone()
		.addResource(R.string.option_class6).addNone()
		.addResource(R.string.option_class7).addNone()
		.addResource(R.string.how_to_imp_int_freq).addLine(getInfoFrequency())
		.addResource(R.string.how_to_imp_int_8_9).addNone()
		.addResource(R.string.how_to_imp_int_1).addNone()
		.addResource(R.string.how_to_imp_students_14).addNone()
		.addResource(R.string.how_to_imp_speakers_06).addNone()
		.addResource(R.string.how_to_imp_int_0_1).addNone()
		.addResource(R.string.how_to_imp_int_10).addResource(R.string.how_to_imp_int_11)
		.addResource(R.string.how_to_imp_speakers_07).addSuffix(R.string.how_to_imp_speakers_07_a)
		.addResource(R.string.how_to_imp_speakers_08).addSuffix(R.string.how_to_imp_speakers_07_a)
		.addResource(R.string.how_to_imp_students_15).addResource(R.string.how_to_imp_students_16)
		.addResource(R.string.how_to_imp_students_05);
	}
	
	private DialogHelper.ContactInfoBuilder GetHowToStudentAssignments() {
		return new DialogHelper.ContactInfoBuilder(mContext)
		.addPrefixedResource(R.string.title_import_student_assignments)
		.addResource(R.string.how_to_imp_assigns_01).addSuffix(R.string.how_to_imp_assigns_02_a)
		.addResource(R.string.how_to_imp_int3).addSuffix(R.string.how_to_imp_assigns_02_a)
		.addResource(R.string.how_to_imp_talk_assigns_01)
		.addResource(R.string.how_to_imp_assigns_02).addSuffix(R.string.how_to_imp_talks_01).addResourceLine(R.string.how_to_imp_assigns_01_n)
		.addResource(R.string.how_to_imp_int_5).addLine(getInfoStudentAssignment())
		.addResource(R.string.how_to_imp_students_06)
		.addResource(R.string.how_to_imp_students_12).addNone()
		.addResource(R.string.how_to_imp_assigns_00).addLine(getInfoHall())
		.addResource(R.string.how_to_imp_assigns_03).addNone()
		.addResource(R.string.how_to_imp_students_05);
	}
	
	/**
	 * The file and activity are passed in and captured when the runnable is built, so a later
	 * change to the fileResult field does not affect an import already running. The other
	 * GetRunnable methods follow the same pattern.
	 */
	private static Runnable GetRunnablePublicTalks(final FileUtils.StorageFile fileResult, final Activity mActivity) {
		return new Runnable() {
			@Override
			public void run() {
				int totalImported = 0;
				int totalNotImported = 0;
				// Each run opens its own database helper, which the finally block closes.
				MeetingScheduleDatabase db = new MeetingScheduleDatabase(mActivity, false);
				try {
					db.withDefaultLimit();
					XlsxWorkbook book = new XlsxWorkbook();
					if(fileResult.readSpreadsheet(mActivity, book)) {
						// Only the sheet with id 1 is read; any other sheets in the workbook are
						// ignored.
						XlsxWorkbook.Sheet sht = book.findSheetById(1);
						
						// The maximum is the full row count, skipped rows included, so every path
						// through the loop must call incrementProgress once or the bar never
						// reaches the end.
						DialogHelper.setProgressMax(sht.getRowCount());
						
						@SuppressWarnings("ConstantConditions")
						long talkSubjectId = 0;
						@SuppressWarnings("ConstantConditions")
						String talkSubjectNo = null;
						int theNumber;
						String theSubject;
						String talkSubject;
						boolean saved;
						for(XlsxWorkbook.Sheet.Row trow: sht.getRows()) {
							theNumber = trow.getInt(0, 0);
							// Rows whose first cell is empty, non-numeric or not above zero read
							// as 0 and are skipped. They count in neither total.
							if(theNumber > 0) {
								theSubject = trow.getString(2, "");
								// Look the subject up only when it differs from the previous row
								if(StringUtils.isEmpty(talkSubjectNo) || !StringUtils.equalsNullSafe(talkSubjectNo, theSubject)) {
									// An empty subject fails the first test, so each row with a
									// blank subject repeats the lookup instead of reusing the
									// previous id.
									talkSubjectNo = theSubject;
									talkSubjectId = db.getTalkSubjectId(talkSubjectNo);
								}
								talkSubject = trow.getString(1, "");
								saved = db.saveOrUpdatePublicTalk(theNumber, talkSubject, talkSubjectId, trow.getInt(3, 0));
								
								// Rows that reach the save are counted as imported or not
								// imported, depending on its result.
								if (saved) ++totalImported; else ++totalNotImported;
							}
							DialogHelper.incrementProgress();
						}
					}
				} catch(Exception e) {
					// An exception stops the loop. The totals reported in finally are those
					// counted before it.
					ShareHelper.reportActivityException(e, mActivity);
				}
				finally {
					// This runs on every path, even when readSpreadsheet returns false; in that
					// case the dialog receives 0 and 0.
					db.closeHelper();
					DialogHelper.updateProgress(totalImported, totalNotImported);
				}
			}
		};
	}
	
	private static Runnable GetRunnableSpeakerAssignments(final FileUtils.StorageFile fileResult, final Activity mActivity) {
		return new Runnable() {
			@Override
			public void run() {
				int totalImported = 0;
				int totalNotImported = 0;
				MeetingScheduleDatabase db = new MeetingScheduleDatabase(mActivity, false);
				try {
					db.withDefaultLimit();
					XlsxWorkbook book = new XlsxWorkbook();
					if(fileResult.readSpreadsheet(mActivity, book)) {
						boolean savePublicTalkAssign;
						XlsxWorkbook.Sheet sht = book.findSheetById(1);
						
						DialogHelper.setProgressMax(sht.getRowCount());
						
						DateUtil.DateValue talkDate;
						String congr;
						String theCongregation;
						int talkNumber;
						String theOrator;
						@SuppressWarnings("ConstantConditions")
						String congregation = null;
						@SuppressWarnings("ConstantConditions")
						long congregationId = 0;
						String theSubject;
						String song;
						String chairman;
						String cBibleReader;
						String chairMusic;
						for(XlsxWorkbook.Sheet.Row trow: sht.getRows()) {
							// Rows with an empty date cell are skipped and counted in neither
							// total.
							talkDate = DialogHelper.readDateCell(mActivity, trow, 0);
							if(talkDate.isUnset()) {
								DialogHelper.incrementProgress();
								continue;
							}

							congr = trow.getString(5, "");
							// Look the congregation up only when it differs from the previous row
							if(StringUtils.isEmpty(congregation) || !StringUtils.equalsNullSafe(congregation, congr)) {
								// A blank congregation cell also bypasses the cache and calls
								// findOrInsertCongregation on every such row. The id comes from
								// column 5, while column 1 is passed on separately as text.
								congregationId = db.findOrInsertCongregation(congr);
								congregation = congr;
							}
							
							theCongregation = trow.getString(1, "");
							talkNumber = trow.getInt(2, 0);
							theOrator = trow.getString(3, "");

							theSubject = trow.getString(4, "");
							song = trow.getString(6, "");
							chairman = trow.getString(7, "");
							cBibleReader = trow.getString(8, "");
							chairMusic = trow.getString(9, "");

							savePublicTalkAssign = db.savePublicTalkAssignment(talkDate, theCongregation, talkNumber, theOrator, theSubject, congregationId, song, chairman, cBibleReader, chairMusic);
							if(savePublicTalkAssign) totalImported ++; else totalNotImported ++;

							DialogHelper.incrementProgress();
						}
					}
				} catch(Exception e) {
					ShareHelper.reportActivityException(e, mActivity);
				}
				finally {
					db.closeHelper();
					DialogHelper.updateProgress(totalImported, totalNotImported);
				}
			}
		};
	}
	
	private static Runnable GetRunnableSpeakers(final FileUtils.StorageFile fileResult, final Activity mActivity) {
		return new Runnable() {
			@Override
			public void run() {
				int totalImported = 0;
				int totalNotImported = 0;
				MeetingScheduleDatabase db = new MeetingScheduleDatabase(mActivity, false);
				try {
					db.withDefaultLimit();
					XlsxWorkbook book = new XlsxWorkbook();
					if(fileResult.readSpreadsheet(mActivity, book)) {
						XlsxWorkbook.Sheet sht = book.findSheetById(1);
						
						DialogHelper.setProgressMax(sht.getRowCount());
						
						String contactLookup;
						String nameOrContact;
						String fullName;
						String congr;
						@SuppressWarnings("ConstantConditions")
						String congregation = null;
						@SuppressWarnings("ConstantConditions")
						long congregationId = 0;
						String contactId;
						String cName;
						String email;
						int b;
						int m;
						int f;
						String cTalks;
						String cn;
						boolean saveSpeak;
						for(XlsxWorkbook.Sheet.Row trow: sht.getRows()) {
							fullName = trow.getString(0, "");
							// Rows without a name in column 0 are skipped and counted in neither
							// total.
							if(StringUtils.isEmpty(fullName)) {
								DialogHelper.incrementProgress();
								continue;
							}
							
							// Column 7 is normalized before use, while column 8 is passed as read.
							// Both are stored alongside the resolved contact name and id.
							contactLookup = DialogHelper.normalizeName(trow.getString(7, ""));
							nameOrContact = trow.getString(8, "");
							cName = DialogHelper.lookupContactName(mActivity, nameOrContact, contactLookup);
							contactId = DialogHelper.resolveContactUri(mActivity, cName);

							congr = trow.getString(4, "");
							// Look the congregation up only when it differs from the previous row
							if(StringUtils.isEmpty(congregation) || !StringUtils.equalsNullSafe(congregation, congr)) {
								// A blank congregation cell bypasses the cache and calls
								// findOrInsertCongregation on every such row.
								congregationId = db.findOrInsertCongregation(congr);
								congregation = congr;
							}

							cn = trow.getString(1, "");
							email = trow.getString(2, "");
							b = trow.getInt(3, 0);
							// The column order is not sequential here: m comes from column 6 and f
							// from column 5.
							m = trow.getInt(6, 0);
							f = trow.getInt(5, 0);
							cTalks = trow.getString(9, "");
							// The id argument is always 0L because the sheet has no id column.
							saveSpeak = db.saveStudent(
									0L,
									fullName,
									cn,
									cName,
									contactId,
									email,
									b,
									congregationId,
									m,
									f,
									contactLookup,
									nameOrContact,
									cTalks);
							if(saveSpeak) totalImported ++; else totalNotImported ++;

							DialogHelper.incrementProgress();
						}
					}
				} catch(Exception e) {
					ShareHelper.reportActivityException(e, mActivity);
				}
				finally {
					db.closeHelper();
					DialogHelper.updateProgress(totalImported, totalNotImported);
				}
			}
		};
	}
	
	private static Runnable GetRunnableStudent(final FileUtils.StorageFile fileResult, final Activity mActivity) {
		return new Runnable() {
			@Override
			public void run() {
				int totalImported = 0;
				int totalNotImported = 0;
				MeetingScheduleDatabase db = new MeetingScheduleDatabase(mActivity, false);
				try {
					db.withDefaultLimit();
					XlsxWorkbook book = new XlsxWorkbook();
					if(fileResult.readSpreadsheet(mActivity, book)) {
						XlsxWorkbook.Sheet sht = book.findSheetById(1);
						
						DialogHelper.setProgressMax(sht.getRowCount());
						
						String fullName;
						String contactId;
						String contactLookup;
						String nameOrContact;
						boolean ident;
						int b;
						int sL;
						int sC;
						int m;
						int f;
						int tT;
						int eG;
						int lT;
						int hP;
						int mp;
						int o;
						int ps;
						String congr;
						String cName;
						String cAddress;
						DateUtil.DateValue tS;
						DateUtil.DateValue tE;
						boolean saveStudent;
						for(XlsxWorkbook.Sheet.Row srow: sht.getRows()) {
							fullName = srow.getString(0, "");
							// Rows without a name in column 0 are skipped and counted in neither
							// total.
							if(StringUtils.isEmpty(fullName)) {
								DialogHelper.incrementProgress();
								continue;
							}
							
							contactLookup = DialogHelper.normalizeName(srow.getString(17, ""));
							nameOrContact = srow.getString(18, "");
							cName = DialogHelper.lookupContactName(mActivity, nameOrContact, contactLookup);
							contactId = DialogHelper.resolveContactUri(mActivity, cName);

							// Date cells are read through readDateCell, and empty values are
							// passed on unchanged.
							tS = DialogHelper.readDateCell(mActivity, srow, 15);
							tE = DialogHelper.readDateCell(mActivity, srow, 16);

							// An empty or unreadable frequency cell gets 100, not 0 like the other
							// numeric cells. The how-to dialog lists 0, 50, 100 and 150 as the
							// frequency values this column takes.
							o = srow.getInt(9, 100);
							congr = srow.getString(1, "");
							// Any non-zero value in column 2 counts as true.
							ident = (srow.getInt(2, 0) != 0);
							b = srow.getInt(3, 0);
							sL = srow.getInt(4, 0);
							sC = srow.getInt(5, 0);
							m = srow.getInt(6, 0);
							f = srow.getInt(7, 0);
							tT = srow.getInt(8, 0);
							eG = srow.getInt(10, 0);
							lT = srow.getInt(11, 0);
							hP = srow.getInt(12, 0);
							mp = srow.getInt(13, 0);
							ps = srow.getInt(14, 0);
							cAddress = srow.getString(19, "");
							saveStudent = db.saveStudent(
									0L,
									fullName,
									congr,
									cName,
									contactId,
									ident,
									b,
									sL,
									sC,
									m,
									f,
									tT,
									o,
									eG,
									lT,
									hP,
									mp,
									ps,
									tS,
									tE,
									contactLookup,
									nameOrContact,
									cAddress);
							if(saveStudent) totalImported ++; else totalNotImported ++;

							DialogHelper.incrementProgress();
						}
					}
				} catch(Exception e) {
					ShareHelper.reportActivityException(e, mActivity);
				}
				finally {
					db.closeHelper();
					DialogHelper.updateProgress(totalImported, totalNotImported);
				}
			}
		};
	}
	
	private static Runnable GetRunnableStudentAssignments(final FileUtils.StorageFile fileResult, final Activity mActivity) {
		return new Runnable() {
			@Override
			public void run() {
				int totalImported = 0;
				int totalNotImported = 0;
				MeetingScheduleDatabase db = new MeetingScheduleDatabase(mActivity, false);
				try {
					db.withDefaultLimit();
					XlsxWorkbook book = new XlsxWorkbook();
					if(fileResult.readSpreadsheet(mActivity, book)) {
						boolean saveAssign;
						XlsxWorkbook.Sheet sht = book.findSheetById(1);
						
						DialogHelper.setProgressMax(sht.getRowCount());
						
						String aHelper;
						String aStudent;
						DateUtil.DateValue aDate;
						int aClass;
						int hS;
						String notes;
						int b;
						int sL;
						int sC;
						String aSubject;

						for(XlsxWorkbook.Sheet.Row trow: sht.getRows()) {
							// The assignment date in column 2 decides whether a row is used; rows
							// without it are skipped and not counted.
							aDate = DialogHelper.readDateCell(mActivity, trow, 2);
							if(aDate.isUnset()) {
								DialogHelper.incrementProgress();
								continue;
							}

							aStudent = trow.getString(0, "");
							aHelper = trow.getString(1, "");
							aClass = trow.getInt(3, 0);
							hS = trow.getInt(4, 0);
							notes = trow.getString(5, "");
							b = trow.getInt(6, 0);
							sL = trow.getInt(7, 0);
							sC = trow.getInt(8, 0);
							aSubject = trow.getString(9, "");

							saveAssign = db.saveAssignment(
									aStudent,
									aHelper,
									aDate,
									aClass,
									hS,
									notes,
									b,
									sL,
									sC,
									aSubject);
							if(saveAssign) totalImported ++; else totalNotImported ++;

							DialogHelper.incrementProgress();
						}
					}
				} catch(Exception e) {
					ShareHelper.reportActivityException(e, mActivity);
				}
				finally {
					db.closeHelper();
					DialogHelper.updateProgress(totalImported, totalNotImported);
				}
			}
		};
	}
	
	private void LoadPreferences() {
		((PreferenceScreen)findPreference("prefImportTables")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent getContentIntent = FileUtils.getDefaultContentIntent(mContext);
				// This request code must match the check in onActivityResult, or the picked file
				// is ignored.
				startActivityForResult(getContentIntent, 36);
				return true;
			}
		});
		((PreferenceScreen)findPreference("prefImportHowTo")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The builder order must match getItensImportar, so each list entry opens its own
				// how-to.
				DialogHelper.showOptionsDialog(mActivity, getItensImportar(), GetHowToStudent(), GetHowToStudentAssignments(),
						GetHowToPublicTalks(), GetHowToSpeakers(), GetHowToPublicMeetingAssignments());
				return true;
			}
		});
	}
	
	/**
	 * Only the first line has no leading spaces; each later line starts with three.
	 */
	private String getInfoFrequency() {
		StringBuilder sb = new StringBuilder();
		sb.append("0➝ ").append(mContext.getString(R.string.option_freq0)).append("\n");
		sb.append("   50➝ ").append(mContext.getString(R.string.option_freq1_4)).append("\n");
		sb.append("   100➝ ").append(mContext.getString(R.string.option_freq1_2)).append("\n");
		sb.append("   150➝ ").append(mContext.getString(R.string.option_freq3_4));
		return sb.toString();
	}
	
	private String getInfoHall() {
		StringBuilder sb = new StringBuilder();
		sb.append("0➝ ").append(mContext.getString(R.string.option_hall_none)).append("\n");
		sb.append("   1➝ ").append(mContext.getString(R.string.option_hall_1)).append("\n");
		sb.append("   2➝ ").append(mContext.getString(R.string.option_hall_2));
		return sb.toString();
	}
	
	private String getInfoStudentAssignment() {
		StringBuilder sb = new StringBuilder();
		sb.append("1➝ ").append(mContext.getString(R.string.option_class1)).append("\n");
		sb.append("   2➝ ").append(mContext.getString(R.string.option_class2)).append("\n");
		sb.append("   3➝ ").append(mContext.getString(R.string.option_class3)).append("\n");
		sb.append("   4➝ ").append(mContext.getString(R.string.option_class4)).append("\n");
		sb.append("   5➝ ").append(mContext.getString(R.string.option_class5)).append("\n");
		sb.append("   6➝ ").append(mContext.getString(R.string.option_class6)).append("\n");
		sb.append("   7➝ ").append(mContext.getString(R.string.option_class7)).append("\n");
		sb.append("   0➝ ").append(mContext.getString(R.string.option_class_none));
		return sb.toString();
	}
	
	/**
	 * The order must match the Item constants and the how-to builders in LoadPreferences, because
	 * the selected index is what picks the import.
	 */
	private CharSequence[] getItensImportar() {
		CharSequence[] list = new CharSequence[5];
		list[ItemStudents] = mContext.getText(R.string.menu_import_students);
		list[ItemStudentsAssignments] = mContext.getText(R.string.menu_import_student_assignments);
		list[ItemPublicTalks] = mContext.getText(R.string.menu_import_public_talks);
		list[ItemSpeakers] = mContext.getText(R.string.menu_import_speakers);
		list[ItemPublicTalkAssignments] = mContext.getText(R.string.menu_import_speaker_assignments);
		return list;
	}
	
	private void importPublicTalkAssignments() {
		// When this returns false no thread starts here. If the user grants access,
		// onRequestPermissionsResult calls this method again with the same code.
		if(AppUtils.requestPermissions(mActivity, PERMISSION_READ_CONTACT_SPEAKER_ASSIGNMENTS, android.Manifest.permission.READ_CONTACTS)) {
			Thread thr = new Thread(GetRunnableSpeakerAssignments(fileResult, mActivity));
			// The progress dialog is shown before the thread starts, so the worker's first
			// progress call comes after the dialog exists.
			DialogHelper.showProgressDialog(mActivity, R.string.title_import_speaker_assignments);
			thr.start();
		}
	}
	
	private void importPublicTalks() {
		Thread thr = new Thread(GetRunnablePublicTalks(fileResult, mActivity));
		DialogHelper.showProgressDialog(mActivity, R.string.menu_import_public_talks);
		thr.start();
	}
	
	private void importSpeakers() {
		if(AppUtils.requestPermissions(mActivity, PERMISSION_READ_CONTACT_SPEAKER, android.Manifest.permission.READ_CONTACTS)) {
			Thread thr = new Thread(GetRunnableSpeakers(fileResult, mActivity));
			DialogHelper.showProgressDialog(mActivity, R.string.menu_import_speakers);
			thr.start();
		}
	}
	
	private void importStudentAssignments() {
		if(AppUtils.requestPermissions(mActivity, PERMISSION_READ_CONTACT_STUDENT_ASSIGNMENTS, android.Manifest.permission.READ_CONTACTS)) {
			Thread thr = new Thread(GetRunnableStudentAssignments(fileResult, mActivity));
			DialogHelper.showProgressDialog(mActivity, R.string.menu_import_student_assignments);
			thr.start();
		}
	}
	
	private void importStudents() {
		if(AppUtils.requestPermissions(mActivity, PERMISSION_READ_CONTACT_STUDENT, android.Manifest.permission.READ_CONTACTS)) {
			Thread thr = new Thread(GetRunnableStudent(fileResult, mActivity));
			DialogHelper.showProgressDialog(mActivity, R.string.menu_import_students);
			thr.start();
		}
	}

	@Override
	public void close() {
		dispose();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and results for other request codes are ignored.
		if(resultCode != Activity.RESULT_OK || requestCode != 36) return;
		
		try {
			// The picked file is stored before the choice is made, so every import started from
			// the dialog, or later from a permission result, reads this file.
			fileResult = FileUtils.getFileFromIntent(data);
			DialogHelper.showChoiceDialog(this.fileResult, mActivity, getItensImportar(), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// The choice is read from the dialog's selected item rather than from which.
		        	switch (AppUtils.getSelectedItemIndex(dialog)) {
					case ItemStudents: importStudents();
						break;
					case ItemStudentsAssignments: importStudentAssignments(); 
						break;
					case ItemPublicTalks: importPublicTalks();
						break;
					case ItemSpeakers: importSpeakers();
						break;
					case ItemPublicTalkAssignments: importPublicTalkAssignments();
						break;
					}
		        }
		    });
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, mActivity);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denied permission ends here, and nothing is imported.
		if(!AppUtils.checkPermissionResult(mActivity, grantResults)) return;
		switch (requestCode) {
		case PERMISSION_READ_CONTACT_STUDENT: importStudents();
			break;
		case PERMISSION_READ_CONTACT_STUDENT_ASSIGNMENTS: importStudentAssignments(); 
			break;
		case PERMISSION_READ_CONTACT_SPEAKER: importSpeakers();
			break;
		case PERMISSION_READ_CONTACT_SPEAKER_ASSIGNMENTS: importPublicTalkAssignments();
			break;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		// Restoring the file lets a permission result that arrives after the activity is recreated
		// still import the chosen file.
		fileResult = new FileUtils.StorageFile(inState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved until a file has been picked.
		if(fileResult != null) fileResult.saveToBundle(outState);
	}
	
}
