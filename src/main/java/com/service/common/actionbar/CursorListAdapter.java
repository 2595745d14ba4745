/*
 * Binds a cursor to a list in which rows whose _id is 0 act as placeholder rows. Placeholder rows
 * get a separate layout, report view type 0 and are disabled unless enableAll is set. Every other
 * row uses the normal SimpleCursorAdapter layout with type 1. The adapter keeps its own cursor
 * reference and _id column index, refreshed in both the constructor and swapCursor, so getCount,
 * getItemViewType and isEnabled read the same cursor that the parent binds.
 */
package com.service.common.actionbar;

import android.content.Context;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

import app.share.ShareHelper;

public class CursorListAdapter extends CursorAdapterBase {
    private Cursor cursor;
    private boolean enableAll;
    /**
     * Index of the _id column, or -1 from getColumnIndex when the cursor has no such column. It is
     * left unchanged when a null cursor is set.
     */
    private int idColumn;
    private LayoutInflater inflater;
    private int layoutRes;
    private int viewType;

    public CursorListAdapter(Context context, int layout, int nullRowLayout, Cursor cursor, List<String> from, List<Integer> to) {
        this(context, layout, nullRowLayout, cursor, CursorAdapterBase.toStringArray(from), CursorAdapterBase.toIntArray(to));
    }

    public CursorListAdapter(Context context, int layout, int nullRowLayout, Cursor cursor, String[] from, int[] to) {
        this(context, layout, nullRowLayout, cursor, from, to, false);
    }

    public CursorListAdapter(Context context, int layout, int nullRowLayout, Cursor cursor, String[] from, int[] to, boolean enableAll) {
        super(context, layout, cursor, from, to, 0);
        this.viewType = 1;
        this.setCursor(cursor);
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = nullRowLayout;
        this.enableAll = enableAll;
    }

    /**
     * Only an id of exactly 0 marks a placeholder row; any other value, negative ones included, is
     * a regular row.
     */
    public static boolean isNullId(long id) {
        return id == 0 ? true : false;
    }

    private boolean isNullRow(Cursor cursor) {
        return CursorListAdapter.isNullId(cursor.getLong(this.idColumn));
    }

    /**
     * Expects the menu info of an AdapterView list item; the cast throws ClassCastException for
     * any other ContextMenuInfo type.
     */
    public static boolean isNullItem(ContextMenu.ContextMenuInfo menuInfo) {
        return CursorListAdapter.isNullId(AdapterView.AdapterContextMenuInfo.class.cast(menuInfo).id);
    }

    private void setCursor(Cursor cursor) {
        this.cursor = cursor;
        if(cursor != null) {
            this.idColumn = cursor.getColumnIndex("_id");
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return this.enableAll;
    }

    @Override
    public int getCount() {
        return this.cursor != null ? this.cursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a row whose _id is 0 gives type 0 and a row whose _id is 12 gives type 1. A
        // null cursor, or one that cannot move to the position, also gives 0. A cursor exception
        // is shown in a dialog and the row falls back to type 0.
        int type = 0;
        try {
            if(this.cursor != null && this.cursor.moveToPosition(position) && !this.isNullRow(this.cursor)) {
                type = this.viewType;
            }
        }
        catch(Exception exception) {
            ShareHelper.showExceptionDialog(exception, this.context);
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, 0 for placeholder rows and 1 for regular rows, so a recycled view is only
        // reused for a row of the same kind.
        return 2;
    }

    // rows whose id is 0 get their own layout
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent calls this with the cursor already moved to the row, so isNullRow reads that
        // row's _id.
        return this.isNullRow(cursor) ? this.inflater.inflate(this.layoutRes, parent, false) : super.newView(context, cursor, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        if(this.cursor == null) {
            return false;
        }

        try {
            if(this.enableAll) {
                return true;
            }

            // Without enableAll, only rows of type 1 are enabled, which leaves placeholder rows
            // unclickable.
            if(this.getItemViewType(position) != 0) {
                return true;
            }

            return false;
        }
        catch(Exception exception) {
            ShareHelper.showExceptionDialog(exception, this.context);
            return false;
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The local cursor and _id column are updated before the parent swaps, so counts and types
        // already follow the new cursor when the parent notifies observers.
        this.setCursor(cursor);
        return super.swapCursor(cursor);
    }
}
