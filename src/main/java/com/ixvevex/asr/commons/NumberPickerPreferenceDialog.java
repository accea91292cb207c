package com.ixvevex.asr.commons;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.ixvevex.asr.R;

/**
 * The dialog of {@link NumberPickerPreferenceCompat}: a number picker between the preference's
 * bounds, followed by its suffix. OK stores the picked value through the preference.
 */
public class NumberPickerPreferenceDialog extends PreferenceDialogFragmentCompat {
    private NumberPicker picker;

    public static NumberPickerPreferenceDialog newInstance(String key) {
        NumberPickerPreferenceDialog fragment = new NumberPickerPreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        NumberPickerPreferenceCompat preference = (NumberPickerPreferenceCompat) getPreference();
        picker = view.findViewById(R.id.number_picker);
        picker.setMinValue(preference.getMinValue());
        picker.setMaxValue(preference.getMaxValue());
        picker.setValue(preference.getValue());
        ((TextView) view.findViewById(R.id.number_picker_suffix)).setText(preference.getSuffix());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            picker.clearFocus();
            NumberPickerPreferenceCompat preference = (NumberPickerPreferenceCompat) getPreference();
            if (preference.callChangeListener(picker.getValue())) {
                preference.setValue(picker.getValue());
            }
        }
    }
}
