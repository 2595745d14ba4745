/*
 * Holds an ordered list of output columns, each tying a cursor column index to a display name and
 * a width, plus an optional label for the whole set.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ColumnSet {

	private Context context;

	private Cursor cursor;

	public ColumnSet(Context context, Cursor cursor) {

		this.cursor = cursor;
		this.context = context;
		columns = new ArrayList<Column>();
	}

    public String label;

    public class Column {
		public String name;
		public int index;
		public float width;

		public Column(int index, float width) {
			this.index = index;
			this.width = width;
		}

		public Column(int index, String name, float width) {
			this(index, width);
			this.name = name;
		}
	}

	public void addStringColumn(String column, int name, float width) {
		addColumn(column, context.getString(name), width);

	}
	public void addColumn(String column, String name, float width) {
		// The cursor column index is looked up once, here; Cursor.getColumnIndex gives -1 for an
		// unknown column name, and that -1 is stored as is.
		columns.add(new Column(cursor.getColumnIndex(column), name, width));

		dirty = true;
	}

	public List<Column> columns;

	boolean dirty = false;

	public boolean hasName() {
		return label != null && label.length() > 0;
	}

	/**
	 * Zero-based index of the last column, for example 2 for three columns; -1 when no column was
	 * added.
	 */
	public int getLastIndex() {
		return getCount() - 1;
	}

	public int getCount() {
		return columns.size();
	}

}
