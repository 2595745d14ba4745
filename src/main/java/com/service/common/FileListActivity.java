/*
 * Lets the user pick a file or folder from local storage volumes or Google Drive accounts, which
 * appear as tabs, and returns the choice as the activity result. onCreate reads the intent extras,
 * restores the saved sort and view settings, and sets up one or two list fragments. It then runs
 * initDriveState, or restoreLocation once storage permission is granted; both try to reopen the
 * last saved folder and otherwise fall back to selectCurrentTab. Fragment clicks arrive in
 * onFileClick, which opens folders or returns a file through returnSelection. The accounts list
 * backs the tab adapter, and currentPath holds the entry last shown by showPath.
 */
package com.service.common;

import android.Manifest.permission;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.actionbar.ActionBarSpinnerAdapter;
import com.service.common.actionbar.ImageLoader;
import com.service.common.drive.DriveBackup;
import com.service.common.file.FileUtils;

import app.share.ShareHelper;
import app.share.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * Controlador principal do seletor de ficheiros.
 * Suporta navegação no armazenamento local e contas Google Drive.
 */
public class FileListActivity extends AppCompatActivity implements FileListFragment.OnFileClickListener
{
    /**
     * Sort keys mapped from the sort submenu ids 2, 3 and 4 by sortModeFromId.
     */
    public enum SortKey { NOME, TAMANHO, DATA }

    // Configurações carregadas do Intent
    private String defaultFolder = "";
    /**
     * True shows a list and false a grid; onCreate replaces it with the saved "useViewList" value.
     */
    private boolean useListView = true;
    /**
     * Bit 2 turns on thumbnails through ImageLoader, and -1 means no type filter. The value is
     * also part of the preferences file name, so each filter keeps its own saved state.
     */
    private int filterType = 0;
    /**
     * Read from the "usingDrive" intent extra. It switches tabs, saved state and returned extras
     * between Drive accounts and local volumes.
     */
    private boolean usingDrive;

    // Estado de ordenação
    private int sortMenuId;
    /**
     * Direction of the current sort, taken from the fragment's toggleSort result and saved as
     * "sortASC".
     */
    private boolean sortAsc;

    // Estado de navegação: o índice da aba ativa e o caminho atual da pasta
    private int currentIndex = -1;
    /**
     * Entry last passed to showPath, or null after selectTab. The new-folder dialog and
     * returnSelection act on it.
     */
    private FileListFragment.FileEntry currentPath;
    private TextView pathView;

    // Abas: contas Drive seguidas da entrada para adicionar conta, ou volumes de armazenamento
    private ActionBarSpinnerAdapter accountTabs;

    // Fragmentos de listagem (painel principal e painel secundário no layout de dois painéis)
    private FileListFragment primaryFragment;
    /**
     * Assigned in onCreate only when the layout has the secondary container; it is read under the
     * twoPane flag.
     */
    private FileListFragment secondaryFragment;
    private boolean twoPane;

    /**
     * Created only when filterType has bit 2 set, otherwise null; its cache is cleared in
     * onDestroy.
     */
    private ImageLoader typeHelper;
    /**
     * Created only in Drive mode and shared by both fragments.
     */
    private DriveBackup driveAccount;
    private MenuItem viewToggleItem;
    private MenuItem sortByNameItem;
    private MenuItem sortBySizeItem;
    private MenuItem sortByDateItem;
    /**
     * Drive mode holds the saved accounts followed by one add-account entry with id -1. Local mode
     * holds storage volumes. Tab positions index straight into this list.
     */
    private ArrayList<AppUtils.GroupFilter> accounts;
    /**
     * Set when request 1020 returns, kept across recreation in the instance bundle, and sent back
     * with a cancelled result.
     */
    private boolean accountHasChanged = false;

    /********************************
     *     MODO DRIVE: INIT         *
     *******************************/

