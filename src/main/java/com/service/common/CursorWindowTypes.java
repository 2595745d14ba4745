/*
 * Produces the same per-column type codes as the getType-based variant by querying the cursor
 * window directly. It finds checked list items by scanning every position with isItemChecked, and
 * builds both the ID string and the count from that backward scan.
 */
package com.service.common;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.widget.ListView;

public class CursorWindowTypes {

	// Reads the value types of the current row straight from the cursor window
	public static int[] getColumnTypes(Cursor cursor) {
		final String[] names = cursor.getColumnNames();
		final int[] types = new int[cursor.getColumnCount()];
		// The cast requires an SQLiteCursor; any other Cursor throws ClassCastException.
		final CursorWindow window = ((SQLiteCursor) cursor).getWindow();
		final int position = cursor.getPosition();
		// A column that matches none of the checks keeps the array default of 0.
		for (int i = 0; i < names.length; i++) {
			final String name = names[i];
			if (window.isNull(position, i)) {
				types[i] = Cursor.FIELD_TYPE_NULL;
			}
			else if (window.isString(position, i)) {
				types[i] = Cursor.FIELD_TYPE_STRING;
			}
			else if (window.isLong(position, i)) {
				// Case labels match by value whatever their order, so "_id" still reaches its own
				// case below default.
				switch (name) {
				case "Disabled":
					types[i] = 1;
					break;
				default:
					if (name.startsWith("id")) {
						types[i] = 8;
						break;
					}
					types[i] = 1;
					break;
				case "_id":
					types[i] = 8;
					break;
				}
			}
			else if (window.isFloat(position, i)) {
				types[i] = name.startsWith("dbl") ? 9 : 2;
			}
			else if (window.isBlob(position, i)) {
				types[i] = Cursor.FIELD_TYPE_BLOB;
			}
		}
		return types;
	}
	
	protected static String getCheckedIdsString(ListView listView) {
		String ids = "";
		// Scans from the last position down, so IDs come out in reverse position order: id 10
		// checked at position 1 and id 30 at position 3 give "30,10".
		for (int i = listView.getCount() - 1; i >= 0; i--) {
			if (listView.isItemChecked(i)) {
				ids += "," + String.valueOf(listView.getItemIdAtPosition(i));
			}
		}
		return ids.length() != 0 ? ids.substring(1) : ids;
	}

	protected static int getCheckedCount(ListView listView) {
		int count = 0;
		for (int i = listView.getCount() - 1; i >= 0; i--) {
			if (listView.isItemChecked(i)) {
				count++;
			}
		}
		return count;
	}
	
}
