/*
 * Maps each column's value type to an integer code, and refines integer and float columns by their
 * names. It also reads a list's checked count through getCheckedItemCount.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.widget.ListView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CursorColumnTypes {

	// Integer columns named "_id" or starting with "id" get code 8, float columns starting with "dbl" get code 9
	public static int getColumnType(Cursor cursor, String name, int index) {
		final int type = cursor.getType(index);
		switch (type) {
		case Cursor.FIELD_TYPE_NULL:
		case Cursor.FIELD_TYPE_STRING:
			return type;
		case Cursor.FIELD_TYPE_FLOAT:
			return name.startsWith("dbl") ? 9 : 2;
		case Cursor.FIELD_TYPE_INTEGER:
			if (name.equals("_id")) {
				return 8;
			}
			else {
				// Every other integer column gets 1 unless its name starts with "id".
				switch (name) {
				case "Disabled":
					break;
				default:
					if (name.startsWith("id")) {
						return 8;
					}
				}
				return 1;
			}
		// Blob columns and any other type reach this branch and get -1.
		default:
			return -1;
		}
	}

	/**
	 * Takes the type of each column at the cursor's current row, so the cursor must be positioned
	 * on a row.
	 */
	public static int[] getColumnTypes(Cursor cursor) {
		final String[] names = cursor.getColumnNames();
		final int[] types = new int[cursor.getColumnCount()];
		for (int i = 0; i < names.length; i++) {
			final String name = names[i];
			types[i] = getColumnType(cursor, name, i);
		}
		return types;
	}

	protected static int getCheckedItemCount(ListView listView) {
		return listView.getCheckedItemCount();
	}
	
}
