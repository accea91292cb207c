package com.ixvevex.audio.model;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants run from highest to lowest rate. Lookups by rate go through map, so each rate must
 * stay unique or a later constant would replace the earlier one there.
 */
@SuppressWarnings({"AndroidApiChecker", "Java8ListSort"})
@Keep
public enum BitRate {
    /**
     * 320k bits per second
     */
    BIT_RATE_320000(320000),
    /**
     * 256k bits per second
     */
    BIT_RATE_256000(256000),

    /**
     * 224k bits per second
     */
    BIT_RATE_224000(224000),
    /**
     * 192k bits per second
     */
    BIT_RATE_192000(192000),
    /**
     * 160k bits per second
     */
    BIT_RATE_160000(160000),
    /**
     * 128k bits per second
     */

    BIT_RATE_128000(128000),
    /**
     * 112k bits per second
     */
    BIT_RATE_112000(112000),
    /**
     * 96k bits per second
     */
    BIT_RATE_96000(96000),
    /**
     * 80k bits per second
     */
    BIT_RATE_80000(80000),
    /**
     * 64k bits per second
     */

    BIT_RATE_64000(64000),
    /**
     * 48k bits per second
     */
    BIT_RATE_48000(48000),
    /**
     * 32k bits per second
     */
    BIT_RATE_32000(32000),
    /**
     * 24k bits per second
     */
    BIT_RATE_24000(24000),
    /**
     * 22k bits per second
     */
    BIT_RATE_22000(22000),
    /**
     * 16k bits per second
     */
    BIT_RATE_16000(16000),
    /**
     * 12k bits per second
     */
    BIT_RATE_12000(12000),
    /**
     * 8k bits per second
     */
    BIT_RATE_8000(8000);


    public int value;
    public static List<String> stringValues;


    BitRate(int value) {
        this.value = value;
    }

    /**
     * Get argument in bundle to BitRate enum
     *
     * @param bundle bundle holding the bit rate
     * @return BitRate
     */
    public static BitRate fromBundle(Bundle bundle) {
        // A bundle without the key yields 128 kbps. A stored rate that matches no constant returns
        // null.
        return BitRate.valueOf(bundle.getInt(BUNDLE_KEY, BIT_RATE_128000.value()));
    }

    public int kValue() {
        // Integer division, so 22000 becomes 22, and any rate below 1000 would become 0.
        return value / 1000;
    }

    /**
     * @return bit rate in string
     */
    public String stringValue() {
        return String.valueOf(kValue());
    }

    /**
     * @return enum value
     */
    public int value() {
        return this.value;
    }


    public static final SparseArray<BitRate> map = new SparseArray<>();

    public static String BUNDLE_KEY = "bitRate";

    static {
        for (BitRate val : BitRate.values()) {
            // The map keeps its keys sorted ascending, not in declaration order.
            map.put(val.value, val);
        }
        // Built only after the map is filled
        stringValues = stringValues();
    }

    /**
     * @param bit rate
     * @return BitRate
     */
    public static BitRate valueOf(int bit) {
        return map.get(bit);
    }

    // Keeps the order of the given array.
    public static List<String> stringValues(BitRate[] values) {
        List<String> l = new ArrayList<>();
        for (BitRate s : values) {
            l.add(s.stringValue());
        }

        return l;
    }

    // Follows the map's ascending key order, so the first entry is "8" and the last "320". This is
    // the reverse of values().
    public static List<String> stringValues() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < map.size(); i++) {
            int key = map.keyAt(i);
            BitRate value = map.get(key);
            l.add(value.stringValue());
        }
        return l;
    }
}
