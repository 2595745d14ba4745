/*
 * Builds a menu from a resource and shows it as a popup anchored to a view, with icons forced
 * visible. Item clicks pass from the MenuBuilder callback to menuItemListener, and dismissal
 * passes to dismissListener. Both fields are read when the event happens, so listeners set after
 * construction still take effect.
 */
package com.service.common;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

public class PopupMenuHelper {

	public interface DismissCallback {
		void onDismiss(PopupMenuHelper menu);
	}
	
	private final Context context;
	private final View anchorView;
	private final MenuBuilder menu;

	public interface MenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item);
	}

	public PopupMenuHelper(Context context, View anchorView,
			int menuResId, int dropDownGravity) {
		// Defaults to the AppCompat popup menu style attribute and no explicit style resource.
		this(context, anchorView, menuResId, dropDownGravity, androidx.appcompat.R.attr.popupMenuStyle, 0);
	}

	public PopupMenuHelper(Context context, View anchorView,
			int menuResId, int dropDownGravity, int popupStyleAttr, int popupStyleRes) {
		this.context = context;
		this.anchorView = anchorView;
		menu = new MenuBuilder(context);

		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				// With no listener set, the click is reported as not handled.
				if (menuItemListener == null) {
					return false;
				}

				return menuItemListener.onMenuItemClick(item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder menu) {
			}
		});

		popupMenu = new MenuPopupHelper(context, menu, anchorView, false, popupStyleAttr, popupStyleRes);
		popupMenu.setGravity(dropDownGravity);
		popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				DismissCallback callback = PopupMenuHelper.this.dismissListener;
				if (callback != null) {
					callback.onDismiss(PopupMenuHelper.this);
				}
			}
		});
		popupMenu.setForceShowIcon(true);
		
		// Inflation comes last, after the callback and the popup are wired to the same
		// MenuBuilder.
		getMenuInflater().inflate(menuResId, getMenu());
	}

	public Menu getMenu() {
		return menu;
	}

	/**
	 * Creates a new inflater on every call.
	 */
	public MenuInflater getMenuInflater() {
		return new SupportMenuInflater(context);
	}

	final MenuPopupHelper popupMenu;
	MenuItemClickListener menuItemListener;
	DismissCallback dismissListener;

	public void setMenuItemClickListener(MenuItemClickListener listener) {
		menuItemListener = listener;
	}

	/**
	 * The popup shows the shared MenuBuilder, so changes made through getMenu before this call
	 * appear in it.
	 */
	public void show() {
		popupMenu.show();
	}


}
