/*
 * Drives a Spinner placed inside the activity's toolbar that lists AppUtils.GroupFilter items and
 * remembers the chosen item id for each tab in SharedPreferences named by prefName. Every
 * constructor ends in initSpinner, which builds the spinner, adds it to the toolbar and binds this
 * adapter to it. When new items arrive, the saved id for the current or given slot is read through
 * idForSlot and loadId, the adapter is refilled and that id is selected. A selection then reaches
 * the SelectionListener and, unless suppressed, is saved under the current tab's id. The toolbar
 * title is hidden while items are present and shown when the list is null.
 */
package com.service.common.actionbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppUtils;
import com.service.common.IdRes;
import com.service.common.LayoutRes;
import com.service.common.ResourceIds;
import com.service.common.widgets.MyToolbar;

import java.util.Iterator;
import java.util.List;

public class ActionBarSpinnerAdapter extends ArrayAdapter {

    private Spinner spinner;
    private Context context;
    private MyToolbar toolbar;
    private Activity activity;
    private ActionBar actionBar;
    /**
     * Optional; when null, every slot and tab maps to preference key "id0".
     */
    private TabFragmentAdapter selectionStore = null;
    private SelectionListener selectionListener;
    private final boolean usesActionBar;
    /**
     * Returned by loadId when nothing is stored under a key; the shorter constructors pass -2.
     */
    private long defaultId;
    private List<AppUtils.GroupFilter> items;
    private CharSequence title = null;
    private CharSequence subtitle = null;
    /**
     * While titleSet or subtitleSet is false, getView and the text getters fall back to the label
     * of the item at the position being shown.
     */
    private boolean titleSet = false;
    private boolean subtitleSet = false;
    /**
     * Armed by setSelectedPosition just before spinner.setSelection and cleared by the next
     * onItemSelected, so it covers a single selection event.
     */
    private boolean suppressNotify = false;
    private String prefName = "";

    /**
     * Takes its theme from the action bar and turns the action bar's own title off. The toolbar is
     * looked up by IdRes.toolbar and must exist, because initSpinner adds the spinner to it.
     */
    private ActionBarSpinnerAdapter(Activity activity, ActionBar actionBar, TabFragmentAdapter selectionStore, long defaultId, String prefName) {
        super(actionBar.getThemedContext(), LayoutRes.spinnerItem, android.R.id.text1);
        usesActionBar = true;
        this.actionBar = actionBar;
        actionBar.setDisplayShowTitleEnabled(false);
        initSpinner(activity, (MyToolbar) activity.findViewById(IdRes.toolbar), selectionStore, defaultId, prefName);
    }

    /**
     * Leaves actionBar null, so setShowTitle toggles this toolbar instead of an action bar.
     */
    public ActionBarSpinnerAdapter(AppCompatActivity activity, MyToolbar toolbar, TabFragmentAdapter selectionStore, long defaultId, String prefName) {
        super(activity.getSupportActionBar().getThemedContext(), LayoutRes.spinnerItem, android.R.id.text1);
        usesActionBar = true;
        initSpinner(activity, toolbar, selectionStore, defaultId, prefName);
    }

    public ActionBarSpinnerAdapter(AppCompatActivity activity, TabFragmentAdapter selectionStore, long defaultId, String prefName) {
        this(activity, activity.getSupportActionBar(), selectionStore, defaultId, prefName);
    }

    /**
     * With no selection store, every load and save uses slot key 0.
     */
    public ActionBarSpinnerAdapter(AppCompatActivity activity, String prefName) {
        this(activity, null, prefName);
    }


    public ActionBarSpinnerAdapter(AppCompatActivity activity, TabFragmentAdapter selectionStore,  String prefName) {
        this(activity, activity.getSupportActionBar(), selectionStore, -2, prefName);
    }

    private void setItemsKeepingSelection(List<AppUtils.GroupFilter> items) {
        int position = selectionStore != null ? selectionStore.getCurrentPosition() : 0;
        setItemsForSlot(items, position);
    }

    private void setItemsForSlot(List<AppUtils.GroupFilter> items, int position) {
        setItemsForId(items, idForSlot(position));
    }

