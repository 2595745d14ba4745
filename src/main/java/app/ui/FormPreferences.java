/*
 * Preference-screen helpers for size and numeric text settings. Each click listener reads the
 * stored value, opens an entry dialog and, on OK, saves the typed text and shows it as the
 * preference summary. A size value that is empty or "0" means automatic size and is summarized
 * with a fixed string. A static helper shows a recommendation message while a boolean preference
 * is still false.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;

public class FormPreferences extends PreferenceBase {

	public FormPreferences(PreferenceActivity activity) {
		super(activity);
	}

	public FormPreferences(PreferenceFragment activity) {
		super(activity);
	}

	/**
	 * Only an empty value or exactly "0" counts as autosize; "0.0" and " 0" do not.
	 */
	private boolean isAutosize(String value) {
		return StringUtils.isEmpty(value) || value.equals("0");
	}

	private void setSummary(String value, Preference preference) {

		preference.setSummary(value);

	}
	private void setSummarySize(String value, Preference preference) {
		setSummary(isAutosize(value) ? mContext.getString(R.string.pdf_autosize): value, preference);
	}

	/**
	 * Shows the message only while the boolean stored under key is false or unset, and returns
	 * whether it showed it; the key is also handed to the message helper.
	 */
	public static boolean showDialogRecommendedForm(Context context, int iconId, String key, DialogInterface.OnClickListener listener) {

		boolean shownSettings = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
		boolean showingSettings = !shownSettings;

		if (showingSettings) {

			String message = StringUtils.concat(StringUtils.joinSpacedResources(context,
					  R.string.pdf_recommended_form1,
					  R.string.pdf_recommended_form2), " ",
					context.getString(R.string.pdf_recommended_form3),
					context.getString(R.string.pdf_recommended_form4),
					context.getString(R.string.pdf_recommended_form5),
					context.getString(R.string.pdf_recommended_form6), " ",
					context.getString(R.string.app_may_not_recognize_submission_thanks));

			AppUtils.showMessageWithIcon(context, iconId, message, key, listener);
		}

		return showingSettings;
	}

	protected Preference.OnPreferenceClickListener getSizeClickListener() {

		return new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(final Preference preference) {

				// Falls back to the current summary text when nothing is stored yet, so the
				// preference must already have a non-null summary.
				String value = PreferenceManager.getDefaultSharedPreferences(mContext).getString(preference.getKey(),
						preference.getSummary().toString());

				int layoutId = LayoutIds.layoutId;
				View dialogView = AppUtils.inflateLayout(mActivity, layoutId);

                int editTextId = ViewIds.editTextId;
                final EditText textBox = (EditText) dialogView.findViewById(editTextId);

                int checkBoxId = ViewIds.checkBoxId;
                final AppCompatCheckBox autosizeCheckbox = (AppCompatCheckBox) dialogView
						.findViewById(checkBoxId);

				// The checkbox starts checked for an autosize value, for example a stored "0".
				autosizeCheckbox.setChecked(isAutosize(value));

				autosizeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						// Checking the box clears the text, while unchecking it leaves the text
						// alone.
						if (!isChecked)
							return;

						textBox.getText().clear();
					}
				});


				// The text is saved exactly as entered, so an empty entry is stored and then
				// summarized as autosize.
				AppUtils.OnTextEntered textEntered = new AppUtils.OnTextEntered() {

					@Override
					public void onOkClicked(int which, String value) {
						saveSettings(preference.getKey(), value);
						setSummarySize(value, preference);
					}
				};
				int titleId = R.string.pdf_prefExportConfSize;

				AppUtils.showTextEntry(dialogView, textBox, value, mActivity.getString(titleId), preference.getTitle()
						.toString(), mActivity, 0, textEntered);

				// Typing any character unchecks autosize, and checking autosize clears the text,
				// which keeps the two controls from contradicting each other.
				textBox.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

						if (s.length() > 0)
							autosizeCheckbox.setChecked(false);

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

				return true;
			}
		};
	}

	/**
	 * Opens a number-keyboard input dialog; hintId names the hint string, and the stored string,
	 * empty by default, is the starting value.
	 */
	protected Preference.OnPreferenceClickListener getStringClickListener(final int hintId) {
		return new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(final Preference preference) {

				String startValue = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
						preference.getKey(), "");

				AppUtils.OnTextEntered textEntered = new AppUtils.OnTextEntered() {

					@Override
					public void onOkClicked(int which, String value) {
						saveSettings(preference.getKey(), value);
						setSummary(value, preference);
					}
				};
				AppUtils.showTextInputDialog(android.text.InputType.TYPE_CLASS_NUMBER, startValue, mActivity.getString(hintId), preference.getTitle()
						.toString(), mActivity, 0, textEntered);
				return true;
			}
		};
	}

	/**
	 * Sets the starting summary from the stored value or from the default string resource; key
	 * must name a preference on this screen, or setSummary gets null.
	 */
	protected void setSummarySize(SharedPreferences settings, String key, int defValueId) {

		String value = settings.getString(key, mContext.getString(defValueId));

		setSummarySize(value, findPreference(key));

	}
}
