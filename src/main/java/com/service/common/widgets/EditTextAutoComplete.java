/*
 * Wraps an AutoCompleteTextView and a search button in one inflated layout. Typing sets a changed
 * flag and swaps the button icon between a pick icon for blank text and a menu icon otherwise. The
 * button then either runs the search listener directly or opens a popup offering search, the
 * long-click action and clear. Layout attributes set the input type and hint, and the validate
 * methods show a required-field error on the inner field.
 */
package com.service.common.widgets;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.ColorIds;
import com.service.common.DrawableRes;
import com.service.common.DrawerResourceIds;
import com.service.common.IdRes;
import com.service.common.LayoutRes;
import com.service.common.PopupMenuHelper;
import com.service.common.ResourceIds;
import com.service.common.StyleableRes;

public class EditTextAutoComplete extends RelativeLayout {

	private boolean searchIcon = true;
	/**
	 * Set on every edit, including programmatic ones, and cleared only by setText.
	 */
	public boolean textChanged;
	public AutoCompleteTextView textField;
	private ImageButton searchButton;
	private OnLongClickListener longClickListener = null;
	private OnClickListener clickListener = null;
	private AutoCompleteTextView.Validator validator;
	public Context context;

	public EditTextAutoComplete(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(LayoutRes.editTextAutoComplete, this, true);
		textField = findViewById(IdRes.autoCompleteText);
		searchButton = findViewById(IdRes.btnSearch);
		// A threshold of 1 starts showing suggestions after the first typed character.
		textField.setThreshold(1);
		textField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Leaving the field runs the validator passed to setValidator, if any, so the text
				// is checked once editing ends.
				if (!hasFocus)
					((AutoCompleteTextView) view).performValidation();
			}
		});

		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.EditTextAttrs);
			textField.setInputType(a.getInt(StyleableRes.EditTextAttrs_inputType, 0));
			textField.setHint(a.getString(StyleableRes.EditTextAttrs_hint));
			a.recycle();
		}

		textField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(final Editable s) {
				setBtnIcon(StringUtils.isBlank(textField.getText()));
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				textChanged = true;
			}
		});

		this.context = context;
	}

	private int getImageResource() {
		if (searchIcon)
			return DrawableRes.icPick;
		return DrawableRes.icMenu;
	}

	private void setBtnIcon(final boolean isSearch) {
		// Only touches the image when the blank or non-blank state flips, so ordinary typing does
		// not reload the drawable.
		if (searchIcon != isSearch) {
			searchIcon = isSearch;
			searchButton.setImageResource(getImageResource());
		}
	}

	public boolean validate(final boolean requestFocus) {
		// On blank text shows the required-field message and returns false; otherwise clears any
		// error and returns true.
		if (StringUtils.isBlank(textField)) {
			setError(context.getString(ResourceIds.requiredField));
			if (requestFocus)
				requestFocus();
			return false;
		}
		setError(null);
		return true;
	}

	public boolean validateLong(final boolean requestFocus, final long v) {
		// Zero counts as no value, so the required-field error is shown the same way as for blank
		// text.
		if (v == 0) {
			setError(context.getString(ResourceIds.requiredField));
			if (requestFocus)
				requestFocus();
			return false;
		}
		setError(null);
		return true;
	}

	public void hideSearch() {
		searchButton.setVisibility(View.GONE);
	}

	public void onSearchClick() {
		if (clickListener != null)
			clickListener.onClick(searchButton);
	}

	@Override
	public int getBaseline() {
		// Reports the inner field's baseline so the compound view lines up with baseline-aligned
		// siblings.
		return textField.getBaseline();
	}

	public CharSequence getText() {
		return textField.getText();
	}

	public EditText getTextView() {
		return textField;
	}

	public void setAdapter(final SimpleCursorAdapter adapter) {
		textField.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setEnabled(final boolean enabled) {
		textField.setEnabled(enabled);
		// The hint color and the button icon both follow the enabled state, and the icon keeps the
		// pick-or-menu choice from getImageResource.
		final int ec = enabled ? ColorIds.hintEnabled : ColorIds.hintDisabled;
		textField.setHintTextColor(AppUtils.getColorCompat(context, ec));
		searchButton.setEnabled(enabled);
		searchButton.setImageDrawable(AppUtils.loadIcon(context, getImageResource(), enabled));
	}

	public void setError(final CharSequence error) {
		textField.setError(error);
	}

	public void setOnClickSearchListener(final OnClickListener l) {
		clickListener = l;
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// With blank text there is nothing to clear, so the search listener runs directly
				// without the popup.
				if (StringUtils.isBlank(textField.getText()))
					onSearchClick();
				else {
					PopupMenuHelper popup = new PopupMenuHelper(context, searchButton, DrawerResourceIds.searchMenu, Gravity.END);
					// The long-click entry is hidden when no long-click listener is registered, so
					// choosing it can't reach a null listener.
					if (longClickListener == null)
						popup.getMenu().findItem(IdRes.menuLongClick).setVisible(false);
					else
						popup.getMenu().findItem(IdRes.menuLongClick).setTitle(context.getString(ResourceIds.menuTitleFormat, ""));
					popup.setMenuItemClickListener(new PopupMenuHelper.MenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(final MenuItem item) {
							// Errors from any menu action are shown in an exception dialog rather
							// than leaving the click handler.
							try {
								final int id = item.getItemId();
								if (id == IdRes.menuSearch)
									onSearchClick();
								else if (id == IdRes.menuLongClick)
									longClickListener.onLongClick(searchButton);
								else if (id == IdRes.menuClear)
									textField.getText().clear();
							} catch (Exception ex) {
								ShareHelper.showExceptionDialog(ex, context);
							}
							return false;
						}
					});
					popup.show();
				}
			}
		});
	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
		textField.setOnItemClickListener(onItemClickListener);
	}

	public void setOnLongClickSearchListener(final OnLongClickListener l) {
		longClickListener = l;
		// Also stored so the popup menu can offer the same action.
		searchButton.setOnLongClickListener(l);
	}

	public void setText(final CharSequence text) {
		textField.setText(text);
		// Dismisses suggestions that setting the text could have opened. The flag is reset after
		// setText because the watcher sets it during that call.
		textField.dismissDropDown();
		textChanged = false;
	}

	public void setValidator(final AutoCompleteTextView.Validator validator) {
		this.validator = validator;
		textField.setValidator(validator);
	}
}
