/*
 * Keeps an app's SQLite data layer: it opens one database file through a nested SQLiteOpenHelper
 * and leaves the schema, upgrade steps and several lifecycle hooks to subclasses. Around that it
 * builds SQL text, such as ORDER BY lists, projections, joins, GLOB search filters and
 * Year/Month/Day range clauses, with argument arrays whose order matches their placeholders. Every
 * successful write through the instance helpers schedules an automatic backup, which is debounced
 * on a main-thread Handler or else deferred until close. Static helpers copy the database file to
 * and from backup files or URIs, and further methods keep launcher shortcuts and contact links in
 * step with table rows. A caller constructs an adapter, calls openAndGet before any query and ends
 * with close, which also runs any deferred backup.
 */
package com.service.common.actionbar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.BackupHelper;
import com.service.common.BaseApplication;
import com.service.common.BoolRes;
import com.service.common.DialogHelper;
import com.service.common.ResourceIds;
import com.service.common.DateUtil.DateStep;
import com.service.common.DateUtil.DateValue;
import com.service.common.drive.DriveBackup;
import com.service.common.file.FileUtils;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.widgets.ButtonContact;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply the schema, the per-version upgrade steps and the shortcut rebuild, and use
 * the protected helpers below for all reads and writes. A read-only instance never sets up
 * backups, so its writes schedule nothing.
 */
public abstract class DatabaseAdapter
{
    /**
     * Holds the same column name as FIELD_ID, and the code uses the two interchangeably.
     */
    public static final String ID_FIELD = "_id";
    private static final String NO_DATA = "";
    public static final String TABLE_SECURITY = "security";
    public static final String TABLE_DATA_RESET = "datareset";

    /**
     * Dates are stored as three integer columns, which are optionally followed by a key suffix,
     * e.g. YearStart, MonthStart and DayStart for suffix "Start".
     */
    public static final String FIELD_YEAR = "Year";
    public static final String FIELD_MONTH = "Month";
    public static final String FIELD_DAY = "Day";
    protected static final String FIELD_FIRST_NAME = "FirstName";
    protected static final String FIELD_MIDDLE_NAME = "MiddleName";
    protected static final String FIELD_LAST_NAME = "LastName";
    protected static final String FIELD_NAME = "Name";
    protected static final String FIELD_CAPTION = "Caption";
    private static final String FIELD_GROUP = "idGroup";
    private static final String FIELD_CONTACT = "IdContact";
    private static final String FIELD_CONTACT_THUMBNAIL_URI = "thumbnailUri";
    public static final String FIELD_ID = "_id";
    public static final String PASSWORD_TABLE_FIELD = "Password";
    /**
     * Stored beside the password in both the security table and the data-reset table.
     */
    private static final String SALT_FIELD = "Salt";

    /**
     * Used when the databaseName resource resolves to an empty string.
     */
    private static final String DATABASE_FILE_NAME = "datas";


/**
 * Handed on to BaseApplication.migratePasswordToPrefs once a restore has replaced the database
 * file.
 */
public interface Callback
{
    void onStart();
    void onSuccess();
}
    /**
     * Builds the text of an ORDER BY clause from terms. The direction chosen at construction
     * applies to every term except those added through addTermDesc and addTableTerm, which take
     * their own. At least one term must be added before toString, which strips a leading comma.
     */
    public static class SortOrder
    {
        private String table;
        private String direction;
        private boolean ascending;
        private List<SortTerm> terms;

        public SortOrder(String table, boolean ascending)
        {
            this.table = table;
            this.ascending = ascending;
            this.direction = directionOf(ascending);
            terms = new ArrayList<>();
        }

        private static String directionOf(boolean ascending)
        {
            // Ascending adds nothing because SQLite sorts ascending by default. Descending adds "
            // DESC" with a leading space so it can follow a column name directly.
            return ascending ? "" : " DESC";
        }

        public boolean isAscending()
        {
            return ascending;
        }

        public void addTerm(String column)
        {
            addTermWith(null, column);
        }

        public void addTermWith(String prefix, String column)
        {
            terms.add(new SortTerm(prefix, column, direction));
        }

        /**
         * Unlike addTermWith, this takes its direction from its own argument rather than from the
         * order, so one clause can mix directions.
         */
        public void addTermDesc(String prefix, String column, boolean ascending)
        {
            terms.add(new SortTerm(prefix, column, directionOf(ascending)));
        }

        public void addTableTerm(String column, boolean ascending)
        {
            terms.add(new SortTerm(table, column, directionOf(ascending)));
        }

        /**
         * Expands to the table's Year, Month and Day columns with no key suffix.
         */
        public void addDefault()
        {
            addTableTermKey("");
        }

        public void addTableTermKey(String suffix)
        {
            addDateTerm(table, suffix);
        }

        public void addDateTerm(String prefix, String suffix)
        {
            terms.add(new DateSortTerm(prefix, suffix, direction));
        }

        public void addNameTerm(Context context, Boolean includeMiddle)
        {
            addNameTermFor(context, table, includeMiddle);
        }

        /**
         * Whether the first-name column sorts first follows the "prefConfLastNameFirst"
         * preference, which is read at the moment the term is added.
         */
        public void addNameTermFor(Context context, String prefix, Boolean includeMiddle)
        {
            terms.add(new NameSortTerm(prefix, !isLastNameFirst(context), includeMiddle, direction));
        }

        public void addFirstNameTerm(Boolean includeMiddle)
        {
            terms.add(new NameSortTerm(table, true, includeMiddle, direction));
        }

        public void addLastNameTerm(Boolean includeMiddle)
        {
            terms.add(new NameSortTerm(table, false, includeMiddle, direction));
        }

        public void addRawTerm(String term)
        {
            terms.add(new RawSortTerm(term, direction));
        }
        public void addCollatedTerm(String prefix, String column)
        {
            terms.add(new SortTerm(prefix, column, direction, true));
        }

        /**
         * Every term is written with a leading comma and the first character is then dropped.
         * Example: SortOrder(null, false) with addTerm("Name") and addTableTerm("Amount", true)
         * gives ",Name DESC,Amount", which becomes "Name DESC,Amount".
         */
        public String toString()
        {
            StringBuilder order = new StringBuilder();
            for (SortTerm term : terms)
            {
                order.append(",");
                order.append(term.toString());
            }
            return order.substring(1);
        }

        /**
         * A null or empty prefix becomes "" and any other prefix gains a trailing dot, so the
         * column name can be appended directly. Subclasses build their own text from the dotted
         * prefix.
         */
        private class SortTerm {
            protected String prefix;
            private String column;

            private String suffix;

            private String table;
            private boolean collate = false;

            public SortTerm(String prefix, String column, String suffix)
            {
                this.table = prefix;
                this.prefix = StringUtils.isEmpty(prefix) ? "" : prefix.concat(".");
                this.column = column;
                this.suffix = suffix;
            }
            public SortTerm(String prefix, String column, String suffix, boolean collate)
            {
                this(prefix, column, suffix);
                this.collate = collate;
            }
            public String toString()
            {
                StringBuilder term = new StringBuilder();
                term.append(prefix);
                term.append(column);
                // COLLATE LOCALIZED is Android's locale-aware collation, and it has to sit between
                // the column and the direction.
                if (collate) {
                    term.append(" COLLATE LOCALIZED ");
                }
                term.append(suffix);
                return term.toString();
            }
        }

        /**
         * Emits the expression exactly as given. The direction appended is the enclosing
         * SortOrder's, which addRawTerm also passes as the suffix.
         */
        private class RawSortTerm extends SortTerm
        {
            private String expression;

            public RawSortTerm(String expression, String suffix)
            {
                super(null, null, suffix);
                this.expression = expression;
            }
            public String toString()
            {
                return expression.concat(direction);
            }
        }
        /**
         * The constructor's column argument is really the date key suffix. One term expands into
         * three comma-separated sort keys.
         */
        private class DateSortTerm extends SortTerm
        {
            private String column2;

            public DateSortTerm(String prefix, String column, String suffix)
            {
                super(prefix, null, suffix);
                this.column2 = column;
            }
            public String toString()
            {
                // Example: prefix "t", suffix "Start" and a descending order give "t.YearStart
                // DESC,t.MonthStart DESC,t.DayStart DESC".
                return  prefix + FIELD_YEAR  + column2 + direction + "," +
                        prefix + FIELD_MONTH + column2 + direction + "," +
                        prefix + FIELD_DAY   + column2 + direction;
            }
        }
        /**
         * includeMiddle is unboxed in toString, so it must not be null.
         */
        private class NameSortTerm extends SortTerm
        {
            private boolean firstNameFirst;
            private Boolean includeMiddle;

            public NameSortTerm(String prefix, boolean firstNameFirst, Boolean includeMiddle, String suffix)
            {
                super(prefix, null, suffix);
                this.firstNameFirst = firstNameFirst;
                this.includeMiddle = includeMiddle;
            }
            /**
             * Example: prefix "p", last name first, no middle name and ascending give "p.LastName
             * COLLATE LOCALIZED ,p.FirstName COLLATE LOCALIZED ". The middle name, when included,
             * always sits between the two.
             */
            public String toString()
            {
                StringBuilder names = new StringBuilder();
                if (firstNameFirst)
                {
                    names.append(prefix);
                    names.append(FIELD_FIRST_NAME);
                    names.append(" COLLATE LOCALIZED ");
                    names.append(direction);
                    names.append(",");
                    if (includeMiddle)
                    {
                        names.append(prefix);
                        names.append(FIELD_MIDDLE_NAME);
                        names.append(" COLLATE LOCALIZED ");
                        names.append(direction);
                        names.append(",");
                    }
                    names.append(prefix);
                    names.append(FIELD_LAST_NAME);
                }
                else
                {
                    names.append(prefix);
                    names.append(FIELD_LAST_NAME);
                    names.append(" COLLATE LOCALIZED ");
                    names.append(direction);
                    names.append(",");
                    if (includeMiddle)
                    {
                        names.append(prefix);
                        names.append(FIELD_MIDDLE_NAME);
                        names.append(" COLLATE LOCALIZED ");
                        names.append(direction);
                        names.append(",");
                    }
                    names.append(prefix);
                    names.append(FIELD_FIRST_NAME);
                }
                names.append(" COLLATE LOCALIZED ");
                names.append(direction);
                return names.toString();
            }
        }
    }
    /**
     * Builds "table.expression AS alias" projection entries. toArray feeds SQLiteDatabase.query
     * and toString feeds a raw SELECT list.
     */
    public static class ColumnList
    {
        private String table;
        private List<Column> columns;

        public ColumnList()
        {
            this(null);
        }

        public ColumnList(String table)
        {
            this.table = table;
            columns = new ArrayList<>();
        }

        /**
         * The column is aliased to its own name, so the cursor exposes it unqualified even when
         * the entry is table-qualified.
         */
        public void addColumn(String column)
        {
            addAliased(column, column);
        }
        public void addAliased(String column, String alias)
        {
            addColumnAs(table, column, alias);
        }
    public void addColumnAs(String table, String column, String alias)
    {
        columns.add(new Column(table, column, alias));
    }
    public void addCount(String column, String alias)
    {
        addCountDistinct(table, column, alias);
    }

    /**
     * The table qualifies the column inside the aggregate, and the Column itself gets no table, so
     * no second prefix is added in front of "Count(".
     */
    public void addCountDistinct(String table, String column, String alias)
    {
        columns.add(new Column(null,
                "Count(Distinct ".concat(DatabaseAdapter.qualify(table, column)).concat(")"),
                alias));
    }
    /**
     * The default value also goes through qualify, so when the list has a table it is read as a
     * column of that table. Example: table "t", column "Amount", default "Total" gives
     * "IfNull(t.Amount,t.Total)".
     */
    public void addIfNull(String column, String defaultValue, String alias)
    {
        columns.add(new Column(null,
                "IfNull(".concat(DatabaseAdapter.qualify(table, column)).concat(",")
                .concat(DatabaseAdapter.qualify(table, defaultValue)).concat(")"), alias) );
    }

