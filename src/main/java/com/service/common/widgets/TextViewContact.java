/*
 * Shows a label and contact text together and acts on the stored number. A click goes through
 * ShareHelper when the sms flag is set and otherwise opens the dialer, and a long click copies the
 * label and number to the clipboard. setSmsContact and setPhoneContact pick the mode, and an empty
 * contact hides the view.
 */
package com.service.common.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;

/**
 * A TextView that shows a labelled contact and acts on it on click and long click.
 */
@SuppressLint("AppCompatCustomView")
public class TextViewContact extends TextView {

	private String number;
	private boolean sms;
	private String label;

	public TextViewContact(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setListener(context);
	}

	private boolean showContact(final String contact, final int labelRes) {
		// An empty contact hides the view and clears the text, returning false so callers know
		// nothing is shown.
		if (StringUtils.isEmpty(contact)) {
			setVisibility(View.GONE);
			setText("");
			return false;
		}
		setVisibility(View.VISIBLE);
		setLabelResource(labelRes, contact);
		return true;
	}

	private void setListener(final Context context) {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				try {
					// Does nothing while no number has been set.
					if (!StringUtils.isEmpty(number))
						if (sms)
							ShareHelper.composeEmail(context, number);
						else {
							// ACTION_DIAL opens the dialer with the number filled in, without
							// placing the call.
							final Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + number));
							context.startActivity(intent);
						}
				} catch (Exception ex) {
					ShareHelper.showExceptionDialog(ex, context);
				}
			}
		});
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(final View arg0) {
				// The copy result decides whether the long press is consumed.
				return AppUtils.copyToClipboard(context, label, number);
			}
		});
	}

	public void setLabelResource(final int resId, final String contact) {
		setLabelAndNumber(getContext().getString(resId), contact);
	}

	public void setLabelAndNumber(final String label, final String number) {
		this.number = number;
		this.label = label;
		setText(StringUtils.joinWithLabel(getContext(), label, number));
	}

	public boolean setSmsContact(final String contact, final int labelRes) {
		sms = true;
		return showContact(contact, labelRes);
	}

	public boolean setPhoneContact(final String contact, final int labelRes) {
		sms = false;
		return showContact(contact, labelRes);
	}

}
