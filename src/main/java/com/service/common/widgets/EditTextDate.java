/*
 * Combines a text field and a picker button to edit one DateValue held in date. Typed text only
 * sets the changed flag, and checkDate parses it when focus leaves, the keyboard action fires, a
 * value is requested or validate runs. A successful parse rewrites the text in formatted form
 * through updateText, which also clears errors and calls the change listener. The picker, the
 * setDate overloads, setToday and restoreState assign date directly and go through updateText, and
 * saveState writes it to a Bundle under an optional key prefix.
 */
package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.DrawableRes;
import com.service.common.IdRes;
import com.service.common.LayoutRes;
import com.service.common.ResourceIds;
import com.service.common.StyleableRes;
import com.service.common.preferences.LanguagePreference;

public class EditTextDate extends RelativeLayout {

    private boolean changed;
    private EditText textField;
    private ImageButton dateButton;
    /**
     * Null only when the layout has no text field, since the constructor then returns before
     * resetDate; isEmpty treats null as empty.
     */
    private DateValue date;
    private int viewId;
    private Context context;
    private AppUtils.ViewCallback changeListener = null;

    public EditTextDate(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutRes.editTextDate, this, true);
        textField = findViewById(IdRes.txtDate);
        dateButton = findViewById(IdRes.btnDate);
        // Without the text field the rest of the setup is skipped, and getBaseline falls back to
        // the view's bottom edge.
        if (textField == null)
            return;

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.EditTextAttrs);
            textField.setHint(a.getString(StyleableRes.EditTextAttrs_hint));
            a.recycle();
        }

        textField.addTextChangedListener(new TextWatcher() {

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

        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                // when focus lost, check if text is valid date, otherwise reset the date
                if (!hasFocus) {
                    if (!checkDate())
                        resetDate();
                }

                // when got focus select the day part
                else {
                    if (!isEmpty())
                        selectDayPart();
                }
            }
        });

        // keyboard done button will validate date
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Returning true consumes the action, so an unparsable entry keeps the keyboard
                // action from proceeding.
                return !checkDate();
            }
        });

        this.context = context;
        viewId = getId();
        // start with the default date
        resetDate();

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Parsing pending text first makes the picker open on the checked value, or on
                // today when the date is empty.
                if (!checkDate())
                    resetDate();
                DateUtil.showDatePicker(EditTextDate.this.context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                        date = new DateValue(year, monthOfYear, dayOfMonth);
                        updateText();
                    }
                }, getDateOrToday());
            }
        });

        dateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Returning true below consumes the long press, so the plain click does not also
                // open the picker.
                EditTextDate.this.resetDate();
                EditTextDate.this.textField.requestFocus();
                return true;
            }
        });
    }

    private DateValue getDateOrToday() {
        final DateValue d = date;
        if (isEmpty())
            return DateUtil.now();
        return d;
    }

    private void notifyChanged() {
        setError(null);
        if (changeListener != null)
            changeListener.onViewBound(this);
    }

    /**
     * changed is cleared after setText because setting the text fires the watcher, which sets it
     * again; swapping the two lines would make the next checkDate reparse the formatted text.
     */
    private void updateText() {
        textField.setText(date.getFormattedDate(context));
        changed = false;
        notifyChanged();
    }

    private void selectDayPart() {
        try {
            final char[] order = LanguagePreference.getDateFormatOrder(context);
            // needs the three parts of the date format order
            if (order.length == 3) {
                // The day offset is the sum of the earlier parts' lengths plus one per separator:
                // with order m, d, y and parts of lengths 2, 2 and 4, pos is 3 and the selection
                // spans 3 to 5.
                final String[] parts = textField.getText().toString().split("/");
                // needs the three parts of the date text
                if (parts.length == 3) {
                    // find the offset of the day part
                    int pos = 0;
                    int i = 0;
                    while (i < 3) {
                        if (order[i] == 'd')
                            break;
                        pos += parts[i].length() + 1;
                        i++;
                    }
                    // i reaches 3 only when the order has no day part, and then nothing is
                    // selected.
                    if (i < 3)
                        textField.setSelection(pos, pos + parts[i].length());
                }
            }
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        }
    }

    private boolean checkDate() {
        // Unchanged text is already in sync with date, so it counts as valid without parsing.
        if (!changed)
            return true;
        date = new DateUtil.DateValue(textField.getText().toString(), context);
        // An unparsable entry is acceptable only when the text is blank, meaning no date; any
        // other text returns false with date left unset.
        if (date.isUnset())
            return StringUtils.isBlank(textField);
        updateText();
        return true;
    }

    public void resetDate() {
        date = new DateUtil.DateValue();
        updateText();
    }

    /**
     * Invalid text is replaced by the default date, so callers get the result of either parsing or
     * resetting.
     */
    public DateUtil.DateValue getValidDate() {
        if (!checkDate())
            resetDate();
        return date;
    }

    public void saveState(final Bundle b) {
        saveState(b, "");
    }

    /**
     * The prefix keeps the stored keys of several dates apart.
     */
    public void saveState(final Bundle b, final String prefix) {
        date.writeToBundleKeyed(b, prefix);
    }

    @Override
    public int getBaseline() {
        if (textField == null)
            return getTop() + getHeight();
        return textField.getBaseline();
    }

    public boolean validate(final boolean requestFocus, final boolean isRequired) {
        // A parse failure comes first: a bad entry reports the invalid-value message even when the
        // field is optional.
        if (!checkDate()) {
            setError(context.getString(ResourceIds.invalidValue));
            if (requestFocus)
                requestFocus();
            return false;
        }
        // An empty date is an error only when isRequired is set; otherwise it passes with the
        // error cleared.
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
        return date == null || date.isUnset();
    }

    public void setDate(final Bundle b) {
        // Reads the keys written by saveState(Bundle), which also uses an empty prefix.
        restoreState(b, "");
    }

    public void setDate(final DateValue d) {
        date = d;
        updateText();
    }

    public void setDate(final Long millis) {
        date = new DateValue(millis);
        updateText();
    }

    public void setDate(final String text) {
        textField.setText(text);
        // setText marks the text changed, so checkDate parses it; non-blank text that fails to
        // parse stays shown with date unset.
        checkDate();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        textField.setEnabled(enabled);
        dateButton.setEnabled(enabled);
        // The icon is reloaded in its enabled or disabled look to match the button state.
        dateButton.setImageDrawable(AppUtils.loadIcon(context, DrawableRes.icPick, enabled));
    }

    public void setError(final CharSequence error) {
        textField.setError(error);
    }

    public void setOnChangedListener(final AppUtils.ViewCallback l) {
        changeListener = l;
    }

    public void focusDayPart() {
        selectDayPart();
        requestFocus();
    }

    @Override
    public String toString() {
        return textField.getText().toString();
    }

    public void restoreState(final Bundle b, final String prefix) {
        date = new DateValue(b, prefix);
        updateText();
    }

    public void setToday() {
        date = DateUtil.now();
        updateText();
    }
}
