/*
 * Adds a check icon to the clickable row: setChecked updates the background through the parent and
 * shows the imgCheck child only while checked.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.service.common.IdRes;

public class RowCheckClickable extends ListItemClickable {
	private ImageView checkIcon = null;

	public RowCheckClickable(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(final boolean isChecked) {
		super.setChecked(isChecked);
		// The icon is looked up lazily and cached, and rows without it keep only the background
		// behavior.
		if (checkIcon == null) {
			checkIcon = (ImageView) findViewById(IdRes.imgCheck);
			if (checkIcon == null)
				return;
			checkIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else
			checkIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}
}
