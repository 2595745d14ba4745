/*
 * Shows one speaker in a three-tab pager: contact details, the speaker's public talks, and their
 * assignments. A nested controller receives the activity's menu, floating button, context menu,
 * list click, activity-result and permission callbacks and turns them into editor launches,
 * database writes and fragment refreshes. The activity must create the controller after its layout
 * is set, restore state from the saved bundle or the intent extras, call initTalkList and then
 * select tab 0. Any change to data ends in finishWithResult, which writes the speaker id, name and
 * favorite flag as the activity result. Sort choices for both lists persist in the "speaker"
 * shared preferences.
 */
package com.service.meetingschedule;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.CursorListFragment;
import com.service.common.DateUtil.DateValue;
import com.service.common.BaseActivity.OnIdSelectedListener;
import com.service.common.file.FileUtils;
import com.service.common.actionbar.ActionBarSpinnerAdapter;
import com.service.common.actionbar.DatabaseAdapter.SortOrder;
import com.service.common.actionbar.TabFragmentAdapter;
import com.service.common.security.DataResetActivity;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.MyToolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a single controller and forwards each lifecycle and UI callback to it. The only logic of
 * its own is the static speaker-photo helpers.
 */
public class SpeakerDetailActivity extends DataResetActivity implements CursorListFragment.ItemCallbacks {

	/**
	 * Tab adapter that also owns the speaker state, the menu items, the floating button and both
	 * sort settings. Tab ids 0, 1 and 2 are registered by addTabs and drive every getCurrentTabId
	 * switch below.
	 */
	public static class SpeakerDetailController extends TabFragmentAdapter {

		// request codes
		private static final int			GET_NEW_SPEAKER				= 3500;
		/**
		 * GET_NEW_TALK serves both the talk editor and the talk detail screen, so a result from
		 * either refreshes the talk list. GET_SPEAKERS is used for the assignment editor.
		 */
		private static final int			GET_NEW_TALK				= 3510;
		private static final int			GET_SPEAKER_TALK			= 3515;
		private static final int			GET_SPEAKERS				= 3530;

		// permission request codes
		private static final int			SHARE_TYPE_EXPORT_DATA		= 8460;
		/**
		 * When a permission is granted, handlePermissionResult uses these codes to repeat the
		 * matching share, export or send action.
		 */
		private static final int			SHARE_TYPE_SHARE_DATA		= 8461;
		private static final int			SHARE_TYPE_SEND_DATA		= 8462;

		// context menu items
		private static final int			MENU_VIEW_TALK				= 10;
		/**
		 * prepareContextMenu adds items with these ids and handleContextItem acts on them. Both
		 * read the shared itemExtras bundle.
		 */
		private static final int			MENU_EDIT_TALK				= 11;
		private static final int			MENU_REMOVE_TALK			= 14;
		private static final int			MENU_EDIT_ASSIGNMENT		= 21;

		// talk sort items
		private static final int			SORT_NUMBER					= 5;
		/**
		 * These values are used as submenu item ids, so handleOptionsItem matches them directly
		 * alongside the R.id cases.
		 */
		private static final int			SORT_TITLE					= 6;
		private static final int			SORT_SUBJECT				= 7;
		private static final int			SORT_LAST_DATE				= 8;

		// assignment sort items
		private static final int			SORT_ASSIGNMENT_NUMBER		= 51;
		/**
		 * Kept apart from the talk sort ids so that both submenus can go through the same
		 * handleOptionsItem switch.
		 */
		private static final int			SORT_ASSIGNMENT_TITLE		= 52;
		private static final int			SORT_ASSIGNMENT_DATE		= 53;

		private SpeakerDetailFragment		infoFragment;
		private PublicTalkListFragment		talksFragment;
		private PublicTalkListFragment		assignmentsFragment;
		/**
		 * Only set by the constructor and restoreState, and passed unchanged to the export path.
		 */
		private int							lastMenuId;
		private boolean						isFavorite;

		private String						fullName;
		/**
		 * ORDER BY text built from the saved sort choice. It is handed to each list fragment when
		 * that fragment is created.
		 */
		public String						talkSortOrder;
		public String						assignmentSortOrder;

		private long						speakerId;
		private ActionBar					titleActionBar;

		private MyToolbar					toolbar;

		private MenuItem					addItem;
		private MenuItem					deleteItem;
		private MenuItem					shareItem;
		private MenuItem					exportItem;
		private MenuItem					sendItem;
		private FloatingActionButton		fab;
		private MenuItem					favoriteItem;

		/**
		 * Set to true by the toolbar click listener before it delegates to handleOptionsItem.
		 */
		public boolean						fromToolbar;
		private MenuItem					sortMenu;
		private MenuItem					sortNumberItem;
		private MenuItem					sortTitleItem;
		private MenuItem					sortSubjectItem;
		private MenuItem					sortAssignmentMenu;
		private MenuItem					sortAssignmentMenuItem;
		private MenuItem					assignmentSortNumberItem;
		private MenuItem					assignmentSortTitleItem;
		private MenuItem					assignmentSortDateItem;

