/*
 * Lists the offered audio sample rates in Hz and converts between the enum constants, their ints,
 * their strings and a Bundle entry. Static setup builds three lookups: a values array and an int
 * array, both in declaration order from 48000 down to 8000, and a SparseArray keyed by Hz that
 * backs valueOf(int). The no-argument stringValues() walks that map, so it lists the rates in
 * ascending order.
 */
package com.ixvevex.audio.preset;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"AndroidApiChecker", "Java8ListSort"})
@Keep
public enum SampleRate {
    /**
     * 48kHz
     */
    SAMPLE_RATE_48000(48000),
    /**
     * 44.1kHz
     */
    SAMPLE_RATE_44100(44100),
    /**
     * 32kHz
     */

    SAMPLE_RATE_32000(32000),
    /**
     * 24kHz
     */
    SAMPLE_RATE_24000(24000),
    /**
     * 22.05kHz
     */
    SAMPLE_RATE_22050(22050),
    /**
     * 16kHz
     */
    SAMPLE_RATE_16000(16000),
    /**
     * 12.2kHz
     */
    SAMPLE_RATE_12200(12200),
    /**
     * 12kHz
     */
    SAMPLE_RATE_12000(12000),
    /**
     * 11.025kHz
     */
    SAMPLE_RATE_11025(11025),
    /**
     * 8kHz
     */
    SAMPLE_RATE_8000(8000);


    // Rate in Hz, for example 44100 for SAMPLE_RATE_44100; value() and stringValue() read it.
    public int val;
    public static SampleRate[] values = values();
    public static int[] intValues;


    SampleRate(int val) {
        this.val = val;
    }

    static {
        // Static initializers run in textual order, so the values field is assigned before this
        // block runs and intValues() can read it.
        intValues = intValues();
    }

    /**
     * Get argument in bundle as SampleRate enum
     *
     * @param bundle bundle holding the sample rate
     * @return SampleRate
     */
    public static SampleRate fromBundle(Bundle bundle) {
        // Falls back to 44100 only when the key is absent; a stored int that is not a listed rate
        // gives null from valueOf.
        return valueOf(bundle.getInt(BUNDLE_KEY, SAMPLE_RATE_44100.value()));
    }


    /**
     * @return sample rate in string
     */
    public String stringValue() {
        return String.valueOf(val);
    }

    /**
     * @return enum value
     */
    public int value() {
        return this.val;
    }


    // SparseArray keeps its keys sorted, so walking it by index goes from 8000 up to 48000.
    public static final SparseArray<SampleRate> map = new SparseArray<>();


    static {
        for (SampleRate val : SampleRate.values()) {
            map.put(val.value(), val);
        }
    }

    public static String BUNDLE_KEY = "sampleRate";

    /**
     * @param samplerate sample rate in Hz
     * @return SampleRate
     */
    public static SampleRate valueOf(int samplerate) {
        // Returns null for any rate that is not listed, for example 96000.
        return map.get(samplerate);
    }

    public static int[] intValues() {
        // Follows declaration order: index 0 holds 48000 and the last index holds 8000.
        int[] values = new int[SampleRate.values.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = SampleRate.values[i].value();
        }

        return values;
    }


    // Keeps the order of the given array, unlike the no-argument overload.
    public static List<String> stringValues(SampleRate[] values) {
        List<String> l = new ArrayList<>();
        for (SampleRate s : values) {
            l.add(s.stringValue());
        }

        return l;
    }

    public static List<String> stringValues() {
        List<String> l = new ArrayList<>();
        // Index order of the map, so the list starts with "8000" and ends with "48000".
        for (int i = 0; i < map.size(); i++) {
            int key = map.keyAt(i);
            SampleRate value = map.get(key);
            l.add(value.stringValue());
        }
        return l;
    }
}
