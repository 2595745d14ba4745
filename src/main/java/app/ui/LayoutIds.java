/*
 * Holds the layout resource id of the text entry dialog used by the size preference.
 */
package app.ui;

public final class LayoutIds {

    public static final int layoutId;
    static {
        layoutId = R.layout.edit_text_dialog;
    }
}
