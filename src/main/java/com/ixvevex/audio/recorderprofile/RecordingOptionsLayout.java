/*
 * The same three-spinner picker for recording format, bit rate and sample rate, except that the
 * format spinner holds RecordingFormat objects through RecordingFormatAdapter, so selections are
 * read by casting rather than by name lookup. setup fills the format spinner first and then builds
 * the dependent spinners from its selection. Every user choice is forwarded to the
 * OptionsSelectedListener. Formats expose their rates as lists here, and these are copied into
 * arrays for the adapters. The listener is called without a null check, so it must be set before
 * selection events arrive.
 */
package com.ixvevex.audio.recorderprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.audio.converter.BitRateAdapter;
import com.ixvevex.audio.converter.OptionsSelectedListener;
import com.ixvevex.audio.converter.RecordingFormatAdapter;
import com.ixvevex.audio.converter.SampleRateAdapter;
import com.ixvevex.audio.model.BitRate;
import com.ixvevex.audio.model.RecordingFormat;
import com.ixvevex.audio.model.SampleRate;

import java.util.List;

public class RecordingOptionsLayout extends LinearLayout {
    /**
     * Tag for the debug log line that findItemPosition writes when it finds a match.
     */
    public static String logTag = "RecordingOptionsLayout";
    public Spinner formatSpinner;
    public Spinner bitRateSpinner;
    public Spinner sampleRateSpinner;
    /**
     * Shared by all three spinner listeners; it receives every format and rate choice.
     */
    public OptionsSelectedListener listener;

    public RecordingOptionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews();
    }

    /**
     * Refresh bit rates while keeping selection based on recording format change
     * <p>
     * called internall from RecordingOptionsLayout class when recording format changes
     */

    public static void refreshBitRates(RecordingOptionsLayout recordingOptionsLayout) {
        // Delegates to the instance; the format listener uses this static form.
        recordingOptionsLayout.updateBitRates();
        return;
    }

    /**
     * Refresh sample rates while keeping selection based on recording format change
     */
    public static void refreshSampleRates(RecordingOptionsLayout recordingOptionsLayout) {
        recordingOptionsLayout.updateSampleRates();
        return;
    }

    /**
     * Get listener for the view from outside
     */
    public static OptionsSelectedListener getListener(RecordingOptionsLayout recordingOptionsLayout) {
        return recordingOptionsLayout.listener;
    }

    /**
     * Binds bit rates based on the selected item of the format spinner
     */
    public final void updateBitRates() {
        // Needs setupFormats first: with no adapter, getSelectedItem gives null.
        final RecordingFormat selectedFormat = getSelectedRecordingFormat();
        final List<BitRate> bitRates = selectedFormat.bitRates();
        // A null list hides the spinner; an empty list would show an empty spinner.
        if (bitRates == null) {
            bitRateSpinner.setVisibility(GONE);
        } else {
            bitRateSpinner.setVisibility(VISIBLE);
            final ArrayAdapter<BitRate> bitRateArrayAdapter = new BitRateAdapter(getContext(), bitRates.toArray(new BitRate[0]));
            bitRateSpinner.setAdapter(bitRateArrayAdapter);
            // getPosition matches with equals and gives -1 if the default rate is not offered.
            final int itemPosition = bitRateArrayAdapter.getPosition(selectedFormat.defaultBitRate());
            bitRateSpinner.setSelection(itemPosition);
        }
        bitRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                listener.onBitRateSelected(getSelectedBitRate(), adapterView, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }

    /**
     * Picks the initial format in one of two ways. With null settings it searches by reference
     * through findItemPosition, which falls back to position 0. Otherwise it searches by equals
     * through the adapter and falls back to the default format.
     */
    public final void setupFormats(AppSettings app) {
        final RecordingFormat[] formats = RecordingFormat.Companion.formats();
        final ArrayAdapter<RecordingFormat> rp = new RecordingFormatAdapter(getContext(), formats);
        formatSpinner.setAdapter(rp);
        if (app == null) {
            final int defaultFormatPosition = findItemPosition(formatSpinner, RecordingFormat.Companion.fromName(RecordingFormat.DefaultFormat.INSTANCE.type().name()));
            formatSpinner.setSelection(defaultFormatPosition);

        } else {
            // Only this path upper-cases the name; the null-settings path passes the default type
            // name unchanged.
            final RecordingFormat profile = RecordingFormat.Companion.fromName(app.getRecordingFormatName().toUpperCase());
            // -1 when the resolved format is not one of the adapter's items.
            int matchingForamtPosition = rp.getPosition(profile);
            //if we can't find stored format name from app (passed in) use default
            if (matchingForamtPosition < 0) matchingForamtPosition = rp.getPosition(RecordingFormat.Companion.fromName(RecordingFormat.DefaultFormat.INSTANCE.type().name()));
            formatSpinner.setSelection(matchingForamtPosition);
        }


        // Installed after the initial selection; refreshes both dependent spinners before telling
        // the listener.
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                //update bit rate and sample rate spinners for new selected recording format
                refreshBitRates(RecordingOptionsLayout.this);
                refreshSampleRates(RecordingOptionsLayout.this);
                listener.onFormatSelected(getSelectedRecordingFormat(), adapterView, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }

    /**
     * Binds sample rates based on the selected item of the format spinner
     */
    public final void updateSampleRates() {
        final RecordingFormat selectedFormat = getSelectedRecordingFormat();
        final List<SampleRate> sampleRates = selectedFormat.sampleRates();

        // Unlike bit rates there is no null check, so sampleRates() must return a list for the
        // adapter to be built.
        final ArrayAdapter<SampleRate> sr = new SampleRateAdapter(getContext(), sampleRates.toArray(new SampleRate[0]));


        sampleRateSpinner.setAdapter(sr);

        // Preselects the format's default sample rate, or gets -1 if that rate is absent.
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

    /**
     * Compares each item by reference, so two equal but distinct objects do not match. It returns
     * the first matching position, or 0 when nothing matches. Example: with three items and no
     * match the loop ends and 0 is returned, selecting the first item.
     */
    public final int findItemPosition(Spinner spinner, RecordingFormat profile) {
        final int items = spinner.getCount();
        for (int item = 0; item < items; item++) {
            final Object itemValue = spinner.getItemAtPosition(item);
            boolean isEqual = itemValue == profile;
            if (isEqual) {
                // This is logged only on a match, so isEqual is always true in the message.
                Log.d(logTag, itemValue.toString() + " matching " + profile.toString() + " ? " + isEqual);
                return item;
            }
        }
        return 0;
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

    public Spinner getFileFormatSpinner() {
        return formatSpinner;
    }

    public Spinner getSampleRate() {
        return sampleRateSpinner;
    }

    public BitRate getSelectedBitRate() {
        return (BitRate) bitRateSpinner.getSelectedItem();
    }

    public RecordingFormat getSelectedRecordingFormat() {
        // The cast holds because the adapter is a RecordingFormatAdapter; the result is null
        // before setupFormats runs.
        return (RecordingFormat) formatSpinner.getSelectedItem();
    }

    public SampleRate getSelectedSampleRate() {
        return (SampleRate) sampleRateSpinner.getSelectedItem();
    }

    public void setSelectedListener(OptionsSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The order matters here too: the rate spinners are built from the format chosen in
     * setupFormats.
     */
    public void setup(AppSettings app) {
        setupFormats(app);
        updateBitRates();
        updateSampleRates();


    }


}
