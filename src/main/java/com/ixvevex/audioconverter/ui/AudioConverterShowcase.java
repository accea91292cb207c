package com.ixvevex.audioconverter.ui;

import android.app.Activity;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.ixvevex.asr.R;

import java.util.Arrays;
import java.util.List;

/** The converter's first-use hints: how to pick the range and the output format. */
public class AudioConverterShowcase {
    private final Activity activity;
    private final List<String> targets;

    public AudioConverterShowcase(Activity activity, List<String> targets) {
        this.activity = activity;
        this.targets = targets;
    }

    public static List<String> createTargets(Activity activity) {
        return Arrays.asList(activity.getString(R.string.audio_converter_showcase_range), activity.getString(R.string.audio_converter_showcase_format));
    }

    public void show() {
        new AlertDialog.Builder(activity).setMessage(TextUtils.join("\n\n", targets)).setPositiveButton(android.R.string.ok, null).show();
    }
}
