/*
 * Shows a list of GroupItem entries, each of which is a header, an app header, a separator or a
 * normal row, and picks a layout from the entry's type. For normal rows the layout also depends on
 * which image source is set, checked in order: bitmap, then drawable, then image resource, else
 * text only. Only Normal items are clickable. GroupItem also carries a group id and title that are
 * written to SharedPreferences, Intents and Bundles under the keys idGroup and GroupDesc, and can
 * be rebuilt from preferences or a Bundle, so a chosen group can be passed between screens or
 * remembered.
 */
package com.service.common.actionbar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.IdRes;
import com.service.common.LayoutRes;

import java.util.Collections;
import java.util.List;

import app.share.StringUtils;

public class GroupAdapter extends ArrayAdapter<GroupAdapter.GroupItem> {
    /**
     * Default row layout. It is passed to the ArrayAdapter parent and used for normal rows that
     * have an image resource.
     */
    private static int itemLayout;
    /**
     * getItem, getCount, getItemViewType and getView all read this field rather than the parent's
     * storage.
     */
    List<GroupAdapter.GroupItem> items = Collections.emptyList();
    private Context context;
    private LayoutInflater inflater;

    static {
        GroupAdapter.itemLayout = LayoutRes.listItemIcon;
    }

    public GroupAdapter(Context context, List<GroupAdapter.GroupItem> groupItems) {
        super(context, GroupAdapter.itemLayout, android.R.id.text1, groupItems);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = groupItems;
    }

    /**
     * Rows with a bitmap or drawable use the image layout; the caller fills its image view
     * afterwards.
     */
    private View inflateDefaultRow(GroupAdapter.GroupItem item, ViewGroup parent) {
        return this.inflateRow(LayoutRes.listItemImage, item, parent);
    }

    /**
     * Fills text1 with the title and text2 with the subtitle. The given layout must contain both
     * views, or findViewById returns null and setText throws.
     */
    private View inflateRow(int layout, GroupAdapter.GroupItem item, ViewGroup parent) {
        View view = this.inflater.inflate(layout, parent, false);
        ((TextView)view.findViewById(android.R.id.text1)).setText(item.getTitle());
        TextView subtitleView = (TextView)view.findViewById(android.R.id.text2);
        subtitleView.setText(item.getSubtitle());
        // the second line is hidden when there is no subtitle
        subtitleView.setVisibility((StringUtils.isEmpty(item.getSubtitle()) ? 8 : 0));
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, which keeps headers, app
        // headers and separators unclickable.
        return false;
    }

    @Override
    public GroupAdapter.GroupItem getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Codes are Normal 0, Header 1, Separator 2 and AppHeader 3, matching the four types in
        // getViewTypeCount.
        GroupAdapter.ItemType type = this.items.get(position).getType();
        if(type == GroupAdapter.ItemType.Header) {
            return 1;
        }

        return type == GroupAdapter.ItemType.Separator ? 2 : (type == GroupAdapter.ItemType.AppHeader ? 3 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layout;
        LayoutInflater layoutInflater;
        GroupAdapter.GroupItem item = this.items.get(position);
        GroupAdapter.ItemType type = item.getType();
        // A disabled item of any type skips all the branches below and gets the disabled layout
        // with nothing bound to it.
        if(item.isEnabled()) {
            if(type == GroupAdapter.ItemType.Header) {
                convertView = this.inflater.inflate(LayoutRes.listHeader, parent, false);
                ((TextView)convertView.findViewById(android.R.id.text1)).setText(item.getTitle());
                return convertView;
            }
            else if(type == GroupAdapter.ItemType.AppHeader) {
                convertView = this.inflater.inflate(LayoutRes.listAppHeader, parent, false);
                ((TextView)convertView.findViewById(android.R.id.text1)).setText(item.getTitle());
                return convertView;
            }
            else if(type == GroupAdapter.ItemType.Separator) {
                // Separators fall through to the shared inflate at the end, with no text set.
                layoutInflater = this.inflater;
                layout = LayoutRes.listSeparator;
            }
            else if(item.hasBitmap()) {
                convertView = this.inflateDefaultRow(item, parent);
                ((ImageView)convertView.findViewById(IdRes.image)).setImageBitmap(item.getBitmap());
                return convertView;
            }
            else if(item.hasDrawable()) {
                convertView = this.inflateDefaultRow(item, parent);
                ((ImageView)convertView.findViewById(IdRes.image)).setImageDrawable(item.getDrawable());
                return convertView;
            }
            else {
                // An imageRes of 0 means there is no resource, so the row shows only its title and
                // the subtitle is not shown.
                if(!item.hasImageRes()) {
                    layoutInflater = this.inflater;
                    layout = LayoutRes.listItemText;
                    convertView = layoutInflater.inflate(layout, parent, false);
                    ((TextView)convertView.findViewById(android.R.id.text1)).setText(item.getTitle());
                    return convertView;
                }

                // An item built with a non-zero imageRes lands here: it gets the default icon
                // layout, its title and subtitle, and that resource in the icon view.
                convertView = this.inflateRow(GroupAdapter.itemLayout, item, parent);
                ((ImageView)convertView.findViewById(IdRes.icon)).setImageResource(item.getImageRes());
                return convertView;
            }
        }
        else {
            layoutInflater = this.inflater;
            layout = LayoutRes.listItemDisabled;
        }

        return layoutInflater.inflate(layout, parent, false);
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the type decides clickability here; the item's own enabled flag is not read, and
        // only selects the layout in getView.
        return this.items.get(position).getType() == GroupAdapter.ItemType.Normal;
    }

