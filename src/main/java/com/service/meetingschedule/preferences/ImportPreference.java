/*
 * Imports data from a user-picked spreadsheet into the meeting schedule database, as one of five
 * kinds: students, student assignments, public talks, speakers and public talk assignments.
 * Clicking the import preference opens a content picker; onActivityResult keeps the chosen file in
 * fileResult and shows a choice dialog whose index selects an import method. All but the public
 * talk import first request READ_CONTACTS, and onRequestPermissionsResult calls them again once it
 * is granted. Each import shows a progress dialog and starts a thread whose Runnable saves the
 * rows of sheet 1 and reports imported and rejected counts. fileResult is kept across activity
 * recreation through the instance-state callbacks.
 */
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

/**
 * The class builds on android.preference types such as PreferenceActivity, PreferenceFragment and
 * PreferenceScreen, which the platform deprecated; this annotation silences those warnings.
 */
@SuppressWarnings("deprecation")
public class ImportPreference extends PreferenceBase {
	/**
	 * Request codes passed to AppUtils.requestPermissions and matched in
	 * onRequestPermissionsResult to resume the same import; they must stay distinct from each
	 * other. The public talk import has no code because it requests no permission.
	 */
	private static final int PERMISSION_READ_CONTACT_STUDENT = 10;
	private static final int PERMISSION_READ_CONTACT_STUDENT_ASSIGNMENTS = 15;
	private static final int PERMISSION_READ_CONTACT_SPEAKER = 20;
	private static final int PERMISSION_READ_CONTACT_SPEAKER_ASSIGNMENTS = 25;
	/**
	 * Positions in the array from getItensImportar and the cases of the choice switch in
	 * onActivityResult. They must run 0 to 4 without gaps, because the array has exactly five
	 * slots. The how-to dialog also receives its builders in this same order.
	 */
	public static final int ItemStudents = 0;
	public static final int ItemStudentsAssignments = 1;
	public static final int ItemPublicTalks = 2;
	public static final int ItemSpeakers = 3;
	public static final int ItemPublicTalkAssignments = 4;
	
	/**
	 * File picked in onActivityResult. Each import method hands its current value to the worker
	 * Runnable when it builds the thread. It is written to and read back from the instance-state
	 * Bundle, so it survives recreation while a permission prompt is open.
	 */
	private FileUtils.StorageFile fileResult;
	
