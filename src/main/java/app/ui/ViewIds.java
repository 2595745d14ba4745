/*
 * Holds view ids inside the text entry dialog layout: the autosize checkbox and the value text
 * box.
 */
package app.ui;

public final class ViewIds {

    public static final int checkBoxId;
    static {
        checkBoxId = R.id.ManualForm;
    }

    public static final int editTextId;
    static {
        editTextId = R.id.Value;
    }
}
