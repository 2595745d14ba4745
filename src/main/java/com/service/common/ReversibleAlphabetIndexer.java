/*
 * Extends the alphabet indexer so that section lookups work on data sorted in either direction. It
 * reads the parent's protected cursor, column index and alphabet fields. The direction is first
 * taken from the alphabet's order; setCursor later derives it again from the data and reverses the
 * alphabet to match. Comparisons are negated when reversed, and the section queries return
 * defaults while there is no open cursor or no column name.
 */
package com.service.common;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReversibleAlphabetIndexer extends AlphabetIndexer {
	
	public ReversibleAlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
		super(cursor, sortedColumnIndex, alphabet);
		// An alphabet whose first character sorts after its last, such as "ZYX", starts out
		// reversed; an empty one does not.
		reversed = alphabet.length() > 0 && alphabet.charAt(0) > alphabet.charAt(alphabet.length() - 1);
	}
	
	public ReversibleAlphabetIndexer(Cursor cursor, String sortedColumnName, CharSequence alphabet) {
		// The index 0 is replaced once the name is resolved; with no usable cursor it becomes -1.
		this(cursor, 0, alphabet);
		setColumnName(sortedColumnName);
	}
	
	boolean reversed;
	private String columnName = null;
	
	/**
	 * Returns -1 when the cursor is missing or closed, or when no name is set.
	 */
	private int resolveColumnIndex() {
		if ((mDataCursor != null) && !mDataCursor.isClosed() && (columnName != null)) {
			return mDataCursor.getColumnIndex(columnName);
		}
		else {
			return -1;
		}
	}

	public void setColumnIndex(int index) {
		mColumnIndex = index;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
		setColumnIndex(resolveColumnIndex());
	}

	@Override
	protected int compare(String word, String letter) {
		// Null words sort after every letter in ascending order and before them when reversed, and
		// the sign of the normal comparison flips for descending data.
		if (word == null) {
			return reversed ? -1 : 1;
		}
		if (letter == null) {
			return reversed ? 1 : -1;
		}
		return super.compare(word, letter) * (reversed ? -1 : 1);
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		// Instances built with a column index but no name keep returning these defaults until
		// setColumnName is called.
		if ((mDataCursor != null) && !mDataCursor.isClosed() && (columnName != null)) {
			return super.getPositionForSection(sectionIndex);
		}
		else {
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		if ((mDataCursor != null) && !mDataCursor.isClosed() && (columnName != null)) {
			return super.getSectionForPosition(position);
		}
		else {
			return 0;
		}
	}

	@Override
	public Object[] getSections() {
		if ((mDataCursor != null) && !mDataCursor.isClosed() && (columnName != null)) {
			return super.getSections();
		}
		else {
			return null;
		}
	}

	@Override
	public void setCursor(Cursor cursor) {
		super.setCursor(cursor);
		if ((cursor != null)) {
			if (columnName != null) {
				setColumnIndex(resolveColumnIndex());
			}
			if (mColumnIndex >= 0) {
				final int count = cursor.getCount();
				final boolean checkReversed;
				// The data counts as reversed when its first value sorts after its last one
				if (count > 0) {
					// Peeks at both ends and then restores the caller's position: a first value
					// "Zoe" and last value "adam" compare above zero, so the data is reversed; a
					// null last value also means reversed, and a null first value means not
					// reversed.
					final int position = cursor.getPosition();
					cursor.moveToFirst();
					final String first = cursor.getString(mColumnIndex);
					if (first != null) {
						cursor.moveToLast();
						final String last = cursor.getString(mColumnIndex);
						checkReversed = ((last == null) || (first.compareToIgnoreCase(last) > 0));
					}
					else {
						checkReversed = false;
					}
					cursor.moveToPosition(position);
				}
				else {
					checkReversed = false;
				}
				// On a change of direction, both the alphabet string and the parent's section
				// labels are reversed. Arrays.asList writes through to the same array, so
				// Collections.reverse reorders it in place and toArray copies it back onto itself.
				if (reversed != checkReversed) {
					reversed = checkReversed;
					mAlphabet = new StringBuilder(mAlphabet).reverse().toString();
					String[] alphas = (String[]) super.getSections();
					List<String> alphabet = Arrays.asList(alphas);
					Collections.reverse(alphabet);
					alphabet.toArray(alphas);
				}
			}
		}
	}
	
}