    public enum ItemType {
        Normal,
        Header,
        Separator,
        AppHeader
    }

    /**
     * One list entry. Its type decides how it is drawn; groupId and title are what gets saved and
     * passed on; bitmap, drawable or imageRes optionally add an image.
     */
    public static class GroupItem {
        private Bitmap bitmap;
        private Drawable drawable;
        private boolean enabled;
        protected int groupId;
        private int imageRes;
        protected String subtitle;
        protected GroupAdapter.ItemType type;
        private Object tag;
        protected String title;

        /**
         * With no arguments the item is a separator with no title and a groupId of -1.
         */
        public GroupItem() {
            super();
            this.groupId = -1;
            this.bitmap = null;
            this.drawable = null;
            this.enabled = true;
            this.type = GroupAdapter.ItemType.Separator;
        }

        public GroupItem(int groupId, String title) {
            this(groupId, title, "");
        }

        public GroupItem(int groupId, String title, int imageRes) {
            this(groupId, title, "", imageRes);
        }

        public GroupItem(int groupId, String title, Drawable drawable) {
            this(groupId, title, "", drawable);
        }

        /**
         * Base of the normal-item constructors. groupId is first reset to -1 and then overwritten
         * with the argument, and imageRes stays 0, so no image is set.
         */
        public GroupItem(int groupId, String title, String subtitle) {
            super();
            this.groupId = -1;
            this.bitmap = null;
            this.drawable = null;
            this.enabled = true;
            this.groupId = groupId;
            this.title = title;
            this.subtitle = subtitle;
            this.type = GroupAdapter.ItemType.Normal;
        }

        public GroupItem(int groupId, String title, String subtitle, int imageRes) {
            this(groupId, title, subtitle);
            this.imageRes = imageRes;
        }

        public GroupItem(int groupId, String title, String subtitle, Drawable drawable) {
            this(groupId, title, subtitle);
            this.drawable = drawable;
        }

        /**
         * Reads the saved id and title, falling back to the defaults item's values for any missing
         * key. The subtitle becomes empty and the type is Normal.
         */
        public GroupItem(SharedPreferences preferences, GroupAdapter.GroupItem defaults) {
            this(preferences.getInt("idGroup", defaults.getId()), preferences.getString("GroupDesc", defaults.getTitle()));
        }

        /**
         * Missing keys give getInt's 0 and getString's null, so a bundle without them yields group
         * 0 with no title.
         */
        public GroupItem(Bundle bundle) {
            this(bundle.getInt("idGroup"), bundle.getString("GroupDesc"));
        }

        /**
         * A title alone makes a Header item with groupId -1.
         */
        public GroupItem(String title) {
            super();
            this.groupId = -1;
            this.bitmap = null;
            this.drawable = null;
            this.enabled = true;
            this.title = title;
            this.type = GroupAdapter.ItemType.Header;
        }

        public GroupItem(String title, boolean appHeader) {
            super();
            this.groupId = -1;
            this.bitmap = null;
            this.drawable = null;
            this.enabled = true;
            this.title = title;
            this.type = (appHeader ? GroupAdapter.ItemType.AppHeader : GroupAdapter.ItemType.Header);
        }

        /**
         * Only the id and title are saved, not the subtitle, image or type; apply writes them
         * without blocking the caller.
         */
        public void saveTo(SharedPreferences preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("idGroup", this.getId());
            editor.putString("GroupDesc", this.getTitle());
            editor.apply();
        }

        @Override
        public GroupAdapter.GroupItem clone() {
            GroupAdapter.GroupItem copy = new GroupAdapter.GroupItem(this.groupId, this.title, this.subtitle, this.imageRes);
            copy.bitmap = this.bitmap;
            copy.drawable = this.drawable;
            copy.enabled = this.enabled;
            copy.tag = this.tag;
            copy.type = this.type;
            return copy;
        }

        public String getSubtitle() {
            return this.subtitle;
        }

        public Drawable getDrawable() {
            return this.drawable;
        }

        public int getId() {
            return this.groupId;
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }

        public GroupAdapter.ItemType getType() {
            return this.type;
        }

        public int getImageRes() {
            return this.imageRes;
        }

        public Object getTag() {
            return this.tag;
        }

        public String getTitle() {
            return this.title;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public boolean hasDrawable() {
            return this.drawable != null ? true : false;
        }

        public boolean hasBitmap() {
            return this.bitmap != null ? true : false;
        }

        public boolean hasImageRes() {
            // 0 is treated as having no resource, which is also the field's default.
            return this.imageRes != 0 ? true : false;
        }

        /**
         * Writes the same keys the Bundle constructor reads, so a receiver can rebuild the item
         * from the intent's extras.
         */
        public void putInto(Intent intent) {
            intent.putExtra("idGroup", this.getId());
            intent.putExtra("GroupDesc", this.getTitle());
        }

        public void putInto(Bundle bundle) {
            bundle.putInt("idGroup", this.getId());
            bundle.putString("GroupDesc", this.getTitle());
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