    private void initDriveState(Bundle bundle) {
        // Fills accounts and the tabs, and selects the last-used account when no bundle was saved.
        loadAccounts(bundle);

        // An id of -1 means the add-account entry is selected, so the Drive service is created
        // with an empty user name.
        String username = (getCurrentAccount().id == -1L)
            ? ""
            : getCurrentAccountName();

        // Inicializa conta Drive
        driveAccount = new DriveBackup(this, username);
        driveAccount.setMimeFilter(filterType);
        primaryFragment.setDriveService(driveAccount);
        if (twoPane) secondaryFragment.setDriveService(driveAccount);

        // Without an account, nothing is restored or loaded here.
        if (StringUtils.isEmpty(username)) return;

        driveAccount.canReadDrive();

        // Restaura estado salvo
        SharedPreferences prefs = getPrefs();
        // These keys are written by FileEntry.saveState in savePreferences; each "_Ids" key holds
        // the id chain needed to rebuild the entry.
        String parentPathId = prefs.getString("ParentPath", null);
        String parentDirs   = prefs.getString("ParentPath" + "_Ids", null);
        String rootPathId   = prefs.getString("Root", null);
        String rootDirs     = prefs.getString("Root" + "_Ids", null);

        // All four values must be present to restore; otherwise the selected tab's root is loaded
        // instead.
        if (!StringUtils.isEmpty(parentPathId) && !StringUtils.isEmpty(parentDirs)
                && !StringUtils.isEmpty(rootPathId) && !StringUtils.isEmpty(rootDirs)) {

            FileListFragment.FileEntry parentPath = FileListFragment.entryFromIdPath(parentPathId, parentDirs);
            FileListFragment.FileEntry root       = FileListFragment.entryFromIdPath(rootPathId, rootDirs);
            showPath(parentPath);

            // In single-pane mode the only list opens the saved folder under its saved root.
            if (!twoPane) {
                primaryFragment.navigateToRoot(parentPath, root);
                return;
            }
            // In two-pane mode the left pane shows the root and the right pane the saved folder.
            // If prepareSelection fails, the code falls through to loading the tab root.
            if (primaryFragment.prepareSelection(root, parentPath)) {
                primaryFragment.openRoot(root);
                secondaryFragment.setShowEmptyHint(true);
                secondaryFragment.navigateToRoot(parentPath, root);
                return;
            }
        }
        selectCurrentTab();
    }

    /********************************
     *     PERSISTÊNCIA             *
     *******************************/

    private void savePreferences() {
        // Nothing is saved until the primary list has an entry, so closing the picker before any
        // folder loads keeps the earlier saved state.
        if (primaryFragment.currentEntry == null) return;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("IdMenuSort", sortMenuId);
        editor.putBoolean("sortASC", sortAsc);
        editor.putBoolean("useViewList", useListView);

        if (usingDrive) {
            editor.putString("Account", getCurrentAccountName());
        }

        // In two-pane mode the right pane's folder is saved when it has one; otherwise the primary
        // pane's folder is saved.
        FileListFragment.FileEntry currentPath = twoPane && secondaryFragment.currentEntry != null
            ? secondaryFragment.currentEntry : primaryFragment.currentEntry;
        currentPath.saveState("ParentPath", editor);

        FileListFragment.FileEntry rootPath = twoPane && secondaryFragment.rootEntry != null
            ? secondaryFragment.rootEntry : primaryFragment.rootEntry;
        // The root is chosen by the same rule, so that the folder and root written here come from
        // the same pane.
        rootPath.saveState("Root", editor);

        editor.apply();
    }

    /********************************
     *     SHOW DIALOG CREATE FOLDER*
     *******************************/

    private void showNewFolderDialog() {
        // Input dialog with request id 0; the callback receives the typed name as path.
        AppUtils.showInputDialog("",
                ResourceIds.newFolderTitle, ResourceIds.nameLabel,
                this, 0,
                new AppUtils.OnTextEntered() {
                    @Override
                    public void onOkClicked(int inputId, String path) {
                        // The dialog does nothing when no folder is shown.
                        if (FileListActivity.this.currentPath != null) {
                            // The typed name is resolved as a child of the current folder.
                            File file = FileListActivity.this.currentPath.child(path);
                            if (FileUtils.makeDirectories(file)) {
                                FileListFragment active = FileListActivity.this.getActiveFragment();
                                // After creation the new folder goes through onFileClick as if it
                                // had been tapped, so it opens the same way a clicked entry does.
                                FileListActivity.this.onFileClick(active, FileListActivity.this.currentPath,
                                        new FileListFragment.FileEntry(file, FileListActivity.this.currentPath));
                            } else {
                                ShareHelper.showShortToast(FileListActivity.this, ResourceIds.folderCreateError);
                            }
                        }
                    }
                });
    }

    /********************************
     *    LOAD ACCOUNTS             *
     *******************************/

