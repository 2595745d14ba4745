/*
 * While the title is hidden, the current title and subtitle are kept in fields and every setter
 * writes there instead of to the toolbar. Showing the title again pushes the saved values back.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * Toolbar whose title and subtitle can be hidden and shown again.
 */
public class MyToolbar extends Toolbar {

	private CharSequence title;
	private CharSequence subtitle;
	private boolean showTitle = true;

	public MyToolbar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if (title != null)
			super.setTitle(title);
		if (subtitle != null)
			super.setSubtitle(subtitle);
	}

	public void setDisplayShowTitleEnabled(final boolean value) {
		if (showTitle != value) {
			showTitle = value;
			if (value) {
				super.setTitle(title);
				super.setSubtitle(subtitle);
			} else {
				// Captures what is displayed right now so it can be restored when the title is
				// shown again.
				title = getTitle();
				subtitle = getSubtitle();
				super.setTitle(null);
				super.setSubtitle(null);
			}
		}
	}

	@Override
	public void setSubtitle(final int resId) {
		// When hidden, resource ids are resolved to text at once, since only the text is stored.
		if (showTitle)
			super.setSubtitle(resId);
		else
			subtitle = getContext().getText(resId);
	}

	@Override
	public void setSubtitle(final CharSequence subtitle) {
		if (showTitle)
			super.setSubtitle(subtitle);
		else
			this.subtitle = subtitle;
	}

	@Override
	public void setTitle(final int resId) {
		if (showTitle)
			super.setTitle(resId);
		else
			title = getContext().getText(resId);
	}

	@Override
	public void setTitle(final CharSequence title) {
		if (showTitle)
			super.setTitle(title);
		else
			this.title = title;
	}
}