		/**
		 * The talk list starts ascending and the assignment list starts descending. Stored
		 * preferences override both values in setupSortPreferences.
		 */
		private Boolean						sortAscending;
		private Boolean						assignmentSortAsc;
		private int							sortMenuId;
		private int							sortAssignmentId;
		private List<GroupFilter>			groupList;
		private GroupFilter					groupFilter;
		private Bundle						itemExtras;
		
		private ActionBarSpinnerAdapter		listAdapter;
		/**
		 * Starts as RESULT_CANCELED and becomes RESULT_OK in finishWithResult. It is saved under
		 * "ResultOk" so that a recreated activity rewrites the same result.
		 */
		private int							resultCode;
		//selected assignment
		public long							selectedId;

		/**
		 * Sticky flag. Once any returned intent carries "ActionBarRefresh", putActivityResult
		 * forwards it in every later result.
		 */
		private boolean						actionBarRefresh;
		private OnIdSelectedListener		resultListener;

		/**
		 * The constructor resets every field and then calls setState and setupSortPreferences.
		 * setupSortPreferences looks up the floating button in the activity's layout, so the
		 * content view must already exist.
		 */
		public SpeakerDetailController(AppCompatActivity activity, ViewPager pager, Bundle extras) {
			super(activity, pager);
			infoFragment = null;
			talksFragment = null;
			assignmentsFragment = null;
			lastMenuId = -1;
			isFavorite = false;
			titleActionBar = null;
			toolbar = null;
			addItem = null;
			deleteItem = null;
			shareItem = null;
			exportItem = null;
			sendItem = null;
			fromToolbar = false;
			sortMenu = null;
			sortAssignmentMenuItem = null;
			sortAscending = Boolean.TRUE;
			assignmentSortAsc = Boolean.FALSE;
			sortMenuId = SORT_NUMBER;
			sortAssignmentId = SORT_ASSIGNMENT_DATE;
			groupList = null;
			groupFilter = null;
			resultCode = Activity.RESULT_CANCELED;

			setState(extras);
			setupSortPreferences();
		}

		/**
		 * Checks the returned extras for "ActionBarRefresh" before the switch, so the result is
		 * rewritten even when the child was cancelled. Returns true for the four known request
		 * codes whatever the result code, and false otherwise.
		 */
		protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			Bundle extras = null;

			if (data != null) {
				extras = data.getExtras();
				if (extras != null && extras.getBoolean("ActionBarRefresh", false)) {
					actionBarRefresh = true;

					putActivityResult();
				}
			}

			switch (requestCode) {
			// When the speaker was saved, the returned extras carry the new id, name and favorite
			// flag, and restoreState reloads them. With no extras the host is asked to handle back
			// instead.
			case GET_NEW_SPEAKER:
				if (resultCode == Activity.RESULT_OK) {
					if (extras != null) {
						restoreState(extras);
						refreshTalks(extras);
					} else {
						super.tryHandleBackInHost();
					}

					finishWithResult();
				}
				return true;

			case GET_NEW_TALK:
				if (resultCode == Activity.RESULT_OK) {
					refreshTalksFragment();

					finishWithResult();
				}
				return true;

			case GET_SPEAKERS:
				if (resultCode == Activity.RESULT_OK) {
					refreshAssignments();

					finishWithResult();
				}
				return true;

			case GET_SPEAKER_TALK:
				if (resultCode == Activity.RESULT_OK) {
					// If addSelectedTalks finds nothing new to add, nothing is refreshed and the
					// result stays as it was.
					if (addSelectedTalks(data)) {
						// savedState already holds the updated "ListTalks", written by
						// addSelectedTalks, so the info tab sees the new list.
						refreshTalks(savedState);

						finishWithResult();
					}
				}
				return true;

			default:
				break;
			}

			return false;
		}

		/**
		 * Every path returns true, so the activity treats each context item as handled.
		 */
		public boolean handleContextItem(MenuItem item) {
			switch (item.getItemId()) {
			case MENU_EDIT_ASSIGNMENT:
				openSpeakerEdit();

				return true;

			case MENU_REMOVE_TALK:
				confirmRemoveTalks();

				return true;

			case MENU_EDIT_TALK:
			case MENU_VIEW_TALK:
				// On the assignments tab, itemExtras holds an assignment bundle. It is replaced by
				// the talk bundle loaded from its "idTalk", so viewing and editing both work on
				// the talk itself.
				if (getCurrentTabId() == 2) {
					itemExtras = MeetingScheduleUtil.loadTalkBundle(itemExtras.getLong("idTalk"), activity);
				}

				if (item.getItemId() == MENU_VIEW_TALK) {
					openTalkDetails();

					return true;
				}

				MeetingScheduleUtil.openPublicTalkEditor(activity, itemExtras, GET_NEW_TALK);

				return true;

			default:
				break;
			}

			return true;
		}

