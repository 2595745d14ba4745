/*
 * Checks that ShareHelper.shareFiles turns two content Uris into one multi-item send intent that
 * carries the subject and the body text. The test builds a plain Activity, calls shareFiles, then
 * reads back the intent that Robolectric recorded as started and compares its action and extras.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShareHelperTest {

    @Test
    public void shareFilesSendsEveryAttachmentWithTheHeadline() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.parse("content://files/students.xlsx"));
        uris.add(Uri.parse("content://files/talks.xlsx"));

        ShareHelper.shareFiles(activity, "Export", "Students and talks", "Two lists", "xlsx", uris);

        // The action checked below is ACTION_SEND_MULTIPLE itself, so the intent that shareFiles
        // starts is not wrapped in a chooser.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // List equality is element by element, so both Uris must arrive in the order they were
        // given.
        assertEquals(uris, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals("Students and talks", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Two lists", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
