/*
 * Builds one cell of a bottom navigation row. The constructor inflates the item layout, appends it
 * to the given LinearLayout with an equal weight, and wires its click to the shared selection
 * listener. Setters then fill in the label, icon, position and visibility.
 */
package com.service.common.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.IdRes;
import com.service.common.LayoutRes;

public class BottomNavItem {
	private boolean visible;

	private int iconResId = -1;

	/**
	 * Stays -1 until setPosition is called.
	 */
	private int position = -1;

	public int getPosition() {
		return position;
	}

	private String label;

	private BottomNavigation.OnMenuItemSelectedListener listener;
	private TextView labelView;

	private ImageView iconView;
	private View view;
	private boolean selected;

	public BottomNavItem(LayoutInflater inflater, LinearLayout linearLayout, BottomNavigation.OnMenuItemSelectedListener itemSelectedListener) {
		// Inflating with a null root and adding the view afterwards lets addView supply
		// LinearLayout params, which the cast below relies on.
		view = inflater.inflate(LayoutRes.bottomNavigationItem, null);
		labelView = view.findViewById(IdRes.txtLabel);
		iconView = view.findViewById(IdRes.imgIcon);

		linearLayout.addView(view);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		// Weight 1 with zero width splits the row evenly, so four visible items each take a
		// quarter, and an item set to GONE gives its share to the rest.
		layoutParams.weight = 1.0f;
		layoutParams.width = 0;
		view.setLayoutParams(layoutParams);

		this.listener = itemSelectedListener;

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onMenuItemSelected(BottomNavItem.this);
				selected = !selected;
			}
		});

	}

	public void setLabel(String label) {
		this.label = label;
		labelView.setText(label);
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setIconResource(int iconResId) {
		this.iconResId = iconResId;
		iconView.setImageResource(iconResId);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
