/*
 * An EditText for a time of day that normalizes its text lazily. Edits only set the changed flag.
 * formatText runs on focus loss, on the keyboard action and in validate, replacing the text with
 * the DateUtil.parseTime result and notifying the change listener; text that fails to parse is
 * cleared on focus loss.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.ResourceIds;

public class EditTextHour extends EditText {
	private boolean changed;
	private Context context;
	AppUtils.ViewCallback changeListener = null;

	public EditTextHour(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				changed = true;
			}
		});

		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View view, final boolean hasFocus) {
				// when focus lost, check if text is valid time, otherwise clear
				if (!hasFocus) {
					if (!formatText())
						clearSilently();
				}

				// when got focus select the text
				else {
					if (!isEmpty())
						selectText();
				}
			}
		});

		// keyboard done button will format text
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Returning true consumes the action while the text can't be parsed.
				return !formatText();
			}
		});

		// Starts empty with the flag cleared, so an untouched field passes formatText without
		// parsing.
		clearSilently();
	}

	private void notifyChanged() {
		if (changeListener != null)
			changeListener.onViewBound(this);
	}

	private void selectText() {
		selectAll();
	}

	private boolean formatText() {
		if (!changed)
			return true;
		final String s = DateUtil.parseTime(getText().toString(), context);
		// A null result means the text didn't parse, which is acceptable only for blank text.
		if (s == null)
			return StringUtils.isBlank(this);
		setText(s);
		// Reset after setText, whose watcher callback sets the flag again.
		changed = false;
		notifyChanged();
		return true;
	}

	public void clearSilently() {
		// Clears without notifying the change listener.
		getText().clear();
		changed = false;
	}

	public boolean validate(final boolean requestFocus, final boolean isRequired) {
		// A parse failure is reported as an invalid value before emptiness is considered; empty
		// text passes unless isRequired is set.
		if (!formatText()) {
			setError(context.getString(ResourceIds.invalidValue));
			if (requestFocus)
				requestFocus();
			return false;
		}
		if (isEmpty()) {
			if (isRequired) {
				setError(context.getString(ResourceIds.requiredField));
				if (requestFocus)
					requestFocus();
				return false;
			}
			setError(null);
			return true;
		}
		setError(null);
		return true;
	}

	public boolean isEmpty() {
		return StringUtils.isBlank(this);
	}

	public void setOnChangedListener(final AppUtils.ViewCallback l) {
		changeListener = l;
	}

}
