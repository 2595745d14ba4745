/*
 * Drives FileListActivity in Drive mode against a StandInServer whose root is seeded with one
 * folder and 120 one-byte files. Setup points the app at the server through the prefServerRootUrl
 * preference. Each test launches the picker, answers the sign-in activity it starts, and inspects
 * the fragment's ListView. One test signs in, sees a first page of 101 rows, taps the load-more
 * row to reach 121 rows and picks a file. The other returns a sign-in result with no account and
 * checks that the picker cancels without saving one.
 */
package com.service.common.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.LocalSignInActivity;
import com.google.standin.StandInServer;
import com.service.common.FileListActivity;
import com.service.common.FileListFragment;
import com.service.common.IdRes;
import com.service.common.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Drive mode: sign in, list the Drive by pages of 100, load more, pick a file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class DrivePickerTest {
    /**
     * Each test gets a fresh directory, which is the server's storage and is deleted afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // 0 is passed as the port; the URL actually in use is read back later with getRootUrl().
        server = StandInServer.start(folder.getRoot(), 0);
        File drive = new File(folder.getRoot(), "drive");
        new File(drive, "Reports").mkdirs();
        // Three-digit zero padding makes the names sort as sheet000 to sheet119, so the listing
        // order is predictable.
        for (int i = 0; i < 120; i++)
            Files.write(new File(drive, String.format("sheet%03d.xlsx", i)).toPath(), new byte[] {1});
        // commit() stores the URL synchronously, so it is in place before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefServerRootUrl", server.getRootUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInListByPagesAndPick() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, FileListActivity.class).putExtra("FilterTypeFile", 64).putExtra("usingDrive", true);
        FileListActivity picker = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        // Lets pending main-looper work run, so the picker has started the sign-in activity before
        // it is read below.
        TestSupport.settle();
        // the only tab is "add account": it starts the sign-in
        Intent signIn = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The sign-in activity is actually run, so its result intent carries the account that the
        // picker then stores.
        Activity screen = Robolectric.buildActivity(LocalSignInActivity.class, signIn).setup().get();
        shadowOf(picker).receiveResult(signIn, Activity.RESULT_OK, shadowOf(screen).getResultIntent());

        FileListFragment list = (FileListFragment) picker.getSupportFragmentManager().findFragmentById(IdRes.primaryFragmentContainer);
        ListView view = list.getView().findViewById(android.R.id.list);
        // first page: the folder, 99 files and "..." (load more)
        TestSupport.waitFor(() -> view.getAdapter().getCount() - view.getFooterViewsCount() == 101);
        // The sign-in result selects the new account's tab twice, so the first page is asked for
        // twice: let the second answer land before paging on.
        for (int i = 0; i < 10; i++) TestSupport.settle();
        assertEquals(101, view.getAdapter().getCount() - view.getFooterViewsCount());
        // Index 100 is the last row of the first page, which is the load-more entry.
        FileListFragment.FileEntry last = (FileListFragment.FileEntry) view.getAdapter().getItem(100);
        assertTrue(last.isMore);
        // The folder is listed ahead of the files.
        assertEquals("Reports", ((FileListFragment.FileEntry) view.getAdapter().getItem(0)).name);

        // Loading the next page leaves 1 folder plus all 120 files, 121 rows, with no load-more
        // row because nothing remains.
        view.performItemClick(null, 100, 0);
        TestSupport.waitFor(() -> view.getAdapter().getCount() - view.getFooterViewsCount() == 121);

        // With the folder at 0 and sheet000 at 1, position 5 holds sheet004.
        view.performItemClick(null, 5, 0);
        assertTrue(picker.isFinishing());
        // The picked file's id comes back in the DriveId extra; with this server the id equals the
        // file name.
        assertEquals("sheet004.xlsx", shadowOf(picker).getResultIntent().getStringExtra("DriveId"));
        assertEquals("owner@example.com", shadowOf(picker).getResultIntent().getStringExtra("Account"));
    }

    @Test
    public void failedSignInAddsNoAccountAndFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, FileListActivity.class).putExtra("FilterTypeFile", 64).putExtra("usingDrive", true);
        FileListActivity picker = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        TestSupport.settle();
        Intent signIn = shadowOf(picker).getNextStartedActivityForResult().intent;
        // the sign-in screen answers OK but without an account: the sign-in failed
        shadowOf(picker).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        TestSupport.settle();

        // handled like a cancel: with no previous tab the picker finishes, and no account is kept
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // The picker keeps its accounts in these preferences; an AccountsNumber of 0 and no
        // AccountName1 mean nothing was saved.
        android.content.SharedPreferences prefs = context.getSharedPreferences("files2x64", Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("AccountsNumber", 0));
        assertEquals(null, prefs.getString("AccountName1", null));
    }
}
