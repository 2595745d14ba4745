/*
 * Lays out a bottom navigation bar by inflating its layout into this LinearLayout and filling the
 * inner items container with BottomNavItem entries keyed by integer position. Each item gets an
 * inner listener that forwards selections to whatever listener is set at the time of the tap, so
 * setOnMenuItemSelectedListener may be called before or after items are added. setItemSelected
 * looks items up by position, and addDivider puts 1 dp lines into the same container in call
 * order.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.service.common.AppUtils;
import com.service.common.ColorIds;
import com.service.common.IdRes;
import com.service.common.LayoutRes;

import java.util.HashMap;
import java.util.Map;

public class BottomNavigation extends LinearLayout {

    /**
     * Keyed by the caller's position, not by view order; adding a position twice leaves only the
     * later item in the map.
     */
    private Map<Integer, BottomNavItem> items;
    private LinearLayout container;

    private Context context = null;
    private LayoutInflater inflater = null;

    private OnMenuItemSelectedListener listener = null;

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutRes.bottom_navigation, this, true);
        // Items and dividers go into this view from the inflated layout, so the constructor must
        // inflate before any add call.
        container = (LinearLayout) findViewById(IdRes.bottom_navigation_items);
        items = new HashMap<>();
    }

    private BottomNavItem getItem(int position) {
        return items.get(position);
    }

    public void addItemWithTitleRes(int position, int titleResId, int iconResId) {
        addItem(position, context.getString(titleResId), iconResId, true);
    }

    public void addItem(int position, String title, int iconResId, boolean visible) {
        BottomNavItem item = new BottomNavItem(inflater, container, new OnMenuItemSelectedListener() {
            @Override
            public void onMenuItemSelected(BottomNavItem selectedItem) {
                // Reads the field at selection time, so a listener set after items were added
                // still receives their selections.
                if (listener != null) listener.onMenuItemSelected(selectedItem);
            }
        });
        item.setLabel(title);
        item.setIconResource(iconResId);
        item.setPosition(position);
        item.setVisible(visible);
        items.put(position, item);
    }

    public void addDivider() {
        View divider = new View(context, null);
        divider.setBackgroundColor(AppUtils.getColorCompat(context, ColorIds.bottom_navigation_divider));
        // One dp wide and as tall as the container.
        LayoutParams params = new LayoutParams(AppUtils.dpToPxSimple(context, 1), LayoutParams.MATCH_PARENT);
        container.addView(divider, params);
    }

    public void setItemSelected(int position, boolean selected) {
        // A position never added yields null here, so it must have been passed to addItem first.
        BottomNavItem item = getItem(position);
        item.setSelected(selected);
    }

    public void setBackgroundColorId(int colorId) {
        findViewById(IdRes.bottom_navigation_background).setBackgroundColor(AppUtils.getColorCompat(context, colorId));
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnMenuItemSelectedListener {
        void onMenuItemSelected(BottomNavItem item);
    }
}
