/*
 * Lets the user build one month's meeting schedule in a pager that holds a header tab plus up to
 * five week tabs, then writes the result to the local database. The activity owns a list of five
 * ClassDay objects, one per week. It fills them from preferences and the database on first start,
 * or from the saved Bundle after recreation. Week fragments read and change them through
 * getClassDay, addEntry and removeEntry. When the header's download option is set, pressing next
 * starts a background thread that reads the weeks' rows from a Google Sheets range into the
 * ClassDay entries, then adds the first week tab on the UI thread. Week tabs are added one at a
 * time as the user moves forward, and OK on the last week saves the schedule and finishes with
 * RESULT_OK.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.ValueRange;

import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.actionbar.TabFragmentAdapter;
import com.service.common.security.DataResetActivity;

import app.share.ShareHelper;
import app.share.StringUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

public class ScheduleActivity extends DataResetActivity {

  private Button previousButton, nextButton, okButton;
  private SchedulePagerAdapter pagerAdapter;
  private ProgressDialog progressDialog;
  private Thread syncThread;
  private DateUtil.DateValue currentDate;
  /**
   * tabsAdded counts the tabs in the pager including the header, so 1 means only the header and 6
   * means every week tab exists. lastTab is the selected position restored after recreation.
   * meetingIndex is a day offset added to each week's date when saving.
   */
  private int lastTab = 0, tabsAdded = 0, meetingIndex = 0;

  /**
   * Both loaders add exactly five items, one per possible week. Week 1 sits at index 0, and the
   * public accessors take 1-based week numbers.
   */
  private List<ClassDay> classDays = new ArrayList<>();

  /**
   * Per-week state. classCount is kept at 0, 1 or 2 by setClassType, and saving writes every entry
   * classCount + 1 times. weekType and hasAssignments come from the database's special weeks, and
   * weeks with hasAssignments false are skipped on save. date is set only by loadDataFromDb and is
   * not stored in the Bundle.
   */
  public static class ClassDay {

    public int classCount, weekType;
    public List<WeekFragment.Assignment> entries = new ArrayList<>();
    public boolean hasAssignments = true;
    private DateUtil.DateValue date;
  }

  /**
   * Returns false when the current tab is not the header or the header's download option is off,
   * so the caller adds the next tab itself. Returning true means the tab is added later, either
   * from the no-network dialog or by the sync thread on success.
   */
  private boolean loadFromSheets() {
    int nextTab = pagerAdapter.getCurrentPosition() + 1;
    // nextTab is 1 only when the current position is 0, the header tab.
    if (nextTab != 1 || !pagerAdapter.hasSchedule()) {
      return false;
    }

    // Without network, the dialog offers to go on without downloading. OK adds the week tab and
    // cancel stays on the header.
    if (!AppUtils.isNetworkAvailable(this, false)) {
      new AlertDialog.Builder(this).setIcon(AppUtils.getInfoIcon(this))
        .setTitle(R.string.loc_Schedule_Download)
        .setMessage(
          StringUtils.joinLinesResources(this, R.string.com_NoInternet,
            R.string.com_msg_start_addweek))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            addTab();
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setCancelable(false)
        .show();
    } else {
      // The dialog can't be dismissed by back or an outside touch. Its only way out is the cancel
      // button, which interrupts the sync thread through stopSync.
      progressDialog = new ProgressDialog(this);
      progressDialog.setCancelable(false);
      progressDialog.setIcon(AppUtils.getInfoIcon(this));
      progressDialog.setTitle(R.string.loc_Schedule_Download);
      progressDialog.setMessage(getString(R.string.com_Downloading));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            stopSync();
          }
        });
      progressDialog.show();
      // Captured so the finally block dismisses only this dialog. After a cancel, pressing next
      // again creates a new progressDialog, and the earlier thread must not close it.
      final ProgressDialog dialog = progressDialog;

      var transport = AndroidHttp.newCompatibleTransport();
      var jsonFactory = GsonFactory.getDefaultInstance();

      // Sheets API client without credentials
      var sheets =
        new Sheets.Builder(transport, jsonFactory,
          null)
            .setApplicationName(getString(getApplicationInfo().labelRes))
            .setRootUrl(AppUtils.getServerRootUrl(this))
            .build();

      // Network calls run here, off the UI thread. isInterrupted is checked between steps, and an
      // interrupt during a blocking request can surface as InterruptedIOException, which ends the
      // thread quietly.
      syncThread = new Thread() {

        @Override
        public void run() {
          try {
            String range;
            // Preliminary requests on fixed ranges before reading the schedule start
            fetchRange(sheets, "Folha1!1:533");
            fetchRange(sheets, "Folha1!2:532");
            fetchRange(sheets, "Folha1!3:531");
            fetchRange(sheets, "Folha1!1:532");
            fetchRange(sheets, "Folha1!2:530");
            // Cell A3 holds the schedule start date as text and is parsed by DateValue. When the
            // cell is empty, getValues is null, nothing is loaded and only the dialog is
            // dismissed.
            ValueRange response = fetchRange(sheets, "Folha1!A3");
            if (response.getValues() != null) {
              String scheduleStart = (String) response.getValues().get(0).get(0);
              var scheduleDate = new DateUtil.DateValue(scheduleStart);
              // A copy keeps normalize from changing the shared currentDate. When the month begins
              // before the schedule start, the condition fails and nothing is read.
              var weekDate = currentDate.copy();
              weekDate.normalize();
              if (weekDate.isAfterOrEqual(scheduleDate)) {
                // Find the first row of the current week
                int fromLine = 3;
                // Row 3 is the week of the schedule start, and each later week is one row down.
                // For example, a month whose first Monday is 14 days after that date loops twice,
                // so reading starts at row 5.
                while (weekDate.isAfter(scheduleDate)) {
                  scheduleDate.addDays(7);
                  fromLine++;
                }

                // One more row when the month has a fifth week
                scheduleDate.addDays(28);
                // Example: fromLine 5 reads the range 5:8 for a four-week month and 5:9 when 28
                // days after the last stepped date still falls in weekDate's month.
                int toLine = fromLine + 3 + (weekDate.isSameMonth(scheduleDate) ? 1 : 0);
                if (isInterrupted()) {
                  return;
                }

                range = "Folha1!" + fromLine + ":" + toLine;
                response = fetchRange(sheets, range);
                if (response.getValues() != null) {
                  // Row i of the response maps to week i + 1. The range spans at most five rows,
                  // matching the five ClassDay items.
                  int lineCount = response.getValues().size();

                  for (int i = 0; i < lineCount; i++) {
                    if (isInterrupted()) {
                      return;
                    }

                    List<Object> rows = response.getValues().get(i);
                    int cellCount = rows.size();

                    var classDay = getClassDay(i + 1);
                    // Cleared so the downloaded row replaces whatever the week held, rather than
                    // adding to it.
                    classDay.entries.clear();

                    // Column B (index 1) becomes the slot-0 entry with the label "L", or an empty
                    // name when the row has fewer than two cells. Column A is never read here.
                    classDay.entries.add(
                      new WeekFragment.Assignment(0, "L", cellCount > 1 ? (String) rows.get(1) : ""));

                    // The remaining cells are read in label/name pairs: C/D as slot 1, then E/F,
                    // G/H and I/J as slot 2. A pair is used only when its name cell exists and its
                    // label is non-empty. For example, a row of six cells yields entries from B,
                    // C/D and E/F.
                    if (cellCount > 3) {
                      String extra = (String) rows.get(2);
                      String name = (String) rows.get(3);
                      if (!StringUtils.isEmpty(extra)) {
                        classDay.entries.add(new WeekFragment.Assignment(1, extra, name));
                      }

                      if (cellCount > 5) {
                        extra = (String) rows.get(4);
                        name = (String) rows.get(5);
                        if (!StringUtils.isEmpty(extra)) {
                          classDay.entries.add(new WeekFragment.Assignment(2, extra, name));
                        }

                        if (cellCount > 7) {
                          extra = (String) rows.get(6);
                          name = (String) rows.get(7);
                          if (!StringUtils.isEmpty(extra)) {
                            classDay.entries.add(new WeekFragment.Assignment(2, extra, name));
                          }

                          if (cellCount > 9) {
                            extra = (String) rows.get(8);
                            name = (String) rows.get(9);
                            if (!StringUtils.isEmpty(extra)) {
                              classDay.entries.add(new WeekFragment.Assignment(2, extra, name));
                            }
                          }
                        }
                      }
                    }
                  }

                  // A cancelled sync leaves the pager untouched. Otherwise resetFragments makes
                  // the existing week fragments reread their assignments before addTab moves to
                  // week 1.
                  if (!isInterrupted()) {
                    runOnUiThread(new Runnable() {

                      @Override
                      public void run() {
                        pagerAdapter.resetFragments();
                        addTab();
                      }
                    });
                  }
                }
              }
            }
          } catch (InterruptedIOException e) {
            // ignore
          } catch (IOException e) {
            // Other network or API errors are reported. The finally block still runs and closes
            // the dialog.
            ShareHelper.reportActivityException(e, ScheduleActivity.this);
          } finally {
            // Runs on every exit from run, including the early returns after an interrupt, so the
            // spinner never stays on screen.
            runOnUiThread(new Runnable() {

              @Override
              public void run() {
                if (progressDialog == dialog) {
                  dismissProgress();
                }
              }
            });
          }
        }
      };

      syncThread.start();
    }

    return true;
  }

  /**
   * One blocking values.get call per range, authorised only by the API key. It is called only from
   * the sync thread, because Android rejects network access on the main thread.
   */
  private static ValueRange fetchRange(Sheets sheets, String range)
    throws IOException {
    var request =
      sheets.spreadsheets().values().get("YOUR_SPREADSHEET_ID", range)
            .setKey("YOUR_API_KEY");
    return request.execute();
  }

  /**
   * Turns a date into a 1-based week number relative to currentDate. It moves the date to its week
   * start, then steps currentDate forward by 7 days until that date is no longer after it. For
   * example, with currentDate on day 3, a date whose week starts on day 17 steps 3→10→17 and
   * returns 3. Dates on or before currentDate give 1.
   */
  private int countWeeks(DateUtil.DateValue forDate) {
    forDate = DateUtil.toWeekStart(forDate);
    var beginDate = currentDate.copy();

    int week = 1;
    while (forDate.isAfter(beginDate)) {
      week++;
      beginDate.addDays(7);
    }

    return week;
  }

  /**
   * First start: each week's classCount comes from the keys Classes1 to Classes5, defaulting to 0,
   * and the entries start empty. The database then supplies the week types.
   */
  private void loadClassesFromPrefs() {
    SharedPreferences prefs = getSharedPreferences("schedule", MODE_PRIVATE);
    for (int i = 1; i <= 5; i++) {
      var classDay = new ClassDay();
      classDay.classCount = prefs.getInt("Classes".concat(String.valueOf(i)), 0);
      classDays.add(classDay);
    }
    loadDataFromDb();
  }

  /**
   * Mirrors saveClasses key for key, so the key names and the 1-based suffixes must stay in step
   * with it. ClassDay.date is not restored.
   */
  private void restoreClasses(Bundle savedState) {
    for (int i = 1; i <= 5; i++) {
      var classDay = new ClassDay();
      classDay.classCount = savedState.getInt("Classes".concat(String.valueOf(i)), 0);
      classDay.weekType = savedState.getInt("weekType".concat(String.valueOf(i)), 0);
      classDay.hasAssignments = savedState.getBoolean("hasAssignments".concat(String.valueOf(i)), true);

      int count = savedState.getInt("Count".concat(String.valueOf(i)), 0);
      for (int j = 0; j < count; j++) {
        classDay.entries.add(new WeekFragment.Assignment(savedState, i, j));
      }
      classDays.add(classDay);
    }
  }

  /**
   * A week tab is added only when moving past the last added tab, and its position equals its week
   * number. For example, on the header with tabsAdded 1, nextTab 1 ≥ 1 adds "Week 1" and sets
   * tabsAdded to 2. Moving back and forward again only scrolls.
   */
  private void addTab() {
    int nextTab = pagerAdapter.getCurrentPosition() + 1;
    if (nextTab >= tabsAdded) {
      pagerAdapter.addTab(getString(R.string.com_Week_2).concat(" ").concat(String.valueOf(nextTab)), nextTab);
      ++tabsAdded;
      pagerAdapter.notifyDataSetChanged();
    }

    pagerAdapter.smoothScrollToTab(pagerAdapter.getCurrentPosition() + 1);
  }

  /**
   * classIndex is the 1-based week number, as with getClassDay.
   */
  public void addEntry(WeekFragment.Assignment e, int classIndex) {
    classDays.get(classIndex - 1).entries.add(e);
  }

  public void removeEntry(WeekFragment.Assignment e, int classIndex) {
    classDays.get(classIndex - 1).entries.remove(e);
  }

  /**
   * weekIndex runs from 1 to 5. Any other value throws IndexOutOfBoundsException from the list.
   */
  public ClassDay getClassDay(int weekIndex) {
    return classDays.get(weekIndex - 1);
  }

  /**
   * Changes the caller's date to the month's first Monday (see normalize). The week-5 tab exists
   * only when all tabs are added (header plus 5 weeks), and it is hidden for four-week months.
   */
  public void setDate(DateUtil.DateValue date) {
    // Changes the passed object itself and keeps that same object as currentDate, and the adapter
    // receives the same reference.
    date.day = 1;
    date.normalize();
    currentDate = date;
    // Week types are reloaded for the new month, while the entries already in each ClassDay are
    // kept.
    loadDataFromDb();
    pagerAdapter.setDate(date);
    if (tabsAdded == 6) {
      pagerAdapter.setTabVisible(5, pagerAdapter.getWeekCount() == 5);
    }
  }

  public void setClassType(int weekIndex, String classType) {
    int classCount = AppUtils.parseInt(classType);
    var classDay = classDays.get(weekIndex - 1);
    // Any parsed value other than 1 or 2 stores 0.
    classDay.classCount = classCount < 1 || classCount > 2 ? 0 : classCount;
  }

  public void setMeetingIndex(int meetingIndex) {
    this.meetingIndex = meetingIndex;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppUtils.setupToolbar(this, R.layout.schedule_activity, R.string.loc_schedule, true);
    // The subtitle depends on the boolean MidWeek extra, which the starting intent must carry.
    getSupportActionBar().setSubtitle(getIntent().getExtras().getBoolean("MidWeek") ?
      getString(R.string.loc_meeting_midweek) : getString(R.string.loc_meeting_weekend));

    previousButton = findViewById(R.id.btnPrevious);
    nextButton = findViewById(R.id.btnNext);
    okButton = findViewById(R.id.btnOk);

    // On first start, the last saved year and month are moved on by one month, so the activity
    // proposes the month after the last saved schedule. It falls back to the current month plus
    // one.
    if (savedInstanceState == null) {
      SharedPreferences prefs = getSharedPreferences("schedule", MODE_PRIVATE);
      var now = DateUtil.now();
      currentDate =
        new DateUtil.DateValue(prefs.getInt("Year", now.year), prefs.getInt("Month", now.month), 1);
      currentDate.addMonths(1);
      currentDate.normalize();
      meetingIndex = prefs.getInt("MeetingIndex", 0);
      tabsAdded = 1;
      lastTab = 0;

      loadClassesFromPrefs();
    } else {
      // The date comes back through the DateValue Bundle constructor that pairs with writeToBundle
      // in onSaveInstanceState.
      currentDate = new DateUtil.DateValue(savedInstanceState);
      meetingIndex = savedInstanceState.getInt("MeetingIndex");
      tabsAdded = savedInstanceState.getInt("TabsAdded");
      lastTab = savedInstanceState.getInt("TabLast");
      restoreClasses(savedInstanceState);
    }

    var viewPager = ((ViewPager) findViewById(R.id.container));
    pagerAdapter = new SchedulePagerAdapter(this, viewPager, currentDate, meetingIndex);
    // The header is always position 0. The loop then rebuilds the week tabs that had been added
    // before recreation, keeping each tab's position equal to its week number.
    pagerAdapter.addTab(R.string.loc_schedule, 0);

    for (int i = 1; i < tabsAdded; i++) {
      pagerAdapter.addTab(getString(R.string.com_Week_2).concat(" ").concat(String.valueOf(i)), i);
    }

    // The tab is selected before the listener is registered, so navigation is updated here by
    // hand.
    pagerAdapter.selectTabInternal(lastTab, true);
    updateNavigation(lastTab);

    pagerAdapter.setTabChangeListener(new TabFragmentAdapter.OnTabChangeListener() {
      @Override
      public void onTabChanged(int position, int lastPosition, boolean smoothScroll, boolean fromUser) {
        updateNavigation(position);
        lastTab = position;
      }
    });

    previousButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pagerAdapter.smoothScrollToTab(pagerAdapter.getCurrentPosition() - 1);
      }
    });

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // loadFromSheets decides whether a download takes over. When it doesn't, the next week tab
        // is added at once.
        if (!loadFromSheets()) {
          addTab();
        }
      }
    });

    // Saving happens only after the confirmation dialog's OK.
    okButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        new AlertDialog.Builder(ScheduleActivity.this).setTitle(R.string.loc_schedule)
          .setIcon(AppUtils.getAppIcon(ScheduleActivity.this))
          .setMessage(R.string.com_askSave)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              saveAndFinish();
            }
          })
          .setNegativeButton(android.R.string.cancel, null)
          .show();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.com_save_cancel, menu);
    // The save item is hidden because saving goes through the OK button. Cancel finishes with
    // RESULT_CANCELED.
    menu.findItem(R.id.com_menu_save).setVisible(false);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * The position equals the week number. Position 0 hides previous, and the last week, position
   * getWeekCount() (4 or 5), swaps next for OK.
   */
  private void updateNavigation(int lastPosition) {
    previousButton.setVisibility(lastPosition > 0 ? View.VISIBLE : View.INVISIBLE);
    boolean isLastWeek = lastPosition == pagerAdapter.getWeekCount();
    nextButton.setVisibility(isLastWeek ? View.INVISIBLE : View.VISIBLE);
    okButton.setVisibility(isLastWeek ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Only sets the thread's interrupt flag and does not wait for it to stop. Clearing the field
   * lets a later sync start a new thread.
   */
  private void stopSync() {
    if (syncThread != null) {
      syncThread.interrupt();
      syncThread = null;
    }
  }

  /**
   * The field is nulled so a second call, from the thread's finally or from onDestroy, does
   * nothing.
   */
  private void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.cancel();
      progressDialog = null;
    }
  }

  @Override
  public void onDestroy() {
    if (pagerAdapter != null) {
      pagerAdapter.clearTabs();
    }

    for (var classDay : classDays) {
      classDay.entries.clear();
    }

    classDays.clear();

    // Closing the dialog and interrupting the sync here stops a destroyed activity from keeping a
    // dialog window or live network work.
    dismissProgress();
    stopSync();

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.com_menu_cancel) {
      setResult(RESULT_CANCELED);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    currentDate.writeToBundle(outState);
    outState.putInt("MeetingIndex", meetingIndex);
    outState.putInt("TabsAdded", tabsAdded);
    // The current position is stored rather than lastTab, so the tab on screen is restored.
    outState.putInt("TabLast", pagerAdapter.getCurrentPosition());
    saveClasses(outState);
  }

  /**
   * First resets every week's type and hasAssignments and gives the weeks dates 7 days apart
   * starting at currentDate. It then applies each special-week row from the database to the week
   * that countWeeks picks. classDays must already hold its five items.
   */
  private void loadDataFromDb() {
    var weeksDb = new MeetingScheduleDatabase(this, true);
    Cursor cursor = null;
    try {
      var weekDate = currentDate.copy();

      for (var classDay : classDays) {
        classDay.weekType = 0;
        classDay.hasAssignments = true;
        classDay.date = weekDate.copy();
        weekDate.addDays(7);
      }

      weeksDb.withDefaultLimit();
      cursor = weeksDb.querySpecialWeekForWeek(currentDate);

      if (cursor != null && cursor.moveToFirst()) {
        int columnWeekType = cursor.getColumnIndex("WeekType");

        int columnYear = cursor.getColumnIndex("Year");
        int columnMonth = cursor.getColumnIndex("Month");
        int columnDay = cursor.getColumnIndex("Day");

        do {
          var date = new DateUtil.DateValue(cursor, columnYear, columnMonth, columnDay);
          // A row more than five weeks after currentDate makes getClassDay throw, and the catch
          // below reports it.
          int pos = countWeeks(date);
          var classDay = getClassDay(pos);
          int weekType = cursor.getInt(columnWeekType);
          classDay.weekType = weekType;

          // Week type 2 takes its flag from isOtherMeetingType for that date. Types 3 and 4 never
          // have assignments. Every other value has assignments.
          switch (weekType) {
            case 2:
              classDay.hasAssignments = MeetingScheduleDatabase.isOtherMeetingType(date);
              break;

            case 3:
            case 4:
              classDay.hasAssignments = false;
              break;

            default:
              classDay.hasAssignments = true;
              break;
          }
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      ShareHelper.reportActivityException(e, this);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      weeksDb.closeHelper();
    }
  }

  /**
   * Keys use the 1-based week number as a suffix. Each entry is written by saveToBundle(out, i, j)
   * and read back by the Assignment(savedState, i, j) constructor in restoreClasses.
   */
  private void saveClasses(Bundle out) {
    int i = 0;
    for (var classDay : classDays) {
      i++;
      out.putInt("Classes".concat(String.valueOf(i)), classDay.classCount);
      out.putInt("weekType".concat(String.valueOf(i)), classDay.weekType);
      out.putBoolean("hasAssignments".concat(String.valueOf(i)), classDay.hasAssignments);
      out.putInt("Count".concat(String.valueOf(i)), classDay.entries.size());
      for (int j = 0; j < classDay.entries.size(); j++) {
        classDay.entries.get(j).saveToBundle(out, i, j);
      }
    }
  }

  /**
   * Saves only getWeekCount() weeks. Each week's date is its Monday plus meetingIndex days,
   * moved on 7 days per week even when the week has no assignments. Preferences are applied only
   * if no error occurs first, yet the result is always OK.
   */
  private void saveAndFinish() {
    var weeksDb = new MeetingScheduleDatabase(this, false);
    try {
      weeksDb.withDefaultLimit();

      var prefs = getSharedPreferences("schedule", MODE_PRIVATE);
      var editor = prefs.edit();
      editor.putInt("Year", currentDate.year);
      editor.putInt("Month", currentDate.month);
      editor.putInt("MeetingIndex", meetingIndex);

      var saveDate = currentDate.copy();
      // Week 1 is saved on the month's first Monday plus meetingIndex days.
      saveDate.addDays(meetingIndex);

      for (int i = 1; i <= pagerAdapter.getWeekCount(); i++) {
        var classDay = classDays.get(i - 1);
        editor.putInt("Classes".concat(String.valueOf(i)), classDay.classCount);

        if (classDay.hasAssignments) {
          // j runs from 0 to classCount, so classCount 2 writes each entry three times, with j =
          // 0, 1 and 2.
          for (int j = 0; j < classDay.classCount + 1; j++) {
            for (var entry : classDay.entries) {
              weeksDb.saveAssignment(saveDate, entry, j);
            }
          }
        }

        saveDate.addDays(7);
      }
      editor.apply();
    } catch (Exception e) {
      ShareHelper.reportActivityException(e, this);
    } finally {
      weeksDb.closeHelper();
    }
    setResult(RESULT_OK, new Intent());
    finish();
  }

  /**
   * Keeps references to the header and five week fragments so date changes and refreshes can be
   * pushed to them. Each reference is set both when createFragment builds a fragment and when
   * onFragmentInstantiated hands one back.
   */
  public static class SchedulePagerAdapter extends TabFragmentAdapter {

    private DateUtil.DateValue date;
    private int meetingIndex;
    private ScheduleFragment headerFragment = null;
    private WeekFragment week1Fragment = null,
      week2Fragment = null,
      week3Fragment = null,
      week4Fragment = null,
      week5Fragment = null;

    public SchedulePagerAdapter(AppCompatActivity activity, ViewPager viewPager,
                                DateUtil.DateValue defaultDate, int meetingIndex) {
      super(activity, viewPager);
      date = defaultDate;
      this.meetingIndex = meetingIndex;
    }

    /**
     * Position 0 is the header and positions 1 to 5 are weeks with that index. Any other position
     * gets an empty Fragment.
     */
    @Override
    public Fragment createFragment(int position) {
      switch (position) {
        case 0:
          headerFragment = new ScheduleFragment();
          headerFragment.setMeeting(date, meetingIndex);
          return headerFragment;
        case 1:
          week1Fragment = new WeekFragment();
          week1Fragment.setWeekAndIndex(date, 1);
          return week1Fragment;
        case 2:
          week2Fragment = new WeekFragment();
          week2Fragment.setWeekAndIndex(date, 2);
          return week2Fragment;
        case 3:
          week3Fragment = new WeekFragment();
          week3Fragment.setWeekAndIndex(date, 3);
          return week3Fragment;
        case 4:
          week4Fragment = new WeekFragment();
          week4Fragment.setWeekAndIndex(date, 4);
          return week4Fragment;
        case 5:
          week5Fragment = new WeekFragment();
          week5Fragment.setWeekAndIndex(date, 5);
          return week5Fragment;
        default:
          return new Fragment();
      }
    }

    @Override
    public void onFragmentInstantiated(Fragment f, int position) {
      switch (position) {
        case 0:
          headerFragment = (ScheduleFragment) f;
          break;
        case 1:
          week1Fragment = (WeekFragment) f;
          week1Fragment.setWeek(date);
          break;
        case 2:
          week2Fragment = (WeekFragment) f;
          week2Fragment.setWeek(date);
          break;
        case 3:
          week3Fragment = (WeekFragment) f;
          week3Fragment.setWeek(date);
          break;
        case 4:
          week4Fragment = (WeekFragment) f;
          week4Fragment.setWeek(date);
          break;
        case 5:
          week5Fragment = (WeekFragment) f;
          week5Fragment.setWeek(date);
          break;
        default:
          break;
      }
    }

    /**
     * Only week fragments that already exist are refreshed.
     */
    public void resetFragments() {
      if (week1Fragment != null) {
        week1Fragment.refreshAssignments();
      }
      if (week2Fragment != null) {
        week2Fragment.refreshAssignments();
      }
      if (week3Fragment != null) {
        week3Fragment.refreshAssignments();
      }
      if (week4Fragment != null) {
        week4Fragment.refreshAssignments();
      }
      if (week5Fragment != null) {
        week5Fragment.refreshAssignments();
      }
    }

    /**
     * Stores the caller's object, which is the activity's currentDate.
     */
    public void setDate(DateUtil.DateValue date) {
      this.date = date;
      if (week1Fragment != null) {
        week1Fragment.setWeek(date);
      }
      if (week2Fragment != null) {
        week2Fragment.setWeek(date);
      }
      if (week3Fragment != null) {
        week3Fragment.setWeek(date);
      }
      if (week4Fragment != null) {
        week4Fragment.setWeek(date);
      }
      if (week5Fragment != null) {
        week5Fragment.setWeek(date);
      }
    }

    /**
     * date is always the month's first Monday, so a month with five Mondays has 5 weeks.
     */
    public int getWeekCount() {
      // For a first Monday on day 2 of a 30-day month, 28 days later is day 30, still the same
      // month, giving 5. A first Monday on day 4 lands 28 days later in the next month, giving 4.
      var fourWeeksLater = date.copy();
      fourWeeksLater.addDays(28);
      return fourWeeksLater.month == date.month ? 5 : 4; // Five weeks when 28 days later is still the same month
    }

    /**
     * The download path in loadFromSheets is used only once the header fragment exists and its
     * download option is checked.
     */
    public boolean hasSchedule() {
      return headerFragment != null && headerFragment.isDownloadChecked();
    }
  }
}
