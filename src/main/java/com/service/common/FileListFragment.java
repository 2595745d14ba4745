/*
 * Shows one folder's contents in a ListView and a GridView. Both views read one shared list of
 * FileEntry objects, and the folder can come from the local file system or, once a DriveBackup is
 * set, from pages that service returns. Navigation calls (openPath, navigateTo, refresh, clear,
 * loadNextPage) set currentEntry and pageToken and then call loadEntries. loadEntries fills the
 * list on a delayed handler or in Drive task callbacks, then refreshList sorts it with
 * FileComparator, updates the footer count and restores any pending selection. Clicks go to the
 * host activity's OnFileClickListener, which onAttach requires, and onCreate must run before the
 * adapter setters and onCreateView before the view setters.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import androidx.fragment.app.Fragment;
import app.share.ShareHelper;
import app.share.StringUtils;
import com.service.common.actionbar.ImageLoader;
import com.service.common.drive.DriveBackup;
import com.service.common.file.FileUtils;

@SuppressWarnings("WeakerAccess")
public class FileListFragment extends Fragment {

    /**
     * Placeholder callback used before attach and after detach, so clicks in those periods are
     * dropped instead of reaching an activity.
     */
    public static OnFileClickListener NO_OP_LISTENER =
            new OnFileClickListener() {
                @Override
                public void onFileClick(FileListFragment fragment, FileEntry currentEntry, FileEntry selected) {
                }
            };

    /**
     * Both adapters are built over the same entries list, so each load or sort changes what both
     * views show.
     */
    private ListFileAdapter listAdapter;
    private GridFileAdapter gridAdapter;
    private FileComparator sortComparator;
    private TextView emptyView = null;
    protected boolean paddedLayout;
    protected boolean paddingEnabled = true;
    /**
     * Position checked in the views, or -1 for none; it is saved in onSaveInstanceState and
     * restored in onViewCreated.
     */
    private int checkedPosition = -1;
    /**
     * Set to the clicked position on every item click, including clicks on the up entry.
     */
    int selectedIndex = -1;
    /**
     * Entry to highlight after the next load; set by prepareSelection and cleared by refreshList
     * once it has been used.
     */
    private FileEntry pendingSelection = null;
    /**
     * True only while loadNextPage runs, so a Drive page is appended to the current list instead
     * of replacing it.
     */
    private boolean forceReload = false;
    private TextView itemCountText;
    private Context context;
    FileEntry rootEntry;
    FileEntry currentEntry;
    private List<FileEntry> entries;
    /**
     * Null asks Drive for the first page; each successful load stores the token of the page after
     * it.
     */
    private String pageToken;
    /**
     * Stays null until setFileTypes is called with non-zero types, and File.listFiles with a null
     * filter returns every child.
     */
    private FilenameFilter fileFilter;
    private String[] allowedExtensions;
    /**
     * Shared click handler for both views. The position indexes entries directly, so the views
     * must show the entries list in the same order.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                FileEntry currentEntry;
                FileEntry selected;
                selectedIndex = position;
                selected = entries.get(position);
                // An up entry built by loadEntries has the current folder as its parent. Two
                // getParent steps therefore reach the folder above, and both callback arguments
                // become that folder.
                if (selected.isUp) {
                    currentEntry = FileListFragment.this.currentEntry.getParent();
                    selected = selected.getParent().getParent();
                } else {
                    currentEntry = FileListFragment.this.currentEntry;
                }
                callback.onFileClick(FileListFragment.this, currentEntry, selected);
            } catch (Exception e) {
                ShareHelper.reportActivityException(e, getActivity());
            }
        }
    };
    private Handler handler;
    protected ListView listView;
    protected GridView gridView;
    private OnFileClickListener callback = NO_OP_LISTENER;
    private boolean showList = true;
    private boolean showEmptyHint = true;
    protected int itemCount;
    private DriveBackup driveService = null;

    /**
     * Fills entries for currentEntry in two ways: through the Drive service when one is set, or
     * else by listing the local folder. Both paths end in refreshList, which sorts and redraws.
     */
    private void loadEntries() {
        try {
            if (driveService != null) {
                // A fresh load clears the old rows only after 200 ms, so a page that arrives
                // sooner replaces them without an empty flash. With no folder or no network, this
                // delayed clear is the only change made.
                if (!forceReload) {
                    // Limpa o conteudo anterior com atraso
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            entries.clear();
                            updateItemCount();
                            listAdapter.notifyDataSetChanged();
                            gridAdapter.notifyDataSetChanged();
                        }
                    }, 200);
                }

                Context context = getContext();
                if (currentEntry != null && AppUtils.isNetworkAvailable(context, true)) {
                    driveService.loadFileListPage(currentEntry, currentEntry.driveId, pageToken, true)
                            .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<DriveBackup.FileListPage>() {
                                @Override
                                public void onSuccess(DriveBackup.FileListPage page) {
                                    // When appending, the last entry is dropped before the new
                                    // page is added. Sorting always keeps the "more" entry last,
                                    // so this removes it when one is present.
                                    if (forceReload) {
                                        entries.remove(entries.size() - 1);
                                    } else {
                                        // Cancels the delayed clear that is still pending, because
                                        // the list is replaced right here.
                                        handler.removeCallbacksAndMessages(null);
                                        entries.clear();
                                    }
                                    pageToken = page.nextPageToken;
                                    entries.addAll(page.items);
                                    refreshList();
                                }
                            })
                            .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    driveService.handleAuthException(e, 1020);
                                    // If nothing was shown when loading failed, a lone up entry is
                                    // added so the user can still leave the folder.
                                    if (entries.size() == 0) {
                                        entries.add(new FileEntry(currentEntry));
                                        refreshList();
                                    }
                                }
                            });
                }
            } else {
                // The local listing also runs after 200 ms on the handler. It rebuilds entries
                // from scratch each time, so forceReload and pageToken have no effect here.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            entries.clear();

                            // A null currentEntry, as after clear(), leaves the list empty.
                            if (currentEntry != null) {

                                // Adiciona o link de volta
                                // a menos que aponte para o topo
                                if (!currentEntry.getCanonicalPath()
                                        .equals(rootEntry.getCanonicalPath())) {

                                    // Canonical paths are compared so that a different spelling of
                                    // the root path still hides the up entry. An IOException here
                                    // goes to the catch below, and the list is not refreshed.
                                    entries.add(new FileEntry(currentEntry));
                                }

                                // Lista os arquivos da pasta
                                File[] files = currentEntry.listFiles(fileFilter);
                                // listFiles returns null when the path is not a readable
                                // directory, and the folder then shows only its up entry.
                                if (files != null) {
                                    for (int i = 0; i < files.length; i++) {
                                        File file = files[i];
                                        entries.add(new FileEntry(file, currentEntry));
                                    }
                                }
                            }

                            refreshList();
                        } catch (Exception e) {
                            ShareHelper.reportActivityException(e, getActivity());
                        }
                    }
                }, 200);
            }
        } catch (Exception e) {
            ShareHelper.reportActivityException(e, getActivity());
        }
    }

    /**
     * Recursion follows getParentFile until it reaches null, so the returned entry's parent chain
     * mirrors every ancestor in the path. Each entry keeps the given File object.
     */
    private static FileEntry entryFromFile(File dir) {
        if (dir == null) {
            return null;
        }
        return new FileEntry(dir, entryFromFile(dir.getParentFile()));
    }

    /**
     * Pairs path names with ids from the deepest folder upward: dirsIds[0] belongs to the last
     * path part and dirsIds[i] to its i-th ancestor. For path "Drive/A/B" with ids "idB•idA•root",
     * it gives B(idB) → A(idA) → Drive(root). The chain stops when either the path or the ids run
     * out.
     */
    private static FileEntry entryFromIds(File dir, String[] dirsIds, int i) {
        if (dir == null || i >= dirsIds.length) {
            return null;
        }
        return new FileEntry(dirsIds[i], dir.getName(), 0, 0, true, entryFromIds(dir.getParentFile(), dirsIds, i + 1));
    }

    public static FileEntry entryFromPath(String path) {
        return entryFromFile(new File(path));
    }

    public static FileEntry entryFromIdPath(String path, String pathsIds) {
        // Splits on the same separator that FileEntry.saveState writes between ids.
        return entryFromIds(new File(path), pathsIds.split("•"), 0);
    }

    /**
     * In Drive mode the path argument is passed on as the account name, and the root is a fixed
     * folder entry with id "root". Otherwise the local path is turned into an entry chain. In both
     * cases the root becomes the current folder as well.
     */
    public void openPath(String path) {
        clearChoices();

        FileEntry rootEntry;
        if (driveService != null) {
            driveService.setAccountName(path);
            rootEntry = new FileEntry("root", "Drive", 0, 0, true, null);
        } else {
            rootEntry = entryFromPath(path);
        }
        rootEntry.isRoot = true;
        navigateToRoot(rootEntry, rootEntry);
    }

    /**
     * Runs from onCreate, so setSortOrder, toggleSort and setFileTypes depend on onCreate having
     * run. The first sort is by name, ascending.
     */
    private void initAdapters() {
        entries = new ArrayList<>();
        listAdapter = new ListFileAdapter(getActivity(),
                LayoutRes.file_list_row, entries);

        gridAdapter = new GridFileAdapter(getActivity(),
                LayoutRes.file_grid_item, entries);

        sortComparator = new FileComparator(FileListActivity.SortKey.NOME, true);
    }

    /**
     * Sorting first puts the up entry at index 0 and the "more" entry at the end, which
     * updateItemCount relies on.
     */
    private void refreshList() {
        int index;
        Iterator<FileEntry> it;

        listAdapter.sort(sortComparator);
        gridAdapter.sort(sortComparator);
        listAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
        updateItemCount();

        if (pendingSelection != null) {
            index = 0;

            // Linear scan by path comparison. If nothing matches, index stops at entries.size(),
            // one past the last entry.
            it = entries.iterator();
            while (it.hasNext() && !it.next().isSameAs(pendingSelection)) {
                ++index;
            }
            setCheckedPosition(index);
            setSelectionPosition(index);

            pendingSelection = null;
        }
    }

    /**
     * Counts only real files and folders by leaving out a leading up entry and a trailing "more"
     * entry. For example, [.., a, b, c, d, more] gives 6 − 2 = 4, and the text shows four items.
     * At three or fewer the text is hidden but keeps its space. Before onCreateView creates the
     * footer, itemCount stays 0.
     */
    private void updateItemCount() {
        itemCount = 0;
        if (itemCountText != null) {
            if (entries != null) {
                itemCount = entries.size();

                if (entries.size() > 0) {
                    if (entries.get(0).isUp) {
                        --itemCount;
                    }

                    if (entries.get(entries.size() - 1).isMore) {
                        --itemCount;
                    }
                }
            }

            if (itemCount > 3) {
                itemCountText.setText(context.getResources().getString(ResourceIds.item_count, itemCount));
            }
            itemCountText.setVisibility(itemCount > 3 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Updates the comparator, re-sorts both adapters' shared list and returns the direction now in
     * use.
     */
    private boolean sort(FileListActivity.SortKey sortKey, boolean ascending) {
        sortComparator.sortKey = sortKey;
        sortComparator.ascending = ascending;
        listAdapter.sort(sortComparator);
        gridAdapter.sort(sortComparator);
        return ascending;
    }

    public void clearChoices() {
        if (listView != null) {
            listView.clearChoices();
        }
        if (gridView != null) {
            gridView.clearChoices();
        }
    }

    /**
     * Keeps the stored page token, so Drive returns the following page. In local mode this simply
     * lists the folder again.
     */
    public void loadNextPage() {
        forceReload = true;
        loadEntries();
    }

    public boolean isShowingList() {
        return showList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The padding is applied only for padded layouts. It comes from a dimension resource,
        // truncated to whole pixels, or is 0 when paddingEnabled is false.
        if (paddedLayout) {
            int padding;
            if (paddingEnabled) {
                padding = (int) getResources().getDimension(DimenRes.list_horizontal_padding);
            } else {
                padding = 0;
            }
            getView().setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * Requires onCreateView to have run, since it touches both views.
     */
    public void setSingleChoice(boolean singleChoice) {
        listView.setChoiceMode(singleChoice ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        gridView.setChoiceMode(singleChoice ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails right away when the host cannot receive clicks, rather than silently using the
        // no-op listener.
        if (!(activity instanceof OnFileClickListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callback = (OnFileClickListener) activity;
    }

    /**
     * The position is stored even when it is out of range for a view. A view is checked only when
     * the position is below its count, and -1 stores "none" without touching either view.
     */
    public void setCheckedPosition(int position) {
        this.checkedPosition = position;
        if (position != -1) {
            if (position < listView.getCount()) {
                listView.setItemChecked(checkedPosition, true);
            }
            if (checkedPosition < gridView.getCount()) {
                gridView.setItemChecked(checkedPosition, true);
            }
        }
    }

    public void setDriveService(DriveBackup driveService) {
        this.driveService = driveService;
    }

    // Guarda para selecao o ancestral de target que e filho direto de parent
    public boolean prepareSelection(FileEntry parent, FileEntry target) {
        pendingSelection = null;
        if (!parent.isSameAs(target)) {
            while (true) {
                pendingSelection = target;
                if (pendingSelection == null || parent.isSameAs(pendingSelection.getParent())) {
                    break;
                }
                target = pendingSelection.getParent();
            }
        }
        return pendingSelection != null;
    }

    /**
     * Scrolls both views so the row stays in place when the user switches between list and grid.
     */
    public void setSelectionPosition(int position) {
        gridView.setSelection(position);
        listView.setSelection(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the context for resource lookups in updateItemCount and for the empty-folder text.
        context = getContext();
        initAdapters();
        // A Handler created here is tied to the thread running onCreate, which runs the delayed
        // loads and clears.
        handler = new Handler();
    }

    /**
     * Only changes the comparator; the new order shows at the next refreshList.
     */
    public void setSortOrder(FileListActivity.SortKey sortKey, boolean ascending) {
        sortComparator.sortKey = sortKey;
        sortComparator.ascending = ascending;
    }

    public void setShowEmptyHint(boolean showEmptyHint) {
        this.showEmptyHint = showEmptyHint;
        if (emptyView != null) {
            emptyView.setText(showEmptyHint ? context.getString(ResourceIds.empty_folder) : "");
        }
    }

    /**
     * Only the visible view gets the empty view, so the hint belongs to the view the user is
     * looking at.
     */
    public void setShowList(boolean showList) {
        this.showList = showList;
        if (showList) {
            listView.setEmptyView(emptyView);
            gridView.setEmptyView(null);
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
        } else {
            listView.setEmptyView(null);
            gridView.setEmptyView(emptyView);
            listView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adapters come from onCreate, so the views show the current entries as soon as they are
        // attached.
        View view = inflater.inflate(LayoutRes.file_list_fragment, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setFastScrollEnabled(true);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(itemClickListener);

        // Rodape com a contagem de itens
        View footer = inflater.inflate(LayoutRes.file_list_footer, null);
        itemCountText = (TextView) footer.findViewById(IdRes.item_count);
        // Passing false makes the footer unselectable. The count appears only in list mode,
        // because the grid has no footer.
        listView.addFooterView(footer, null, false);

        gridView = (GridView) view.findViewById(IdRes.grid);
        gridView.setAdapter(gridAdapter);
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setVisibility(View.VISIBLE);

        emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setText(showEmptyHint ? context.getString(ResourceIds.empty_folder) : "");
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, clicks go to the no-op listener.
        callback = NO_OP_LISTENER;
    }

    /**
     * With currentEntry null, both modes end with an empty list after the delayed clear: Drive
     * starts no request and the local listing adds nothing.
     */
    public void clear() {
        currentEntry = null;
        pageToken = null;
        clearChoices();
        forceReload = false;
        loadEntries();
    }

    public void navigateTo(FileEntry entry) {
        // Resetting the token and forceReload makes the load fetch the first page and replace the
        // list.
        this.currentEntry = entry;
        pageToken = null;
        forceReload = false;
        loadEntries();
    }

    public void navigateToRoot(FileEntry entry, FileEntry rootEntry) {
        // rootEntry is the folder where the local listing stops adding an up entry.
        this.rootEntry = rootEntry;
        navigateTo(entry);
    }

    public void openRoot(FileEntry entry) {
        navigateToRoot(entry, entry);
    }

    /**
     * Reloads the list at its root.
     */
    public void refresh() {
        navigateTo(rootEntry);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (checkedPosition != -1) {
            outState.putInt("activated_position", checkedPosition);
        }
    }

    /**
     * types is a bit mask: 2 adds the image extensions, 4 .xls, 8 .pdf, 0x10 .kml, 0x20 .dat and
     * 0x40 .xlsx. For example, 0x0C allows .xls and .pdf, and -1 stores the single suffix "."
     * instead. Zero leaves the earlier filter in place. The filter is used only by the local
     * listing.
     */
    public void setFileTypes(int types, ImageLoader imageLoader, boolean noThumbnails) {
        listAdapter.imageLoader = imageLoader;
        listAdapter.noThumbnails = noThumbnails;
        gridAdapter.imageLoader = imageLoader;
        gridAdapter.noThumbnails = noThumbnails;

        List<String> extensions = new ArrayList<>();
        if (types == -1) {
            extensions.add(".");
        } else {
            if ((types & 4) == 4) {
                extensions.add(".xls");
            }
            if ((types & 0x40) == 64) {
                extensions.add(".xlsx");
            }
            if ((types & 8) == 8) {
                extensions.add(".pdf");
            }
            if ((types & 0x10) == 16) {
                extensions.add(".kml");
            }
            if ((types & 2) == 2) {
                extensions.add(".png");
                extensions.add(".bmp");
                extensions.add(".jpeg");
                extensions.add(".jpg");
                extensions.add(".gif");
                extensions.add(".webp");
            }
            if ((types & 0x20) == 32) {
                extensions.add(".dat");
            }
        }
        if (types != 0) {
            // The filter reads this field on every call, so a later call with new types also
            // changes what the existing filter accepts.
            allowedExtensions = extensions.toArray(new String[0]);
            fileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Folders always pass, so filtering never blocks navigation. Names are
                    // lowercased before matching, so "A.PDF" matches ".pdf".
                    if (new File(dir, name).isDirectory()) {
                        return true;
                    }
                    for (String extension : allowedExtensions) {
                        if (name.toLowerCase().endsWith(extension)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
    }

    /**
     * Choosing the current key again flips the direction; a new key starts ascending. Returns the
     * direction that was applied.
     */
    public boolean toggleSort(FileListActivity.SortKey sortKey) {
        if (sortComparator.sortKey == sortKey) {
            return sort(sortKey, !sortComparator.ascending);
        }
        return sort(sortKey, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the checked position that onSaveInstanceState wrote under the same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
            setCheckedPosition(savedInstanceState.getInt("activated_position"));
        }
    }

    /**
     * The key and direction are changed in place by sort and setSortOrder, and the same instance
     * is reused for both adapters.
     */
    public static class FileComparator implements Comparator<FileEntry> {

        protected FileListActivity.SortKey sortKey;
        protected boolean ascending;

        public FileComparator(FileListActivity.SortKey sortKey, boolean ascending) {
            this.sortKey = sortKey;
            this.ascending = ascending;
        }

        @SuppressWarnings("BooleanParameter")
        private int compareFolderFlags(boolean f1, boolean f2) {
            int result;

            result = 0;

            if (!f1 && f2) {
                result = -1;
            } else if (f1 && !f2) {
                result = 1;
            }

            return result;
        }

        /**
         * Runs only when earlier steps tied. Descending simply negates the timestamp comparison.
         */
        private int compareDate(FileEntry f1, FileEntry f2, int result) {
            Long i1, i2;

            if (result == 0) {
                i1 = f1.lastModified;
                i2 = f2.lastModified;
                result = i1.compareTo(i2);
                if (!ascending) {
                    result = -result;
                }
            }

            return result;
        }

        /**
         * Runs only when earlier steps tied: folders first, then a case-insensitive name
         * comparison. Descending negates the whole result, so folders then come after files.
         */
        private int compareName(FileEntry f1, FileEntry f2, int result) {
            if (result == 0) {
                result = compareFolderFlags(f2.isDirectory, f1.isDirectory);

                if (result == 0) {
                    result = f1.name.compareToIgnoreCase(f2.name);
                }

                if (!ascending) {
                    result = -result;
                }
            }

            return result;
        }

        /**
         * Same tie-only pattern as compareDate, applied to length in bytes.
         */
        private int compareSize(FileEntry f1, FileEntry f2, int result) {
            Long i1, i2;

            if (result == 0) {
                i1 = f1.length;
                i2 = f2.length;
                result = i1.compareTo(i2);
                if (!ascending) {
                    result = -result;
                }
            }

            return result;
        }

        @Override
        public int compare(FileEntry f1, FileEntry f2) {
            int result;

            // A entrada de mais vem por ultimo
            if (f2.isMore) {
                return -1;
            } else if (f1.isMore) {
                return 1;
            }

            // A entrada de volta vem primeiro
            result = compareFolderFlags(f2.isUp, f1.isUp);

            switch (sortKey) {

                case NOME:
                    break;

                case TAMANHO:
                    result = compareSize(f1, f2, result);
                    break;

                case DATA:
                    result = compareDate(f1, f2, result);
                    break;

                // For any other key, only the up-entry rule orders items, and the rest count as
                // equal.
                default:
                    return result;
            }
            // Ties from size or date fall back to the folder and name order.
            result = compareName(f1, f2, result);
            return result;
        }
    }

    /**
     * Describes a local file, a Drive item, or one of the two synthetic rows (up and "more"). Each
     * entry links to its parent.
     */
    public static class FileEntry {
        /**
         * Stays null for local entries; saveState writes ids only when it is set.
         */
        public String driveId;
        public String name;
        /**
         * Lowercased extension, empty for folders and up entries. The adapters compare it with
         * bare names such as "pdf" to choose icons.
         */
        public String extension;
        public long lastModified;
        public long length;
        public boolean isDirectory;
        public boolean isUp;
        public boolean isMore;
        /**
         * True for the root entry of a tab, as opened by openPath.
         */
        public boolean isRoot;
        /**
         * A local entry holds the real File. Other entries get one derived from the parent's File
         * and the name, which is what getPath and isSameAs use.
         */
        protected File file;
        private FileEntry parent;

        /**
         * Drive items are never up entries; the id is set after the shared constructor runs.
         */
        public FileEntry(String driveId, String name, long lastModified, long length, boolean isDirectory, FileEntry parent) {
            this(name, lastModified, length, isDirectory, false, parent);
            this.driveId = driveId;
        }

        /**
         * The up entry is named ".." and has the folder it leaves as its parent, which the click
         * handler relies on.
         */
        public FileEntry(FileEntry parent) {
            this("..", 0, 0, false, true, parent);
        }

        /**
         * The shared constructor always clears isMore, so the flag has to be set afterwards.
         */
        public FileEntry(FileEntry parent, boolean isMore) {
            this("...", 0, 0, false, false, parent);
            this.isMore = isMore;
        }

        /**
         * Replaces the File the shared constructor derived with the one actually listed.
         */
        public FileEntry(File file, FileEntry parent) {
            this(file.getName(), file.lastModified(), file.length(), file.isDirectory(), false, parent);
            this.file = file;
        }

        private FileEntry(String name, long lastModified, long length, boolean isDirectory, boolean isUp, FileEntry parent) {
            this.name = name;
            this.extension = isDirectory || isUp ? "" : FileUtils.getLowerExtension(name).toLowerCase();
            this.lastModified = lastModified;
            this.length = length;
            this.isDirectory = isDirectory;
            this.isUp = isUp;
            this.isMore = false;

            // With no parent, the name alone becomes a File path, so a root entry's path is the
            // name resolved against the working directory.
            if (parent == null) {
                this.file = new File(name);
                this.parent = null;
            } else {
                this.file = parent.child(name);
                this.parent = parent;
            }
        }

        /**
         * Always writes the path. For Drive entries it also writes, under keyId + "_Ids", the
         * entry's own id followed by each ancestor's id joined by "•", the order entryFromIdPath
         * reads back. For example, B(idB) → A(idA) → Drive(root) gives "idB•idA•root".
         */
        public void saveState(String keyId, SharedPreferences.Editor editor) {
            editor.putString(keyId, getPath());

            if (!StringUtils.isEmpty(driveId)) {
                FileEntry dir;
                StringBuilder ids = new StringBuilder();
                ids.append(driveId);
                dir = getParent();
                while (dir != null) {
                    ids.append("•");
                    ids.append(dir.driveId);
                    dir = dir.getParent();
                }
                editor.putString(keyId.concat("_Ids"), ids.toString());
            }
        }

        public boolean isSameAs(FileEntry entry) {
            // Compares absolute paths, so Drive entries match by their name path rather than their
            // id. A null argument gives false.
            return entry != null && StringUtils.equalsNullSafe(getPath(), entry.getPath());
        }

        public boolean exists() {
            return file.exists();
        }

        public String getPath() {
            return file.getAbsolutePath();
        }

        /**
         * Resolves links and relative parts on disk, and throws IOException when that fails.
         */
        public String getCanonicalPath() throws IOException {
            return file.getCanonicalPath();
        }

        public File child(String name) {
            return new File(file, name);
        }

        public FileEntry getParent() {
            return parent;
        }

        /**
         * Returns null when the File is not a readable directory.
         */
        public File[] listFiles(FilenameFilter filter) {
            return file.listFiles(filter);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * currentEntry is the folder where the click happened, or its parent when the up entry is
     * clicked.
     */
    public interface OnFileClickListener {
        void onFileClick(FileListFragment listFragment, FileEntry currentEntry, FileEntry selected);
    }

    /**
     * The grid fills only icon and primaryText; the list fills all five.
     */
    private static class FileRowHolder {
        TextView primaryText;
        TextView titleText;
        ImageView icon;
        TextView dateText;
        TextView sizeText;
    }

    /**
     * Casts the context to an Activity to get a layout inflater, so it must be built with an
     * activity, as initAdapters does.
     */
    private static class ListFileAdapter extends ArrayAdapter<FileEntry> {

        private final int layoutRes;
        private final DateFormat dateFormat;
        private final DateFormat timeFormat;
        protected boolean noThumbnails;
        protected ImageLoader imageLoader;
        private Context context;

        public ListFileAdapter(Context context, int layoutRes, List<FileEntry> entries) {
            super(context, layoutRes, entries);

            this.layoutRes = layoutRes;
            this.context = context;

            // The date follows the app's helper format and the time follows the device's 12- or
            // 24-hour setting.
            dateFormat = DateUtil.getDateFormat(context);
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        /**
         * Recycles row views through the holder in the tag. Every branch therefore resets each
         * text and visibility, because a reused row still holds the previous entry's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            FileRowHolder holder;

            // Tenta reutilizar a vista
            if (convertView == null) {

                // Infla o layout da vista
                view = ((Activity) context)
                        .getLayoutInflater()
                        .inflate(layoutRes, parent, false);

                // Guarda referencia aos widgets
                holder = new FileRowHolder();
                holder.icon = (ImageView) view.findViewById(IdRes.icon);
                holder.primaryText = (TextView) view.findViewById(IdRes.name);
                holder.titleText = (TextView) view.findViewById(android.R.id.text1);
                holder.dateText = (TextView) view.findViewById(IdRes.date);
                holder.sizeText = (TextView) view.findViewById(IdRes.size);

                // Guarda a referencia em cache
                view.setTag(holder);
            } else {

                // Recicla a vista existente
                view = convertView;
                holder = (FileRowHolder) convertView.getTag();
            }

            // Obtem a entrada
            FileEntry entry = getItem(position);

            // Texto principal (primeira linha)
            if (entry.isUp) {
                // Mostra o texto da entrada de volta
                holder.primaryText.setText("");
                // The up row shows its name in the title line and hides the date and size.
                holder.titleText.setText(entry.name);
                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
                holder.sizeText.setText("");
                holder.sizeText.setVisibility(View.GONE);

                // Altera a imagem da entrada de volta
                holder.icon.setImageResource(DrawableRes.folder_up);
                if (imageLoader != null) {
                    imageLoader.bindUrl("up", holder.icon);
                }
            } else if (entry.isMore) {
                // Mostra o texto da entrada de mais
                holder.primaryText.setText("");
                holder.titleText.setText(context.getString(ResourceIds.load_more));
                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
                holder.sizeText.setText("");
                holder.sizeText.setVisibility(View.GONE);

                // Altera a imagem da entrada de mais
                holder.icon.setImageResource(DrawableRes.more);

            } else if (entry.isDirectory) {
                // Mostra o texto da entrada de pasta
                holder.primaryText.setText("");
                holder.titleText.setText(entry.name);
                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
                holder.sizeText.setText("");
                holder.sizeText.setVisibility(View.GONE);

                // Altera a imagem da entrada de pasta
                holder.icon.setImageResource(DrawableRes.folder);
            } else {
                Calendar calendar;
                Date lastModifiedDate;
                StringBuilder dateTime;

                // Exibe o nome da entrada de arquivo
                holder.primaryText.setText(entry.name);
                holder.titleText.setText("");

                // Obtem a data da ultima atualizacao
                calendar = Calendar.getInstance();
                // A zero lastModified, as Drive entries built from id paths have, is shown as the
                // start of the epoch.
                calendar.setTimeInMillis(entry.lastModified);
                lastModifiedDate = calendar.getTime();

                // Formata a string data
                dateTime = new StringBuilder();
                dateTime.append(dateFormat.format(lastModifiedDate));
                // The date and time are shown on one line, separated by a bullet.
                dateTime.append("  •  ");
                dateTime.append(timeFormat.format(lastModifiedDate));

                // Exibe a data/hora formatada
                holder.dateText.setText(dateTime.toString());
                holder.dateText.setVisibility(View.VISIBLE);

                // Formata o tamanho do arquivo
                holder.sizeText.setText(FileUtils.formatFileSize(entry.length, true));
                holder.sizeText.setVisibility(View.VISIBLE);

                // Altera a imagem do arquivo conforme a extensao
                // detectada do nome do arquivo
                if (entry.extension.equals("xls") || entry.extension.equals("xlsx")) {

                    holder.icon.setImageResource(DrawableRes.spreadsheet);
                } else if (entry.extension.equals("pdf")) {

                    holder.icon.setImageResource(DrawableRes.pdf);
                } else if (entry.extension.equals("kml")) {

                    holder.icon.setImageResource(DrawableRes.kml);
                } else if (entry.extension.equals("png") ||
                        entry.extension.equals("bmp") ||
                        entry.extension.equals("jpeg") ||
                        entry.extension.equals("jpg") ||
                        entry.extension.equals("gif") ||
                        entry.extension.equals("webp")) {

                    // Thumbnails load from the file's path only when a loader is set and
                    // thumbnails are allowed; otherwise a generic image icon is shown.
                    if (noThumbnails || imageLoader == null) {
                        holder.icon.setImageResource(DrawableRes.image);
                    } else {
                        imageLoader.displayImage(entry.file.toString(), holder.icon);
                    }
                } else if (entry.extension.equals("dat")) {

                    holder.icon.setImageResource(DrawableRes.dat);
                } else {

                    holder.icon.setImageResource(DrawableRes.file);
                }
            }

            return view;
        }
    }

    /**
     * Grid version of the same adapter, showing only an icon and a short label, with the same
     * recycling rule.
     */
    private static class GridFileAdapter extends ArrayAdapter<FileEntry> {

        private final int layoutRes;
        private final Context context;
        protected boolean noThumbnails;
        protected ImageLoader imageLoader;

        public GridFileAdapter(Context context, int layoutRes, List<FileEntry> entries) {
            super(context, layoutRes, entries);

            this.layoutRes = layoutRes;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            FileRowHolder holder;

            // Tenta reutilizar a vista
            if (convertView == null) {

                // Infla o layout da vista
                view = ((Activity) context)
                        .getLayoutInflater()
                        .inflate(layoutRes, parent, false);

                // Guarda referencia aos widgets
                holder = new FileRowHolder();
                holder.icon = (ImageView) view.findViewById(IdRes.icon);
                holder.primaryText = (TextView) view.findViewById(IdRes.name);

                // Guarda a referencia em cache
                view.setTag(holder);
            } else {

                // Recicla a vista existente
                view = convertView;
                holder = (FileRowHolder) convertView.getTag();
            }

            // Obtem a entrada
            FileEntry entry = getItem(position);

            // Nome principal (primeira linha)
            if (entry.isUp) {
                // Exibe o nome da entrada de volta
                holder.primaryText.setText("(".concat(context.getString(ResourceIds.up_folder)).concat(")"));

                // Altera a imagem da entrada de volta
                holder.icon.setImageResource(DrawableRes.folder_up);
                if (imageLoader != null) {
                    imageLoader.bindUrl("up", holder.icon);
                }
            } else if (entry.isMore) {
                // Exibe o nome da entrada de mais
                holder.primaryText.setText(context.getString(ResourceIds.load_more));

                // Altera a imagem da entrada de mais
                holder.icon.setImageResource(DrawableRes.more);
            } else if (entry.isDirectory) {
                // Exibe o nome da entrada de pasta
                holder.primaryText.setText(entry.name);

                // Altera a imagem da entrada de pasta
                holder.icon.setImageResource(DrawableRes.folder);
            } else {
                // Exibe o nome da entrada de arquivo
                holder.primaryText.setText(FileUtils.removeExtension(entry.name));

                // Obtem a data da ultima atualizacao
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(entry.lastModified);

                // Altera a imagem do arquivo conforme a extensao
                // detectada do nome do arquivo
                if (entry.extension.equals("xls") || entry.extension.equals("xlsx")) {

                    holder.icon.setImageResource(DrawableRes.spreadsheet);
                } else if (entry.extension.equals("pdf")) {

                    holder.icon.setImageResource(DrawableRes.pdf);
                } else if (entry.extension.equals("kml")) {

                    holder.icon.setImageResource(DrawableRes.kml);
                } else if (entry.extension.equals("png") ||
                        entry.extension.equals("bmp") ||
                        entry.extension.equals("jpeg") ||
                        entry.extension.equals("jpg") ||
                        entry.extension.equals("gif") ||
                        entry.extension.equals("webp")) {

                    // Uses the same thumbnail rule as the list adapter.
                    if (noThumbnails || imageLoader == null) {
                        holder.icon.setImageResource(DrawableRes.image);
                    } else {
                        imageLoader.displayImage(entry.file.toString(), holder.icon);
                    }
                } else if (entry.extension.equals("dat")) {

                    holder.icon.setImageResource(DrawableRes.dat);
                } else {

                    holder.icon.setImageResource(DrawableRes.file);
                }
            }

            return view;
        }
    }
}
