/*
 * Compound view that edits a speed percentage with a seek bar in steps of 25. It shows the value
 * as a labeled percent, plus a stopped, slower, normal or faster note.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.share.StringUtils;

public class ViewFrequency extends RelativeLayout {
    private final TextView frequencyText;
    private final SeekBar seekBar;
    private final TextView frequencyInfoText;

    public ViewFrequency(Context context) {
        this(context, null);
    }

    public ViewFrequency(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFrequency(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.view_frequency, this, true);

        frequencyText = (TextView)findViewById(R.id.txtFrequency);
        seekBar = (SeekBar)findViewById(R.id.seekBarFrequency);
        frequencyInfoText = (TextView)findViewById(R.id.txtFrequencyInfo);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This listener also runs for programmatic setProgress calls, so those refresh
                // both texts too.
                setTxtFrequency(percentFromProgress(progress));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private int progressFromPercent(int percent) {
        // Caps at 200 and divides with truncation, so 130 gives 5 (125%) and 300 gives 8.
        return Math.min(200, percent) / 25;
    }

    private int percentFromProgress(int progress) {
        return 25 * progress;
    }

    private void setTxtFrequency(int percent) {
        String text = String.valueOf(percent).concat("%");

        frequencyText.setText(StringUtils.joinSuffixedResources(getContext(),
                R.string.loc_Frequency, text));

        // Only exactly 0 counts as stopped and only exactly 100 as normal; for example, 75 is
        // slower and 125 faster.
        int infoId = (percent == 0) ? R.string.loc_frequency_stopped :
                (percent < 100) ? R.string.loc_frequency_slower :
                        (percent > 100) ? R.string.loc_frequency_faster : R.string.loc_frequency_normal;
        frequencyInfoText.setText(infoId);
    }

    public void resetToDefault() {
        // Progress 4 means 4 × 25 = 100%. The texts update through the listener only if the
        // progress actually changes.
        seekBar.setProgress(4);
    }

    public int getFrequencyValue() {
        return percentFromProgress(seekBar.getProgress());
    }

    public void setFrequency(int frequency) {
        int seekBarValue = progressFromPercent(frequency);
        // setProgress may already have written the snapped value through the listener. The
        // explicit call afterwards shows the exact percent given, so 130 shows 130% while
        // getFrequencyValue then returns 125.
        seekBar.setProgress(seekBarValue);
        setTxtFrequency(frequency);
    }
}