        public void addExpression(String expression, String alias)
        {
            columns.add(new Column(null, expression, alias));
        }

        public void addAllDates()
    {
        addDateColumns("");
    }

    public void addDateColumns(String suffix)
    {
        addDateColumnsFor(table, suffix);
    }
    /**
     * Example: table "e", suffix "End" gives e.YearEnd AS YearEnd, e.MonthEnd AS MonthEnd and
     * e.DayEnd AS DayEnd.
     */
    public void addDateColumnsFor(String table, String suffix)
    {
        addColumnAs(table, FIELD_YEAR.concat(suffix), FIELD_YEAR.concat(suffix));
        addColumnAs(table, FIELD_MONTH.concat(suffix), FIELD_MONTH.concat(suffix));
        addColumnAs(table, FIELD_DAY.concat(suffix), FIELD_DAY.concat(suffix));
    }

    public String[] toArray()
    {
        List<String> all = new ArrayList<String>();
        for (Column column : columns)
        {
            all.add(column.toString());
        }
        return DatabaseAdapter.toArray(all);
    }
        /**
         * Joins with ", " and drops only the first character, so the result starts with a space,
         * e.g. " a AS a, b AS b". It needs at least one column.
         */
        public String toString()
    {
        StringBuilder columnList = new StringBuilder();
        for (Column column: columns)
        {
            columnList.append(", ");
            columnList.append(column.toString());
        }
        return columnList.substring(1);
    }

    /**
     * An entry with a null table is written unqualified, which the expression and aggregate forms
     * rely on.
     */
    public class Column
    {
        private String alias;
        private String table;
        private String expression;

        public Column(String table, String expression, String alias)
        {
            this.table = table;
            this.expression = expression;
            this.alias = alias;
        }

        public String toString()
        {
            StringBuilder column = new StringBuilder();
            if (table != null)
            {
                column.append(table);
                column.append(".");
            }
            column.append(expression);
            column.append(" AS ");
            column.append(alias);
            return column.substring(0);
        }
    }
}
    // Splits a full name into its parts, following the configured name order
    public static class PersonName
    {
        public String lastName;
        public String middleName;
        public String firstName;

        public PersonName(Context context, String fullName)
        {
            this(context, fullName, Boolean.FALSE);
        }

        /**
         * Words come from splitting on single spaces after trimming, so two spaces in a row yield
         * an empty word that counts toward the split. A null fullName throws, and withMiddleName
         * must not be null because it is unboxed.
         */
        public PersonName(Context context, String fullName, Boolean withMiddleName)
        {
            String[] words = fullName.trim().split(" ");
            // The preference only decides which part the leading words fill. Both branches use the
            // same split arithmetic.
            boolean lastNameFirst = isLastNameFirst(context);
            int index = 0;
            String last;
            if (lastNameFirst)
            {
                int length = words.length;
                if (length != 1)
                {
                    if (length != 2)
                    {
                        int split;
                        if (withMiddleName)
                        {
                            split = 1;
                        }
                        else
                        {
                            // Without a middle name the words are halved, with the extra word
                            // going to the trailing part. Example, last name first: "Silva Costa
                            // Ana" with split 1 gives lastName "Silva" and firstName "Costa Ana".
                            split = words.length / 2;
                        }
                        StringBuilder leading = new StringBuilder();
                        for (; index <= split - 1; index++)
                        {
                            leading.append(words[index]);
                            leading.append(" ");
                        }
                        // Example with a middle name, last name first: "Silva Maria Clara Ana"
                        // gives lastName "Silva", middleName "Maria Clara" and firstName "Ana".
                        lastName = leading.toString().trim();
                        if (withMiddleName)
                        {
                            StringBuilder middle = new StringBuilder();
                            for (int i = 1; i <= words.length - 2; i++)
                            {
                                middle.append(words[i]);
                                middle.append(" ");
                            }
                            middleName = middle.toString().trim();
                            // Moves the trailing start to the last word, so the middle words are
                            // not repeated in the first name.
                            split = words.length - 1;
                        }
                        StringBuilder trailing = new StringBuilder();
                        for (; split <= words.length - 1; split++)
                        {
                            trailing.append(words[split]);
                            trailing.append(" ");
                        }
                        firstName = trailing.toString().trim();
                        // Returns early because lastName is already assigned, and falling through
                        // would overwrite it with the unset local.
                        return;
                    }
                    // Exactly two words, last name first: the first word is the last name and the
                    // second is the first name, whatever withMiddleName says.
                    firstName = words[1];
                    last = words[0];
                }
                else
                {
                    // A single word, last name first, is taken as the last name only.
                    firstName = null;
                    last = words[0];
                }
            }
            else
            {
                int length = words.length;
                // A single word, first name first, is taken as the first name only, with lastName
                // null. An empty input gives firstName "".
                if (length == 1)
                {
                    firstName = words[0];
                    lastName = null;
                    return;
                }
                if (length != 2)
                {
                    int split;
                    if (withMiddleName)
                    {
                        split = 1;
                    }
                    else
                    {
                        // Example, first name first: "Ana Maria de Souza" gives split 2, firstName
                        // "Ana Maria" and lastName "de Souza". With a middle name it gives "Ana",
                        // "Maria de" and "Souza".
                        split = words.length / 2;
                    }
                    StringBuilder leading = new StringBuilder();
                    for (; index <= split - 1; index++)
                    {
                        leading.append(words[index]);
                        leading.append(" ");
                    }
                    firstName = leading.toString().trim();
                    if (withMiddleName)
                    {
                        StringBuilder middle = new StringBuilder();
                        for (int i = 1; i <= words.length - 2; i++)
                        {
                            middle.append(words[i]);
                            middle.append(" ");
                        }
                        middleName = middle.toString().trim();
                        split = words.length - 1;
                    }
                    StringBuilder trailing = new StringBuilder();
                    for (; split <= words.length - 1; split++)
                    {
                        trailing.append(words[split]);
                        trailing.append(" ");
                    }
                    last = trailing.toString().trim();
                }
                else
                {
                    firstName = words[0];
                    last = words[1];
                }
            }
            // middleName stays null unless withMiddleName was true and at least three words were
            // given.
            lastName = last;
        }
    }
    /**
     * Thrown from onDowngrade so that openDatabase can tell a downgrade apart from other SQLite
     * errors. Because it extends SQLiteException, its catch clause must come before the general
     * one.
     */
    private static class DowngradeException extends SQLiteException {
        public DowngradeException(String error) {
            super(error);
        }
    }
    /**
     * Only created for writable adapters and when BackupHelper reports support. It is then
     * notified on every scheduled backup.
     */
    private BackupHelper autoBackupHelper = null;
    /**
     * Both flags are read once in the constructor, so a preference change takes effect with the
     * next adapter instance.
     */
    private boolean localBackupAuto;
    private boolean onlineBackupAuto;
    /**
     * Set when a write happens but no Handler exists. close and closeHelper then run the backup
     * synchronously and clear the flag.
     */
    private boolean backupPending = false;
    /**
     * Only exists when the adapter was built on the main thread, and it is bound to that thread's
     * Looper.
     */
    private Handler handler = null;
    private DriveBackup driveAdapter;
    /**
     * Non-null exactly when either automatic backup is on, which is the only case where
     * scheduleBackup sets backupPending.
     */
    private Runnable backupRunnable;


    /**
     * Backups are skipped while the application reports stored data, and manual requests get a
     * "database busy" toast instead.
     */
    public static boolean isBusy(Context context)
    {
        return ((BaseApplication)context.getApplicationContext()).hasStoredData(context);
    }
    private OpenHelper dbHelper = null;

