/*
 * Checks StringUtils' label joining, which takes a Context, and its plain numeric test.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StringUtilsTest {

    @Test
    public void labelsJoinWithTheSeparatorAndDropEmptyParts() {
        Context context = RuntimeEnvironment.getApplication();
        // Label "Name" with value "Tom" gives "Name: Tom". An empty value leaves only the label,
        // and a null label leaves only the value. appendSuffix adds the colon with no trailing
        // space.
        assertEquals("Name: Tom", StringUtils.joinWithLabel(context, "Name", "Tom"));
        assertEquals("Name", StringUtils.joinSuffixed(context, "Name", ""));
        assertEquals("Tom", StringUtils.joinWithLabel(context, null, "Tom"));
        assertEquals("Name:", StringUtils.appendSuffix(context, "Name"));
    }

    @Test
    public void numericTextIsDigitsWithOneSignAndOneDot() {
        assertTrue(StringUtils.isNumeric("12"));
        assertTrue(StringUtils.isNumeric("-3.5"));
        assertFalse(StringUtils.isNumeric("1.2.3"));
        assertFalse(StringUtils.isNumeric("x1"));
        // An empty string is not numeric, and neither is a second dot or a letter; one leading
        // minus is allowed.
        assertFalse(StringUtils.isNumeric(""));
    }
}
