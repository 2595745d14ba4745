/*
 * Colors the strip in its constructor: the indicator uses the activity's primary color, and the
 * background and text come from fixed color resources.
 */
package com.service.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerTabStrip;

import com.service.common.AppUtils;
import com.service.common.ColorIds;

/**
 * Tab strip with colored background.
 */
public class MyPagerTabStrip extends PagerTabStrip {


	public MyPagerTabStrip(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The cast requires the view to be inflated with an Activity context.
		setTabIndicatorColor(AppUtils.getPrimaryColor((Activity) context));
		setBackgroundColor(context.getResources().getColor(ColorIds.tabStripBackground));
		setTextColor(context.getResources().getColor(ColorIds.tabStripText));
	}

}
