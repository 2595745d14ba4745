/*
 * Shows a list row's checked state by switching the background of its day text view between the
 * selected and plain circle drawables.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.service.common.widgets.ListItemClickable;

public class InvitationRowClickable extends ListItemClickable {

	private TextView dayText = null;
	
	public InvitationRowClickable (Context context, AttributeSet attr) {
		super(context, attr);

	}
	
	@Override
	public void setChecked(boolean value) {
		checked = value;
		// The day view is looked up once and cached; without one, only the flag changes.
		if(dayText == null) {
			dayText = (TextView) findViewById(R.id.txtDay);
		}

		if(dayText != null) {
			dayText.setBackgroundResource(value ? R.drawable.loc_header_circle_selected : R.drawable.loc_header_circle);
		}
	}
}