    /** Carrega as contas Drive salvas e adiciona a entrada especial para adicionar conta. */
    private void loadAccounts(Bundle savedInstanceState) {
        // A fresh list replaces any earlier one on each call.
        accounts = new ArrayList<>();
        SharedPreferences prefs = getPrefs();

        // Só restaura a última conta usada na primeira abertura (sem bundle salvo)
        String currentAccount = savedInstanceState == null ? prefs.getString("Account", null) : null;
        int pos = -1;
        // Names are stored as "AccountName1" to "AccountName" plus the count. Empty slots are
        // skipped, but each entry keeps its slot number as id. For example, a count of 3 with slot
        // 2 empty gives ids 1, 3 and then -1 for the add entry.
        int size = prefs.getInt("AccountsNumber", 0);

        for (int i = 1; i <= size; i++) {
            String name = prefs.getString("AccountName" + i, null);
            if (!StringUtils.isEmpty(name)) {
                if (StringUtils.equalsNullSafe(currentAccount, name)) {
                    // Records the position in the list, not the slot number, because the tabs are
                    // selected by position.
                    pos = accounts.size();
                }
                accounts.add(new AppUtils.GroupFilter(i, name));
            }
        }

        // The add-account entry always comes last. selectAccountByName and removeAccount stop one
        // short of the end to skip it.
        accounts.add(new AppUtils.GroupFilter(-1L,
                getString(ResourceIds.addAccountLabel), true));

        // With no saved accounts, only the add entry exists, and the saved selection is reset to
        // 0.
        if (accounts.size() == 1) {
            accountTabs.saveSelectedId(0L);
        }
        // The tabs must be refreshed before selectPosition so that the spinner holds the new
        // items.
        refreshTabs();
        if (pos != -1) {
            accountTabs.selectPosition(pos);
        }
    }

    private void restoreLocation(Bundle savedInstanceState) {
        // Replaces accounts with the detected storage volumes.
        scanStorageVolumes();
        // If no volume was found, the parent of the export directory becomes the only tab.
        if (accounts.size() == 0) {
            File external = FileUtils.getExportDirectory(this);
            if (external != null) external = external.getParentFile();
            if (external != null) {
                accounts.add(new AppUtils.GroupFilter(0L, external.getPath()));
            }
        }

        accountTabs.setTitleAndItems(getString(android.R.string.search_go), accounts);

        int index = 0;
        String restoreRoot = null, restorePath = null;

        // The intent's default folder applies only on first open. The loop picks the first tab
        // whose path prefixes it; for example, tabs "/a" and "/storage/card" with folder
        // "/storage/card/Docs" give index 1 and root "/storage/card".
        if (!StringUtils.isEmpty(defaultFolder) && savedInstanceState == null) {
            File file = new File(defaultFolder);
            if (file.exists()) {
                restorePath = defaultFolder;
                for (AppUtils.GroupFilter group : accounts) {
                    if (defaultFolder.startsWith(group.toString())) {
                        restoreRoot = group.toString();
                        break;
                    }
                    index++;
                }
            }
        }

        // With no default match, the saved folder and the current tab are used instead, so the
        // next check takes its else branch.
        if (restoreRoot == null) {
            SharedPreferences prefs = getPrefs();
            restorePath = prefs.getString("ParentPath", null);
            restoreRoot = prefs.getString("Root", null);
            index = accountTabs.getSelectedPosition();
        }

        // Só restaura o caminho se a aba correspondente estiver (ou puder ser) selecionada
        String selectedPath = null;
        // When fewer tabs exist than the stored index, the tab is not changed and the saved folder
        // is dropped.
        if (accountTabs.getSelectedPosition() != index) {
            if (accountTabs.itemCount() > index) {
                accountTabs.selectPosition(index);
                accountTabs.saveSelectedId(getCurrentAccount().id);
                selectedPath = restorePath;
            }
        } else {
            selectedPath = restorePath;
        }

        // The folder is restored only if it still exists; otherwise the selected tab's root is
        // loaded.
        if (selectedPath != null && restoreRoot != null) {
            FileListFragment.FileEntry parentPath = FileListFragment.entryFromPath(selectedPath);
            FileListFragment.FileEntry root       = FileListFragment.entryFromPath(restoreRoot);
            if (parentPath.exists()) {
                // currentIndex is set first, so the spinner's own report of this position does not
                // call selectTab and replace the restored folder.
                currentIndex = index;
                showPath(parentPath);
                if (!twoPane) {
                    primaryFragment.navigateToRoot(parentPath, root);
                    return;
                }
                if (primaryFragment.prepareSelection(root, parentPath)) {
                    primaryFragment.openRoot(root);
                    secondaryFragment.setShowEmptyHint(true);
                    secondaryFragment.navigateToRoot(parentPath, root);
                    return;
                }
            }
        }

        selectCurrentTab();
    }

