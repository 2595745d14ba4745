/*
 * Inflates a caption layout and fills its text view from the title attribute, optionally removing
 * its margins; the setters change the title later.
 */
package com.service.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.IdRes;
import com.service.common.LayoutRes;
import com.service.common.StyleableRes;

public class ViewCaption extends RelativeLayout {

    private TextView titleView = null;

    public ViewCaption(final Context context, final AttributeSet attrs) {
        // Delegates with default style 0 so both construction paths share one setup.
        this(context, attrs, 0);
    }

    public ViewCaption(final Context context, final AttributeSet attrs, final int style) {
        super(context, attrs, style);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutRes.viewCaption, this, true);
        titleView = findViewById(IdRes.txtCaption);

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.CaptionAttrs);
            // Here and in the setters, a layout without the caption view turns the title calls
            // into no-ops.
            if (titleView != null) {
                titleView.setText(a.getString(StyleableRes.CaptionAttrs_title));
                // The noMargins attribute, false by default, zeroes all four margins of the
                // caption view.
                if (a.getBoolean(StyleableRes.CaptionAttrs_noMargins, false)) {
                    final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                    lp.setMargins(0, 0, 0, 0);
                    titleView.setLayoutParams(lp);
                }
            }
            a.recycle();
        }
    }

    /**
     * Takes a string resource id, while the other overload takes the text itself.
     */
    public void setTitle(final int title) {
        if (titleView != null)
            titleView.setText(title);
    }

    public void setTitle(final String title) {
        if (titleView != null)
            titleView.setText(title);
    }

}