    public static View inflateItemView(Context context) {
        View view = View.inflate(context, LayoutRes.spinnerTitleView, null);
        applyItemBackground(view, context);
        return view;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void applySpinnerBackground() {
        if(AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            spinner.setBackground(null);
        }else {
            spinner.setBackgroundColor(AppUtils.resolveThemeColor(context, ResourceIds.colorPrimaryAttr));
        }
    }

    private void initSpinner(Activity activity, MyToolbar toolbar, TabFragmentAdapter selectionStore, long defaultId, String prefName) {
        this.activity = activity;
        this.context = activity;
        spinner = new Spinner(activity);

        applySpinnerBackground();

        spinner.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        spinner.setPadding(0, 0, 0, 0);
        spinner.setMinimumWidth(AppUtils.dpToPxSimple(activity, 128));
        // Fires for user picks and for setSelection calls alike. setSelectionListener must be
        // called before items are set, because the listener is invoked with no null check.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemPosition, long itemId) {
                long id = items.get(itemPosition).id;
                selectionListener.onSelected(itemPosition, id, suppressNotify);
                // a selection flagged by setSelectedPosition is reported once and not saved
                if (suppressNotify) suppressNotify = false;
                else saveSelectedId(id);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.toolbar = toolbar;
        // toolbar must be non-null here.
        toolbar.addView(spinner);
        spinner.setAdapter(this);
        this.selectionStore = selectionStore;
        this.defaultId = defaultId;
        this.prefName = prefName;
    }

    /**
     * clear() empties the adapter before refreshSelection re-adds each item, so the adapter
     * mirrors the list. A null list leaves the adapter empty and shows the title again.
     */
    private void setItemsForId(List<AppUtils.GroupFilter> items, long id) {
        this.items = items;
        clear();
        refreshSelection(id);
        setShowTitle(items == null);
    }

    private void setTitles(CharSequence title, CharSequence subtitle) {
        this.titleSet = true;
        this.title = title;
        setSubtitle(subtitle);
        if (items == null) {
            toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);
        }
    }

    /**
     * Adds every item and keeps the last position whose id equals the target; for example, ids [5,
     * 9, 9] with id 9 give position 2. A match is selected with suppressNotify on, so the listener
     * sees it as suppressed and the id is not saved. With no match, the selection falls back to
     * position 0 and that selection is saved.
     */
    private void refreshSelection(long id) {
        int position = 0;
        boolean found = false;
        if (items != null) {
            Iterator<AppUtils.GroupFilter> it = items.iterator();
            int count = 0;
            while (it.hasNext()) {
                AppUtils.GroupFilter item = it.next();
                add(item);
                if (item.id == id) {
                    found = true;
                    position = count;
                }
                count++;
            }
        }
        setSelectedPosition(position, found);
    }

    public void selectIdAndNotify(long id) {
        selectIdMaybeNotify(id, true);
    }