    /**
     * Rebuilds accounts from the detected volumes; each entry's id is its list position.
     */
    private void scanStorageVolumes() {
        try {
            accounts = new ArrayList<>();
            // Before API 18 the volumes are guessed in two ways: from the folders next to the
            // external storage directory and its ancestors, and from /proc/mounts.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                HashSet<String> mounts = new HashSet<>();
                File root = Environment.getExternalStorageDirectory();
                String rootPath = root.getPath();
                if(isUsableStorage(root)) {
                    accounts.add(new AppUtils.GroupFilter(accounts.size(), rootPath));
                    mounts.add(rootPath);
                }

                // Walks up from the storage directory and stops before the filesystem root, so "/"
                // itself is never listed.
                while((root = root.getParentFile()) != null) {
                    if(root.getParentFile() == null) {
                        break;
                    }

                    File[] files = root.listFiles();
                    if(files != null) {
                        for(int i = 0; i < files.length; i++) {
                            File newFolder = files[i];
                            if(isUsableStorage(newFolder)) {
                                rootPath = newFolder.getPath();
                                // Skips paths ending in "legacy" or "emulated" and paths already
                                // added.
                                if(!rootPath.endsWith("legacy") && !rootPath.endsWith("emulated") && !mounts.contains(rootPath)) {
                                    mounts.add(rootPath);
                                    accounts.add(new AppUtils.GroupFilter(accounts.size(), rootPath));
                                }
                            }
                        }
                    }
                }

                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader("/proc/mounts"));
                    Log.d("StorageUtils", "/proc/mounts");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        Log.d("StorageUtils", line);
                        // A /proc/mounts line starts with the device and then the mount point, so
                        // the second token is taken as the path.
                        if (line.contains("vfat") || line.contains("/mnt")) {
                            StringTokenizer tokens = new StringTokenizer(line, " ");
                            tokens.nextToken();
                            root = new File(rootPath = tokens.nextToken());

                            // Only vold block devices are kept; secure, asec, obb, device-mapper
                            // and tmpfs mounts are skipped.
                            if (line.contains("/dev/block/vold")) {
                                if(!line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
                                    if (!mounts.contains(rootPath) && isUsableStorage(root)) {
                                        mounts.add(rootPath);
                                        accounts.add(new AppUtils.GroupFilter(accounts.size(), rootPath));
                                    }
                                }
                            }
                        }
                    }
                } catch(FileNotFoundException e) {
                    // A missing /proc/mounts is only logged, while read errors are reported. In
                    // both cases the volumes found so far are kept.
                    e.printStackTrace();
                }catch(IOException ex) {
                    ShareHelper.reportActivityException(ex, this);
                }finally {
                    FileUtils.closeQuietly(reader);
                }

            } else {
                // From API 18 on, each app-specific external files directory lies inside a
                // volume's "Android" folder, so walking up to that folder and then one level
                // higher gives the volume root.
                StorageManager storageManager = null;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    storageManager = this.getSystemService(StorageManager.class);
                }

                File[] files = ContextCompat.getExternalFilesDirs(this, null);
                for(File f : files) {
                    File newFolder = f;
                    do {
                        newFolder = newFolder.getParentFile();
                        if(newFolder == null) {
                            break;
                        }
                    }while(!newFolder.getPath().endsWith(File.separator + "Android"));

                    // A directory with no "Android" ancestor is skipped.
                    if(newFolder == null) {
                        continue;
                    }

                    newFolder = newFolder.getParentFile();
                    if(newFolder != null) {
                        String path;
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            path = newFolder.getPath();
                        }else {
                            // On Android N and later the tab label is the last colon-separated
                            // part of the StorageVolume text. storageManager is only fetched on
                            // those versions; earlier ones use the folder path as the label.
                            StorageVolume storageVolume = storageManager.getStorageVolume(newFolder);
                            String[] volumeParts = storageVolume.toString().split(":");
                            path = volumeParts[volumeParts.length - 1];
                        }

                        accounts.add(new AppUtils.GroupFilter(accounts.size(), newFolder.getPath(), path));
                    }
                }
            }
        }catch(Exception ex) {
            ShareHelper.reportActivityException(ex, this);
        }
    }

    /**
     * Called with the id of any menu item that onOptionsItemSelected does not handle itself.
     */
    private void applySortMode(int menuItemId)
    {
        sortMenuId = menuItemId;
        // All three items are unchecked and their icons removed; the caller then checks the
        // clicked item and adds the descending icon if needed.
        sortByNameItem.setChecked(false);
        sortBySizeItem.setChecked(false);
        sortByDateItem.setChecked(false);
        sortByNameItem.setIcon(null);
        sortBySizeItem.setIcon(null);
        sortByDateItem.setIcon(null);

        SortKey key = sortModeFromId(sortMenuId);
        // Ids other than 2, 3 and 4 stop here after the items are cleared.
        if(key == null) return;

        // The pane that shows folder contents (where onCreate set the saved order) gives the
        // stored direction. In two panes the left pane is toggled too.
        sortAsc = getActiveFragment().toggleSort(key);
        if(twoPane) primaryFragment.toggleSort(key);
    }

    private boolean selectAccountByName(String accountName)
    {
        // The last entry, the add-account entry, is never matched. Returns true after selecting
        // the first account with that name.
        for(int i = 0; i < accounts.size() - 1; i++) {
            if(StringUtils.equalsNullSafe(accounts.get(i).getName(), accountName)) {
                accountTabs.setSelectedPosition(i, false);
                return true;
            }
        }
        return false;
    }

    /** Returns false when the sign-in failed (its failure listener shows why). */
    private boolean addDriveAccount(Intent data) {
        // A null name means the sign-in failed.
        String driveAccountName = DriveBackup.getAccountNameFromIntent(this, data);
        if (driveAccountName == null)
            return false;
        if (!selectAccountByName(driveAccountName)) {
            // The new account goes just before the add entry, with its list position as id. For
            // example, [A, B, add] becomes [A, B, C, add] with id 2. The count saved is then 3,
            // and C is stored as "AccountName3".
            int newIndex = accounts.size() - 1;
            accounts.add(newIndex, new AppUtils.GroupFilter(newIndex, driveAccountName));
            refreshTabs();
            accountTabs.setSelectedPosition(newIndex, false);
            accountTabs.saveSelectedId(newIndex);
            // Loads the new account's root folder right away.
            selectTab(newIndex);
            int accIndex = accounts.size() - 1;
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putInt("AccountsNumber", accIndex);
            editor.putString("AccountName" + accIndex, driveAccountName);
            editor.apply();
        }
        return true;
    }

    private void cancelAndFinish() {
        // The cancelled result still carries the flag, so the caller learns whether account access
        // changed.
        Intent intent = new Intent();
        intent.putExtra("AccountHasChanged", accountHasChanged);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private boolean removeAccount(String driveAccountName) {
        // Removes the first account with that name, then writes the new count and shifts the later
        // names down one slot. For example, removing B from [A, B, C, add] writes count 2 and
        // "AccountName2" = C. The old slot 3 lies past the count, so loadAccounts never reads it.
        for(int i = 0; i < accounts.size() - 1; i++) {
            if(StringUtils.equalsNullSafe(accounts.get(i).getName(), driveAccountName)) {
                accounts.remove(i);
                refreshTabs();
                int index = accounts.size() - 1;
                SharedPreferences.Editor editor = getPrefs().edit();
                editor.putInt("AccountsNumber", index);
                while(i < accounts.size() - 1) {
                    editor.putString("AccountName" + (i + 1), accounts.get(i).getName());
                    i++;
                }
                editor.apply();
                return true;
            }
        }
        return false;
    }

    private String getCurrentPathString() {
        // Before accounts is loaded there is no tab root, so showPath displays the full path.
        if(accounts == null) {
            return "";
        }
        return getCurrentAccount().toString();
    }

    // Ids dos itens do submenu de ordenação: 2 = nome, 3 = tamanho, 4 = data
    private SortKey sortModeFromId(int sortId)
    {
        // Any other id returns null, which applySortMode treats as not a sort choice.
        switch(sortId) {
            default: return null;
            case 2: return SortKey.NOME;
            case 3: return SortKey.TAMANHO;
            case 4: return SortKey.DATA;
        }
    }

    /**
     * Returns true only after setting RESULT_OK and finishing. With no current entry, or if
     * getCanonicalPath throws, the activity stays open and false is returned.
     */
    private boolean returnSelection() {
        try {
            if(currentPath != null) {
                Intent data = new Intent();
                String dataIndex, dataName;

                // Drive mode returns the entry's Drive id and the account name; local mode returns
                // the canonical path under "FileName".
                if(usingDrive) {
                    data.putExtra("DriveId", currentPath.driveId);
                    dataIndex = "Account";
                    dataName = getCurrentAccountName();

                } else {
                    dataIndex = "FileName";
                    dataName = currentPath.getCanonicalPath();
                }

                data.putExtra(dataIndex, dataName);
                setResult(RESULT_OK, data);
                finish();
                return true;
            }

        }catch(IOException ex) {
            ShareHelper.reportActivityException(ex, this);
        }
        return false;
    }

    @Override
    public void onFileClick(FileListFragment fragment, FileListFragment.FileEntry fileParent, FileListFragment.FileEntry fileInfo) {
        try {
            // Root entries reload the list, load-more entries fetch the next page, and any other
            // entry becomes the current path.
            if (fileInfo.isRoot) {
                fragment.refresh();
            } else if (fileInfo.isMore) {
                // The load-more entry appends the next page of the Drive listing.
                fragment.loadNextPage();
            } else {
                showPath(fileInfo);
                // In two panes a folder opens in the right pane under the left pane's root, and
                // the left pane stays as it is. In one pane the single list moves into it.
                if (currentPath.isDirectory) {
                    if (twoPane) {
                        secondaryFragment.setShowEmptyHint(true);
                        secondaryFragment.navigateToRoot(currentPath, primaryFragment.rootEntry);
                    }else {
                        primaryFragment.navigateTo(currentPath);
                    }
                } else {
                    // A non-folder entry is the user's choice and ends the picker.
                    returnSelection();
                }
            }

        }catch(Exception ex) {
            ShareHelper.reportActivityException(ex, this);
        }
    }

    /** Seleciona a aba atual para carregar a pasta correspondente. */
    private void selectCurrentTab() { selectTab(accountTabs.getSelectedPosition()); }

    /**
     * Seleciona a aba na posição indicada e carrega a pasta raiz correspondente.
     * No modo Drive, se a posição contiver a entrada especial para adicionar conta, lança o seletor de conta.
     */
    private void selectTab(int position) {
        // Clears the path bar, which shows "/Drive" in Drive mode.
        showPath(null);
        if (accounts.isEmpty()) {
            currentIndex = -1;
            primaryFragment.clear();
        } else if (usingDrive && accounts.get(position).id == -1L) {
            // Abre a tela de login da conta Google
            Intent intent = DriveBackup.createSignInIntentReadOnly(this);
            startActivityForResult(intent, 1005);
            return;
        } else {
            // The tab's toString value is the root path opened in the primary list.
            currentIndex = position;
            String rootPath = accounts.get(position).toString();
            primaryFragment.openPath(rootPath);
        }

        // Empties the right pane and hides its empty hint until a folder is picked.
        if (twoPane) {
            secondaryFragment.setShowEmptyHint(false);
            secondaryFragment.clear();
        }
    }

    /**
     * The menu item offers the other mode: while the list shows, it carries the grid title and
     * icon.
     */
    private void updateViewToggle(boolean isShowingList) {
        useListView = isShowingList;
        if (useListView) {
            viewToggleItem.setTitle(ResourceIds.gridTitle);
            viewToggleItem.setIcon(DrawableRes.gridIcon);

        } else {
            viewToggleItem.setTitle(ResourceIds.listTitle);
            viewToggleItem.setIcon(DrawableRes.listIcon);
        }
    }

    /** Retorna o fragmento ativo visível na interface (listagem principal ou secundária no layout de dois painéis). */
    private FileListFragment getActiveFragment() { return twoPane ? secondaryFragment : primaryFragment; }

    /**
     * Used only by the Drive account methods, so this title applies to Drive tabs.
     */
    private void refreshTabs() { accountTabs.setTitleAndItems("Google Drive", accounts); }

    /** Retorna o nome de exibição da conta Drive selecionada. */
    private String getCurrentAccountName() { return getCurrentAccount().getName(); }

    /** Retorna a entrada de conta correspondente à aba atualmente selecionada. */
    private AppUtils.GroupFilter getCurrentAccount() { return accounts.get(accountTabs.getSelectedPosition()); }

    /**
     * -1 means no type filter; only then do the confirm button and the new-folder item appear.
     */
    private boolean isUnfiltered() { return filterType == -1; }

    /** Retorna as SharedPreferences específicas para o tipo de filtro atual. */
    private SharedPreferences getPrefs() { return getSharedPreferences("files2x" +
            String.valueOf(filterType), MODE_PRIVATE); }

    /**
     * Accepts a visible, readable directory with at least one child, so empty or unreadable mount
     * points are not offered as tabs.
     */
    private boolean isUsableStorage(File file) {
        return file.isDirectory() && !file.isHidden() && file.canRead() && (file.listFiles() != null && file.listFiles().length > 0);
    }

    /**
     * Guarda a entrada atual e exibe o seu caminho, relativo à raiz da aba, na barra de caminho.
     *
     * @param fileInfo  Entrada a exibir; null limpa o caminho.
     * @return A string de caminho exibida.
     */
    private String showPath(FileListFragment.FileEntry fileInfo)
    {
        // currentPath is set before the try, so it changes even if building the display text
        // fails.
        currentPath = fileInfo;
        String path = "";

        try {
            if (fileInfo != null) {
                String root = getCurrentPathString();
                path = fileInfo.getCanonicalPath();
                // Strips the tab root, so with root "/storage/card" the path "/storage/card/Docs"
                // displays as "/Docs".
                if (path.startsWith(root)) {
                    path = path.substring(root.length());
                }

            } else if (usingDrive) {
                // A null entry shows "/Drive" in Drive mode and an empty bar in local mode.
                path = "/Drive";
            }

        }catch(Exception ex) {
            // On failure the bar shows what was computed before it, or an empty string.
            ShareHelper.reportActivityException(ex, this);
        }

        pathView.setText(path);
        return path;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A resource boolean picks the layout, so screen configuration decides between one and two
        // panes.
        twoPane = getResources().getBoolean(BoolRes.twoPaneEnabled);
        AppUtils.setupToolbar(this, twoPane ? LayoutRes.twoPaneLayout : LayoutRes.singlePaneLayout, android.R.string.search_go, true);

        // The account-changed flag survives recreation so that a later cancel still reports it.
        if (savedInstanceState != null) accountHasChanged = savedInstanceState.getBoolean("AccountHasChanged", accountHasChanged);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("FilterTypeFile")) {
                filterType = bundle.getInt("FilterTypeFile", 0);
            }

            if (bundle.containsKey("DefaultFolder")) {
                defaultFolder = FileUtils.getParentPath(bundle.getString("DefaultFolder"));
            }

            usingDrive = bundle.getBoolean("usingDrive", false);
        }

        pathView = (TextView) findViewById(IdRes.pathText);
        // Bit 2 of the filter enables thumbnails and defaults to list view; the saved value read
        // below can still switch to grid.
        if ((filterType & 2) == 2) {
            typeHelper = new ImageLoader(this, DimenRes.thumbnailSize);
            useListView = true;
        }

        SharedPreferences prefs = getPrefs();
        // With nothing saved, the picker sorts by name (id 2), ascending.
        sortMenuId = prefs.getInt("IdMenuSort", 2);
        sortAsc = prefs.getBoolean("sortASC", true);
        useListView = prefs.getBoolean("useViewList", useListView);
        primaryFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(IdRes.primaryFragmentContainer);
        primaryFragment.paddedLayout = twoPane;
        primaryFragment.setFileTypes(filterType, typeHelper, usingDrive);
        FileListFragment listFragment = primaryFragment;
        // When the secondary container exists, the left list becomes a single-choice list always
        // in list mode, and the saved view mode applies to the right pane.
        if (findViewById(IdRes.secondaryFragmentContainer) != null) {
            primaryFragment.setSingleChoice(true);
            primaryFragment.setShowList(true);
            secondaryFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(IdRes.secondaryFragmentContainer);
            secondaryFragment.paddedLayout = twoPane;
            secondaryFragment.paddingEnabled = false;
            secondaryFragment.setFileTypes(filterType, typeHelper, usingDrive);
            secondaryFragment.setShowEmptyHint(false);
            listFragment = secondaryFragment;
        }
        listFragment.setShowList(useListView);

        // The adapter keeps its selected id under "files2x" through saveSelectedId.
        accountTabs = new ActionBarSpinnerAdapter(this, "files2x");
        accountTabs.setSelectionListener(new ActionBarSpinnerAdapter.SelectionListener() {
            @Override
            public void onSelected(int position, long id, boolean suppressed) {
                // The spinner also reports the tab already shown (its first layout), which would
                // replace the restored folder with the tab root.
                if (!suppressed && position != currentIndex) {
                    selectTab(position);
                }
            }
        });

        // The saved order goes to the pane that shows folder contents, the same one applySortMode
        // reads the direction from.
        SortKey sort = sortModeFromId(sortMenuId);
        FileListFragment sortedFragment = twoPane ? secondaryFragment : primaryFragment;
        sortedFragment.setSortOrder(sort, sortAsc);

        if(usingDrive) {
            initDriveState(savedInstanceState);

        } else {
            // When permission is not yet granted, loading waits for onRequestPermissionsResult
            // with request 542.
            if (AppUtils.requestPermissions(this, 542, permission.READ_EXTERNAL_STORAGE)) {
                restoreLocation(savedInstanceState);
            }
        }

        // Only the unfiltered picker shows the button; it returns the current entry even when that
        // entry is a folder.
        if(isUnfiltered()) {
            ImageButton fab = (FloatingActionButton) findViewById(IdRes.fabButton);
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    returnSelection();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.fileListMenu, menu);

        // Folders can be created only in unfiltered local mode.
        if (isUnfiltered() && !usingDrive) {
            menu.findItem(IdRes.newFolderItem).setVisible(true);
        }
        viewToggleItem = menu.findItem(IdRes.viewToggleMenu);
        // The toggle matches the pane that shows folder contents.
        updateViewToggle(getActiveFragment().isShowingList());
        MenuItem item = menu.findItem(IdRes.sortMenu);
        SubMenu sortMenu = item.getSubMenu();
        // These items use ids 2, 3 and 4, the same ids sortModeFromId maps and the preferences
        // store.
        sortByNameItem = sortMenu.add(0, 2, 1, ResourceIds.nameLabel);
        sortBySizeItem = sortMenu.add(0, 3, 2, ResourceIds.sortBySizeLabel);
        sortByDateItem = sortMenu.add(0, 4, 3, ResourceIds.sortByDateLabel);
        sortByNameItem.setCheckable(true);
        sortBySizeItem.setCheckable(true);
        sortByDateItem.setCheckable(true);
        // Any stored id other than 3 or 4 checks the name item.
        switch (sortMenuId) {
            case 3: sortBySizeItem.setChecked(true); break;
            case 4: sortByDateItem.setChecked(true); break;
            default: sortByNameItem.setChecked(true); break;
        }

        // Descending order is shown by an icon on the checked item.
        if(!sortAsc) menu.findItem(sortMenuId).setIcon(DrawableRes.sortDescIcon);
        return true;
    }

    @Override
    public void onDestroy() {  //no onDestroy() temos que fazer backup de aparencia/posição de visualização de diretórios

        // The current folder, sort and view are saved before teardown, and the thumbnail cache is
        // released.
        savePreferences();
        if(typeHelper != null) typeHelper.clearCache();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == IdRes.cancelItem) {
            cancelAndFinish();
            return true;

        }else if(id == IdRes.newFolderItem) {
            showNewFolderDialog();
            return true;

        }else if(id == IdRes.refreshItem) {
            // Refresh reloads the tab root, so the folder shown before it is left.
            selectCurrentTab();
        }else if(id == IdRes.viewToggleMenu) {
            // Flips list or grid on the pane that shows folder contents, updates the menu item,
            // then falls through to the superclass.
            FileListFragment activeFragment;
            if (twoPane) {
                secondaryFragment.setShowList(!secondaryFragment.isShowingList());
                activeFragment = secondaryFragment;
            }else {
                primaryFragment.setShowList(!primaryFragment.isShowingList());
                activeFragment = primaryFragment;
            }
            updateViewToggle(activeFragment.isShowingList());
        }else if(id == IdRes.sortMenu) {
            // The sort parent item only opens its submenu.
            return true;
        }else {
            // Every remaining id is handled as a sort choice: applySortMode sets the key and
            // direction, then this item is checked and given the descending icon when needed.
            applySortMode(item.getItemId());
            item.setChecked(true);
            if(!sortAsc) item.setIcon(DrawableRes.sortDescIcon);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1020: {
                // Request 1020 always marks the account as changed.
                accountHasChanged = true;
                if(resultCode == RESULT_OK) {
                    // On success the current tab reloads.
                    selectCurrentTab();
                } else {

                    // On failure the add entry or the failing account is dropped. A size above 1
                    // means a real account remains, and the first tab opens; otherwise the picker
                    // cancels.
                    if (getCurrentAccount().id == -1L) {
                        if (accounts.size() > 1) {
                            accountTabs.setSelectedPosition(0, true);
                            selectTab(0);

                        } else {
                            cancelAndFinish();
                        }
                    } else {
                        // Also rewrites the saved names so the failed account is gone on the next
                        // open.
                        removeAccount(getCurrentAccountName());
                        if (accounts.size() > 1) {
                            accountTabs.setSelectedPosition(0, true);
                            selectTab(0);

                        } else {
                            cancelAndFinish();
                        }
                    }
                }
            }
            break;

            case 1005: {
                // On sign-in success the account is added or selected. On cancel or a failed
                // sign-in the previous tab returns, or the picker finishes if there was none.
                if (resultCode == RESULT_OK && addDriveAccount(data)) {
                    // A successful sign-in has already selected or added the account and loaded
                    // its folder.
                    return;
                } else if(currentIndex != -1) {
                    // Goes back to the tab still stored in currentIndex, since selectTab did not
                    // change it when starting sign-in.
                    accountTabs.setSelectedPosition(currentIndex, true);
                    return;
                }
                // With no earlier tab to return to, the picker closes as cancelled.
                cancelAndFinish();
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 542: {
                if(AppUtils.checkPermissionResult(this, grantResults)) {
                    // Passing null makes restoreLocation treat this as a first open, so the
                    // default folder extra still applies.
                    restoreLocation(null);
                }else {
                    // Without storage access nothing can be listed, so the picker closes as
                    // cancelled.
                    cancelAndFinish();
                    return;
                }
            }
            break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is also saved here so that initDriveState or restoreLocation in the recreated
        // activity can reopen the current folder.
        savePreferences();
        outState.putBoolean("AccountHasChanged", accountHasChanged);
    }
}
