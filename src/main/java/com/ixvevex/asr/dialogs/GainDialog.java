package com.ixvevex.asr.dialogs;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.audio.recorderprofile.entity.RecordingProfile;

/**
 * Picks the input gain, 0 to 20 dB. OK stores it as the current gain and hands it to the listener.
 */
public class GainDialog {

    public static final int MAX_GAIN = 20;
    private final Activity activity;
    private final GainListener listener;

    public GainDialog(Activity activity, GainListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show() {
        final TextView label = new TextView(activity);
        final SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(MAX_GAIN);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                label.setText(activity.getString(R.string.current_gain, String.valueOf(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        seekBar.setProgress(new RecordingProfile().getGain());
        label.setText(activity.getString(R.string.current_gain, String.valueOf(seekBar.getProgress())));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(48, 24, 48, 0);
        content.addView(label);
        content.addView(seekBar);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.gain)
                .setView(content)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    AppSettings.getInstance().saveSettingInt(AppSettings.CURRENT_GAIN, seekBar.getProgress());
                    listener.onGainChanged(seekBar.getProgress());
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public interface GainListener {
        void onGainChanged(int gain);
    }
}
