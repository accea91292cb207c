package com.ixvevex.audioconverter.ui;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.ixvevex.asr.R;
import com.ixvevex.audioconverter.DurationData;
import com.ixvevex.audioconverter.TimePoint;

/** Picks the start or the end of the converter's range in minutes and seconds. */
public class TimeSelectDialog {
    public interface Callback {
        void onSelected(boolean isStart, DurationData selected);
    }

    private final Activity activity;
    private final boolean isStart;
    private final DurationData durationData;
    private final Callback callback;

    public TimeSelectDialog(Activity activity, boolean isStart, DurationData durationData, Callback callback) {
        this.activity = activity;
        this.isStart = isStart;
        this.durationData = durationData;
        this.callback = callback;
    }

    public void show() {
        long seconds = isStart ? durationData.getStartSeconds() : durationData.getEndSeconds();
        NumberPicker minutes = picker(999, (int) (seconds / 60));
        NumberPicker secs = picker(59, (int) (seconds % 60));
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(minutes);
        layout.addView(secs);
        new AlertDialog.Builder(activity)
                .setTitle(isStart ? R.string.audio_cutter_start : R.string.audio_cutter_end)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    long millis = (minutes.getValue() * 60L + secs.getValue()) * 1000;
                    DurationData selected = new DurationData(new TimePoint.Start(isStart ? millis : durationData.getStartMillis()),
                            new TimePoint.End(isStart ? durationData.getEndMillis() : millis),
                            new TimePoint.Length((isStart ? durationData.getEndMillis() : millis) - (isStart ? millis : durationData.getStartMillis())));
                    callback.onSelected(isStart, selected);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private NumberPicker picker(int max, int value) {
        NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }
}