    /**
     * An id not in the list is ignored. Passing true clears the suppressed flag, so the listener
     * sees a normal selection and the id is saved.
     */
    public void selectIdMaybeNotify(long id, boolean notifySelectionListener) {
        int index = indexOfId(id);
        if (index != -1) setSelectedPosition(index, !notifySelectionListener);
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public interface SelectionListener {
        void onSelected(int position, long id, boolean suppressed);
    }

    private String labelAt(int position) {
        return items.get(position).getName();
    }

    /**
     * Returns the first matching position, whereas refreshSelection keeps the last, so duplicate
     * ids can resolve differently.
     */
    private int indexOfId(long id) {
        int index = 0;
        if (items != null) {
            Iterator<AppUtils.GroupFilter> it = items.iterator();
            while (it.hasNext()) {
                if (it.next().id == id) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    private SharedPreferences getPrefs() {
        return activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Keys are "id" plus the number, for example "id3".
     */
    public long loadId(int position) {
        return getPrefs().getLong("id" + position, defaultId);
    }

    public AppUtils.GroupFilter getSelectedItem() {
        return items.get(getSelectedPosition());
    }

    public long getSelectedId() {
        return getSelectedItem().id;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void applyItemBackground(View view, Context context) {
        int sdkVersion = AppUtils.getSdkVersion();
        StateListDrawable background = AppUtils.createPressedStateDrawable(context);
        if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    public long getDefaultId() {
        return idForSlot(0);
    }

    /**
     * The slot is mapped through selectionStore.getTabId, so preferences are keyed by tab id
     * rather than tab index. For example, if getTabId(1) returns 7, this reads "id7".
     */
    public long idForSlot(int position) {
        return loadId(selectionStore != null ? selectionStore.getTabId(position) : 0);
    }

    public void saveId(int position, long id) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("id" + position, id);
        editor.apply();
    }

    /**
     * Saves under the tab id current at selection time, which matches the keys idForSlot reads.
     */
    public void saveSelectedId(long id) {
        saveId(selectionStore != null ? selectionStore.getCurrentTabId() : 0, id);
    }

    public int itemCount() {
        return spinner.getCount();
    }

    public int getSelectedPosition() {
        return spinner.getSelectedItemPosition();
    }

    public void selectPosition(int position) {
        setSelectedPosition(position, false);
    }

    /**
     * If the spinner is already at this position nothing happens and the flag is not armed, so no
     * listener call follows.
     */
    public void setSelectedPosition(int position, boolean suppressNotify) {
        if (getSelectedPosition() != position) {
            this.suppressNotify = suppressNotify;
            spinner.setSelection(position);
        }
    }

    /**
     * The title is shown exactly when the spinner is hidden.
     */
    public void setSpinnerVisible(boolean visible) {
        spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
        setShowTitle(!visible);
    }

    private void setShowTitle(boolean value) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(value);
        } else {
            toolbar.setDisplayShowTitleEnabled(value);
        }
    }

    /**
     * Without an explicit subtitle, this needs items to be non-null and the selected position to
     * be valid.
     */
    public CharSequence getSubtitleText() {
        if (subtitleSet) {
            return subtitle;
        }
        return labelAt(getSelectedPosition());
    }

    public CharSequence getTitleText() {
        if (titleSet) {
            return title;
        }
        return labelAt(getSelectedPosition());
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        this.subtitleSet = true;
        notifyDataSetChanged();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        this.titleSet = true;
        notifyDataSetChanged();
    }

    /**
     * Items are set first so that setTitles sees the new list; setTitles writes the toolbar title
     * directly only when that list is null.
     */
    public void setTitlesAndItems(CharSequence title, CharSequence subtitle, List newItems) {
        setItemsKeepingSelection(newItems);
        setTitles(title, subtitle);
    }

    /**
     * Clearing subtitleSet makes the subtitle view show each item's label again.
     */
    public void setTitleAndItems(CharSequence title, List newItems) {
        setItemsKeepingSelection(newItems);
        this.subtitleSet = false;
        setTitle(title);
    }

    public void setTitleAndItemsAtSlot(CharSequence title, List newItems, int slot) {
        setItemsForSlot(newItems, slot);
        this.subtitleSet = false;
        setTitle(title);
    }

    /**
     * The row layout must contain IdRes.dropDownMarker, which is shown only for disabled items.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        view.findViewById(IdRes.dropDownMarker).setVisibility(items.get(position).isDisabled() ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Reused views carry their ViewHolder as the tag, so the view lookups happen once per inflated
     * view. Either text view may be absent from the layout and is then skipped.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            view = inflateItemView(getContext());
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(IdRes.titleText);
            holder.subtitle = (TextView) view.findViewById(IdRes.subtitleText);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        if (holder.title != null) {
            TextView titleView = holder.title;
            CharSequence titleText = title;
            if (!titleSet) titleText = labelAt(position);
            titleView.setText(titleText);
        }
        if (holder.subtitle != null) {
            TextView subtitleView = holder.subtitle;
            CharSequence subtitleText = subtitle;
            if (!subtitleSet) subtitleText = labelAt(position);
            subtitleView.setText(subtitleText);
        }
        // The prepared view is passed as convertView, so ArrayAdapter reuses it rather than
        // inflating spinnerItem.
        View rowView = super.getView(position, view, parent);
        return rowView;
    }

    private static class ViewHolder {
        private TextView subtitle;
        private TextView title;

        ViewHolder() {
        }
    }
}
