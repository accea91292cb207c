package com.ixvevex.asr.dialogs;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.audio.model.NoiseDB;

import java.util.List;

/**
 * Turns skip silence on or off and picks the level below which sound counts as silence. OK stores
 * both and tells the listener.
 */
public class SkipSilenceDialog {

    public static final int DEFAULT_NOISE_LEVEL = NoiseDB.DB_33_SILENCE_BARRIER.value();
    private final Activity activity;
    private final Listener listener;

    public SkipSilenceDialog(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show() {
        AppSettings settings = AppSettings.getInstance();
        final SwitchCompat skipSwitch = new SwitchCompat(activity);
        skipSwitch.setText(R.string.skip_silence);
        skipSwitch.setChecked(settings.getBoolean(AppSettings.SettingKey.SKIP_SILENCE, false));
        TextView label = new TextView(activity);
        label.setText(R.string.noise_level);
        final List<String> levels = NoiseDB.stringValues();
        final Spinner levelSpinner = new Spinner(activity);
        levelSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, levels));
        levelSpinner.setSelection(Math.max(0, levels.indexOf(String.valueOf(settings.getSettingInt(AppSettings.SKIP_SILENCE_THRESHOLD, DEFAULT_NOISE_LEVEL)))));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(48, 24, 48, 0);
        content.addView(skipSwitch);
        content.addView(label);
        content.addView(levelSpinner);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.skip_silence)
                .setView(content)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    NoiseDB level = NoiseDB.valueOf(Integer.parseInt(levels.get(levelSpinner.getSelectedItemPosition())));
                    settings.saveSettingInt(AppSettings.SKIP_SILENCE_THRESHOLD, level.value());
                    listener.onNoiseLevelChanged(level, level.value());
                    listener.onSkipSilenceChanged(skipSwitch.isChecked());
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public interface Listener {
        void onNoiseLevelChanged(NoiseDB noiseDB, int crestFactor);

        void onSkipSilenceChanged(boolean isSkipSilenceEnabled);
    }
}
