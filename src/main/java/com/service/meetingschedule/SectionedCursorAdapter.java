/*
 * Presents a cursor as a list whose fast-scroll sections come from an integer column named at
 * construction. buildSections reads that column from every row into the sections array, both when
 * the adapter is created and each time swapCursor supplies a new cursor. Each row is its own
 * section, so section and position numbers map one to one.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import com.service.common.actionbar.CursorAdapterBase;

import java.util.ArrayList;
import java.util.List;

public class SectionedCursorAdapter extends CursorAdapterBase implements SectionIndexer {
	/**
	 * Starts at 0 and is replaced on each build when a section column name is set; it becomes -1
	 * if that column is absent.
	 */
	protected int columnIndex;
	private String sectionColumnName = null;
	private Object[] sections = null;

	public SectionedCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String sectionColumnName) {
		super(context, layout, c, from, to, flags);
		this.sectionColumnName = sectionColumnName;
		buildSections(c);
	}

	/**
	 * Gives -1 for a null or closed cursor or a missing name; getColumnIndex also gives -1 when
	 * the cursor has no such column.
	 */
	private int getSectionColumnIndex( Cursor c) {
		if (c == null || c.isClosed() || sectionColumnName == null) {
			return -1;
		} else {
			return c.getColumnIndex(sectionColumnName);
		}
	}

	@Override
	public int getPositionForSection(int section) {
		return section;
	}

	@Override
	public int getSectionForPosition(int position) {
		return position;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	// rebuilds the sections for the new cursor before handing it to the base adapter
	@Override
	public Cursor swapCursor(Cursor c) {
		buildSections(c);
		return super.swapCursor(c);
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
	
	/**
	 * A null cursor, a negative column index or an empty cursor leaves sections empty; for three
	 * rows holding 5, 5 and 9 the array is [5, 5, 9].
	 */
	public void buildSections(Cursor cursor) {
		List<Object> sections = new ArrayList<Object>();

		if (cursor  != null) {
			if (sectionColumnName != null) {
				setColumnIndex( getSectionColumnIndex( cursor));
			}

			if (columnIndex >= 0) {
				if (cursor.getCount() > 0) {
					int position = cursor.getPosition();
					
					if (cursor.moveToFirst()) {
						do {
							Object letter = cursor.getInt(columnIndex);
							sections.add(letter);
						} while (cursor.moveToNext());
					}
					
					// Puts the cursor back where it started, even at -1 before the first row, so
					// the scan does not move the position the base adapter sees.
					cursor.moveToPosition(position);
				}
			}
		}
		
		this.sections = sections.toArray(new Object[0]);
	}
}
