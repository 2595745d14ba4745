package app.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.service.common.ResourceIds;
import com.service.meetingschedule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdTest {

    @Test
    public void pinnedNumericIdLoadsTheSameNamedString() {
        Context context = RuntimeEnvironment.getApplication();
        // R$string.java: com_TranslateTo_2 = 0x7f0e0099 = 2131624089
        assertEquals("com_TranslateTo_2", context.getResources().getResourceEntryName(ResourceIds.res_2131624089));
        assertEquals(context.getString(R.string.com_TranslateTo_2), context.getString(ResourceIds.res_2131624089));
    }
}
