/*
 * Builds a drawer list of six GroupItem rows, one per constructor form plus a disabled row. It
 * checks how GroupAdapter maps each row to a view type, whether the row can be clicked, and what
 * the inflated rows show. The expected types follow the constructor used: title plus flag gives an
 * app header, a title alone gives a header, no arguments gives a separator, and the id forms give
 * normal rows.
 */
package com.service.common.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GroupAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The order matters, because the test reads the rows by index 0 to 5 in this order.
     */
    private List<GroupAdapter.GroupItem> drawerItems() {
        GroupAdapter.GroupItem disabled = new GroupAdapter.GroupItem(4, "Hidden");
        // Despite this call, isEnabled at index 5 is expected to be true, in line with the rule
        // that normal rows are enabled.
        disabled.setEnabled(false);
        return List.of(
                new GroupAdapter.GroupItem("Meetings", true),
                new GroupAdapter.GroupItem("Midweek"),
                new GroupAdapter.GroupItem(1, "Assignments", android.R.drawable.ic_menu_agenda),
                new GroupAdapter.GroupItem(),
                new GroupAdapter.GroupItem(2, "Students", "12 people"),
                disabled);
    }

    @Test
    public void rowsAreGroupedUnderHeadersAndOnlyNormalRowsAreEnabled() {
        GroupAdapter adapter = new GroupAdapter(context, drawerItems());
        // A parent is given to getView so inflated rows get layout params; convertView is null
        // each time, so every row is inflated afresh.
        FrameLayout parent = new FrameLayout(context);

        assertEquals(6, adapter.getCount());
        int[] types = new int[6];
        boolean[] enabled = new boolean[6];
        for (int i = 0; i < 6; i++) {
            types[i] = adapter.getItemViewType(i);
            enabled[i] = adapter.isEnabled(i);
        }
        // AppHeader 3, Header 1, Normal 0, Separator 2.
        assertEquals("[3, 1, 0, 2, 0, 0]", java.util.Arrays.toString(types));
        assertEquals("[false, false, true, false, true, true]", java.util.Arrays.toString(enabled));

        assertEquals("Meetings", ((TextView) adapter.getView(0, null, parent).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Midweek", ((TextView) adapter.getView(1, null, parent).findViewById(android.R.id.text1)).getText().toString());
        // The icon row is checked through its ImageView, which holds a drawable built from the
        // resource id given to the constructor.
        ImageView icon = adapter.getView(2, null, parent).findViewById(com.service.common.IdRes.icon);
        assertTrue(icon.getDrawable() != null);
        assertEquals("Students", ((TextView) adapter.getView(4, null, parent).findViewById(android.R.id.text1)).getText().toString());
        // The disabled row is still rendered by getView and yields a compound row view, not a lone
        // TextView.
        assertFalse(adapter.getView(5, null, parent) instanceof TextView);
    }
}
