/*
 * Compound view with three spinners for choosing an output format, bit rate and sample rate. The
 * format spinner holds plain name strings, and each update method turns the selected name back
 * into a RecordingFormat through fromName to fill the dependent spinners. setup must run after
 * inflation. It fills formats first, because updateBitRates and updateSampleRates read the format
 * spinner's selected item. Each change goes to the OptionsSelectedListener, which the item
 * listeners call without a null check, so setSelectedListener has to be called before selection
 * events arrive.
 */
package com.ixvevex.audio.converter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.audio.model.BitRate;
import com.ixvevex.audio.model.RecordingFormat;
import com.ixvevex.audio.model.SampleRate;

import java.util.Arrays;


public class ConvertingOptionsLayout extends LinearLayout {


    public Spinner formatSpinner;
    public Spinner bitRateSpinner;
    public Spinner sampleRateSpinner;
    /**
     * Receives format, bit rate and sample rate choices; all three spinner listeners share it.
     */
    public OptionsSelectedListener listener;

    public ConvertingOptionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews();
    }


    /**
     * Rebuilds the bit rate spinner for the selected format and preselects that format's default.
     * A null bit rate array hides the spinner, but the item listener is still attached.
     */
    public final void updateBitRates() {
        final RecordingFormat selectedFormat = RecordingFormat.Companion.fromName(formatSpinner.getSelectedItem().toString());
        final BitRate[] bitRates = selectedFormat.bitRateArray();
        if (bitRates == null) {
            bitRateSpinner.setVisibility(GONE);
        } else {
            bitRateSpinner.setVisibility(VISIBLE);
            final ArrayAdapter<BitRate> bitRateArrayAdapter = new BitRateAdapter(getContext(), bitRates);
            bitRateSpinner.setAdapter(bitRateArrayAdapter);
            // getPosition matches with equals and returns -1 when the default is not among the
            // offered rates.
            final int itemPosition = bitRateArrayAdapter.getPosition(selectedFormat.defaultBitRate());
            bitRateSpinner.setSelection(itemPosition);
        }

        // Each refresh replaces the previous listener.
        bitRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The rate is read from the spinner's selected item, not from position.
                listener.onBitRateSelected(getSelectedBitRate(), adapterView, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Fills the format spinner with format names and, when settings are given, selects the stored
     * format; with null settings the spinner keeps its first position.
     */
    public final void setupFormats(AppSettings app) {
        final String[] formats = RecordingFormat.Companion.names();
        // create an adapter from String
        final ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, R.id.spinnerItemText, Arrays.asList(formats));
        formatSpinner.setAdapter(stringArrayAdapter);

        //set default value to what app has
        if (app != null) {
            // getPosition matches with equals, so the stored encoder name is looked up by the name shown.
            final String name = RecordingFormat.Companion.fromName(app.getRecordingFormatName()).getDisplayName();
            // -1 means the stored format's display name is not in the list.
            int matchingForamtPosition = stringArrayAdapter.getPosition(name);
            //if we can't find stored format name from app (passed in) use default
            if (matchingForamtPosition < 0) matchingForamtPosition = stringArrayAdapter.getPosition(RecordingFormat.DefaultFormat.INSTANCE.type().name());
            formatSpinner.setSelection(matchingForamtPosition);
        }


        // Installed after the initial selection is made.
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                //update bit rate and sample rate spinners for new selected recording format
                refreshBitRates(ConvertingOptionsLayout.this);
                refreshSampleRates(ConvertingOptionsLayout.this);
                listener.onFormatSelected(getSelectedFormat(), adapterView, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }


    /**
     * Refresh sample rates while keeping selection based on recording format change
     * <p>
     * called internall from ConvertingOptionsLayout class when recording format changes
     */
    public static void refreshSampleRates(ConvertingOptionsLayout convertingOptionsLayout) {
        convertingOptionsLayout.updateSampleRates();
    }

    /**
     * Refresh bit rates while keeping selection based on recording format change
     * <p>
     * called internall from ConvertingOptionsLayout class when recording format changes
     */
    public static void refreshBitRates(ConvertingOptionsLayout convertingOptionsLayout) {
        convertingOptionsLayout.updateBitRates();
    }

    /**
     * Get listener for the view from outside
     */
    public static OptionsSelectedListener getListener(ConvertingOptionsLayout convertingOptionsLayout) {
        return convertingOptionsLayout.listener;
    }

    /**
     * Unlike bit rates there is no null branch: the array goes straight to the adapter and the
     * spinner always stays visible.
     */
    public final void updateSampleRates() {
        final RecordingFormat selectedFormat = RecordingFormat.Companion.fromName(formatSpinner.getSelectedItem().toString());
        final SampleRate[] sampleRates = selectedFormat.sampleRateArray();
        final ArrayAdapter<SampleRate> sr = new SampleRateAdapter(getContext(), sampleRates);
        sampleRateSpinner.setAdapter(sr);
        final int itemPosition = sr.getPosition(selectedFormat.defaultSampleRate());
        sampleRateSpinner.setSelection(itemPosition);

        sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                listener.onSampleRateSelected(getSelectedSampleRate(), adapterView, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


    public final void inflateViews() {
        //noinspection ConstantConditions
        View v = LayoutInflater.from(getContext()).inflate(R.layout.converting_options, this, true);
        formatSpinner = v.findViewById(R.id.formatSpinner);
        bitRateSpinner = v.findViewById(R.id.bitRateSpinner);
        sampleRateSpinner = v.findViewById(R.id.sampleRateSpinner);


    }

    public Spinner getBitRate() {
        return bitRateSpinner;
    }

    public Spinner getSampleRate() {
        return sampleRateSpinner;
    }

    public BitRate getSelectedBitRate() {
        return (BitRate) bitRateSpinner.getSelectedItem();
    }

    public RecordingFormat getSelectedFormat() {
        // The cast holds because setupFormats fills this spinner with String names.
        return RecordingFormat.Companion.fromName((String) formatSpinner.getSelectedItem());
    }

    public SampleRate getSelectedSampleRate() {
        return (SampleRate) sampleRateSpinner.getSelectedItem();
    }

    public void setSelectedListener(OptionsSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The order matters: both update calls read the format selection that setupFormats makes.
     */
    public void setup(AppSettings app) {
        setupFormats(app);
        updateBitRates();
        updateSampleRates();


    }


}
