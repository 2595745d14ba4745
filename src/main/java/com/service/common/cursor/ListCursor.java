package com.service.common.cursor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * Implementation of {@link Cursor}, where result rows are stored as List of Objects. 
 *
 */
public abstract class ListCursor implements Cursor {
	/** Current position in cursor. -1 means, that cursor is located before first row */ 
	protected int position = -1;
	/** Rows mapped to a cursor */ 
	private List rows = null;
	/** Columns names */
	protected List<String> columns;
	/**
	 * Null until setExtras is called. The bundle is stored and returned as given.
	 */
	private Bundle extras;
	/**
	 * Indicates, if this cursor was deactivated (but not closed yet).
	 */
	private boolean deactivated = false;
	
	/**
	 * The list is kept by reference, not copied, so close() also empties the list the caller
	 * passed in.
	 */
	public ListCursor(List rows) {
		this.rows = rows;
	}
	/**
	 * A position is valid only within 0 to getCount()-1, and an empty cursor has no valid
	 * position. With 3 rows, 0 to 2 are valid, while -1 and 3 are not.
	 */
	private boolean isValidPosition(int position) {
		boolean result;
		if (getCount() == 0) {
			result = false;
		} else if (position < 0) {
			result = false;
		} else if (position <= (getCount()-1)) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	@Override
	public void close() {
		// Once closed, isClosed() reports true through the null list, and no method that reads
		// rows may be called after that.
		if (rows != null) {
			rows.clear();
		}
		rows = null;
	}

	@Override
	public void deactivate() {
		deactivated = true;		
	}

	@Override
	public int getColumnCount() {
		// columns is never assigned in this class. A subclass must set it before any column method
		// runs.
		return columns.size();
	}

	@Override
	public int getColumnIndex(String name) {
		// Returns -1 for an unknown name, as List.indexOf does.
		return columns.indexOf(name);
	}

	@Override
	public int getColumnIndexOrThrow(String name) {
		if (!columns.contains(name)) {
			throw new IllegalArgumentException("Column "+name+" not found!)");
		}
		return columns.indexOf(name); 
	}

	@Override
	public String getColumnName(int index) {
		return columns.get(index);
	}
	
	@Override
	public String[] getColumnNames() {
		return columns.toArray(new String[0]);
	}

	@Override
	public int getCount() {
		return rows.size();
	} 

	@Override
	public Bundle getExtras() {
		return extras;
	}

	@Override
	public Uri getNotificationUri() {
		return null;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public boolean isAfterLast() {
		// With 3 rows, this is true only for position 3 or more.
		return (position > (getCount()-1));
	}

	@Override
	public boolean isBeforeFirst() {
		return (position == -1);
	}

	@Override
	public boolean isClosed() {
		return (rows == null);
	}

	@Override
	public boolean isFirst() {
		return (position == 0);
	}

	@Override
	public boolean isLast() {
		return (getCount() > 0 && position == (getCount()-1)); 
	}

	@Override
	public boolean move(int offset) {
		// A move that would leave the valid range fails and places the cursor before the first or
		// after the last row. With 3 rows at position 2, move(1) returns false and the position becomes 3.
		if (isValidPosition(position + offset)) {
			position += offset;
			return true;
		} else {
			position = (position + offset < 0) ? -1 : getCount();
			return false;
		}
	}

	@Override
	public boolean moveToFirst() {
		if (getCount() > 0) {
			position = 0;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean moveToLast() {
		if (getCount() > 0) {
			position = getCount()-1;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean moveToNext() {
		return move(1);
	}

	@Override
	public boolean moveToPosition(int position) {
		if (isValidPosition(position)) {
			this.position = position;
			return true;
		} else {
			// -1 moves back before the first row; other invalid positions keep the position.
			if (position == -1)
				this.position = -1;
			return false;
		}
	}

	@Override
	public boolean moveToPrevious() {
		return move(-1);
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean requery() {
		// If requery() returns false, you should close this cursor
		deactivated = false;
		// This only clears the deactivated flag and does not reload rows. A closed cursor reports
		// false.
		return (rows != null);
	}

	@Override
	public Bundle respond(Bundle extras) {
		return null;
	}

	@Override
	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	@Override
	public void setNotificationUri(ContentResolver resolver, Uri uri) {
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

}
