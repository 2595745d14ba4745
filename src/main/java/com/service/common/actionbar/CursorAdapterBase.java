/*
 * Base for the cursor adapters in this package. It keeps the Context it was built with so
 * subclasses can use it, and it offers helpers that turn from/to lists into the arrays the
 * SimpleCursorAdapter constructor takes.
 */
package com.service.common.actionbar;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.Iterator;
import java.util.List;

public abstract class CursorAdapterBase extends SimpleCursorAdapter {
    protected Context context;

    public CursorAdapterBase(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
        this.context = context;
    }

    /**
     * Values are unboxed in list order, so element i of the result matches element i of the list.
     * An empty list gives an empty array.
     */
    public static int[] toIntArray(List<Integer> list) {
        int[] values = new int[list.size()];
        Iterator<Integer> iterator = list.iterator();
        int index = 0;
        while(iterator.hasNext()) {
            values[index] = iterator.next().intValue();
            ++index;
        }

        return values;
    }

    public static String[] toStringArray(List<String> list) {
        return list.toArray(new String[0]);
    }
}
