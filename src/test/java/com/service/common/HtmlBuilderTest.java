/*
 * Pins the exact HTML that HtmlBuilder produces for a title, single lines, a multi-part entry and
 * a notes section.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HtmlBuilderTest {

    @Test
    public void titlesLinesAndParagraphs() {
        HtmlBuilder html = new HtmlBuilder(RuntimeEnvironment.getApplication());
        html.addTitleText("Ann Lee");
        html.addLine("");
        html.addLine("Mobile: 123");
        html.addLines("", "first", "second");
        html.addSection("Needs a ride");
        // The title is bold and gains a colon, and empty lines and empty parts leave no trace. In
        // addLines the first non-empty part gets a bullet, while a later part is indented with
        // three &nbsp cells and no bullet. addSection adds a blank line, a bold "Notes:" heading
        // and one bulleted entry.
        assertEquals("<!DOCTYPE html><html><body>"
                + "<b>Ann Lee:</b><br></br>"
                + "<small>\u2022 Mobile: 123</small><br></br>"
                + "<small>\u2022 first</small><br></br>"
                + "<small>&nbsp</small><small>&nbsp</small><small>&nbsp</small><small>second</small><br></br>"
                + "<br></br><b>Notes:</b><br></br>"
                + "<small>\u2022 Needs a ride</small><br></br>"
                + "</body></html>", html.toString());
    }
}
