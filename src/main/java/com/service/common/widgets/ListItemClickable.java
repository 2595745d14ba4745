/*
 * A RelativeLayout row that implements Checkable so list choice modes can mark it, showing the
 * checked state through its background.
 */
package com.service.common.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.service.common.ColorIds;

public class ListItemClickable extends RelativeLayout implements Checkable {
	protected Context context;
	protected boolean checked;

	public ListItemClickable(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(final boolean isChecked) {
		checked = isChecked;
		// Unchecked clears the background, using setBackground on Jelly Bean and later and the
		// older setBackgroundDrawable before it.
		if (isChecked)
			setBackgroundResource(ColorIds.checkedBackground);
		else
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				setBackground(null);
			else
				setBackgroundDrawable(null);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

}