	/**
	 * LoadPreferences looks preferences up with findPreference, so it runs only after super(...)
	 * has set up the base.
	 */
	public ImportPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}
	
	public ImportPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}
	
	/**
	 * Help entry for the public talk assignment import. The chained calls are handed to the
	 * builder in this order, and the dialog gets this builder at index ItemPublicTalkAssignments.
	 */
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
	
	/**
	 * Help entry for the public talk import, passed to the how-to dialog at index ItemPublicTalks.
	 */
	private DialogHelper.ContactInfoBuilder GetHowToPublicTalks() {
		return new DialogHelper.ContactInfoBuilder(mContext)
		.addPrefixedResource(R.string.menu_import_public_talks)
		.addResource(R.string.how_to_imp_talks_01).addSuffix(R.string.how_to_imp_talks_01_a)
		.addResource(R.string.how_to_imp_talks_02)
		.addResource(R.string.how_to_imp_talks_03)
		.addResource(R.string.how_to_imp_talks_04)
		.addNone();
	}
	
	/**
	 * Help entry for the speaker import. It reuses several student and talk strings, so editing
	 * those resources changes both help texts.
	 */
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
	
	/**
	 * Help entry for the student import. The frequency line appends the legend from
	 * getInfoFrequency. Its 100 entry is also the value GetRunnableStudent uses when the frequency
	 * cell is empty.
	 */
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
	
	/**
	 * Help entry for the student assignment import. It appends legends for the assignment codes
	 * and the hall codes, which GetRunnableStudentAssignments reads as plain ints from columns 4
	 * and 7.
	 */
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
	 * Builds the worker for the public talk import. It reads sheet 1 with the number in column 0,
	 * the title in column 1, the subject in column 2 and an int in column 3, then saves or updates
	 * each talk.
	 */
	private static Runnable GetRunnablePublicTalks(final FileUtils.StorageFile fileResult, final Activity mActivity) {
		return new Runnable() {
			@Override
			public void run() {
				int totalImported = 0;
				int totalNotImported = 0;
				// The database is opened here and closed only in the finally block, so an
				// exception thrown while reading still releases it.
				MeetingScheduleDatabase db = new MeetingScheduleDatabase(mActivity, false);
				try {
					db.withDefaultLimit();
					XlsxWorkbook book = new XlsxWorkbook();
					// When readSpreadsheet returns false, no row is processed and the finally
					// block reports 0 imported and 0 rejected.
					if(fileResult.readSpreadsheet(mActivity, book)) {
						XlsxWorkbook.Sheet sheet = book.findSheetById(1);
						
						DialogHelper.setProgressMax(sheet.getRowCount());
						
						// Any row with a positive number forces a lookup first, because
						// lastSubject starts null, so this initial 0 is never saved. The same
						// holds for the null below.
						@SuppressWarnings("ConstantConditions")
						long talkSubjectId = 0;
						@SuppressWarnings("ConstantConditions")
						String lastSubject = null;
						int theNumber;
						String theSubject;
						String talkTitle;
						boolean saved;
						for(XlsxWorkbook.Sheet.Row row: sheet.getRows()) {
							theNumber = row.getInt(0, 0);
							// Rows whose column 0 is empty, non-numeric or not positive read as 0
							// and are skipped. They count neither as imported nor as rejected.
							if(theNumber > 0) {
								theSubject = row.getString(2, "");
								// Look the subject up only when it differs from the previous row
								if(StringUtils.isEmpty(lastSubject) || !StringUtils.equalsNullSafe(lastSubject, theSubject)) {
									lastSubject = theSubject;
									// Example: subjects A, A, B on consecutive rows cause two
									// lookups. A, B, A cause three, because only the previous row
									// is remembered. An empty subject makes isEmpty true, so it is
									// looked up again on every row.
									talkSubjectId = db.getTalkSubjectId(lastSubject);
								}
								talkTitle = row.getString(1, "");
								saved = db.saveOrUpdatePublicTalk(theNumber, talkTitle, talkSubjectId, row.getInt(3, 0));
								
								// A false return from saveOrUpdatePublicTalk counts the row as
								// rejected and does not stop the loop.
								if (saved) ++totalImported; else ++totalNotImported;
							}
							// Progress advances for every row, skipped ones included, so it ends
							// at getRowCount.
							DialogHelper.incrementProgress();
						}
					}
				} catch(Exception e) {
					ShareHelper.reportActivityException(e, mActivity);
				}
				finally {
					db.closeHelper();
					// Counts are reported even after an exception, so the user sees how many rows
					// were saved before the failure.
					DialogHelper.updateProgress(totalImported, totalNotImported);
				}
			}
		};
	}
	
	/**
	 * Builds the worker for the public talk assignment import. Rows are keyed by a date in column
	 * 0 and carry the chairman, talk number, title, speaker, congregation, symposium, reader,
	 * prayer and notes in columns 1 to 9.
	 */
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
						XlsxWorkbook.Sheet sheet = book.findSheetById(1);
						
						DialogHelper.setProgressMax(sheet.getRowCount());
						
						DateUtil.DateValue talkDate;
						String congr;
						String chairman;
						int talkNumber;
						String talkTitle;
						@SuppressWarnings("ConstantConditions")
						String congregation = null;
						@SuppressWarnings("ConstantConditions")
						long congregationId = 0;
						String speaker;
						String symposium;
						String reader;
						String prayer;
						String notes;
						for(XlsxWorkbook.Sheet.Row row: sheet.getRows()) {
							// Rows whose column 0 gives an unset date are skipped. They still
							// advance progress but count neither way.
							talkDate = DialogHelper.readDateCell(mActivity, row, 0);
							if(talkDate.isUnset()) {
								DialogHelper.incrementProgress();
								continue;
							}

							congr = row.getString(5, "");
							// Look the congregation up only when it differs from the previous row
							if(StringUtils.isEmpty(congregation) || !StringUtils.equalsNullSafe(congregation, congr)) {
								// findOrInsertCongregation returns an id for the name, which is
								// then reused for the following rows with the same name. An empty
								// name is never cached, so each such row repeats the call.
								congregationId = db.findOrInsertCongregation(congr);
								congregation = congr;
							}
							
							chairman = row.getString(1, "");
							talkNumber = row.getInt(2, 0);
							talkTitle = row.getString(3, "");

							speaker = row.getString(4, "");
							symposium = row.getString(6, "");
							reader = row.getString(7, "");
							prayer = row.getString(8, "");
							notes = row.getString(9, "");

							// The arguments do not follow column order: the speaker from column 4
							// comes before the congregation id resolved from column 5.
							savePublicTalkAssign = db.savePublicTalkAssignment(talkDate, chairman, talkNumber, talkTitle, speaker, congregationId, symposium, reader, prayer, notes);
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
	
	/**
	 * Builds the worker for the speaker import. A row needs a full name in column 0. Contact
	 * details from columns 7 and 8 are resolved before saving, and congregation ids are cached as
	 * in the talk assignment worker.
	 */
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
						XlsxWorkbook.Sheet sheet = book.findSheetById(1);
						
						DialogHelper.setProgressMax(sheet.getRowCount());
						
						String phone;
						String email;
						String fullName;
						String congr;
						@SuppressWarnings("ConstantConditions")
						String congregation = null;
						@SuppressWarnings("ConstantConditions")
						long congregationId = 0;
						String thumbnailUri;
						String idContact;
						String talks;
						int disabled;
						int servant;
						int pioneer;
						String notes;
						String secondName;
						boolean saveSpeak;
						for(XlsxWorkbook.Sheet.Row row: sheet.getRows()) {
							fullName = row.getString(0, "");
							// A row with an empty name is skipped without a count, but progress
							// still advances.
							if(StringUtils.isEmpty(fullName)) {
								DialogHelper.incrementProgress();
								continue;
							}
							
							// Column 7 is normalized before use, while column 8 is passed as read.
							// Both are stored alongside the resolved contact URI and thumbnail URI.
							phone = DialogHelper.normalizeName(row.getString(7, ""));
							email = row.getString(8, "");
							// The value returned by lookupContactName is stored as the contact id,
							// and resolveContactUri turns it into the value saved as the thumbnail
							// URI. Both are computed before the database write.
							idContact = DialogHelper.lookupContactName(mActivity, email, phone);
							thumbnailUri = DialogHelper.resolveContactUri(mActivity, idContact);

							// Column 4 holds the congregation here, while the talk assignment
							// sheet uses column 5.
							congr = row.getString(4, "");
							// Look the congregation up only when it differs from the previous row
							if(StringUtils.isEmpty(congregation) || !StringUtils.equalsNullSafe(congregation, congr)) {
								congregationId = db.findOrInsertCongregation(congr);
								congregation = congr;
							}

							secondName = row.getString(1, "");
							talks = row.getString(2, "");
							disabled = row.getInt(3, 0);
							// The column order is not sequential here: servant comes from column 6 and
							// pioneer from column 5.
							servant = row.getInt(6, 0);
							pioneer = row.getInt(5, 0);
							notes = row.getString(9, "");
							saveSpeak = db.saveSpeaker(
									0L,
									fullName,
									secondName,
									idContact,
									thumbnailUri,
									talks,
									disabled,
									congregationId,
									servant,
									pioneer,
									phone,
									email,
									notes);
							// Each row is saved on its own, so a rejected row does not undo
							// earlier ones.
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
	
	/**
	 * Builds the worker for the student import. Column 0 holds the name; columns 1 to 14 hold the
	 * second name, gender and int settings, with frequency in column 9; columns 15 and 16 hold
	 * dates; columns 17 to 19 hold phone, email and notes.
	 */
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
						XlsxWorkbook.Sheet sheet = book.findSheetById(1);
						
						DialogHelper.setProgressMax(sheet.getRowCount());
						
						String fullName;
						String thumbnailUri;
						String phone;
						String email;
						boolean male;
						int bibleReading;
						int assistant;
						int initialCall;
						int returnVisit;
						int bibleStudy;
						int talk;
						int unbaptizedPublisher;
						int baptizedPublisher;
						int pioneer;
						int ministerialServant;
						int frequency;
						int elder;
						String secondName;
						String idContact;
						String notes;
						DateUtil.DateValue birthDate;
						DateUtil.DateValue baptismDate;
						boolean saveStudent;
						for(XlsxWorkbook.Sheet.Row row: sheet.getRows()) {
							fullName = row.getString(0, "");
							// Rows without a name are skipped and not counted, but progress still
							// advances.
							if(StringUtils.isEmpty(fullName)) {
								DialogHelper.incrementProgress();
								continue;
							}
							
							// Same contact resolution as in the speaker worker, using phone from
							// column 17 and email from column 18.
							phone = DialogHelper.normalizeName(row.getString(17, ""));
							email = row.getString(18, "");
							idContact = DialogHelper.lookupContactName(mActivity, email, phone);
							thumbnailUri = DialogHelper.resolveContactUri(mActivity, idContact);

							// Unset dates are passed on to saveStudentRow. Only an empty name
							// skips a row here.
							birthDate = DialogHelper.readDateCell(mActivity, row, 15);
							baptismDate = DialogHelper.readDateCell(mActivity, row, 16);

							// An empty frequency cell becomes 100, the legend value for
							// option_freq1_2. Every other int column defaults to 0.
							frequency = row.getInt(9, 100);
							secondName = row.getString(1, "");
							// Any nonzero value means male. For example 1 and 2 both give true,
							// while an empty cell reads as 0 and gives false.
							male = (row.getInt(2, 0) != 0);
							bibleReading = row.getInt(3, 0);
							assistant = row.getInt(4, 0);
							initialCall = row.getInt(5, 0);
							returnVisit = row.getInt(6, 0);
							bibleStudy = row.getInt(7, 0);
							talk = row.getInt(8, 0);
							unbaptizedPublisher = row.getInt(10, 0);
							baptizedPublisher = row.getInt(11, 0);
							pioneer = row.getInt(12, 0);
							ministerialServant = row.getInt(13, 0);
							elder = row.getInt(14, 0);
							notes = row.getString(19, "");
							// Frequency from column 9 is passed right after talk from column 8.
							// The argument list follows column order, so a new column needs both a
							// read and an argument in the matching place.
							saveStudent = db.saveStudentRow(
									0L,
									fullName,
									secondName,
									idContact,
									thumbnailUri,
									male,
									bibleReading,
									assistant,
									initialCall,
									returnVisit,
									bibleStudy,
									talk,
									frequency,
									unbaptizedPublisher,
									baptizedPublisher,
									pioneer,
									ministerialServant,
									elder,
									birthDate,
									baptismDate,
									phone,
									email,
									notes);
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
	
	/**
	 * Builds the worker for the student assignment import. Rows are keyed by a date in column 2,
	 * and the student and helper names from columns 0 and 1 are passed to saveAssignment as text.
	 */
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
						XlsxWorkbook.Sheet sheet = book.findSheetById(1);
						
						DialogHelper.setProgressMax(sheet.getRowCount());
						
						String aHelper;
						String aStudent;
						DateUtil.DateValue aDate;
						int studyPoint;
						int assignment;
						String otherText;
						int video;
						int hall;
						int specialWeek;
						String notes;

						for(XlsxWorkbook.Sheet.Row row: sheet.getRows()) {
							aDate = DialogHelper.readDateCell(mActivity, row, 2);
							// A row without a date is skipped even if it has names, and it is not
							// counted.
							if(aDate.isUnset()) {
								DialogHelper.incrementProgress();
								continue;
							}

							aStudent = row.getString(0, "");
							aHelper = row.getString(1, "");
							studyPoint = row.getInt(3, 0);
							// The code is read as an int defaulting to 0, which the help legend
							// labels option_class_none. Hall in column 7 likewise defaults to the
							// legend's 0 entry.
							assignment = row.getInt(4, 0);
							otherText = row.getString(5, "");
							video = row.getInt(6, 0);
							hall = row.getInt(7, 0);
							specialWeek = row.getInt(8, 0);
							notes = row.getString(9, "");

							saveAssign = db.saveAssignment(
									aStudent,
									aHelper,
									aDate,
									studyPoint,
									assignment,
									otherText,
									video,
									hall,
									specialWeek,
									notes);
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
	
	/**
	 * Wires the two preference rows. One opens the file picker, whose result comes back through
	 * onActivityResult. The other shows the help dialog.
	 */
	private void LoadPreferences() {
		((PreferenceScreen)findPreference("prefImportTables")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent getContentIntent = FileUtils.getDefaultContentIntent(mContext);
				// Request code 36 is the only code onActivityResult accepts, so the two places
				// must change together.
				startActivityForResult(getContentIntent, 36);
				return true;
			}
		});
		((PreferenceScreen)findPreference("prefImportHowTo")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The five builders are passed in Item index order, so each help entry sits under
				// its matching title from getItensImportar.
				DialogHelper.showOptionsDialog(mActivity, getItensImportar(), GetHowToStudent(), GetHowToStudentAssignments(),
						GetHowToPublicTalks(), GetHowToSpeakers(), GetHowToPublicMeetingAssignments());
				return true;
			}
		});
	}
	
	/**
	 * Legend for the frequency codes 0, 50, 100 and 150. Continuation lines start with three
	 * spaces, and the last line has no trailing newline, so the builder's own line handling
	 * follows it.
	 */
	private String getInfoFrequency() {
		StringBuilder sb = new StringBuilder();
		sb.append("0➝ ").append(mContext.getString(R.string.option_freq0)).append("\n");
		sb.append("   50➝ ").append(mContext.getString(R.string.option_freq1_4)).append("\n");
		sb.append("   100➝ ").append(mContext.getString(R.string.option_freq1_2)).append("\n");
		sb.append("   150➝ ").append(mContext.getString(R.string.option_freq3_4));
		return sb.toString();
	}
	
	/**
	 * Legend for the hall codes 0, 1 and 2, in the same layout as the other legends.
	 */
	private String getInfoHall() {
		StringBuilder sb = new StringBuilder();
		sb.append("0➝ ").append(mContext.getString(R.string.option_hall_none)).append("\n");
		sb.append("   1➝ ").append(mContext.getString(R.string.option_hall_1)).append("\n");
		sb.append("   2➝ ").append(mContext.getString(R.string.option_hall_2));
		return sb.toString();
	}
	
	/**
	 * Legend for the assignment codes 1 to 7, with 0 listed last.
	 */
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
	 * Titles shared by the help dialog and the import choice dialog. Adding a kind needs a new
	 * Item constant, a larger array, a switch case in onActivityResult and a help builder in the
	 * same position.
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
		// When requestPermissions returns false, nothing starts here. onRequestPermissionsResult
		// calls this method again with the same code after the grant, and this check then passes.
		if(AppUtils.requestPermissions(mActivity, PERMISSION_READ_CONTACT_SPEAKER_ASSIGNMENTS, android.Manifest.permission.READ_CONTACTS)) {
			Thread thread = new Thread(GetRunnableSpeakerAssignments(fileResult, mActivity));
			// The progress dialog is shown before start(), so it is already up when the worker
			// first calls setProgressMax.
			DialogHelper.showProgressDialog(mActivity, R.string.title_import_speaker_assignments);
			thread.start();
		}
	}
	
	/**
	 * Starts at once, with no permission request, so onRequestPermissionsResult has no case for
	 * this import.
	 */
	private void importPublicTalks() {
		Thread thread = new Thread(GetRunnablePublicTalks(fileResult, mActivity));
		DialogHelper.showProgressDialog(mActivity, R.string.menu_import_public_talks);
		thread.start();
	}
	
	private void importSpeakers() {
		if(AppUtils.requestPermissions(mActivity, PERMISSION_READ_CONTACT_SPEAKER, android.Manifest.permission.READ_CONTACTS)) {
			Thread thread = new Thread(GetRunnableSpeakers(fileResult, mActivity));
			DialogHelper.showProgressDialog(mActivity, R.string.menu_import_speakers);
			thread.start();
		}
	}
	
	private void importStudentAssignments() {
		if(AppUtils.requestPermissions(mActivity, PERMISSION_READ_CONTACT_STUDENT_ASSIGNMENTS, android.Manifest.permission.READ_CONTACTS)) {
			Thread thread = new Thread(GetRunnableStudentAssignments(fileResult, mActivity));
			DialogHelper.showProgressDialog(mActivity, R.string.menu_import_student_assignments);
			thread.start();
		}
	}
	
	private void importStudents() {
		if(AppUtils.requestPermissions(mActivity, PERMISSION_READ_CONTACT_STUDENT, android.Manifest.permission.READ_CONTACTS)) {
			Thread thread = new Thread(GetRunnableStudent(fileResult, mActivity));
			DialogHelper.showProgressDialog(mActivity, R.string.menu_import_students);
			thread.start();
		}
	}

	@Override
	public void close() {
		dispose();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or any other request code is ignored and leaves fileResult unchanged.
		if(resultCode != Activity.RESULT_OK || requestCode != 36) return;
		
		try {
			// fileResult is stored before the choice dialog opens, because the import methods read
			// it when they build their threads.
			fileResult = FileUtils.getFileFromIntent(data);
			DialogHelper.showChoiceDialog(this.fileResult, mActivity, getItensImportar(), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// The chosen position is read from the dialog through getSelectedItemIndex,
		        	// not from which. Any index outside 0 to 4 matches no case and starts nothing.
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
			// A failure while reading the intent or showing the dialog is reported, and no import
			// starts.
			ShareHelper.reportActivityException(e, mActivity);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denied permission ends here, so the pending import is dropped until the user starts it
		// again.
		if(!AppUtils.checkPermissionResult(mActivity, grantResults)) return;
		switch (requestCode) {
		// Each case re-enters the same import method, which checks the permission again and now
		// starts the worker using the fileResult kept earlier.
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
		// Builds the file from the Bundle on every restore, even when onSaveInstanceState had no
		// file to write.
		fileResult = new FileUtils.StorageFile(inState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the file only when one was picked; before the first pick nothing is added to the
		// Bundle.
		if(fileResult != null) fileResult.saveToBundle(outState);
	}
	
}