    protected final Context context;
    protected SQLiteDatabase database;
    private boolean readOnly;
    /**
     * A read-only adapter returns before any backup setup, so its backup fields stay null or false
     * and scheduleBackup does nothing.
     */
    public DatabaseAdapter(Context context, boolean readOnly)
    {
        this.context = context;
        this.readOnly = readOnly;
        if (readOnly)
        {
            return;
        }
        if (BackupHelper.isSupported())
        {
            autoBackupHelper = BackupHelper.create(context);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        localBackupAuto =
                prefs.getBoolean("prefDBLocalBackupAuto", context.getResources().getBoolean(BoolRes.defaultLocalBackupAuto));
        // Online backup needs both the default-account preference and the auto preference.
        // driveAdapter is created only in that case.
        onlineBackupAuto =
                prefs.getBoolean("prefDBOnlineAccountDefault", false) &&
                prefs.getBoolean("prefDBOnlineBackupAuto", false);
        driveAdapter = onlineBackupAuto ? new DriveBackup(context) : null;

        if (hasAutoBackup())
        {
            // new Handler() binds to the current thread's Looper and fails on a thread without
            // one. An adapter built off the main thread therefore defers its backup to close.
            if (ShareHelper.isMainThread())
            {
                handler = new Handler();
            }
            // A scheduled run: the local copy is told it comes from a schedule and shows no
            // "saved" toast, then the Drive upload runs when online backup is on.
            backupRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    Log.w("Backup!", "Backup auto");
                    if (localBackupAuto)
                    {
                        backupAuto(DatabaseAdapter.this.context, true, false);
                    }
                    if (onlineBackupAuto)
                    {
                        driveAdapter.uploadBackup(true);
                    }
                }
            };
        }
    }

    /**
     * Hooks for subclasses. onDataReset and isSecured are not called by the code shown here, while
     * reopen is driven by runDataUpdate.
     */
    public abstract boolean isReady();
    public abstract void onDataReset();
    public abstract boolean isSecured();
    // Rebuilds the dynamic launcher shortcuts, also when they are full.
    public abstract void onOpened();
    public abstract boolean reopen();
    // Open-helper hooks: the tables of a new database, whether to run the upgrade steps, one step.
    public abstract void onCreateSchema(SQLiteDatabase db);
    /**
     * Returning false makes onUpgrade skip every step. SQLiteOpenHelper still records the new
     * version afterwards, so the skipped steps are not retried on a later open.
     */
    public abstract boolean canDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);
    /**
     * Called with each target version in turn, so one step only has to lift the schema by one
     * version.
     */
    public abstract void onUpgradeVersion(SQLiteDatabase db, int version);

    /**
     * Returns this even when opening fails. The database field may then be null, which the query
     * helpers check for but the write helpers do not.
     */
    public DatabaseAdapter openAndGet(int version)
    {
        return openDatabase(version);
    }

    private DatabaseAdapter openDatabase(int version)
    {
        // A new helper is built on every open and replaces the previous reference. The file name
        // comes from the resource, or the fallback name.
        OpenHelper helper = new OpenHelper(this, databaseFileName(context), version);
        dbHelper = helper;
        try
        {
            if (readOnly)
            {
                // Opening is what triggers onCreate, onUpgrade or onDowngrade on the helper.
                database = helper.getReadableDatabase();
            }
            else
            {
                database = helper.getWritableDatabase();
                // Foreign-key enforcement is a per-connection SQLite setting, so it has to be
                // issued after every writable open. Read-only connections do without it.
                database.execSQL("PRAGMA foreign_keys = ON");
            }
        }
        catch (DowngradeException e)
        {
            // On a downgrade the user is sent to the store page, and an Activity context is
            // finished because the installed schema is newer than this code.
            ShareHelper.showLongToast(context, ResourceIds.downgradeError);
            AppUtils.openPlayStore(context);
            if (context instanceof Activity)
            {
                ((Activity) context).finish();
            }
        }
        catch (SQLiteException e)
        {
            // Other open failures only show a dialog. The database field keeps its previous value,
            // which is null on a first open.
            ShareHelper.showExceptionDialog(e, context);
        }
        return this;
    }

    /**
     * The adapter is closed even when reopen throws a SQLException.
     */
    public static void runDataUpdate(Context context)
    {
        DatabaseAdapter adapter = null;
        try
        {
            // Opens a writable adapter through the application and lets the subclass's reopen hook
            // perform the update. The finally block then closes it, which also runs any deferred
            // backup.
            adapter = ((BaseApplication) context.getApplicationContext()).openDatabase(context, false);
            adapter.reopen();
        }
        catch (SQLException e)
        {
            ShareHelper.showExceptionDialog(e, context);
        }
        finally
        {
            if (adapter != null)
            {
                adapter.close();
            }
        }
    }

    protected boolean hasTable(SQLiteDatabase db, String tableName)
    {
        Cursor table = null;
        try
        {
            // Uses bound parameters against sqlite_master with a limit of 1, so only existence is
            // tested.
            table = db.query("sqlite_master", new String[] {"name"},
                    "type=? AND name=?",
                    new String[] {"table", tableName},
                    "", "", "", "1");
            return table != null && table.getCount() > 0;
        }
        finally
        {
            if (table != null)
                table.close();
        }
    }
    /**
     * Tests whether a table's CREATE statement contains the text. search goes into the LIKE
     * pattern itself rather than being bound, so any % or _ in it act as wildcards, and LIKE
     * ignores ASCII case.
     */
    protected boolean tableDefines(SQLiteDatabase db, String tableName, String search)
    {
        Cursor table = null;
        try
        {
            table = db.query("sqlite_master", new String[] {"rootpage"},
                    "type=? AND name=? AND sql like '%" + search + "%'",
                    new String[] {"table", tableName},
                    "", "", "", "1");
            return table != null && table.getCount() > 0;
        }
        finally
        {
            if (table != null)
                table.close();
        }
    }
    /**
     * Example: addIntColumnNullable(db, "t", "Qty", true) runs "ALTER TABLE t ADD Qty integer
     * null".
     */
    protected void addColumn(SQLiteDatabase db, String table, String name, String definition)
    {
        db.execSQL("ALTER TABLE " + table + " ADD " + name + " " + definition);
    }
    protected void addIntColumn(SQLiteDatabase db, String table, String name)
    {
        addIntColumnNullable(db, table, name, true);
    }
    /**
     * Failures are only logged, so an upgrade step that calls this carries on.
     */
    protected void dropTableIfExists(SQLiteDatabase db, String tableName)
    {
        try
        {
             db.execSQL("  DROP TABLE if exists " + tableName);
        }
        catch(Exception e)
        {
            ShareHelper.logException(e);
        }
    }
    protected void addIntColumnNullable(SQLiteDatabase db, String table, String name, boolean nullable)
    {
        addColumn(db, table, name, "integer ".concat(nullable ? "null" : "not null"));
    }
    protected void addTextColumn(SQLiteDatabase db, String table, String name)
    {
        addTextColumnNullable(db, table, name, true);
    }
    protected void addTextColumnNullable(SQLiteDatabase db, String table, String name, boolean nullable)
    {
        addColumn(db, table, name, "text ".concat(nullable ? "null" : "not null"));
    }
    // Rebuilds a table through a temporary copy, e.g. to change its definition
    protected void recreateTable(SQLiteDatabase db, String table, String fieldsFrom, String fieldsTo, String createStatement)
    {
        // A leftover tmp table from an earlier attempt is dropped first so the CREATE can succeed.
        // fieldsFrom and fieldsTo must list the same number of columns in matching order, e.g.
        // "Name, 0" into "Name, Flag".
        dropTableIfExists(db, "tmp");
        db.execSQL(" Create table tmp " + createStatement);
        db.execSQL("INSERT INTO tmp (" + fieldsTo + ")  SELECT " + fieldsFrom + " FROM " + table);

        // The original is dropped only after its rows are copied. When called from onUpgrade, all
        // of this runs inside the helper's upgrade transaction.
        db.execSQL("  DROP TABLE " + table);
        db.execSQL(" ALTER TABLE tmp RENAME TO " + table);
    }
    /**
     * A null prefix returns the bare name. Example: qualify("t", "Name") gives "t.Name".
     */
    protected static String qualify(String prefix, String fieldName)
    {
        if (prefix == null)
        {
            return fieldName;
        }
        return prefix.concat(".").concat(fieldName);
    }
    protected static StringBuilder innerJoinAs(String prefix, String tableName, String aliasAs, String masterKey, String detailKey, String ...  pairKeys)
    {
        return buildJoin("   INNER JOIN ", prefix, tableName, aliasAs, masterKey, detailKey, pairKeys);
    }
    /**
     * With an alias, the alias replaces the table name in the ON clause. pairKeys are read two at
     * a time, master column then detail column, so their count must be even. Example:
     * innerJoinAs("e", "groups", "g", "idGroup", "_id") gives "   INNER JOIN groups AS g ON
     * e.idGroup=g._id".
     */
    private static StringBuilder buildJoin(String joinType, String prefix, String tableName, String aliasAs, String masterKey, String detailKey, String ... pairKeys)
    {
        StringBuilder join = new StringBuilder();
        join.append(joinType);
        join.append(tableName);
        if (aliasAs != null)
        {
            join.append(" AS ");
            join.append(aliasAs);
            tableName = aliasAs;
        }

        join.append(" ON ");
        join.append(prefix);
        join.append(".");
        join.append(masterKey);
        join.append("=");
        join.append(tableName);
        join.append(".");
        join.append(detailKey);

        for (int i = 0; i < pairKeys.length; i += 2)
        {
            join.append(" AND ");
            join.append(prefix);
            join.append(".");
            join.append(pairKeys[i]);
            join.append("=");
            join.append(tableName);
            join.append(".");
            join.append(pairKeys[i+1]);
        }
        return join;
    }
    protected static StringBuilder buildJoinInner(String prefix, String tableName, String masterKey, String detailKey)
    {
        return innerJoinAs(prefix, tableName, null, masterKey, detailKey);
    }
    protected static StringBuilder buildJoinLeft(String prefix, String tableName, String masterKey, String detailKey)
    {
        return leftJoinAs(prefix, tableName, null, masterKey, detailKey);
    }
    protected static StringBuilder leftJoinAs(String prefix, String tableName, String aliasAs, String masterKey, String detailKey, String ... pairKeys)
    {
        return buildJoin("   LEFT OUTER JOIN ", prefix, tableName, aliasAs, masterKey, detailKey, pairKeys);
    }

    /**
     * Example: dateOrderBy("t", "", false) gives "t.Year DESC,t.Month DESC,t.Day DESC".
     */
    public static String dateOrderBy(String table, String suffix, boolean ascending)
    {
        SortOrder order = new SortOrder(table, ascending);
        order.addTableTermKey(suffix);
        return order.toString();
    }

    /**
     * In SQL, ' ' || NULL is NULL, so a missing middle or last name adds no space, and rTrim
     * removes any trailing space. Example, first name first: 'Ana', NULL, 'Lima' gives 'Ana Lima'.
     */
    protected static String fullNameSql(Context context, String prefix)
    {
        String primaryName = isLastNameFirst(context) ? FIELD_LAST_NAME : FIELD_FIRST_NAME;
        String secondaryName = isLastNameFirst(context) ? FIELD_FIRST_NAME : FIELD_LAST_NAME;
        return new String("rTrim(IfNull(")
                .concat(prefix).concat(".").concat(primaryName)
                .concat(",'') ")
                .concat("||  IfNull(' ' || ")
                .concat(prefix).concat(".").concat(FIELD_MIDDLE_NAME)
                .concat(", '') ")
                .concat("||  IfNull(' ' || ")
                .concat(prefix).concat(".").concat(secondaryName)
                .concat(", ''))");
    }

    protected String fullNameOf(String prefix)
    {
        return fullNameSql(context, prefix);
    }

    protected String shortNameOf(String prefix)
    {
        return shortNameSql(context, prefix);
    }
    /**
     * The space is always inserted between the two names, and rTrim drops it when the second name
     * is missing. Example: 'Ana' with a NULL last name gives 'Ana'. The middle name is never
     * included.
     */
    protected static String shortNameSql(Context context, String prefix)
    {
        String primaryName = isLastNameFirst(context) ? FIELD_LAST_NAME : FIELD_FIRST_NAME;
        String secondaryName = isLastNameFirst(context) ? FIELD_FIRST_NAME : FIELD_LAST_NAME;
        return new String("rTrim(IfNull(")
                .concat(prefix).concat(".").concat(primaryName)
                .concat(",'') || ' ' || ")
                .concat("IfNull(")
                .concat(prefix).concat(".").concat(secondaryName)
                .concat(",''))");
    }
    /**
     * Read on every call, so SQL built after the preference changes follows the new order.
     */
    public static boolean isLastNameFirst(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("prefConfLastNameFirst", context.getResources().getBoolean(BoolRes.defaultLastNameFirst));
    }
    protected String likeTermOf(String ch)
    {
        return buildLikeTerm(ch, ch, "%");
    }

    /**
     * ch decides the shape and templ supplies the text. Under 3 characters it matches as a prefix:
     * "ab" gives "ab%". Otherwise each space becomes space plus wildcard and a leading wildcard is
     * added: "ana li" gives "%ana %li%". A trailing space gets no final wildcard: "ana " gives
     * "%ana %".
     */
    private String buildLikeTerm(String ch, String templ, String start)
    {
        if (ch.length() < 3)
        {
            return new StringBuilder(templ).append(start).toString();
        }
        else if  (ch.endsWith(" "))
        {
            return new StringBuilder(start).append(templ.replace(" ", " ".concat(start))).toString();
        }
        return new StringBuilder(start).append(templ.replace(" ", " ".concat(start))).append(start).toString();
    }

    /**
     * The column names are prefixed in place in the varargs array, so an array passed in directly
     * is changed for the caller too. An empty search returns NO_DATA without touching the columns.
     */
    public String qualifiedFilterAll(String prefix, String ch, String ...  columns)
    {
        if (StringUtils.isEmpty(ch))
        {
            return NO_DATA;
        }
        for (int i = 0; i < columns.length; i++)
        {
            columns[i] = prefix.concat(".").concat(columns[i]);
        }
        return buildSearchFilter(ch, columns);
    }
    /**
     * Each column is compared as lower(column) GLOB pattern, because GLOB is case-sensitive and
     * the pattern is lowercased. The clauses are joined with OR and returned as " AND (...)" for
     * appending to an existing WHERE. Empty text, or no columns, gives "".
     */
    public String buildSearchFilter(String searchText, String ...  columns)
    {
        StringBuilder filter = new StringBuilder();
        if (!StringUtils.isEmpty(searchText))
        {
            // The pattern is inlined into the SQL rather than bound, so single quotes are doubled
            // to keep the literal intact.
            String ch = escapeGlob(searchText).replace("'", "''");
            for (String column : columns)
            {
                filter.append(" Or lower(");
                filter.append(column);
                filter.append(") GLOB '");
                filter.append(ch);
                filter.append("'");
            }
            if (filter.length() > 0)
            {
                // Removes the leading " Or" (three characters), leaving a space before the first
                // lower(. Example: "ab" on t.Name gives " AND ( lower(t.Name) GLOB '[aáàäâã]b*')".
                filter.delete(0, 3);
                filter.insert(0, " AND (").append(")");
            }
        }
        return filter.toString();
    }
    /**
     * Searches the composed name expression, full or short, rather than a stored column.
     */
    protected String filterFor(String prefix, String ch, boolean fullName)
    {
        return buildSearchFilter(ch, fullName ? fullNameOf(prefix) : shortNameOf(prefix));
    }
    public String qualifiedFilter(String prefix, String ch, String columnName)
    {
        return buildSearchFilter(ch, prefix.concat(".").concat(columnName));
    }
