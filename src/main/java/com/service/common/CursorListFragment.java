/*
 * Base list fragment that shows rows from a cursor produced by the loader with id 0. A subclass
 * supplies a SimpleCursorAdapter through bindAdapter, then starts loading with initLoader or
 * startLoader. onLoadFinished swaps the cursor into the adapter, refreshes the footer count label,
 * and selects (and optionally clicks) an item registered earlier with setPendingItem. Clicks and
 * context menus go to the attached activity, which onAttach requires to implement ItemCallbacks.
 * Header views shift list positions relative to cursor rows, so headerViewCount converts between
 * the two.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import app.share.ShareHelper;

/**
 * This base class asynchronously populates a list based on a cursor loader.
 */
public abstract class CursorListFragment extends androidx.fragment.app.ListFragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {	
	/**
	 * Bundle keys written by saveState and read back by onCreate; SORT_KEY is also read from the
	 * loader arguments by startLoader and initLoader.
	 */
	private static String TAB_KEY = "keyTab";
	protected static String SORT_KEY = "Sort";
	protected static String INDEX_KEY = "indexKey";
	protected static String SEARCH_KEY = "Search";
	protected static String GROUP_ID_KEY = "idGroup";
	protected static String MULTI_SELECT_KEY  = "ForMultiSelection";

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.listFragment, container, false);
    }
	
    /**
     * Contract the host activity must implement; dispatchItemClick always passes true for
     * fromLeft.
     */
    public interface ItemCallbacks {
    	void onCursorItemClick(Cursor item, View view, int position, boolean fromLeft);
		void onCreateItemContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo);
    }
    
    /**
     * When the activity implements this and ignoreMenuCallbacks is false, buildContextMenu and
     * onItemClickWithPosition are called instead of the two base methods.
     */
    public interface ContextMenuCallbacks extends ItemCallbacks {
    	void buildContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo);
		void onItemClickWithPosition(Cursor cursor, View view, int position, boolean collapse);
    }
    
    // Scroll listener for the list view
    public static abstract class ScrollCallbacks 
    	implements AbsListView.OnScrollListener, ViewTreeObserver.OnScrollChangedListener {    			
    }
    
    
    /**
     * Cursor wrapper that counts the rows with id=0, if the first row has id=0.
     */
    public static class HeaderCountingCursor implements Cursor {
		/**
		 * Every Cursor method below forwards to this cursor unchanged; only the header count is
		 * added.
		 */
		private Cursor delegate;
		private int headerRows;

		/**
		 * Counts every row whose _id is 0, but only if the first row's _id is 0. For example, ids
		 * [0,0,5,0] give 3 and ids [5,0] give 0. The delegate is left after its last row, or on
		 * its first row when that row's id is nonzero, so readers must reposition it first.
		 */
		public HeaderCountingCursor(Cursor delegate) {
			this.delegate = delegate;
			this.headerRows = 0;
			int idIndex;
			
			
			if (delegate != null) {
				delegate.getCount();
				
				if (delegate.moveToFirst()) {		
					idIndex = delegate.getColumnIndex("_id");
					long idValue = delegate.getLong(idIndex);
					if (idValue == 0) {
						headerRows = 1;
						// There may be multiple 0s
						while (delegate.moveToNext()) {
							if (delegate.getLong(idIndex) == 0) {
								++headerRows;
							}
						}
					} 
				}
			}
		}

		public int getHeaderRows() {
			return headerRows;
		}
		
		/**
		 * Closing is skipped when the delegate is null or already closed.
		 */
		@Override
		public void close() {
			if (delegate != null && !delegate.isClosed()) {
				delegate.close();
			}
		}

		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
			delegate.copyStringToBuffer(columnIndex, buffer);
		}

		@Override
		@Deprecated
		public void deactivate() {
			delegate.deactivate();
		}

		@Override
		public byte[] getBlob(int columnIndex) {
			return delegate.getBlob(columnIndex);
		}

		@Override
		public int getColumnCount() {
			return delegate.getColumnCount();
		}

		@Override
		public int getColumnIndex(String columnName) {
			return delegate.getColumnIndex(columnName);
		}

		@Override
		public int getColumnIndexOrThrow(String columnName)
				throws IllegalArgumentException {
			return delegate.getColumnIndexOrThrow(columnName);
		}

		@Override
		public String getColumnName(int columnIndex) {
			return delegate.getColumnName(columnIndex);
		}

		@Override
		public String[] getColumnNames() {
			return delegate.getColumnNames();
		}

		@Override
		public int getCount() {
			// This count includes the header rows; updateCountLabel subtracts getHeaderRows
			// itself.
			return delegate.getCount();
		}

		@Override
		public double getDouble(int columnIndex) {
			return delegate.getDouble(columnIndex);
		}

		@Override
		public Bundle getExtras() {
			return delegate.getExtras();
		}

		@Override
		public float getFloat(int columnIndex) {
			return delegate.getFloat(columnIndex);
		}

		@Override
		public int getInt(int columnIndex) {
			return delegate.getInt(columnIndex);
		}

		@Override
		public long getLong(int columnIndex) {
			return delegate.getLong(columnIndex);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.KITKAT)
		public Uri getNotificationUri() {
			return delegate.getNotificationUri();
		}

		@Override
		public int getPosition() {
			return delegate.getPosition();
		}

		@Override
		public short getShort(int columnIndex) {
			return delegate.getShort(columnIndex);
		}

		@Override
		public String getString(int columnIndex) {
			return delegate.getString(columnIndex);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public int getType(int column) {
			return delegate.getType(column);
		}

		@Override
		public boolean getWantsAllOnMoveCalls() {
			return delegate.getWantsAllOnMoveCalls();
		}

		@Override
		public boolean isAfterLast() {
			return delegate.isAfterLast();
		}

		@Override
		public boolean isBeforeFirst() {
			return delegate.isBeforeFirst();
		}

		@Override
		public boolean isClosed() {
			return delegate.isClosed();
		}

		@Override
		public boolean isFirst() {
			return delegate.isFirst();
		}

		@Override
		public boolean isLast() {
			return delegate.isLast();
		}

		@Override
		public boolean isNull(int columnIndex) {
			return delegate.isNull(columnIndex);
		}

		@Override
		public boolean move(int offset) {
			return delegate.move(offset);
		}

		@Override
		public boolean moveToFirst() {
			return delegate.moveToFirst();
		}

		@Override
		public boolean moveToLast() {
			return delegate.moveToLast();
		}

		@Override
		public boolean moveToNext() {
			return delegate.moveToNext();
		}

		@Override
		public boolean moveToPosition(int position) {
			return delegate.moveToPosition(position);
		}

		@Override
		public boolean moveToPrevious() {
			return delegate.moveToPrevious();
		}

		@Override
		public void registerContentObserver(ContentObserver observer) {
			delegate.registerContentObserver(observer);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			delegate.registerDataSetObserver(observer);
		}

		@Override
		@Deprecated
		@SuppressWarnings("deprecation")
		public boolean requery() {
			return delegate.requery();
		}

		@Override
		public Bundle respond(Bundle extras) {
			return delegate.respond(extras);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void setExtras(Bundle extras) {
			delegate.setExtras(extras);			
		}

		@Override
		public void setNotificationUri(ContentResolver cr, Uri uri) {
			delegate.setNotificationUri(cr, uri);
		}

		@Override
		public void unregisterContentObserver(ContentObserver observer) {
			delegate.unregisterContentObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			delegate.unregisterDataSetObserver(observer);
		}
	}

    /**
     * No-op callbacks used until an activity is attached and again after onDetach resets them, so
     * callbacks is never null.
     */
    private static ItemCallbacks EMPTY_CALLBACKS = new ItemCallbacks() {
        @Override
        public void onCursorItemClick(Cursor item, View view, int position, boolean fromLeft) { }

        @Override
		public void onCreateItemContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
        }
    };

    /**
     * Number of headers added through addHeader. toCursorPosition subtracts it, and setAllChecked
     * starts its loop at this index.
     */
    private int headerViewCount = 0;
    private ScrollCallbacks scrollListener;
	/**
	 * List position (headers included) of the last clicked or activated row, or INVALID_POSITION.
	 * onSaveInstanceState saves it as "activated_position".
	 */
	private int activatedPosition = AdapterView.INVALID_POSITION;
	/**
	 * Holds the cursor row found for the pending item during onLoadFinished. It becomes a list
	 * position once headerViewCount is added, and it is reset at the end of each load.
	 */
	private int pendingPosition = AdapterView.INVALID_POSITION;
	private androidx.cursoradapter.widget.SimpleCursorAdapter cursorAdapter;
	/**
	 * Stays null until bindAdapter sets it to this; while it is null, startLoader does nothing.
	 */
	private androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	protected Context context;
    private Activity activity;
    /**
     * Stays null when showFooter is false, which turns updateCountLabel into a no-op apart from
     * zeroing itemCount.
     */
    private TextView countLabel;
    protected ListView listView; 
    /**
     * Read in onActivityCreated, so it must be set before then; it is also the default scrollTo
     * value for setPendingItem.
     */
    protected boolean singleChoice;
    protected boolean ignoreMenuCallbacks;
	protected String sortOrder = "";
	protected String indexValue = "";
	protected String searchQuery = "";
	protected long groupId = 0;
	protected boolean multiSelection = false;
	/**
	 * Recomputed by updateCountLabel. It is reset to 0 before the label check, so it stays 0
	 * whenever there is no count label.
	 */
	protected int itemCount;
    private View headerView;
    private View headerContainer;
	/**
	 * Must be set before onActivityCreated, which is where the count label is bound.
	 */
	protected boolean showFooter = true;
	
	public int getItemCount() {
		return itemCount;
	}

    /**
     * Guards initLoader so that it only calls the loader manager once per fragment instance.
     */
    private boolean loaderStarted = false;
    /**
     * The value 0 means no pending item, and only positive ids are searched for. moveToPendingItem
     * clears it after every search.
     */
    private long pendingItemId = 0;
    private boolean scrollToPending = false;
	protected boolean fastScroll = false;
	public int tabIndexValue;

	/**
	 * onCreate restores each of these keys only when it is present in the bundle, so missing keys
	 * keep their field defaults.
	 */
	public void saveState(Bundle out) {
    	out.putString(SORT_KEY, sortOrder);
    	out.putString(SEARCH_KEY, searchQuery);
    	out.putLong(GROUP_ID_KEY, groupId);
    	out.putString(INDEX_KEY, indexValue);
    	out.putBoolean(MULTI_SELECT_KEY, multiSelection);
    	out.putInt(TAB_KEY, this.tabIndexValue);
    	saveExtraState(out);
	}
	
	public abstract void saveExtraState(Bundle out);
	
	public abstract void restoreExtraState(Bundle in);
    
    
    /** For handling item clicks */
    protected ItemCallbacks callbacks = EMPTY_CALLBACKS;
    
    /**
     * Gets the empty-content view.
     * 
     * @return The view
     */
    final private View getEmptyView() {
		// Requires the fragment view to exist and to contain android.R.id.empty; setEmptyText
		// casts the result to TextView.
		return this.getView().findViewById(android.R.id.empty);
	}
    
    /**
     * Shows the label only when more than 3 real rows remain. For example, 5 cursor rows with 1
     * header row give itemCount 4 and a visible label, while 4 rows with 1 header row give 3 and
     * keep the label invisible.
     */
    private void updateCountLabel() {
    	int visible = View.INVISIBLE;
    	itemCount = 0;
    	
    	if (countLabel != null) {
    		if (cursorAdapter != null) {
	    		Cursor cursor = cursorAdapter.getCursor();
	    		if (cursor != null) {    			
	    			itemCount = cursorAdapter.getCount();
	    			// If our cursor was one of the special HeaderCounting kind, we
	    			// want to account for those extra non-selectable items.
	    			if (cursor instanceof HeaderCountingCursor) {
	    				itemCount -= ((HeaderCountingCursor)cursor).getHeaderRows();
	    			}
	    			
	    			if (itemCount > 3) {
	    				countLabel.setText(activity.getResources()
	    						.getString(ResourceIds.itemCountFormat, itemCount));
	    				visible = View.VISIBLE;
	    			}
	        	}
    		}
    		
    		countLabel.setVisibility(visible);
    	}
	}
    
    /** Set list item that is currently actively/latest selected. */
    private void activatePosition(int position) {
    	activatePositionChecked(position, true);
    }
    
    /** Set list item that is currently actively/latest selected. */
    private void activatePositionChecked(int position, boolean checked) {
        // Falls back to pendingPosition. If that is also invalid, nothing is checked or selected.
        if (position == ListView.INVALID_POSITION) {
            position = pendingPosition;
        }
        activatedPosition = position;

        /** Set the checked state on the listview and select the row */
        if (activatedPosition != ListView.INVALID_POSITION) {
	        listView.setItemChecked(activatedPosition, checked);
	
	        // setSelection also scrolls the list to the row.
	        listView.setSelection(activatedPosition);
        }
    }
    
    public void checkAll() {
    	setAllChecked(true);
    }
    
    public void uncheckAll() {
    	setAllChecked(false);
    }
    
    private void setAllChecked(boolean checked) {
    	// ListView.getCount includes headers and footers. For example, 12 entries with 1 header
    	// and 1 footer give last 10, so rows 1 through 10 are set.
    	int last = listView.getCount() - listView.getFooterViewsCount() - 1;
    	
    	for (int i = this.headerViewCount; i <= last; ++i) {
    		listView.setItemChecked(i, checked);    		
    	}
    	
    	// Touch the first item; the result is not used
    	listView.getItemAtPosition(0);
    }
    
    public boolean ensureHeader() {
    	return ensureHeaderLayout(LayoutRes.listHeader);
    }
    
    /**
     * The first call inflates the layout, registers it with addHeader and returns true. Later
     * calls only re-add the saved headerContainer when the list has no headers, return false, and
     * leave headerViewCount unchanged. A non-null headerText marks that inflation already
     * happened.
     */
    private boolean ensureHeaderLayout(int layoutRes) {
    	// Set up header for message
		if (headerText == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View header = inflater.inflate(layoutRes, null);
			
			// The layout must contain IdRes.headerText because it is dereferenced below;
			// IdRes.headerView may be missing.
			headerText = (TextView) header.findViewById(IdRes.headerText);
			headerView = header.findViewById(IdRes.headerView);
			
			addHeader(header);
			
			headerText.setVisibility(View.GONE);
			
			if (headerView != null) {
				headerView.setVisibility(View.GONE);
			}
			
			return true;
		} else {
			if(listView.getHeaderViewsCount() == 0)
				listView.addHeaderView(headerContainer, null, false);
		}
		
		return false;
    }


    /**
     * Headers are added as non-selectable. Each call increments the count and replaces
     * headerContainer with the newest header.
     */
    public void addHeader(View header) {
		listView.addHeaderView(header, null, false);
		++this.headerViewCount; 
        headerContainer = header; //save to be able to add it later
    }
    
    private TextView headerText = null;

	/**
	 * Requires a prior ensureHeader call, since headerText is null until then. The header view is
	 * shown only when itemCount is above 0.
	 */
	public void setHeaderMessage(boolean visible, String message) {	
		if (visible) {
			headerText.setText(message);
			headerText.setVisibility(View.VISIBLE);
			if (headerView != null)
				headerView.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
			
			getListView().setVisibility(View.VISIBLE);
		} else {
			headerText.setVisibility(View.GONE);
			if (headerView != null)
				headerView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Maps the view to its list position, then to the adapter cursor at that row, and copies that
	 * row into a Bundle through AppUtils.readBundle.
	 */
	public Bundle getItemArgumentsForView(View v) {
		int position = this.getListPositionForView(v);
		return getItemArguments(position);
	}
	
	private Bundle getItemArguments(int position) {
		Cursor cursor = this.getItemAt(position);
		return AppUtils.readBundle(cursor);
	}
	
	protected Bundle createStateBundle() {
		Bundle bundle = new Bundle();
		saveState(bundle);
		return bundle;
	}
	
	
	/**
	 * Unchecks the previously activated row before the reload so the old check does not linger.
	 */
	protected void restartLoader(boolean clearSelection, boolean strict, Bundle args) {
		if (clearSelection) {
			listView.setItemChecked(activatedPosition, false);
		}
		
		startLoader(strict, args);
	}
	
	/**
	 * Requires bindAdapter first and non-null args. It copies the sort order from args, destroys
	 * loader 0 if any loader is running, and restarts loader 0 with the new args.
	 */
	protected void startLoader(boolean strict, Bundle args) {
		if (this.loaderCallbacks != null) {
			String newSortOrder = args.getString(SORT_KEY);
			sortOrder = newSortOrder;	

			androidx.loader.app.LoaderManager loaderManager = getLoaderManager();			

			if(loaderManager.hasRunningLoaders())
				loaderManager.destroyLoader(0);

			loaderManager.restartLoader(0, args, loaderCallbacks);
		}
	}
	
	/**
	 * In single-choice lists the pending item is clicked after loading as well as selected.
	 */
	public void setPendingItem(long id) {
		this.setPendingItemState(id, this.singleChoice);
	}
	
	/** 
	 * Gets ready to select an item that is being loaded async, 
	 * triggering the item click if {@code scrollTo}
	 * */
	public void setPendingItemState(long id, boolean scrollTo) {
		pendingItemId = id;
		scrollToPending = scrollTo;
	}
	
	public SparseBooleanArray getCheckedPositions() {
		return listView.getCheckedItemPositions();
	}
	
	/**
	 * Any exception is shown in a dialog, and the count then reads 0.
	 */
	public int getCheckedCount() {
		int count = 0;
		try {
			count = AppUtils.getCheckedItemCount(listView);
		} catch (Exception e) {
			ShareHelper.showExceptionDialog(e, context);
		}
		return count;
	}
	
	public boolean isPositionChecked(int position) {
		return listView.isItemChecked(position);
	}
	
	public int getListPositionForView(View view) {
		return getListView().getPositionForView(view);
	}
		
	/**
	 * getItemAt leaves the adapter cursor on the clicked row before it is handed to the callback.
	 */
	protected void dispatchItemClick(View view, final int position) {
		if (callbacks instanceof ContextMenuCallbacks && !ignoreMenuCallbacks) {
			((ContextMenuCallbacks)callbacks).onItemClickWithPosition(
				getItemAt(position), view, position, true);
		} else {
			callbacks.onCursorItemClick(getItemAt(position), view, position, true);
		}
	}
	
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		// The position is recorded before dispatch so that restartLoader and onSaveInstanceState
		// see the clicked row.
		activatedPosition = position;
		dispatchItemClick(view, position);
	}
	
	//show context menu when long-clicking an item
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (callbacks instanceof ContextMenuCallbacks && !ignoreMenuCallbacks) {
			((ContextMenuCallbacks)callbacks).buildContextMenu(menu, v, menuInfo);
		} else {
			callbacks.onCreateItemContextMenu(menu, v, menuInfo);
		}
	}
	
	public void setItemChecked(int position, boolean value) {		
		if (listView != null) {
			listView.setItemChecked(position, value);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Attaching to an activity without ItemCallbacks throws at once, so callbacks is never a
        // mismatched type.
        if (!(activity instanceof ItemCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (ItemCallbacks) activity;		
	}
	
	public Cursor getItemAt(int position) {
		// CursorAdapter.getItem moves the cursor to the row and returns it. With 1 header, list
		// position 3 reads cursor row 2.
		return (Cursor)this.getListAdapter().getItem(toCursorPosition(position));
	}
	
	/** Cursor position with header adjustment */
	private int toCursorPosition(int position) {
		return position - headerViewCount;
	}

	/**
	 * Moves the cursor to the pending item. First checks the activated
	 * position, then does a linear search from the beginning.
	 * 
	 * @param cursor
	 * @returns true if match was found and cursor position set
	 */
	private boolean moveToPendingItem(Cursor cursor) {
		// Returns true with the cursor on the matching row so the caller can read getPosition. For
		// example, pending id 42 with ids [7,42,9] stops at row 1. With no match the cursor goes
		// to -1. The finally block clears pendingItemId on every path, the early return included,
		// so each setPendingItem triggers at most one search.
		boolean ok = false;
		
		if (pendingItemId > 0) {
			try {
				int index = cursor.getColumnIndex("_id");		
				
				// If the activated row already holds the pending id, the linear search is skipped.
				if (activatedPosition != ListView.INVALID_POSITION
						&& cursor.moveToPosition(toCursorPosition(activatedPosition))
						&& cursor.getLong(index) == pendingItemId) {
					
					return true;
				}
				
				if (cursor.moveToFirst()) {
					do {
						if (cursor.getLong(index) == pendingItemId) {
							ok = true;
							break;
						}
					} while (cursor.moveToNext());
					
					// Move back to just before the start
					if (!ok) {
						cursor.moveToPosition(-1);					
					}
				}
			} catch (Exception e) {
				ShareHelper.showExceptionDialog(e, context);
			} finally {
				pendingItemId = 0;						
			}
		}
		
		return ok;
	}
    
    @Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> cursorLoader, Cursor cursor) {
    	// Results from loaders other than id 0 are ignored.
    	if (cursorLoader.getId() == 0) {    		
	        if (cursor != null) {	
	        	if (moveToPendingItem(cursor)) {
	        		// This is still a cursor row; header views are added to it further down.
	        		this.pendingPosition = cursor.getPosition();
	        	}
	    		
	    		// swapCursor returns the old cursor without closing it, and the result is ignored
	    		// here.
	    		cursorAdapter.swapCursor(cursor);	        	
	        	
	        	// Must follow the swap because it reads the adapter's new cursor.
	        	updateCountLabel();
	        	
	        	onCursorLoaded(cursor);
	    		
	        	cursor.getCount();
	        	
	            // Select the pending item in the UI and, if requested, trigger a click on it.
	        	if (pendingPosition != ListView.INVALID_POSITION && listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
	            	// Converts the cursor row to a list position: cursor row 2 with 1 header
	            	// becomes list position 3. Multiple-choice lists skip this so their checks are
	            	// not disturbed.
	            	pendingPosition += headerViewCount;	            	
		            activatePosition(pendingPosition);
	            		            	
	            	if (scrollToPending) {
	            		// There is no row view here, so the click is dispatched with a null view.
	            		dispatchItemClick(null, this.activatedPosition);
	            	} 
	            }
	        	
	        	// Reset so the next load does not select the same row again.
	        	pendingPosition = ListView.INVALID_POSITION;	        	
	            
	        } else {
	            // A null result empties the list instead of keeping stale rows.
	            clearAdapter();
	        }
    	}
    }

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> cursorLoader) {
		clearAdapter();
	}

	/** Called once the list view is set up */
	protected void onListReady() {
		
	}

	protected void onCursorLoaded(Cursor cursor) {
		// Override if need to access cursor after refresh.
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No loader is built here; a subclass that loads data must override this to create loader
		// 0.
		return null;
	}

	protected void bindAdapter(final androidx.cursoradapter.widget.SimpleCursorAdapter cursorAdapter) {
		try {
			// Exceptions are shown in a dialog. Setting loaderCallbacks last means a failure
			// leaves loading disabled.
			this.cursorAdapter = cursorAdapter;
			this.setListAdapter(cursorAdapter);
			
			updateCountLabel();

			this.loaderCallbacks = this;
		} catch (Exception e) {
			ShareHelper.showExceptionDialog(e, context);
		}
	}
	
	protected void initLoader(Bundle args) {
		// Only the first call has any effect, and it requires bindAdapter first so that
		// loaderCallbacks is set. initLoader reuses an existing loader 0 instead of restarting it.
		if (!loaderStarted) {
			loaderStarted = true;
			sortOrder = args.getString(SORT_KEY);			
			getLoaderManager().initLoader(0, args, loaderCallbacks);
		}
	}

	protected void clearAdapter() {
		if (cursorAdapter != null) {
			cursorAdapter.swapCursor(null);			
		}
	}

	public int getHeaderCount() {
		return headerViewCount;
	}
  
	
    @Override
	public void onCreate(Bundle state) {
        super.onCreate(state);
		// Both fields hold the getActivity() result; activity is used later for resources and inflation.
		context = this.activity = getActivity(); 
		 
		// Restoring happens only from saved state, so restoreExtraState never runs on a first
		// creation.
		if (state != null) {	
			
			if (state.containsKey(SORT_KEY)) {
				sortOrder = state.getString(SORT_KEY);
			}
			
			if (state.containsKey(SEARCH_KEY)) {
				searchQuery = state.getString(SEARCH_KEY);
			}
			
			if (state.containsKey(INDEX_KEY)) {
				indexValue = state.getString(INDEX_KEY);
			}
			
			if (state.containsKey(GROUP_ID_KEY)) {
				groupId = state.getLong(GROUP_ID_KEY);
			}
			
			if (state.containsKey(MULTI_SELECT_KEY)) {
				multiSelection = state.getBoolean(MULTI_SELECT_KEY);
			}

			if (state.containsKey(TAB_KEY)) {
				tabIndexValue = state.getInt(TAB_KEY);
			}
			 
  
			this.restoreExtraState(state);
		}
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);  
        // The list view exists only after the fragment view is created, which is why setup starts
        // here rather than in onCreate.
        this.listView = getListView();

        // Fast scroll for indexed lists
        if ( fastScroll) {
        	this.listView.setFastScrollEnabled(true);
        }
        		
        if (this.singleChoice) {
			// Choice mode is set before the activated position is restored below; setItemChecked
			// has no effect while the choice mode is CHOICE_MODE_NONE.
			listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);						
			// Single-choice lists get horizontal padding from DimenRes.listPadding on the
			// fragment's root view.
			int landPadding = (int) this.getResources().getDimension(DimenRes.listPadding);
			this.getView().setPadding(landPadding, 0, landPadding, 0);
		}
        
        registerForContextMenu(this.listView);

        // Restore the activated position, if available
        if (savedInstanceState != null
                && savedInstanceState.containsKey("activated_position")) {
            int position = savedInstanceState.getInt("activated_position");
            activatePosition(position);
        }
        
        if (scrollListener != null) {
        	listView.setOnScrollListener(scrollListener);
        }
        
        // Add label for number of items
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The footer is always added, even when showFooter is false; only the count label binding
		// depends on it.
		View footer = inflater.inflate(LayoutRes.listFooter, null);
		
		if (showFooter) {
			countLabel = (TextView)footer.findViewById(IdRes.countLabel);
		}

		// The footer is not selectable, and setAllChecked excludes it through getFooterViewsCount.
		listView.addFooterView(footer, null, false);
		
		if (this.multiSelection ) {			
			listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		}
		
		onListReady();
		
		// Any checks restored in multi-select mode are cleared after onListReady, so the list
		// starts unchecked.
		if (multiSelection && getCheckedCount() > 0) {
			setAllChecked(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An invalid position is not saved, so onActivityCreated finds no key and skips restoring.
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt("activated_position", activatedPosition);
        }
        
        saveState(outState);
    }
	
	@Override
	public void onDestroy() {
        // Destroys loader 0 before the fragment is torn down, but only if a loader is still
        // running.
        refreshLoader();
        
        super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks instance to the dummy implementation.
		callbacks = EMPTY_CALLBACKS;
	}
	
    public void refreshLoader() {
        boolean force = false;
        // Without force, loader 0 is destroyed only when some loader is running.
        loadIfNeeded(force);
	}
    
    public void loadIfNeeded(boolean force) {
        androidx.loader.app.LoaderManager loaderManager = getLoaderManager();
        // Destroys loader 0 when force is true or any loader is running; it never starts a loader.
        if (force || loaderManager.hasRunningLoaders()) {
        	loaderManager.destroyLoader(0);
        }    	
    }
    
    public String getSelectionString() {
    	return AppUtils.getCheckedItemIds(listView);
    }
    
    public void setEmptyText(int stringRes) {
    	TextView emptyView = (TextView)getEmptyView();
    	emptyView.setText(stringRes);    			
    }

}
