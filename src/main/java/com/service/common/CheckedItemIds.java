/*
 * Reads a list view's checked item IDs through getCheckedItemIds, and either joins them into a
 * comma-separated string or counts them.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.ListView;

@TargetApi(Build.VERSION_CODES.FROYO)
public class CheckedItemIds {

	protected static String getCheckedIdsString(ListView listView) {
		final long[] checkedItemIds = listView.getCheckedItemIds();
		String ids = "";
		for (long id : checkedItemIds) {
			ids += "," + String.valueOf(id);
		}
		// Drops the leading comma, so IDs 5 and 7 give "5,7"; with nothing checked the empty
		// string comes back as it is.
		return ids.length() != 0 ? ids.substring(1) : ids;
	}

	protected static int getCheckedCount(ListView listView) {
		return listView.getCheckedItemIds().length;
	}		
	
}
