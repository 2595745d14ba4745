/*
 * Null-tolerant string helpers for building UI labels and messages: checks for numeric or empty
 * text, joins of two values or string resources with spaces, newlines, bullets or a
 * resource-defined label separator, and small suffix and capitalization helpers. joinNonEmpty is
 * the core joiner; the space, line, label and bullet variants delegate to it, so an empty side
 * drops the separator. Resource variants resolve ids through Context.getString before joining.
 */
package app.share;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

public class StringUtils {
    /**
     * Accepts an optional leading minus after trimming, then only digits and at most one '.', with
     * at least one digit: "-12.5" is true, while "1.2.3", "+3", "1e5" and "." are false.
     * Character.isDigit also accepts non-ASCII digits.
     */
    public static boolean isNumeric( final String str) {
        boolean ret = true;
        if(isEmpty(str)){
            ret = false;
        } else {
            final String trimmed = str.trim();
            final String value_string;
            if(trimmed.startsWith("-")){
                value_string = trimmed.substring(1);
            } else {
                value_string = trimmed;
            }
            final char[] data = value_string.toCharArray();
            // at most one decimal separator is allowed
            boolean decimal_separator_found = false;
            boolean digit_found = false;
            for (final char chr : data) {
                if('.' == chr ){
                    if(decimal_separator_found){
                        ret = false;
                        break;
                    } else {
                        decimal_separator_found = true;
                    }
                } else if (!Character.isDigit(chr)) {
                    ret = false;
                    break;
                } else {
                    digit_found = true;
                }
            }
            // Catches inputs such as "-" or "." that pass the loop without any digit.
            if (!digit_found) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Is the string null or empty
     *
     * @param value the string to check
     * @return true, if the string is null or empty
     */
    public static boolean isEmpty(final String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isBlank(final CharSequence text) {
        // True only for zero length; whitespace counts as content, and text must not be null.
        return isEmpty(text.toString());
    }

    public static boolean isBlank( final TextView editText) {
        final CharSequence text = editText.getText();
        return isBlank(text);
    }

    public static boolean isBlank( final EditText editText) {
        final CharSequence text = editText.getText();
        return isBlank(text);
    }

    public static String joinSpaced(final String left, final String right) {
        return joinNonEmpty(left, " ", right);
    }

    public static String joinSpacedResources(final Context context, final int firstId, final int... stringIds) {
        // The first id is always included and a space goes only between entries; unlike
        // joinNonEmpty, empty resource strings are not skipped.
        final StringBuilder builder = new StringBuilder(context.getString(firstId));
        for(final int stringId : stringIds){
            builder.append(" ").append(context.getString(stringId));
        }
        return builder.toString();
    }

    public static String nullToEmpty(final String value){
        return value == null ? "" : value;
    }

    public static String joinLinesWithExtra(final String left, final String right, final String... extraValues) {
        final StringBuilder builder = new StringBuilder(joinLines(left, right));
        // Null or empty extras are skipped; when left and right are both empty, the first extra
        // still starts with "\n".
        for(final String value: extraValues){
            if(! isEmpty(value)){
                builder.append("\n").append(value);
            }
        }
        return builder.toString();
    }

    public static String joinLines(final String left, final String right) {
        return joinNonEmpty(left, "\n", right);
    }

    public static String joinWithLabel( final Context context, final String label, final String right) {
        // The separator resource plus a space goes between label and value, giving "Name<sep>
        // Bob"; if either side is empty, only the other remains.
        return joinNonEmpty(label, context.getString(StringIds.labelSeparator).concat(" "), right);
    }

    /**
     * Traces: ("a", ", ", "b") gives "a, b"; ("", ", ", "b") gives "b"; (null, ", ", null) gives
     * "". The separator appears only when both sides are non-empty.
     */
    public static String joinNonEmpty(final String left, final String separator, final String right) {
        final boolean label_empty = isEmpty(left);
        final boolean right_empty = isEmpty(right);
        final StringBuilder builder = new StringBuilder();
        if(!label_empty){
            builder.append(left);
        }

        if(! label_empty &&  !right_empty){
            builder.append(separator);
        }
        if(!right_empty){
            builder.append(right);
        }
        return builder.toString();
    }

    public static String joinWithBullet(final String left, final String right) {
        // U+2022 is the bullet character, padded with a space on each side.
        return joinNonEmpty(left, " \u2022 ", right);
    }

    public static String joinLinesResources( final Context context, final int firstId, final int... stringIds) {
        final StringBuilder builder = new StringBuilder(context.getString(firstId));
        for(final int stringId : stringIds){
            builder.append("\n").append(context.getString(stringId));
        }
        return builder.toString();
    }

    public static String joinSuffixedResources(final Context context, final int left, final String right) {
        return joinSuffixed(context, context.getString(left), right);
    }

    /**
     * Returns the other argument itself when one side is empty, so two empty inputs can return
     * null rather than "".
     */
    public static String joinSuffixed(final Context context, final String left, final String right) {
        if (isEmpty(left)) {
            return right;
        }
        if (isEmpty(right)) {
            return left;
        }
        return new StringBuilder(left).append(context.getString(StringIds.labelSeparator)).append(" ").append(right).toString();
    }

    public static String appendSuffix(final Context context, final String value) {
        // value must not be null, since StringBuilder's String constructor rejects null.
        return new StringBuilder(value).append(context.getString(StringIds.labelSeparator)).toString();
    }

    public static String withLabel(final Context context, final int id) {
        return withLabel(context, context.getString(id));
    }

    public static String withLabel(final Context context, final String label) {
        return new StringBuilder(label).append(context.getString(StringIds.labelSeparator)).append(" ").toString();
    }

    public static boolean equalsNullSafe(final String first, final String second) {
        // True when both are null or both equal; one null and one non-null gives false.
        boolean ret = false;
        if(first == null){
            if(second == null){
                ret = true;
            } else {
                ret =  false;
            }
        } else {
            if(second == null){
                ret = false;
            } else {
                ret = first.equals(second);
            }
        }
        return ret;
    }

    public static void appendSuffixToViews(final android.app.Activity activity, final int... viewIds) {
        for(final int viewId : viewIds){
            // Each id must name a TextView or subclass, or the cast throws; an id not found gives
            // null, which appendSuffixToView skips.
            final android.widget.TextView child_view = (android.widget.TextView) activity.findViewById(viewId);
            appendSuffixToView(activity, child_view);
        }
    }

    public static void appendSuffixToView(final Context context, final android.widget.TextView child_view) {
        if(child_view != null){
            final String currentText = child_view.getText().toString();
            // Appends the separator without a trailing space, unlike withLabel and joinSuffixed.
            child_view.setText(currentText.concat(context.getString(StringIds.labelSeparator)));
        }
    }

    public static String appendSuffix(final Context context, final int stringId) {
        return appendSuffix(context, context.getString(stringId));
    }

    public static String appendEllipsis(final Context context, final int stringId) {
        return new StringBuilder(context.getString(stringId)).append("\u2026").toString();
    }

    public static String joinResources(final Context context, final int la, final int lb) {
        return joinSuffixedResources(context, la, context.getString(lb));
    }

    public static String capitalize(final String text) {
        if(isEmpty(text)){
            return text;
        } else {
            // Upper-cases only the first character using the default locale, so "hello world"
            // becomes "Hello world".
            return text.substring(0,1).toUpperCase().concat(text.substring(1));
        }
    }

    public static String concat(final String... values) {
        final StringBuilder builder = new StringBuilder();
        // StringBuilder appends a null entry as the text "null".
        for (final String value : values) {
            builder.append(value);
        }
        return builder.toString();
    }
}