// Turns the search text into a GLOB pattern that matches accented letters too
private String escapeGlob(String ch)
{
    // Lowercases first so the character classes only have to list lowercase forms. None of the
    // later classes' letters appear inside the brackets inserted earlier, so no replacement
    // rewrites another's output. Literal * and ? are bracketed, so GLOB matches them as plain
    // characters. The length and trailing-space tests in buildLikeTerm use the raw text. Example:
    // "jose li" becomes "*j[oóòöôõ][sš][eéèëêě] *l[iíìïî]*".
    return buildLikeTerm(ch,
        ch.toLowerCase(Locale.ROOT)
        .replaceAll("[aáàäâã]", "\\[aáàäâã\\]")
        .replaceAll("[eéèëêě]", "\\[eéèëêě\\]")
        .replaceAll("[iíìïî]",  "\\[iíìïî\\]")
        .replaceAll("[oóòöôõ]", "\\[oóòöôõ\\]")
        .replaceAll("[uúùüûů]", "\\[uúùüûů\\]")
        .replaceAll("[sš]",     "\\[sš\\]")
        .replaceAll("[zž]",     "\\[zž\\]")
        .replaceAll("[cč]",     "\\[cč\\]")
        .replaceAll("[yý]",     "\\[yý\\]")
        .replaceAll("[rř]",     "\\[rř\\]")
        .replaceAll("[nň]",     "\\[nň\\]")
        .replaceAll("[dď]",     "\\[dď\\]")
        .replaceAll("[tť]",     "\\[tť\\]")
        .replace("*", "[*]")
        .replace("?", "[?]"), "*");
}
    public void duplicateListInPlace(List<String> list)
    {
        // The size is captured before the loop, so the appended copies are not read again. [a, b]
        // becomes [a, b, a, b].
        int length = list.size();
        for (int i = 0; i < length; i++)
        {
            list.add(list.get(i));
        }
    }
    /**
     * Returns a new list holding each element once, in order. A null list gives an empty list.
     */
    public List<String> duplicateList(List<String> list)
    {
        List<String> both = new ArrayList<>();
        if (list != null)
        {
            for (String value: list)
            {
                both.add(value);
            }
        }
        return both;
    }

    public void addAll(List<String> list, String ...  values)
    {
        if (values != null)
        {
            for (String value: values)
            {
                list.add(value);
            }
        }
    }
    /**
     * Appends the whole sequence twice, not each value twice. [x, y] appends x, y, x, y.
     */
    public void addAllTwice(List<String> list, String ...  values)
    {
        if (values != null)
        {
            for (String value: values)
            {
                list.add(value);
            }
            for (String value: values)
            {
                list.add(value);
            }
        }
    }

    public Cursor rawQueryWithList(String query, List<String> list)
    {
        return rawQuery(query, toArray(list));
    }
    public Cursor queryWithList(String table, String[] columns, String selection, List<String> list, String groupBy, String having, String orderBy)
    {
        return queryTable(table, columns, selection, toArray(list), groupBy, having, orderBy);
    }
    protected Cursor queryWithList(String query, List<String> list)
    {
        return queryFirst(query, toArray(list));
    }

    /**
     * A null list gives null arguments, which SQLiteDatabase accepts as "no arguments".
     */
    protected static String[] toArray(List<String> list)
    {
        return list == null ? null : list.toArray(new String[] {});
    }
    /**
     * The filter's arguments come first and the extras after them, so the SQL must put its
     * placeholders in that order. Null extras are skipped, and the SQL must then lack their
     * placeholders as well.
     */
    protected String[] buildSelectArgs(String sql, AppUtils.GroupFilter filter, String ...  extra)
    {
        List<String> both = new ArrayList<>();
        if (filter != null)
        {
            filter.addArgs(both);
        }
        for (String arg: extra)
        {
            if (arg != null)
            {
                both.add(arg);
            }
        }
        return toArray(both);
    }
    protected String[] selectArgs(String sql, String ...  extra)
    {
        return buildSelectArgs(sql, null, extra);
    }

    /**
     * The shortcut id is the row id as text. Any failure, including a missing ShortcutManager, is
     * shown in a dialog.
     */
    protected void removeShortcut(long rowId)
    {
        try
        {
            // ShortcutManager exists from API 25 (N_MR1), so older devices skip the removal
            // entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                shortcutManager.removeDynamicShortcuts(Arrays.asList(String.valueOf(rowId)));
                // After the removal, onOpened is called only if dynamic plus manifest
                // shortcuts still reach the per-activity limit.
                if (shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size() == shortcutManager.getMaxShortcutCountPerActivity())
                {
                    onOpened();
                }
            }

        }
        catch (Exception e)
        {
            ShareHelper.showExceptionDialog(e, context);
        }
    }
    /**
     * A null shortcut is ignored. Dynamic and manifest shortcuts together count against the
     * per-activity limit, and at the limit onOpened is called instead of adding.
     */
    protected void addShortcut(ShortcutInfo shortcutInfo)
    {
        if (shortcutInfo == null)
        {
            return;
        }
        try
        {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size() < shortcutManager.getMaxShortcutCountPerActivity()){
                shortcutManager.addDynamicShortcuts(Arrays.asList(shortcutInfo));
            }
            else
            {
                onOpened();
            }

        }
        catch (Exception e)
        {
            ShareHelper.showExceptionDialog(e, context);
        }
    }

    public static String[] concatAll(String[] arr1, String ...  arr2)
    {
        return concatArrays(arr1, arr2);
    }
    /**
     * A null side returns the other array itself, not a copy. Example: [a, b] and [c] give [a, b,
     * c].
     */
    public static String[] concatArrays(String[] arr1, String[] arr2)
    {
        if (arr2 == null)
        {
            return arr1;
        }
        if (arr1 == null)
        {
            return arr2;
        }

        String[] all = new String[arr1.length + arr2.length];
        int len1 = arr1.length;
        for (int i = 0; i < len1; i++)
        {
            all[i] = arr1[i];
        }
        int len2 = arr2.length;
        for (int i = 0; i < len2; i++)
        {
            all[i+len1] = arr2[i];
        }
        return all;
    }
    /**
     * Yields year, year, month, in the placeholder order of dateRangeSql: "Year>?", "Year=?",
     * "Month>=?". Example: year 2024 and month 3 give ["2024", "2024", "3"].
     */
    protected static String[] dateKeyPairArgs(DateValue start)
    {
        return new String[] { String.valueOf(start.year),
                String.valueOf(start.year),
                String.valueOf(start.month)};
    }
    /**
     * Yields six values in the placeholder order of buildDateRange. Example: 2024, 2, 15 gives
     * ["2024", "2024", "2", "2024", "2", "15"].
     */
    protected static String[] dateKeyArgs(DateValue start)
    {
        return new String[] { String.valueOf(start.year),
                String.valueOf(start.year), String.valueOf(start.month),
                String.valueOf(start.year), String.valueOf(start.month),
                String.valueOf(start.day)};
    }
    /**
     * Matches the three placeholders of dateMatchSql: year, month, day.
     */
    protected static String[] dateKeyYmdArgs(DateValue start)
    {
        return new String[] { String.valueOf(start.year),
                String.valueOf(start.month),
                String.valueOf(start.day)};
    }
    private static String databaseFileName(Context context)
    {
        String name = context.getString(ResourceIds.databaseName);
        return StringUtils.isEmpty(name) ? DATABASE_FILE_NAME : name;
    }
    /**
     * The application's database is closed first so the open connection is not using the file
     * while it is overwritten. On success the same finishing step as a restore runs. Failures are
     * reported and give false.
     */
    public static boolean writeExcelFile(Activity activity, Callback callback, ByteArrayOutputStream outputStream)
    {
        try{
            closeAppDatabase(activity);
            File databasePath = databaseFile(activity);
            if (FileUtils.writeStreamToFile(outputStream, databasePath, activity, true))
            {
                finishOperation(activity, callback);
                return true;
            }
        }
        catch(Exception e)
        {
            ShareHelper.reportActivityException(e, activity);
        }
        return false;
    }
    public static boolean restoreFromFile(Activity activity, Callback callback, File restoreFile)
    {
        try
        {
            // A missing restore file only shows a toast with its path. The current database is
            // left open and untouched.
            if (restoreFile.exists())
            {
                closeAppDatabase(activity);
                File databasePath = databaseFile(activity);
                if (FileUtils.copyFile(restoreFile, databasePath, activity, true))
                {
                    finishOperation(activity, callback);
                    return true;
                }
            }
            else
            {
                ShareHelper.showLongToast(activity, StringUtils.joinLines(activity.getString(ResourceIds.fileNotFound), restoreFile.getAbsolutePath()));
            }
        }
        catch(Exception e)
        {
            ShareHelper.reportActivityException(e, activity);
        }
        return false;
    }

    private static void closeAppDatabase(Activity activity)
    {
        ((BaseApplication)activity.getApplicationContext()).closeDatabase();
    }
    /**
     * Shows the "restore done" toast, then hands the callback to the application's password
     * migration for the new file.
     */
    private static void finishOperation(Activity activity, Callback callback)
    {
        ShareHelper.showLongToast(activity, ResourceIds.restoreDone);
        ((BaseApplication)activity.getApplicationContext()).migratePasswordToPrefs(activity, callback);
    }
    private boolean hasAutoBackup()
    {
        return localBackupAuto || onlineBackupAuto;
    }

    /**
     * Storage permission is only requested for a plain-file destination. When the request does not
     * grant it at once, the method returns false without backing up. URI destinations skip the
     * check.
     */
    public static boolean backupWithPermission(Activity activity, int requestCode, boolean fromSchedule, boolean notify)
    {
        LocalBDPreference.BackupResult backupResult = LocalBDPreference.GetBackupUri(activity);
        if (backupResult.backupFile != null &&
            !AppUtils.requestPermissions(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            return false;
        }
        return backupTo(activity, fromSchedule, notify, backupResult);
    }

    private static boolean backupAuto(Context context, boolean fromSchedule, boolean notify)
    {
        return backupTo(context, fromSchedule, notify, LocalBDPreference.GetBackupUri(context));
    }

    /**
     * Copies the live database file to the file destination, or else to the URI. A result with
     * neither gives false. notify controls only the final "saved" toast.
     */
    public static boolean backupTo(Context context, boolean fromSchedule, boolean notify, LocalBDPreference.BackupResult backupResult)
    {
        try
        {
            if (!isBusy(context))
            {
                try
                {
                    File databasePath = databaseFile(context);
                    if (backupResult.backupFile != null)
                    {
                        if (!FileUtils.copyFile(databasePath, backupResult.backupFile, context, !fromSchedule))
                        {
                            // A scheduled copy that fails for lack of storage permission turns off
                            // the local auto-backup preference, but only once the failure toast
                            // was actually shown. Adapters built later then stop scheduling it.
                            if (fromSchedule && !AppUtils.hasStoragePermission(context))
                            {
                                if (ShareHelper.showShortToast(context, StringUtils.joinLinesResources(context, ResourceIds.backupFailed, ResourceIds.backupFailedHint)))
                                {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putBoolean("prefDBLocalBackupAuto", false);
                                    edit.apply();
                                }
                            }
                            return false;
                        }
                    }
                    else if (backupResult.backupUri != null )
                    {
                        if (!FileUtils.copyFileToUri(databasePath, backupResult.backupUri, context, !fromSchedule))
                        {
                            return false;
                        }
                        // On API 30 and later a MediaStore entry gets its date_modified (in
                        // seconds) refreshed and is_favorite cleared after the copy.
                        if (backupResult.fromMediaStore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
                        {
                            ContentValues values = new ContentValues();
                            values.put("date_modified", System.currentTimeMillis() / 1000);
                            values.put("is_favorite", 0);
                            context.getContentResolver().update(backupResult.backupUri, values, null);
                        }
                    }
                    else
                    {
                        return false;
                    }
                    if (notify)
                    {
                        ShareHelper.showLongToast(context, StringUtils.joinLines(context.getString(ResourceIds.backupSaved), backupResult.getPath()));
                    }
                    return true;
                }
                catch(Exception e)
                {
                    ShareHelper.showExceptionDialog(e, context);
                }
            }
            else if (!fromSchedule)
            {
                ShareHelper.showShortToast(context, ResourceIds.databaseBusy);
            }
        }
        catch(Exception e)
        {
            ShareHelper.showExceptionDialog(e, context);
        }
        return false;
    }
    public static boolean backupToFile(Context context, boolean fromSchedule, boolean notify, File backupFile)
    {
        // Wraps a plain file in a result with no URI, so backupTo takes the file branch.
        LocalBDPreference.BackupResult backupResult = new LocalBDPreference.BackupResult();
        backupResult.backupFile = backupFile;
        return backupTo(context, fromSchedule, notify, backupResult);
    }
    public static File databaseFile(Context context)
    {
        return context.getDatabasePath(databaseFileName(context));
    }

    /**
     * Both tables share one shape, a password and a salt. The store methods below keep at most one
     * row in each.
     */
    public static void createSecurityTables(SQLiteDatabase db)
    {
        String securityTable = "create table " + TABLE_SECURITY + "(" +
            PASSWORD_TABLE_FIELD + " text not null, " +
            "Salt" + " text not null)";

        db.execSQL(securityTable);
        db.execSQL("create table " + TABLE_DATA_RESET + "(" +
            PASSWORD_TABLE_FIELD + " text not null, " +
            "Salt" + " text not null)");
    }
    private static final String TAG = "DbAdapter";
    /**
     * Holds the adapter so schema creation and upgrade steps can be delegated to it. No cursor
     * factory is passed, so the platform default is used.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        private final Context context;
        private final DatabaseAdapter adapter;
        private final int version;

        OpenHelper(DatabaseAdapter adapter, String fileName, int version) {
            super(adapter.context, fileName, null, version);
            this.context = adapter.context;
            this.adapter = adapter;
            this.version = version;
        }

        /**
         * The security tables are created before the subclass tables. A SQLException from either
         * is printed and thrown again, so the creation is not kept.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try
            {
                createSecurityTables(db);
                adapter.onCreateSchema(db);
            }
            catch(SQLException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // The default SQLiteOpenHelper downgrade also fails. The dedicated type is what lets
            // openDatabase respond with the store redirect.
            throw new DowngradeException("Can't downgrade database from version " + oldVersion +
                    " to " + newVersion);
        }

        /**
         * Runs one onUpgradeVersion call per version, from oldVersion + 1 through newVersion
         * inclusive, so 3 to 5 runs steps 4 and 5. A failing step is shown and the loop goes on to
         * the next one.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (adapter.canDowngrade(db, oldVersion, newVersion))
            {
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will ???");
                // The pre-increment starts at oldVersion + 1, and the loop stops after newVersion
                // has run.
                while ( ++oldVersion <= newVersion)
                {
                    try {
                        adapter.onUpgradeVersion(db, oldVersion);
                    }
                    catch (Exception e) {
                        ShareHelper.showExceptionDialog(e, context);
                    }
                }
            }
        }

    }

    protected String trimOrNull(String ch)
    {
        // Text that StringUtils.isEmpty rejects becomes null, and anything else is trimmed.
        if (StringUtils.isEmpty(ch))
        {
            return null;
        }
        return ch.trim();
    }
    /**
     * Only the group condition is tested, with the row itself excluded when rowId is not -1 (-1
     * marks a new row). countWhereList returns the _id of the first matching row, or 0 when none
     * match, and only 0 passes. On a conflict the field shows the duplicate error and takes focus.
     */
    public boolean checkUnique(String table, String groupField, EditText editText, int groupId, long rowId)
    {
        StringBuilder condition = new StringBuilder();
        List<String> args = new ArrayList<>();

        condition.append(groupField);
        condition.append("=?");
        args.add(String.valueOf(groupId));
        if (rowId != -1)
        {
            condition.append(" AND NOT ");
            condition.append(FIELD_ID);
            condition.append("=?");
            args.add(String.valueOf(rowId));
        }
        if (countWhereList(table, condition.toString(), args) == 0)
        {
            editText.setError(null);
            return true;
        }
        editText.setError(context.getString(ResourceIds.duplicateValue));
        editText.requestFocus();
        return false;
    }
    // Runs the automatic backups shortly after the last change
    private void scheduleBackup()
    {
        if (autoBackupHelper != null)
        {
            // The platform backup helper is told about every change, independently of the
            // automatic local and online backups.
            autoBackupHelper.notifyDataChanged();
        }
        if (hasAutoBackup())
        {
            if (handler != null)
            {
                // Removing before posting debounces the backup: five writes within two seconds
                // give one backup two seconds after the last write.
                handler.removeCallbacks(backupRunnable);
                handler.postDelayed(backupRunnable,  2 * 1000);
            }
            else
            {
                backupPending = true;
            }
        }
    }

    /**
     * Writes through this.database. The overload it calls schedules a backup only when the insert
     * succeeds.
     */
    protected long insertValues(String table, ContentValues values)
    {
        return insertValues(database, table, values);
    }
    protected boolean deleteById(String table, long rowId)
    {
        return deleteWhereId(table, FIELD_ID, rowId);
    }
    protected boolean deleteWhereId(String table, String fieldName, long rowId)
    {
        String[] args = new String[]{ AppUtils.longToString(rowId) };
        return deleteRows(table, fieldName + "=?", args);
    }
    protected boolean deleteWhereList(String table, String where, List<String> args)
    {
        return deleteRows(table, where, toArray(args));
    }
    protected boolean updateByIdColumn(String table, ContentValues values, String fieldName, long rowId)
    {
        return updateWhereValues(table, values, fieldName + "=?", AppUtils.longToString(rowId));
    }

    /**
     * A backup is scheduled only when at least one row changed.
     */
    protected boolean updateWhereValues(String table, ContentValues values, String where, String ...  args)
    {
        boolean updated = updateWhere(database, table, values, where, args);
        if (updated)
        {
            scheduleBackup();
        }
        return updated;
    }

    /**
     * The static update forms take an explicit database and never schedule a backup, so they suit
     * open-helper callbacks and the contact-linking passes.
     */
    protected static boolean updateWhereId(SQLiteDatabase db, String table, ContentValues values, String fieldName, long rowId)
    {
        return updateWhere(db, table, values, fieldName + "=?", AppUtils.longToString(rowId));
    }
    protected static boolean updateById(SQLiteDatabase db, String table, ContentValues values, long rowId)
    {
        return updateWhereId(db, table, values, FIELD_ID, rowId);
    }

    protected static boolean updateWhere(SQLiteDatabase db, String table, ContentValues values, String where, String ...  args)
    {
        int updated = db.update(table, values, where, args);
        return updated > 0;
    }
    /**
     * Reads rather than writes: it returns the int in fieldName of the row whose _id is rowId, or
     * defaultValue when no row is found or the database is not open.
     */
    protected int updateIntById(String table, String fieldName, long rowId, int defaultValue)
    {
        return updateIntWhereCount(table, fieldName, "_id" + "=?", new String[] { String.valueOf(rowId) }, defaultValue);
    }
    protected int updateIntWhere(String table, String fieldName, String where, String[] args)
    {
        return updateIntWhereCount(table, fieldName, where, args, 0);
    }
    protected int updateIntWhereCount(String table, String fieldName, String where, String[] args, int defaultValue)
    {
        return updateIntWhereCounted(table, fieldName, where, args, null, null, defaultValue);
    }

    protected int updateIntWhereCounted(String table, String fieldName, String where, String[] args, String orderBy, String limit, int defaultValue)
    {
        // The cursor is closed by readFirstIntOr on every path.
        Cursor cursor = queryTableDistinct(false, table, new String[]{ fieldName }, where, args, null, null, orderBy, limit);
        return readFirstIntOr(cursor, defaultValue);
    }
    protected boolean deleteRows(String table, String where, String[] args)
    {
        // With a null where clause SQLiteDatabase.delete removes every row, which dropTable relies
        // on. A backup is scheduled only when rows went away.
        boolean deleted = database.delete(table, where, args) > 0;
        if (deleted)
        {
            scheduleBackup();
        }
        return deleted;
    }

    protected long insertValues(SQLiteDatabase db, String table, ContentValues values)
    {
        // -1 is SQLiteDatabase.insert's failure result. The backup is scheduled even when db is
        // not this adapter's own database.
        long newId = db.insert(table, null, values);
        if (newId != -1)
        {
            scheduleBackup();
        }
        return newId;
    }

    /**
     * Any statement that runs without an exception schedules a backup, whether or not it changed
     * rows. Failures are logged and give false.
     */
    protected boolean execSql(String sql, Object[] args)
    {
        try
        {
            if (args == null)
            {
                database.execSQL(sql);
            }
            else
            {
                database.execSQL(sql, args);
            }
            scheduleBackup();
            return true;
        }
        catch (Exception e)
        {
            ShareHelper.logException(e);
            return false;
        }
    }
    public Cursor rawQuery(String sql, String[] args)
    {
        return rawQuery(database, sql, args);
    }
    /**
     * Returns null when the database is missing or closed, so every caller of the query helpers
     * must allow for a null cursor.
     */
    public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] args)
    {
        return db != null && db.isOpen() ? db.rawQuery(sql, args) : null;
    }
    public Cursor queryTableDistinct(boolean distinct, String table, String[] columns, String whereClause, String[] args, String groupBy, String having, String orderBy, String limit)
    {
        return database != null && database.isOpen()
                ? database.query(distinct, table, columns, whereClause, args, groupBy, having, orderBy, limit) : null;
    }

    public Cursor queryTable(String table, String[] columns, String whereClause, String[] args, String groupBy, String having, String orderBy)
    {
        return database != null && database.isOpen()
                ? database.query(table, columns, whereClause, args, groupBy, having, orderBy) : null;
    }

    /**
     * The cursor comes back already moved to its first row. Callers still have to check that a row
     * exists, and they must close it.
     */
    protected Cursor queryFirstRow(String table, String[] columns, String whereClause, String[] args, String orderBy, String limit)
    {
        Cursor row = queryTableDistinct(false, table, columns, whereClause, args, null, null, orderBy, limit);
        if (row != null)
        {
            row.moveToFirst();
        }
        return row;
    }
    protected Cursor queryByIdArg(String table, long rowId)
    {
        return queryByIdArg(table, new String[] {}, rowId);
    }
    protected Cursor queryByIdArg(String table, String[] columns, long rowId)
    {
        return queryByColumnId(table, columns, FIELD_ID, rowId);
    }
    protected Cursor queryByColumnId(String table, String[] columns, String fieldName, long rowId)
    {
        Cursor rows = queryWhereEquals(table, columns, fieldName, String.valueOf(rowId), null, null);
        return rows;
    }
    protected Cursor queryById(String prefix, StringBuilder query, long rowId)
    {
        return queryByIdWhere(prefix, query, String.valueOf(rowId));
    }
    /**
     * Appends the WHERE to the caller's builder, so that builder is changed and must not already
     * contain a WHERE.
     */
    protected Cursor queryByIdWhere(String prefix, StringBuilder query, String rowId)
    {
        query.append(" WHERE ");
        query.append(prefix);
        query.append(".");
        query.append(FIELD_ID);
        query.append("=?");
        return queryFirst(query.toString(), new String[] { rowId });
    }
    protected Cursor queryFirst(String sql, String[] args)
    {
        Cursor cursor = rawQuery(sql, args);
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;
    }

    protected String readFirstString(String table, String fieldName, String whereClause, String[] args, String orderBy)
    {
        // A limit of 1 reads a single row, and the cursor is closed before returning. No row or no
        // database gives null.
        Cursor cursor = queryTableDistinct(false, table, new String[] { fieldName }, whereClause, args, null, null, orderBy, "1");
        try
        {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }

    protected String readStringWhereId(String table, String fieldName, String whereClause, String[] args)
    {
        return readFirstString(table, fieldName, whereClause, args, "");
    }
    protected String readStringById(String table, String fieldName, long rowId)
    {
        return readStringWhereId(table, fieldName, "_id".concat("=?"), new String[] { String.valueOf(rowId) });
    }
    protected long insertName(String table, String name)
    {
        return insertValues(table, nameValues(name));
    }

    /**
     * Builds a single value for the "Name" column. Both insertName and updateField rely on it.
     */
    private ContentValues nameValues(String name)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Name", name);
        return contentValues;
    }

    protected boolean updateField(String table, long rowId, String name)
    {
        return updateByIdValues(table, nameValues(name), rowId);
    }

    protected boolean updateByIdValues(String table, ContentValues values, long rowId)
    {
        return updateByIdColumn(table, values, FIELD_ID, rowId);
    }
    /**
     * Returns the _id of the first row whose Name equals name, through readFirstLongWhere and
     * countWhere. No match gives 0, and so does a null name, which skips the query.
     */
    public Long readNameId(String table, String name)
    {
        return readFirstLongWhere(table, "Name", name);
    }
    /**
     * Despite returning a long, the result is the first matching _id taken from countWhereIds, not
     * a row count. filter is appended as raw SQL after AND, and a null id gives 0 without a query.
     */
    protected long countWhere(String table, String field, String id, String filter)
    {
        long count = 0;
        if (id != null)
        {
            String condition = field.concat(" = ?");
            condition = filter != null ? condition.concat(" AND ").concat(filter) : condition;
            String[] args = { id };
            count = countWhereIds(table, condition, args);
        }
        return count;
    }
    protected long countWhereList(String table, String condition, List<String> args)
    {
        String[] fixedArgs = toArray(args);
        return countWhereIds(table, condition, fixedArgs);
    }
    protected long countWhereIds(String table, String condition, String[] args)
    {
        // Selects only _id and reads the first value, so callers compare the result with 0 to test
        // for matches.
        Cursor cursor = queryTableDistinct(false, table, new String[] { FIELD_ID }, condition, args, null, null, null, null);
        return readFirstLong(cursor);
    }

    public void closeHelper() {
        // A deferred backup runs synchronously on the calling thread before the helper closes.
        // backupRunnable is always set when the flag is true.
        if (backupPending)
        {
            backupPending = false;
            backupRunnable.run();
        }
        if (dbHelper != null)
        {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Same as closeHelper, and it also closes and clears the database, so queries afterwards
     * return null cursors.
     */
    public void close() {
        if (backupPending)
        {
            backupPending = false;
            backupRunnable.run();
        }
        if (dbHelper != null)
        {
            dbHelper.close();
            dbHelper = null;
        }
        if (database != null)
        {
            database.close();
            database = null;
        }
    }

    /**
     * The start is toDate moved by monthOffset months. The result must match the placeholders that
     * sortSqlFor emits for the same dates, which compute the start the same way and take the same
     * branch on year equality.
     */
    public String[] orderKeysOf(int monthOffset, DateValue toDate)
    {
        DateValue fromDate = toDate.copy();
        fromDate.addMonths(monthOffset);
        return dateKeyRange(fromDate, toDate);
    }

    private String[] dateKeyRange(DateValue fromDate, DateValue toDate)
    {
        // Same year: [year, fromMonth, toMonth] for "Year=? AND Month>=? AND Month<=?". Example:
        // toDate month 5 with an offset of -2 moved to month 3 gives ["2024", "3", "5"].
        if (fromDate.year == toDate.year)
        {
            return new String[] {
                    AppUtils.integerToString(fromDate.year),
                    AppUtils.integerToString(fromDate.month),
                    AppUtils.integerToString(toDate.month)
            };
        }
        // Across years: fromYear, fromMonth, fromYear for the lower bound, then toYear, toMonth,
        // toYear for the upper bound, in monthRangeSql's placeholder order.
        return new String[] {
                AppUtils.integerToString(fromDate.year),
                AppUtils.integerToString(fromDate.month),
                AppUtils.integerToString(fromDate.year),
                AppUtils.integerToString(toDate.year),
                AppUtils.integerToString(toDate.month),
                AppUtils.integerToString(toDate.year)
        };
    }

    public String[] sortKeys(DateValue toDate, int duration)
    {
        return dateArgsFor(new DateStep(toDate, duration));
    }
    /**
     * Each step kind returns the arguments for the clause that orderSqlForDesc builds for that
     * kind, in placeholder order. The two switches must change together. Kinds not listed give
     * null here and no clause there.
     */
    public String[] dateArgsFor(DateStep step)
    {
        switch(step.kind)
        {
            case 0:
                return dateKeyYmdArgs(step.start);
            case 1:
                return new String[] {
                        AppUtils.integerToString(step.start.year),
                        AppUtils.integerToString(step.start.month)};
            case 2:
                // Kinds 2, 3 and 8 cover the current month plus the previous 2, 5 or 1 months.
                return orderKeysOf(-2, step.start);
            case 3:
                return orderKeysOf(-5, step.start);
            case 4:
                return new String[] {
                        AppUtils.integerToString(step.start.year)
                };
            case 5:
            {
                // Fills the two placeholders of kind 5's clause: fiscalYear with month 8 onward,
                // then fiscalYear + 1 below month 8.
                int fiscalYear = step.start.getFiscalYear();
                return new String[] {
                        AppUtils.integerToString(fiscalYear),
                        AppUtils.integerToString(fiscalYear + 1) };
            }
            case 6:
                return nextDateKeyArgs(step.start);
            case 8:
                return orderKeysOf(-1, step.start);
            case 9:
            {
                int fiscalYear = step.start.getFiscalYear();
                // Kind 9's clause has three placeholders: fiscalYear - 1 with month 8 onward,
                // fiscalYear + 1 below month 8, then the whole of fiscalYear.
                return new String[] {
                        AppUtils.integerToString(fiscalYear -1),
                        AppUtils.integerToString(fiscalYear + 1),
                        AppUtils.integerToString(fiscalYear)};
            }
            case 10:
            case 11:
                return dateKeyPairArgs(step.start);
            case 101:
            case 102:
            {
                // Each bound contributes its six arguments only when set, matching the
                // afterOrEqual and beforeOrEqual clauses that orderSqlForDesc adds under the same
                // tests.
                List<String> keys = new ArrayList<>();
                if (!step.start.isUnset())
                {
                    addAll(keys, dateKeyArgs(step.start));
                }
                if (!step.end.isUnset())
                {
                    addAll(keys, dateKeyArgs(step.end));
                }
                return toArray(keys);
            }
            default:
                return null;
        }
    }
    /**
     * The range runs from start to six days later inclusive, 12 arguments in all, for the two
     * six-placeholder clauses of kind 6.
     */
    private String[] nextDateKeyArgs(DateValue start)
    {
        DateValue end = start.copy();
        end.addDays(6);
        return concatArrays(dateKeyArgs(start), dateKeyArgs(end));
    }

    public String orderSqlFor(String prefix, String key, DateValue toDate, int duration)
    {
        return orderSqlForDesc(prefix, key, new DateStep(toDate, duration));
    }
    public String orderSqlForDesc(String prefix, String key, DateStep step)
    {
        StringBuilder query = new StringBuilder();
        switch(step.kind)
        {
            // Each clause starts with " AND " so it can be appended to an existing WHERE.
            // stripPrefix removes that lead when the clause has to stand alone.
            case 0:
                query.append(" AND ");
                query.append(dateMatchSql(prefix, key));
                break;
            case 1:
                query.append(" AND ");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_YEAR);
                query.append(key);
                query.append("=?");
                query.append(" AND ");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_MONTH);
                query.append(key);
                query.append("=?");
                break;
            case 2:
                query.append(sortSqlFor(prefix, key, -2, step.start));
                break;
            case 3:
                query.append(sortSqlFor(prefix, key, -5, step.start));
                break;
            case 4:
                query.append(" AND ");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_YEAR);
                query.append(key);
                query.append("=?");
                break;
            // Example: fiscal year 2024 matches Year 2024 with Month at least 8, or Year 2025 with
            // Month below 8.
            case 5:
                query.append(" AND ((");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_YEAR);
                query.append(key);
                query.append("=?");
                query.append(" AND ");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_MONTH);
                query.append(key);
                query.append(">=8");
                query.append("  ) OR (");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_YEAR);
                query.append(key);
                query.append("=?");
                query.append(" AND ");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_MONTH);
                query.append(key);
                query.append("<8");
                query.append("       ))");
                break;
            case 6:
                query.append(" AND ");
                query.append(dateRangeJoinSql(prefix, key));
                break;
            case 8:
                query.append(sortSqlFor(prefix, key, -1, step.start));
                break;
            // Example: fiscal year 2024 matches Year 2023 from month 8, all of 2024, and Year 2025
            // below month 8.
            case 9:
                query.append(" AND ((");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_YEAR);
                query.append(key);
                query.append("=?");
                query.append(" AND ");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_MONTH);
                query.append(key);
                query.append(">=8");
                query.append("  ) OR (");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_YEAR);
                query.append(key);
                query.append("=?");
                query.append(" AND ");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_MONTH);
                query.append(key);
                query.append("<8");
                query.append("  ) OR (");
                query.append(prefix);
                query.append(".");
                query.append(FIELD_YEAR);
                query.append(key);
                query.append("=?");
                query.append("       ))");
                break;
            case 10:
            case 11:
                query.append(" AND ");
                query.append(dateRangeOrEqualSql(prefix, key));
                break;
            // These kinds use the plain Year, Month and Day columns, ignoring key, and the
            // argument builder likewise takes no key.
            case 101:
            case 102:
                if (!step.start.isUnset()) {
                    query.append(" AND ");
                    query.append(afterOrEqualSql(prefix));
                }
                if (!step.end.isUnset()) {
                    query.append(" AND ");
                    query.append(beforeOrEqualSql(prefix));
                }
                break;
        }
        return query.toString();
    }
    /**
     * duration is a month offset applied to toDate, negative for past months.
     */
    public String sortSqlFor(String startPrefix, String key, int duration, DateValue toDate)
    {
        DateValue fromDate = toDate.copy();
        fromDate.addMonths(duration);
        return monthRangeSql(startPrefix, key, fromDate, toDate);
    }

    private String dateRangeJoinSql(String prefix, String key)
    {
        return afterOrEqualSqlWith(prefix, key).append(" AND ").append(beforeOrEqualSqlWith(prefix, key)).toString();
    }

    private String monthRangeSql(String prefix, String key, DateValue fromDate, DateValue toDate)
    {
        StringBuilder query = new StringBuilder();
        if (fromDate.year == toDate.year)
        {
            query.append(" AND ");
            query.append(prefix);
            query.append(".");
            query.append(FIELD_YEAR);
            query.append(key);
            query.append("=?");
            query.append(" AND ");
            query.append(prefix);
            query.append(".");
            query.append(FIELD_MONTH);
            query.append(key);
            query.append(">=?");
            query.append(" AND ");
            query.append(prefix);
            query.append(".");
            query.append(FIELD_MONTH);
            query.append(key);
            query.append("<=?");
        }
        else
        {
            // Across years the lower bound is "(Year=? AND Month>=?) OR Year>?" and the upper
            // bound is "(Year=? AND Month<=?) OR Year<?". Example: 2023/11 to 2024/1 keeps 2023
            // months 11 onward and 2024 months up to 1.
            query.append(" AND ((");
            query.append(prefix);
            query.append(".");
            query.append(FIELD_YEAR);
            query.append(key);
            query.append("=?");
            query.append(" AND ");
            query.append(prefix);
            query.append(".");
            query.append(FIELD_MONTH);
            query.append(key);
            query.append(">=?");
            query.append(") OR ");
            query.append(prefix);
            query.append(".");
            query.append(FIELD_YEAR);
            query.append(key);
            query.append(">?");
            query.append(")");
            query.append(" AND ((");
            query.append(prefix);
            query.append(".");
            query.append(FIELD_YEAR);
            query.append(key);
            query.append("=?");
            query.append(" AND ");
            query.append(prefix);
            query.append(".");
            query.append(FIELD_MONTH);
            query.append(key);
            query.append("<=?");
            query.append(") OR ");
            query.append(prefix);
            query.append(".");
            query.append(FIELD_YEAR);
            query.append(key);
            query.append("<?");
            query.append(")");
        }
        return query.toString();
    }
    /**
     * Compares only year and month. orEqual widens only the month test. Example: ">" with orEqual
     * and year 2024, month 3 matches any later year, or 2024 with Month>=3.
     */
    private static StringBuilder dateRangeSql(String prefix, String key, String value2, boolean orEqual)
    {
        String yearKey = prefix.concat(".").concat(FIELD_YEAR).concat(key);
        String monthKey = prefix.concat(".").concat(FIELD_MONTH).concat(key);


        return new StringBuilder()
                .append(" (")
                .append(yearKey)
                .append(value2)
                .append("?")
                .append(" Or (")

                .append(yearKey)
                .append("=?")
                .append(" And ")
                .append(monthKey)
                .append(value2)
                .append(orEqual ? "=" : "")
                .append("?)")

                .append(")");
    }
    /**
     * Compares year, then month, then day. orEqual widens only the day test. Example: afterOrEqual
     * on 2024, 2, 15 matches Year>2024, or 2024 with Month>2, or 2024, 2 with Day>=15.
     */
    private static StringBuilder buildDateRange(String prefix, String key, String value2, boolean orEqual)
    {

        String yearKey = prefix.concat(".").concat(FIELD_YEAR).concat(key);
        String monthKey = prefix.concat(".").concat(FIELD_MONTH).concat(key);
        String dayKey = prefix.concat(".").concat(FIELD_DAY).concat(key);

        return new StringBuilder()
                .append(" (")
                .append(yearKey)
                .append(value2)
                .append("?")
                .append(" Or (")

                .append(yearKey)
                .append("=?")
                .append(" And ")
                .append(monthKey)
                .append(value2)
                .append("?)")

                .append(" Or (")
                .append(yearKey)
                .append("=?")
                .append(" And ")
                .append(monthKey)
                .append("=?")
                .append(" And ")
                .append(dayKey)
                .append(value2)
                .append(orEqual ? "=" : "")
                .append("?)")
                .append(")");
    }

    protected static StringBuilder dateRangeOrEqualSql(String prefix, String key)
    {
        return dateRangeSql(prefix,key, ">", true);
    }
    /**
     * Three placeholders: year, month and day, all tested for equality.
     */
    protected StringBuilder dateMatchSql(String prefix, String key)
    {
        return new StringBuilder()
                .append(" (")
                .append(prefix).append(".").append(FIELD_YEAR).append(key).append("=?")
                .append(" AND ")
                .append(prefix).append(".").append(FIELD_MONTH).append(key).append("=?")
                .append(" AND ")
                .append(prefix).append(".").append(FIELD_DAY).append(key).append("=?")
                .append(")");
    }

    protected static StringBuilder beforeDateSqlWith(String prefix, String key)
    {
        return buildDateRange(prefix, key, "<", false);
    }

    protected static StringBuilder beforeDateSql(String prefix)
    {
        return beforeDateSqlWith(prefix, "");
    }

    protected static StringBuilder beforeOrEqualSql(String prefix)
    {
        return beforeOrEqualSqlWith(prefix, "");
    }

    protected static StringBuilder beforeOrEqualSqlWith(String prefix, String key)
    {
        return buildDateRange(prefix, key, "<", true);
    }

    protected static StringBuilder afterDateSql(String prefix)
    {
        return afterDateSqlWith(prefix, "");
    }

    protected static StringBuilder afterDateSqlWith(String prefix, String key)
    {
        return buildDateRange(prefix, key, ">", false);
    }

    protected static StringBuilder afterOrEqualSql(String prefix)
    {
        return afterOrEqualSqlWith(prefix, "");
    }

    protected static StringBuilder afterOrEqualSqlWith(String prefix, String key)
    {
        return buildDateRange(prefix, key, ">", true);
    }

    // Date stored as Year/Month/Day columns, as seconds since the epoch
    protected static StringBuilder dateKeySql(String start)
    {
        // Builds 'YYYY-MM-DD' for strftime. Month gets 1 added, so the stored month is zero-based.
        // Month and day are zero-padded to two characters by taking the last two characters of '0'
        // plus the value. Nulls fall back to 1970, month 1 and day 1. Example: Year 2024, Month 1
        // and Day 5 give '2024-02-05'.
        return new StringBuilder(" strftime('%s', ifNull(").append(start).append(".").append(FIELD_YEAR).append(",1970)").append(" || '-' || substr('0' || ifNull(").append(start).append(".").append(FIELD_MONTH).append("+1, 1), -2, 2) ").append(" || '-' || substr('0' || ifNull(").append(start).append(".").append(FIELD_DAY).append(",1), -2, 2) ").append(") ");
    }

    public String getEscapedString(int resourceId)
    {
        // Doubles single quotes so the text can be inlined as an SQL string literal.
        return context.getString(resourceId).replace("'", "''");
    }

    protected boolean dropTable(String tableName)
    {
        // Deletes every row but keeps the table, and schedules a backup when rows were removed.
        return deleteRows(tableName, null, null);
    }

    /**
     * All flags are false, so only the table's own rows come back. maxId fills both unused text
     * ids.
     */
    protected Cursor queryNameRange(String table, int startId, int maxId)
    {
        return queryNameGroups(table, startId, maxId, maxId, "", "");
    }

    /**
     * [a, b] becomes [a, b, a, b], the first copy followed by the second.
     */
    protected String[] doubleArray(String[] values)
    {
        int len = values.length;
        String[] args = new String[len * 2];
        for (int i = 0; i < len; i++)
        {
            args[i] = values[i];
            args[i + len] = values[i];
        }
        return args;
    }

    /**
     * selection and order are not a WHERE or an ORDER BY. They are spliced into the SELECT lists
     * of buildNameQuery after the table columns and after each added row.
     */
    protected Cursor queryNameGroups(String table, int defaultCaptionId, int ungroupedTextId, int groupById, String selection, String order)
    {
        String query = buildNameQuery(table, false, false, false, false, defaultCaptionId, ungroupedTextId, groupById, selection, order);
        return rawQuery(query.concat(" ORDER BY ").concat(FIELD_GROUP).concat(",").concat(FIELD_NAME), new String[] {});
    }

    /**
     * The table rows get group 2. The optional rows get groups 0, 1, 3 and 4, so ordering by
     * idGroup places them before, between or after the table rows. Every UNION ALL branch must
     * yield as many columns as the first, so text and column2 must add the same number of columns.
     */
    protected String buildNameQuery(String table,
                                    boolean sortById, boolean groupTitleLast, boolean emptyGroupLast, boolean collectedTitlesVisible,
                                    int groupCaptionId, int groupEmptyId, int groupEmptyId2, String text, String column2)
    {
        StringBuilder query = new StringBuilder("SELECT ");
        query
            .append(FIELD_ID).append(",")
            .append(FIELD_NAME).append(",")
            .append(FIELD_NAME)
            .append(" AS ").append(FIELD_CAPTION).append(",")
            .append(" 2 AS ").append(FIELD_GROUP)
            .append(text)
            .append(" FROM ").append(table)
        ;

        // Group 0 row with _id -2: the "all items" text as Name and the caption resource as
        // Caption.
        if (sortById)
        {
            query.append(" UNION ALL SELECT ")
                .append(-2)       .append(", ")
                .append(" '").append(getEscapedString(ResourceIds.allItems)).append("',")
                .append(" '").append(getEscapedString(groupCaptionId)).append("',")
                .append(" 0 ")
                    .append(column2)
            ;
        }
        // Group 1 row with _id 0, using the empty-group text for both Name and Caption.
        if (emptyGroupLast)
        {
            query.append(" UNION ALL SELECT ")
                .append("0, ")
                .append(" '").append(getEscapedString(groupEmptyId)).append("',")
                .append(" '").append(getEscapedString(groupEmptyId)).append("',")
                .append(" 1 ")
                    .append(column2)
                ;
        }
        // Group 3 row, which reuses _id -2 with the third text resource.
        if (groupTitleLast)
        {
            query.append(" UNION ALL SELECT ")
                .append(-2)     .append(", ")
                .append(" '").append(getEscapedString(groupEmptyId2)).append("',")
                .append(" '").append(getEscapedString(groupEmptyId2)).append("',")
                .append(" 3 ")
                .append(column2)
            ;
        }
        // Group 4 row with _id -3 and the "other items" text.
        if (collectedTitlesVisible)
        {
            query.append(" UNION ALL SELECT ")
                .append(-3)    .append(", ")
                .append(" '").append(getEscapedString(ResourceIds.otherItems)).append("',")
                .append(" '").append(getEscapedString(ResourceIds.otherItems)).append("',")
                .append(" 4 ")
                    .append(column2)
            ;
        }
        return query.toString();
    }
    protected Cursor queryGroups(String table, int defaultCaptionId, int ungroupedTextId, int groupById)
    {
        return queryGroupsOrdered(table, true, defaultCaptionId, ungroupedTextId, groupById, "", "");
    }
    /**
     * Always adds the group 3 title row. Its groupTitleLast argument is passed in buildNameQuery's
     * emptyGroupLast position, so it controls the group 1 row.
     */
    protected Cursor queryGroupsOrdered(String table, boolean groupTitleLast, int defaultCaptionId, int ungroupedTextId, int groupById, String selection, String order)
    {
        String query = buildNameQuery(table, false, true, groupTitleLast, false, defaultCaptionId, ungroupedTextId, groupById, selection, order);
        return rawQuery(query.concat(" ORDER BY ").concat(FIELD_GROUP).concat(",").concat(FIELD_NAME), new String[] {});
    }
    protected Cursor queryGroupsWithNames(String table, int defaultCaptionId, int ungroupedTextId, int groupById, String selection, String order)
    {
        return queryGroupsOrdered(table, true, defaultCaptionId, ungroupedTextId, groupById, selection, order);
    }
    /**
     * Finds which of the Email and PhoneMobile columns exist, then stores a contact lookup for
     * every row whose IdContact is null, or null when nothing is found. Returns true only when at
     * least one row was processed. Updates use the static form, so no backup is scheduled.
     */
    protected boolean linkContacts(Context context, SQLiteDatabase db, String table)
    {
        Cursor rows = null;
        try
        {
            boolean hasEmail = false, hasPhone = false;
            String emailColumn = "Email", phoneColumn = "PhoneMobile";
            rows = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            if (rows != null)
            {
                if (rows.moveToFirst())
                {
                    do
                    {
                        String fieldName = rows.getString(1);
                        if (emailColumn.equals(fieldName))
                            hasEmail = true;
                        else if (phoneColumn.equals(fieldName))
                            hasPhone = true;
                    } while (rows.moveToNext());
                }
                // Closed and cleared here because the variable is reused for the second query, and
                // the finally block must not close this cursor again.
                rows.close();
                rows = null;
            }
            if (hasEmail || hasPhone)
            {
                StringBuilder sqlRequiringContact =
                        new StringBuilder().append(FIELD_CONTACT).append(" Is null ");
                ColumnList fieldList = new ColumnList(table);
                fieldList.addColumn(ID_FIELD);
                if (hasEmail)
                    fieldList.addColumn(emailColumn);
                if (hasPhone)
                    fieldList.addColumn(phoneColumn);

                rows = db.query(table, fieldList.toArray(), sqlRequiringContact.toString(),
                        null, null, null, null);
                if (rows != null && rows.moveToFirst())
                {
                    int id = rows.getColumnIndex(ID_FIELD);
                    int emailField = hasEmail ? rows.getColumnIndex(emailColumn) : -1;
                    int phoneField = hasPhone ? rows.getColumnIndex(phoneColumn) : -1;
                    do
                    {
                        String updated = DialogHelper.lookupContactName(context, emailField != -1 ? rows.getString(emailField) : null, phoneField != -1 ? rows.getString(phoneField) : null);
                        ContentValues args = new ContentValues();
                        if (updated == null)
                        {
                            args.putNull(FIELD_CONTACT);
                        }
                        else
                        {
                            args.put(FIELD_CONTACT, updated);
                        }
                        updateById(db, table, args, rows.getLong(id));

                    } while (rows.moveToNext());
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            ShareHelper.showExceptionDialog(e, context);
        }
        finally
        {
            if (rows != null)
                rows.close();
        }
        return false;
    }
    protected boolean linkThumbnails(Context context, SQLiteDatabase database, String table)
    {
        // Nothing runs without READ_CONTACTS. Contacts are linked first, and that result is
        // ignored, so that rows just linked get a thumbnail in the same pass.
        if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS))
        {
            linkContacts(context, database, table);
            Cursor rows = null;
            try
            {
                try
                {
                    StringBuilder sqlWithContact =
                            new StringBuilder().append(" Not ").append(FIELD_CONTACT).append(" Is null ");
                    ColumnList fieldList = new ColumnList(table);
                    fieldList.addColumn(ID_FIELD);
                    fieldList.addColumn(FIELD_CONTACT);

                    rows = database.query(table, fieldList.toArray(), sqlWithContact.toString(), null, null, null, null);
                    if (rows != null && rows.moveToFirst())
                    {
                        int id = rows.getColumnIndex(ID_FIELD);
                        int idContact = rows.getColumnIndex(FIELD_CONTACT);
                        do
                        {
                            ContentValues contacts = new ContentValues();
                            Uri profileUri = ButtonContact.queryThumbnailUri(context, AppUtils.toUri(rows.getString(idContact)));
                            // A contact without a thumbnail gets the column cleared rather than
                            // left with an earlier Uri.
                            if (profileUri == null)
                            {
                                contacts.put(FIELD_CONTACT_THUMBNAIL_URI, (String) null);
                            }
                            else
                            {
                                contacts.put(FIELD_CONTACT_THUMBNAIL_URI, profileUri.toString());
                            }
                            updateById(database, table, contacts, rows.getLong(id));
                        } while (rows.moveToNext());
                        return true;
                    }
                }
                catch (Exception e)
                {
                    ShareHelper.showExceptionDialog(e, context);
                }
            }
            finally
            {
                if (rows != null)
                    rows.close();
            }
        }
        return false;
    }

    public Cursor querySecurity()
    {
        // Returns a cursor already on the stored row, or null when the database is not open. The
        // caller closes it.
        return queryFirstRow(TABLE_SECURITY, new String[] { PASSWORD_TABLE_FIELD, SALT_FIELD }, NO_DATA, new String[] {}, NO_DATA, NO_DATA);
    }

    public Cursor queryDataReset()
    {
        return queryFirstRow(TABLE_DATA_RESET, new String[] { PASSWORD_TABLE_FIELD, SALT_FIELD }, NO_DATA, new String[] {}, NO_DATA, NO_DATA);
    }

    public void storeSecurity(String password, String salt)
    {
        // Clearing first leaves at most one password row. The insert also schedules a backup.
        clearSecurity();
        ContentValues args = new ContentValues();
        args.put(PASSWORD_TABLE_FIELD, password);
        args.put(SALT_FIELD, salt);
        insertValues(TABLE_SECURITY, args);
    }

    /**
     * Empties the table but keeps it, so a later storeSecurity can insert again.
     */
    public void clearSecurity()
    {
        dropTable(TABLE_SECURITY);
    }

    public void storeResetPassword(String password, String salt) {
        clearDataReset();
        ContentValues args = new ContentValues();
        args.put(PASSWORD_TABLE_FIELD, password);
        args.put(SALT_FIELD, salt);
        insertValues(TABLE_DATA_RESET, args);
    }

    public void clearDataReset()
    {
        dropTable(TABLE_DATA_RESET);
    }

    public void dropAllTables()
    {
        Cursor tables = null;
        try
        {
            // queryWhereEquals has already moved to the first row, so isFirst is true only when a
            // table row exists.
            tables = queryWhereEquals("sqlite_master", new String[] { "name" }, "type", "table", "", "");
            if (tables != null && tables.isFirst())
                do
                {
                    String tableName = tables.getString(0);
                    // Deletes the rows of each table rather than dropping it, so every table
                    // listed in sqlite_master stays defined but empty.
                    dropTable(tableName);
                } while (tables.moveToNext());
        }
        finally
        {
            if (tables != null)
            {
                tables.close();
            }
        }
    }

    private Cursor queryWhereEquals(String table, String[] columns, String field, String value, String orderBy, String limit)
    {
        String[] args = new String[] { value };
        return queryFirstRow(table, columns, field + "=?", args, orderBy, limit);
    }
    protected long readFirstLongWhere(String table, String name, String value2)
    {
        // Returns the _id of the first row where column name equals value2, or 0, because
        // countWhere reads _id.
        return countWhere(table, name, value2, null);
    }
    protected long readLongWhere(String table, String name, String where, String[] args) {
        return readFirstLongQuery(table, name, where, args, 0L);
    }
    /**
     * field is the whole WHERE clause and ids are its arguments in placeholder order.
     */
    protected long readLongWhereIn(String table, String name, String field, List<String> ids, long defaultValue)
    {
        String[] size = toArray(ids);
        return readFirstLongQuery(table, name, field, size, defaultValue);
    }
    protected long readLongById(String table, String name, long Id)
    {
        return readLongByIdOr(table, name, Id, 0);
    }
    protected long readLongByIdOr(String table, String name, long Id, long defaultValue)
    {
        return readFirstLongQuery(table, name, ID_FIELD + "=?", new String[]{ String.valueOf(Id)}, defaultValue);
}
    protected long readFirstLongQuery(String table, String name, String field, String[] size, long defaultValue) {
        Cursor cursor;
        cursor = queryTableDistinct(false, table, new String[]{ name }, field, size, null, null, null, "1");
        return readFirstLongOr(cursor, defaultValue);
}
    /**
     * The cursor is closed on every path. A null cursor (database not open) or no row gives
     * defaultValue.
     */
    private static long readFirstLongOr(Cursor cursor, long defaultValue) {
        try
        {
            return cursor == null || !cursor.moveToFirst() ? defaultValue : cursor.getLong(0);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
}
    private static long readFirstLong(Cursor cursor)
    {
        return readFirstLongOr(cursor, 0);
    }
    private int readFirstInt(Cursor cursor)
    {
        return readFirstIntOr(cursor, 0);
    }

    private int readFirstIntOr(Cursor cursor, int defaultValue) {
        try
        {
            return cursor == null || !cursor.moveToFirst() ? defaultValue : cursor.getInt(0);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
}

    /**
     * Reads column 0 of the first row as an int, so the query must select the count first. No row
     * gives 0.
     */
    protected int countRows(String countQuery, String[] size) {
        return readFirstInt(rawQuery(countQuery, size));
    }

    public boolean setFieldForIds(String table, String fields, long Id, String fieldName)
    {
        try
        {
            // An empty id list returns false without running anything. fields is a comma-separated
            // id list inlined into IN, e.g. "3,5" with Id 7 gives "UPDATE t Set idGroup=7 Where
            // _id IN (3,5)". No backup is scheduled.
            if (fields.length() > 0)
            {
                String sql = "UPDATE " + table + " Set "+ fieldName + "=" + Id + " Where _id IN (" + fields + ")";
                database.execSQL(sql);
                return true;
            }
        }
        catch (SQLException e)
        {
            ShareHelper.showExceptionDialog(e, context);
        }
        return false;
    }
    public boolean updateGroupId(String table, String fields, long Id) {
        return setFieldForIds(table, fields, Id, FIELD_GROUP);
    }
    public boolean isTableEmpty(String table)
    {
        return countRows("SELECT Count(*) FROM " + table, null) == 0;
    }
    protected String stripPrefix(String sql)
    {
        // Drops the first four characters, the " AND" that date clauses start with. " AND x=?"
        // becomes " x=?". Texts shorter than five characters are returned unchanged.
        if (sql != null && sql.length() >= 5) sql = sql.substring(4);
        return sql;
    }
    protected StringBuilder stripPrefixBuilder(StringBuilder sql)
    {
        // Edits the caller's builder in place and returns the same instance.
        if (sql != null && sql.length() >= 5) sql = sql.delete(0, 4);
        return sql;
    }

    public List<AppUtils.GroupFilter> buildNameListDefault(String emptyList, boolean NeedIf_group, AppUtils.GroupFilter  ...  selected_group)
    {
        return buildNameList(emptyList, NeedIf_group, ResourceIds.emptyItem, selected_group);
    }
    /**
     * The order is: "all items" (-2), the optional group 0 entry, any extra filters, the table's
     * rows sorted by Name, then "other items" (-3). emptyList is the name of the table that is
     * read.
     */
    public List<AppUtils.GroupFilter> buildNameList(String emptyList, boolean NeedIf_group, int all_group, AppUtils.GroupFilter  ...  selected_group)
    {
        List<AppUtils.GroupFilter> defaultList = new ArrayList<>();
        defaultList.add(new AppUtils.GroupFilter(-2L, context.getString(ResourceIds.allItems)));
        if (NeedIf_group) defaultList.add(new AppUtils.GroupFilter(0L, context.getString(all_group)));
        if (selected_group.length>0) for (AppUtils.GroupFilter value : selected_group) defaultList.add(value);
        Cursor contacts = null;
        try
        {
            contacts = queryFirstRow(emptyList, new String[] { ID_FIELD, FIELD_NAME }, NO_DATA, null, FIELD_NAME, NO_DATA);
            if (contacts != null && contacts.moveToFirst())
            {
                int idField = contacts.getColumnIndex(ID_FIELD), nameField = contacts.getColumnIndex(FIELD_NAME);
                // Only the first table row gets true for the third argument, as does the closing
                // "other items" entry.
                boolean modified = true;
                do
                {
                    AppUtils.GroupFilter group = new AppUtils.GroupFilter(contacts.getLong(idField), contacts.getString(nameField), modified);
                    defaultList.add(group);
                    modified = false;
                } while (contacts.moveToNext());
            }
        }
        finally
        {
            if (contacts != null)
            {
                contacts.close();
            }
        }
        defaultList.add(new AppUtils.GroupFilter(-3L, context.getString(ResourceIds.otherItems), true));
        return defaultList;
    }

    protected boolean hasUnlinkedContacts(Context context, SQLiteDatabase database, String table)
    {
        // The check runs only when READ_CONTACTS is missing. It returns true if any row still
        // holds an IdContact, and false when the permission is granted.
        if (!AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            Cursor rows = null;
            try {

                String sqlRequiringContact = new StringBuilder()
                        .append(" Not ").append(FIELD_CONTACT).append(" Is null ").toString();
                rows = database.query(table, new String[]{ID_FIELD}, sqlRequiringContact, null, null, null, null, "1");
                return rows != null && rows.moveToFirst();
            } catch (Exception e) {
                ShareHelper.showExceptionDialog(e, context);
            } finally {
                if (rows != null)
                    rows.close();
            }
        }
        return false;
    }
}
