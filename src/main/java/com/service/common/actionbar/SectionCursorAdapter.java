/*
 * Cursor adapter that also implements SectionIndexer for fast scrolling. Section lookups are
 * delegated to a ReversibleAlphabetIndexer built over the given section column and an alphabet
 * string from resources. The indexer must follow cursor swaps, so swapCursor hands it the new
 * cursor before the parent swaps.
 */
package com.service.common.actionbar;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import com.service.common.ResourceIds;
import com.service.common.ReversibleAlphabetIndexer;

import java.util.List;

public class SectionCursorAdapter extends CursorAdapterBase implements SectionIndexer {
    private ReversibleAlphabetIndexer sectionIndexer;

    public SectionCursorAdapter(Context context, int layout, Cursor cursor, List<String> from, List<Integer> to, int flags, String sectionColumn) {
        this(context, layout, cursor, CursorAdapterBase.toStringArray(from), CursorAdapterBase.toIntArray(to), flags, sectionColumn);
    }

    public SectionCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, String sectionColumn) {
        super(context, layout, cursor, from, to, flags);
        this.sectionIndexer = new ReversibleAlphabetIndexer(cursor, sectionColumn, context.getString(ResourceIds.alphabet));
    }

    @Override
    public int getPositionForSection(int section) {
        return this.sectionIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions at or past the current count map to section 0 without reaching the indexer;
        // for example, with a count of 10, position 10 gives 0.
        return this.getCount() <= position ? 0 : this.sectionIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return this.sectionIndexer.getSections();
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        this.sectionIndexer.setCursor(cursor);
        return super.swapCursor(cursor);
    }
}
