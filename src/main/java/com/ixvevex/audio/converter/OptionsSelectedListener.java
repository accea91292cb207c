package com.ixvevex.audio.converter;

import android.view.View;
import android.widget.AdapterView;

import com.ixvevex.audio.model.BitRate;
import com.ixvevex.audio.model.RecordingFormat;
import com.ixvevex.audio.model.SampleRate;

/** Told when a format, bit rate or sample rate is picked in ConvertingOptionsLayout. */
public interface OptionsSelectedListener {
    void onFormatSelected(RecordingFormat selectedItem, AdapterView<?> adapterView, View view, int position, long id);

    void onBitRateSelected(BitRate selectedItem, AdapterView<?> adapterView, View view, int position, long id);

    void onSampleRateSelected(SampleRate selectedItem, AdapterView<?> adapterView, View view, int position, long id);
}
