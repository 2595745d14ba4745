/*
 * Callback contract for walking sheet rows against a cursor: a hook per column cell, a row filter
 * that also gets a count, and a hook at the end of each row.
 */
package app.data;

import android.database.Cursor;

public interface CellVisitor {

	void onColumn(XlsxWorkbook.Sheet sheet, Cursor cursor, int index, XlsxWorkbook.Sheet.Cell cell,
			XlsxWorkbook.Sheet.Row row);

	boolean matchesRow(XlsxWorkbook.Sheet sheet, Cursor cursor, int index, int count, XlsxWorkbook.Sheet.Row row);

	void onRowEnd(XlsxWorkbook.Sheet sheet, Cursor cursor, int index, int count, XlsxWorkbook.Sheet.Row row);

}