		// Handle item selection
		public boolean handleOptionsItem(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.com_menu_add:
				showAddTalk();
				return true;

			case R.id.com_menu_delete:
				confirmDeleteSpeaker();

				return true;

			// share
			case com.service.meetingschedule.R.id.com_menu_share:
				performMenuAction(FileUtils.ShareType.Share);
				return true;

			// export
			case com.service.meetingschedule.R.id.com_menu_export:
				performMenuAction(FileUtils.ShareType.Export);
				return true;

			// send
			case com.service.meetingschedule.R.id.com_menu_send:
				performMenuAction(FileUtils.ShareType.Send);
				return true;

			case com.service.meetingschedule.R.id.menu_favorite:
				if (toggleFavorite()) {
					finishWithResult();
				}

				return true;

			// sort items
			case SORT_NUMBER:
			case SORT_TITLE:
			case SORT_SUBJECT:
			case SORT_LAST_DATE:
				applyTalkSort(item);
				return true;

			case SORT_ASSIGNMENT_NUMBER:
			case SORT_ASSIGNMENT_TITLE:
			case SORT_ASSIGNMENT_DATE:
				applyAssignmentSort(item);
				return true;

			default:
				break;
			}

			return false;
		}

		/**
		 * Does nothing unless AppUtils.checkPermissionResult reports the grant results as granted.
		 */
		protected void handlePermissionResult(int requestCode, String[] permissions,
				int[] grantResults) {
			if (AppUtils.checkPermissionResult(activity, grantResults)) {
				switch (requestCode) {
				case SHARE_TYPE_EXPORT_DATA:
					performMenuAction(FileUtils.ShareType.Export);
					break;

				case SHARE_TYPE_SHARE_DATA:
					performMenuAction(FileUtils.ShareType.Share);
					break;

				case SHARE_TYPE_SEND_DATA:
					performMenuAction(FileUtils.ShareType.Send);
					break;

				default:
					break;
				}
			}
		}

		/**
		 * Fills itemExtras for the pressed row, and handleContextItem reads it later, so the two
		 * must run in that order. Tab 1 lets PublicTalkListActivity build the items. Tab 2 titles
		 * the menu with the assignment date and adds three items, and only when the bundle loads.
		 */
		public void prepareContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			switch (getCurrentTabId()) {
			case 1:
				itemExtras = PublicTalkListActivity.populateContextMenu(activity, menu, v, menuInfo, false);
				break;

			case 2:
				itemExtras = MeetingScheduleUtil.loadGroupBundleFromMenu(menuInfo, activity);

				if (itemExtras != null) {
					String date = new DateValue(itemExtras).getFormattedDate(activity);

					menu.setHeaderTitle(date);

					// The lower-cased section names are formatted into the shared edit_note and
					// view_attachments templates to form the item labels.
					String title = activity.getString(R.string.speakers).toLowerCase();

					menu.add(Menu.NONE, MENU_EDIT_ASSIGNMENT, Menu.NONE, activity.getString(R.string.edit_note, title));
					title = activity.getString(R.string.publictalk).toLowerCase();

					menu.add(Menu.NONE, MENU_VIEW_TALK, Menu.NONE, activity.getString(R.string.view_attachments, title));

					menu.add(Menu.NONE, MENU_EDIT_TALK, Menu.NONE,
							activity.getString(R.string.edit_note, title));
				}

				break;
			default:
				break;
			}
		}

		/**
		 * Reads the row's "_id" column and loads the full bundle from it. Tab 1 opens the talk
		 * details and tab 2 opens the assignment editor. Clicks on other tabs are ignored.
		 */
		public void onCursorClicked(Cursor cursor, boolean armPicture) {
			switch (getCurrentTabId()) {
			case 1:
				itemExtras = MeetingScheduleUtil.loadTalkBundle(cursor.getLong(cursor.getColumnIndex("_id")), activity);
				openTalkDetails();
				break;

			case 2:
				itemExtras = MeetingScheduleUtil.loadGroupBundle(cursor.getLong(cursor.getColumnIndex("_id")), activity);
				openSpeakerEdit();
				break;

			default:
				break;
			}
		}

		/**
		 * initTalkList checks the toolbar stored here to pick the adapter constructor, so this
		 * call has to come before initTalkList for the spinner to attach to this toolbar.
		 */
		public void attachToolbar(MyToolbar toolbar, OnIdSelectedListener listener) {
			this.toolbar = toolbar;

			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					fromToolbar = true;

					return handleOptionsItem(item);
				}
			});

			resultListener = listener;
		}

		public void setActionBar(ActionBar actionBar) {
			titleActionBar = actionBar;
		}

		@Override
		public void selectTab(int position) {
			super.selectTab(position);

			setTabChangeListener(new TabFragmentAdapter.OnTabChangeListener() {

				@Override
				public void onTabChanged(int position, int tabId, boolean selected,
						boolean rotate) {
					// change menu visibility
					updateMenuVisibility(tabId);
					if (listAdapter != null) {
						listAdapter.setSpinnerVisible(tabId == 2);
					}
				}
			});
		}

		/**
		 * Builds the spinner entries: ids 1 and 2 for the two lists, and a disabled id-0 entry
		 * labelled with the speaker name, which restoreState keeps current. The spinner sits at
		 * slot getCount() - 1, the last tab when addTabs has added three. It starts hidden, and
		 * selectedId comes from the adapter's stored id.
		 */
		protected void initTalkList() {
			groupFilter = new GroupFilter(0L,
					activity.getString(R.string.choose_publictalk), fullName);
			groupFilter.setDisabled(true);

			groupList = new ArrayList<GroupFilter>();
			groupList.add(new GroupFilter(1L, activity.getString(R.string.listpublictalks)));
			groupList.add(new GroupFilter(2L, activity.getString(R.string.listspeakers)));
			groupList.add(groupFilter);

			if (toolbar != null) {
				listAdapter = new ActionBarSpinnerAdapter((AppCompatActivity) activity, toolbar, this, 1L,
						"speaker");
			} else {
				listAdapter = new ActionBarSpinnerAdapter((AppCompatActivity) activity, this, 1L, "speaker");
			}
			
			// The listener must be set before the first item list, which reports a selection.
			listAdapter.setSelectionListener(new ActionBarSpinnerAdapter.SelectionListener() {
				@Override
				public void onSelected(int position, long itemId, boolean restore) {
					if (!restore) {
						selectAssignment(itemId);
					}
				}
			});
			listAdapter.setTitleAndItemsAtSlot(activity.getString(R.string.title_activity_viewpublictalks), groupList,
					getCount() - 1);
			listAdapter.setSpinnerVisible(false);

			selectedId = listAdapter.loadId(2);
		}

		/**
		 * The "_id", "FullName" and "Favorite" extras are attached only when the result is
		 * RESULT_OK. Favorite is sent as 1 or 0, which matches the "== 1" test in restoreState.
		 */
		private void putActivityResult() {
			Intent data = new Intent();

			if (actionBarRefresh) {
				data.putExtra("ActionBarRefresh", actionBarRefresh);
			}

			if (resultCode == Activity.RESULT_OK) {
				data.putExtra("_id", speakerId);
				data.putExtra("FullName", fullName);
				data.putExtra("Favorite", AppUtils.booleanToInt(isFavorite));
			}

			activity.setResult(resultCode, data);
		}

		/**
		 * Opens a writable helper, removes the speaker record by speakerId and closes the helper
		 * in finally, even when the delete throws.
		 */
		private boolean deleteSpeakerFromDb() {
			MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, false);

			try {
				database.withDefaultLimit();

				return database.deleteStudent(speakerId);
			} finally {
				database.closeHelper();
			}
		}

		/**
		 * The dialog is titled with the speaker's name. After a successful delete, the result is
		 * set to OK before the back press so that the caller learns of the change.
		 */
		private void confirmDeleteSpeaker() {
			AppUtils.showOkDialog(activity, fullName, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (deleteSpeakerFromDb()) {
						finishWithResult();

						handleBackPress();
					}
				}
			});
		}

		/**
		 * Works on the talk chosen through the context menu. It removes that talk from the speaker
		 * and refreshes the list only when the removal reports success.
		 */
		private void confirmRemoveTalks() {
			if (itemExtras != null) {
				String title = PublicTalkListActivity.buildItemTitle(activity, itemExtras);

				AppUtils.showCancelDialog(activity, title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (PublicTalkListActivity.removeFromGroup(activity, itemExtras)) {
							refreshTalksFragment();

							finishWithResult();
						}
					}
				});
			}
		}

		/**
		 * Both add paths let the info fragment save under GET_NEW_SPEAKER, and the returned extras
		 * then reload the speaker state. If the pager has not yet created tab 0, nothing happens.
		 */
		private void showAddTalk() {
			if (infoFragment != null) {
				infoFragment.saveCongregation(GET_NEW_SPEAKER);
			}
		}

		private void showAddTalkDialog() {
			if (infoFragment != null) {
				infoFragment.saveSpeaker(GET_NEW_SPEAKER);
			}
		}

		private void openSpeakerEdit() {
			if (itemExtras != null) {
				MeetingScheduleUtil.openSpeakerAssignmentEditor(activity, itemExtras, GET_SPEAKERS);
			}
		}

		private void openTalkDetails() {
			if (itemExtras != null) {
				// Reads "_id", "Number" and "Title" from the talk bundle. The GET_NEW_TALK result
				// refreshes the talk list.
				MeetingScheduleUtil.openPublicTalkDetail(activity, itemExtras.getLong("_id"), itemExtras.getInt("Number"), itemExtras.getString("Title"), GET_NEW_TALK);
			}
		}

		private void startEditSpeaker() {
			MeetingScheduleUtil.openSpeakerAssignmentForStudent(activity, speakerId, fullName, GET_SPEAKERS);
		}

		/**
		 * Opens the talk list for multiple selection. Its GET_SPEAKER_TALK result carries the
		 * "ListIds" that addSelectedTalks reads.
		 */
		private void startTalkPicker() {
			Intent intent = new Intent(activity, PublicTalkListActivity.class);

			intent.putExtra("ForMultiSelection", true);

			activity.startActivityForResult(intent, GET_SPEAKER_TALK);
		}

		private void updateFavoriteIcon() {
			if (favoriteItem != null) {
				favoriteItem.setIcon(isFavorite ? R.drawable.ic_star_white : R.drawable.ic_star_outline_white);
			}
		}

		/**
		 * In add mode (the list tabs), add, delete and favorite are hidden and the floating button
		 * shows a plus. On the info tab they are visible and the button shows a pencil. The caller
		 * runs this only after bindMenuItems has set the items.
		 */
		private void setAddModeIcons(boolean addModel) {
			int edit_icon, original_icon;

			addItem.setVisible(!addModel);
			deleteItem.setVisible(!addModel);
			favoriteItem.setVisible(!addModel);

			edit_icon = R.drawable.com_ic_pencil_white_24dp;
			original_icon = R.drawable.com_ic_plus_white_24dp;

			fab.setIcon(addModel ? original_icon : edit_icon);
		}

		/**
		 * Skipped until bindMenuItems has run, which it detects by addItem being null. Tab 0 shows
		 * send and hides export. Tabs 1 and 2 show export, hide send and show only their own sort
		 * menu. Export visibility is finally set from showExport, so any other tab id also hides
		 * export.
		 */
		private void updateMenuVisibility(int tabId) {
			if (addItem != null) {
				boolean isSummary = tabId == 0;
				boolean showExport = false;

				switch (tabId) {
				case 0:
					setAddModeIcons(false);
					sortMenu.setVisible(false);
					sortAssignmentMenuItem.setVisible(false);
					isSummary = true;
					break;

				case 1:
					setAddModeIcons(true);
					showExport = true;
					sortMenu.setVisible(true);
					sortAssignmentMenuItem.setVisible(false);
					break;

				case 2:
					setAddModeIcons(true);
					showExport = true;
					sortMenu.setVisible(false);
					sortAssignmentMenuItem.setVisible(true);
					break;

				default:
					isSummary = true;
					break;
				}

				exportItem.setVisible(!isSummary);
				sendItem.setVisible(isSummary);
				exportItem.setVisible(showExport);
			}
		}

		/**
		 * Writes the flag that toggleFavorite has already flipped, stored as 1 or 0.
		 */
		private boolean toggleSpeakerFavoriteInDb() {
			MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, false);

			try {
				database.withDefaultLimit();

				return database.setSpeakerFavorite(speakerId, AppUtils.booleanToInt(isFavorite));
			} finally {
				database.closeHelper();
			}
		}

		/**
		 * Flips the flag and the star icon before the database write. A false return tells the
		 * caller to skip finishWithResult.
		 */
		public boolean toggleFavorite() {
			isFavorite = !isFavorite;

			updateFavoriteIcon();

			if (toggleSpeakerFavoriteInDb()) {
				int msg = isFavorite ? R.string.speakers_add_favorite : R.string.speakers_remove_favorite;

				ShareHelper.showShortToast(activity, msg);

				return true;
			}

			return false;
		}

		/**
		 * Reads the keys written by saveState, which are also the keys the launching intent uses.
		 * In onCreate this runs before initTalkList, so groupFilter is still null there, and
		 * initTalkList picks up fullName itself. The title, subtitle and spinner label are updated
		 * only where they exist.
		 */
		protected void restoreState(Bundle extras) {
			speakerId = extras.getLong("_id");
			fullName = extras.getString("FullName");
			isFavorite = extras.getInt("Favorite") == 1;
			updateFavoriteIcon();
			lastMenuId = extras.getInt("lastIdMenu");
			actionBarRefresh = extras.getBoolean("ActionBarRefresh", false);

			resultCode = extras.getInt("ResultOk", Activity.RESULT_CANCELED);

			if (resultCode == Activity.RESULT_OK) {
				putActivityResult();
			}

			if (groupFilter != null) {
				groupFilter.setName(fullName);
				listAdapter.notifyDataSetChanged();
			}

			if (titleActionBar != null) {
				titleActionBar.setTitle(fullName);
			}

			if (toolbar != null) {
				toolbar.setSubtitle(fullName);
			}
		}

		/**
		 * Builds an order on "publictalks" and always ends with Number. For example, id 52 gives
		 * Title then Number, 53 gives the assignment date then Number, and 51 or any other id
		 * gives Number alone.
		 */
		static protected String buildTalkQuery(int menuId, boolean ascending) {
			SortOrder order = new SortOrder("publictalks", ascending);

			switch (menuId) {
			case SORT_ASSIGNMENT_TITLE:
				order.addTerm("Title");
				break;

			case SORT_ASSIGNMENT_DATE:
				order.addDateTerm("publictalks_assignments", "");
				break;

			default:
				break;
			}

			order.addTermWith(null, "Number");

			return order.toString();
		}

		/**
		 * Returns the column for the assignment fragment's sort. The date sort (53) and any other
		 * id give null.
		 */
		static private String sortColumnFor(int menuId) {
			switch (menuId) {
			case SORT_ASSIGNMENT_NUMBER:
				return "Number";

			case SORT_ASSIGNMENT_TITLE:
				return "Title";
			}

			return null;
		}

		/**
		 * Each stored value falls back to the current field default. Both order strings are built
		 * from the result. The floating button then acts per tab: tab 0 saves the speaker, tab 1
		 * opens the talk picker and tab 2 opens a new assignment for this speaker.
		 */
		private void setupSortPreferences() {
			SharedPreferences prefs = activity.getSharedPreferences("speaker", Context.MODE_PRIVATE);

			sortMenuId = prefs.getInt("IdMenuSort", sortMenuId);
			sortAssignmentId = prefs.getInt("IdMenuSortAssignment",
					sortAssignmentId);
			sortAscending = prefs.getBoolean("sortASC", sortAscending);
			assignmentSortAsc = prefs.getBoolean("sortASCAssignment",
					assignmentSortAsc);

			talkSortOrder = PublicTalkListActivity.buildSortQuery(sortMenuId, sortAscending);
			assignmentSortOrder = buildTalkQuery(sortAssignmentId, assignmentSortAsc);

			fab = (FloatingActionButton) activity.findViewById(R.id.fab);

			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (getCurrentTabId()) {
					case 0:
						showAddTalkDialog();

						break;

					case 1:
						startTalkPicker();
						break;

					case 2:
						startEditSpeaker();
						break;

					default:
						break;
					}
				}
			});
		}

		/**
		 * Writes the keys that restoreState reads back.
		 */
		protected void saveState(Bundle outState) {
			outState.putInt("ResultOk", resultCode);
			outState.putBoolean("ActionBarRefresh", actionBarRefresh);
			outState.putInt("lastIdMenu", lastMenuId);
			outState.putLong("_id", speakerId);
			outState.putString("FullName", fullName);
			outState.putInt("Favorite", AppUtils.booleanToInt(isFavorite));
		}

		@Override
		public Fragment createFragment(int position) {
			switch (position) {
			case 0:
				infoFragment = new SpeakerDetailFragment();
				infoFragment.setArguments(savedState);

				return infoFragment;

			case 1:
				talksFragment = new PublicTalkListFragment();
				talksFragment.setSortParams(talkSortOrder, sortMenuId, PublicTalkListActivity.sortColumnName(sortMenuId), speakerId);

				return talksFragment;

			case 2:
				assignmentsFragment = new PublicTalkListFragment();
				assignmentsFragment.setAssignmentParams(assignmentSortOrder, sortAssignmentId, sortColumnFor(sortAssignmentId), selectedId, speakerId);

				return assignmentsFragment;

			default:
				break;
			}

			return new Fragment();
		}

		@Override
		public void onFragmentInstantiated(Fragment fragment, int position) {
			switch (position) {
			case 0:
				infoFragment = (SpeakerDetailFragment) fragment;
				break;

			case 1:
				talksFragment = (PublicTalkListFragment) fragment;
				break;

			case 2:
				assignmentsFragment = (PublicTalkListFragment) fragment;
				break;

			default:
				break;
			}
		}

		public void performMenuAction(final FileUtils.ShareType share) {
			runExportAction(share, lastMenuId);
		}

		/**
		 * Tab 0 passes the action to the info fragment with menuId. The list tabs run their query
		 * with fileName. Any other tab does nothing.
		 */
		public void runActionOnFragment(FileUtils.ShareType share, int menuId, String fileName) {
			PublicTalkListFragment fragment;

			switch (getCurrentTabId()) {
			case 1:
				fragment = talksFragment;
				break;

			case 2:
				fragment = assignmentsFragment;
				break;

			case 0:
				infoFragment.shareDetails(share, menuId, fileName);
				return;

			default:
				return;
			}

			fragment.runQuery(share, fileName, null);
		}

		/**
		 * The speaker's full name is used as the file name.
		 */
		private void runExportAction(FileUtils.ShareType share, final int menuId) {
			runActionOnFragment(share, menuId, fullName);
		}

		// OPTIONS MENU
		public boolean bindMenuItems(Menu menu) {
			addItem = menu.findItem(R.id.com_menu_add);
			deleteItem = menu.findItem(R.id.com_menu_delete);
			shareItem = menu.findItem(R.id.com_menu_share);
			exportItem = menu.findItem(R.id.com_menu_export);
			sendItem = menu.findItem(R.id.com_menu_send);
			favoriteItem = menu.findItem(R.id.menu_favorite);

			updateFavoriteIcon();

			sortMenu = menu.findItem(R.id.menu_sort);
			sortAssignmentMenuItem = menu.findItem(R.id.menu_sort_assignment);
			SubMenu subMenu = sortMenu.getSubMenu();

			sortNumberItem = subMenu.add(0, SORT_NUMBER, 1, R.string.contact_title);
			sortTitleItem = subMenu.add(0, SORT_TITLE, 2, R.string.hall_number);
			sortSubjectItem = subMenu.add(0, SORT_SUBJECT, 3, R.string.publictalk_hall);
			sortAssignmentMenu = subMenu.add(0, SORT_LAST_DATE, 4, R.string.publictalk_lastdate);

			subMenu = sortAssignmentMenuItem.getSubMenu();
			assignmentSortNumberItem = subMenu.add(0, SORT_ASSIGNMENT_NUMBER, 1, R.string.contact_title);
			assignmentSortTitleItem = subMenu.add(0, SORT_ASSIGNMENT_TITLE, 2, R.string.hall_number);
			assignmentSortDateItem = subMenu.add(0, SORT_ASSIGNMENT_DATE, 4, R.string.busySingle);

			sortNumberItem.setCheckable(true);
			sortTitleItem.setCheckable(true);
			sortSubjectItem.setCheckable(true);
			sortAssignmentMenu.setCheckable(true);

			assignmentSortNumberItem.setCheckable(true);
			assignmentSortTitleItem.setCheckable(true);
			assignmentSortDateItem.setCheckable(true);

			MenuItem item = sortMenu.getSubMenu().findItem(sortMenuId);

			if (item == null) {
				item = sortNumberItem;
			}

			selectTalkSort(item);

			item = sortAssignmentMenuItem.getSubMenu().findItem(sortAssignmentId);

			if (item == null) {
				item = assignmentSortDateItem;
			}

			selectAssignmentSort(item);

			refreshMenuState();

			addItem.setTitle(activity.getResources().getString(R.string.add_item, activity.getString(R.string.title_activity_viewpublictalks)));
			deleteItem.setTitle(activity.getResources().getString(R.string.delete_item, activity.getString(R.string.title_activity_viewpublictalks)));

			return true;
		}

		private void applyTalkSort(MenuItem item) {
			// Tapping the item that is already checked and has no icon (ascending) switches it to
			// descending. Any other tap sorts ascending. For example, Title ascending tapped
			// becomes descending with a chevron, and tapped again returns to ascending.
			// selectTalkSort runs last because the icon it sets depends on the new sortAscending.
			sortAscending = !(item.getIcon() == null && item.isChecked());

			sortMenuId = item.getItemId();
			String sortQuery = PublicTalkListActivity.buildSortQuery(sortMenuId, sortAscending);

			updateTalkSort(sortQuery);

			SharedPreferences sharedPref = activity.getSharedPreferences("speaker", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();

			editor.putInt("IdMenuSort", sortMenuId);
			editor.putBoolean("sortASC", sortAscending);
			editor.apply();

			selectTalkSort(item);
		}

		public void updateTalkSort(String sortQuery) {
			if (talksFragment != null) {
				talksFragment.setQuery(sortQuery, sortMenuId, PublicTalkListActivity.sortColumnName(sortMenuId));
			}
		}

		/**
		 * Clears the check and icon on all four items, then checks the chosen one. The chevron
		 * marks a descending sort, and applyTalkSort reads that icon on the next tap.
		 */
		private void selectTalkSort(MenuItem item) {
			sortNumberItem.setChecked(false);
			sortTitleItem.setChecked(false);
			sortSubjectItem.setChecked(false);
			sortAssignmentMenu.setChecked(false);
			item.setChecked(true);
			sortNumberItem.setIcon(null);
			sortTitleItem.setIcon(null);
			sortSubjectItem.setIcon(null);
			sortAssignmentMenu.setIcon(null);

			if (!sortAscending) {
				item.setIcon(R.drawable.com_ic_chevron_up);
			}

		}

		/**
		 * Follows the same toggle rule as applyTalkSort. The group id comes from the spinner, so
		 * initTalkList must have run.
		 */
		private void applyAssignmentSort(MenuItem item) {
			assignmentSortAsc = !(item.getIcon() == null && item.isChecked());

			sortAssignmentId = item.getItemId();
			String sortQuery = buildTalkQuery(sortAssignmentId, assignmentSortAsc);

			updateAssignmentSort(sortQuery, listAdapter.getSelectedId());

			SharedPreferences sharedPref = activity.getSharedPreferences("speaker", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();

			editor.putInt("IdMenuSortAssignment", sortAssignmentId);
			editor.putBoolean("sortASCAssignment", assignmentSortAsc);
			editor.apply();

			selectAssignmentSort(item);
		}

		private void selectAssignmentSort(MenuItem item) {
			assignmentSortNumberItem.setChecked(false);
			assignmentSortTitleItem.setChecked(false);
			assignmentSortDateItem.setChecked(false);
			item.setChecked(true);
			assignmentSortNumberItem.setIcon(null);
			assignmentSortTitleItem.setIcon(null);
			assignmentSortDateItem.setIcon(null);

			if (!assignmentSortAsc) {
				item.setIcon(R.drawable.com_ic_chevron_up);
			}
		}

		public void updateAssignmentSort(String sortQuery, long groupId) {
			if (assignmentsFragment != null) {
				assignmentsFragment.setQueryWithGroup(sortQuery, sortAssignmentId, sortColumnFor(sortAssignmentId), groupId);
			}
		}

		/**
		 * Called by the spinner listener to switch the assignment list to the chosen entry.
		 */
		public void selectAssignment(long itemId) {
			if (assignmentsFragment != null) {
				assignmentsFragment.setGroupId(itemId);
			}
		}

		/**
		 * Passes the same bundle to each of the three fragments that currently exist.
		 */
		public void armRefreshAll(Bundle bundle) {
			if (infoFragment != null) {
				infoFragment.setItemIdFromBundle(bundle);
			}

			if (talksFragment != null) {
				talksFragment.restoreStudent(bundle);
			}

			if (assignmentsFragment != null) {
				assignmentsFragment.restoreStudent(bundle);
			}
		}

		public void refreshTalksFragment() {
			if (talksFragment != null) {
				talksFragment.refresh();
			}
		}

		/**
		 * Refreshes the assignment list and then the talk list.
		 */
		public void refreshAssignments() {
			if (assignmentsFragment != null) {
				assignmentsFragment.refresh();
			}

			refreshTalksFragment();
		}

		public void refreshTalks(Bundle extras) {
			if (infoFragment != null) {
				infoFragment.setItemIdFromBundle(extras);
			}

			refreshTalksFragment();
		}

		/**
		 * Takes the picked ids from "ListIds" and the speaker's current talk list, then queries
		 * talk rows with both and appends each row's Number. For example, a current list "3, 7"
		 * plus rows 12 and 15 gives builder ", 12, 15" and the list "3, 7, 12, 15". An empty list
		 * gives "12, 15". Returns false when the query returns no rows or the update fails. The
		 * cursor and the helper are closed in finally.
		 */
		private boolean addSelectedTalks(Intent data) {
			MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, false);
			Cursor cursor = null;
			//all selected items
			String selected, talks, list;

			try {
				database.withDefaultLimit();

				Bundle extras = data.getExtras();

				selected = extras.getString("ListIds");
				talks = database.getListTalks(speakerId);

				cursor = database.getTalksExcluding(selected, talks);

				if (cursor != null && cursor.moveToFirst()) {
					StringBuilder builder = new StringBuilder();
					int column = cursor.getColumnIndex("Number");

					do {
						builder.append(", ");
						builder.append(cursor.getInt(column));
					} while (cursor.moveToNext());

					if (StringUtils.isEmpty(talks)) {
						// drop the leading separator
						list = builder.toString().substring(2);
					} else {
						list = talks.concat(builder.toString());
					}

					ContentValues values = new ContentValues();

					values.put("ListTalks", list);

					if (database.updateSpeaker(speakerId, values)) {
						// Keeps savedState in step with the database so that
						// refreshTalks(savedState) shows the new list.
						savedState.putString("ListTalks", list);

						return true;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				database.closeHelper();
			}

			return false;
		}

		protected void refreshMenuState() {
			updateMenuVisibility(getCurrentTabId());
		}

		/**
		 * Does not finish the activity. It notifies the listener, marks the result OK and writes
		 * the result extras.
		 */
		protected void finishWithResult() {
			if (resultListener != null) {
				resultListener.onIdSelected(speakerId);
			}

			resultCode = Activity.RESULT_OK;

			putActivityResult();
		}

		/**
		 * The tab ids given here are the values getCurrentTabId returns and every tab switch
		 * tests.
		 */
		public void addTabs() {
			addTab(R.string.contact, 0);
			addTab(R.string.publictalks, 1);
			addTab(R.string.assignments, 2);
		}

		/**
		 * Also clears the spinner adapter created in initTalkList.
		 */
		@Override
		public void clearTabs() {
			super.clearTabs();
			
			if (listAdapter != null) {
				listAdapter.clear();
			}
		}
	}

	private SpeakerDetailController				controller;

	/**
	 * Opens its own helper for the lookup and closes it in finally.
	 */
	static public Bitmap fetchSpeakerPhoto(long id, Context context) {
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);

		try {
			db.withDefaultLimit();

			return loadSpeakerPhoto(id, db, context);
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * Returns null without the READ_CONTACTS permission. Otherwise it builds a circular bitmap
	 * from the speaker's thumbnail URI.
	 */
	static public Bitmap loadSpeakerPhoto(long id, MeetingScheduleDatabase db, Context context) {
		if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			return ButtonContact.circularBitmapFromString(context, db.getThumbnailUri(id));
		}

		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		controller.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.setupToolbar(this, R.layout.com_activity_toolbar_viewpager_fab, R.string.title_activity_viewpublictalks, true);

		Bundle extras = getIntent().getExtras();
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		ViewPager mPager = (ViewPager) findViewById(R.id.container);

		controller = new SpeakerDetailController(this, mPager, extras);

		controller.addTabs();
		controller.setActionBar(actionBar);

		if (savedInstanceState != null) {
			controller.restoreState(savedInstanceState);
		} else {
			controller.restoreState(extras);
		}

		controller.initTalkList();

		controller.selectTab(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.speaker_detail, menu);
		// Binds the controller to the freshly inflated items. It also applies the restored sort
		// checks and the menu visibility for the current tab.
		controller.bindMenuItems(menu);

		return true;
	}

	@Override
	public void onDestroy() {
		controller.clearTabs();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean toolbar = true;

		if (itemId == android.R.id.home) {
			finish();

			return true;
		}

		if (!controller.handleOptionsItem(item))

			toolbar = super.onOptionsItemSelected(item);

		return toolbar;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (controller.handleContextItem(item)) {
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		controller.handlePermissionResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		controller.prepareContextMenu(menu, v, menuInfo);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		controller.saveState(outState);
	}

	@Override
	public void onCursorItemClick(Cursor cursor, View view, int pos, boolean armPicture) {
		controller.onCursorClicked(cursor, armPicture);
	}
}
