/*
 * Names noise levels in decibels and maps raw amplitudes onto them. Each constant holds its dB
 * value, and a static block indexes the constants by that value in a SparseArray used by
 * valueOf(int) and stringValues(). ampAsNoiseDB turns an amplitude into a dB figure, rounds it up
 * and returns the first band whose value is at least that figure.
 */
package com.ixvevex.audio.model;

import android.util.SparseArray;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
@Keep
public enum NoiseDB {

    /**
     * Value 0 is kept in the map but left out of stringValues().
     */
    DM_MIN(0),
    DB_10_HEARING_THRESHOLD(10), //Hearing threshold
    DB_20_BROADCASTING_STUDIO(20),
    DB_30_RECORDING_STUDIO(30),
    DB_33_SILENCE_BARRIER(33),
    DB_40_BEDROOM(40),
    DB_50_QUIET_OFFICE(50),
    DB_60_LIVING_ROOM_WITH_QUIET_MUSIC(60),
    DB_70_CONVERSATIONAL_SPEECH(70),
    DB_80_BUSY_ROAD(80),
    DB_90_CLOSE_BY_TRUCK(90),
    DB_100_INSIDE_UNDERGROUND_TRAIN(100),
    DB_110_AIRPORT(110),
    DB_120_NEXT_TO_CAR_HORN(120);

    public int value;

    NoiseDB(int value) {
        this.value = value;
    }

    /**
     * @return noise level in string
     */
    public String stringValue() {
        return String.valueOf(value());
    }

    /**
     * @return enum value
     */
    public int value() {
        return this.value;
    }


    /**
     * Sorted by dB, so iteration runs from 0 up to 120.
     */
    public static final SparseArray<NoiseDB> map = new SparseArray<>();

    static {
        for (NoiseDB val : NoiseDB.values()) {
            map.put(val.value, val);
        }
    }

    /**
     * @param noiseLevelValue noise level in dB
     * @return NoiseDB
     */
    public static NoiseDB valueOf(int noiseLevelValue) {
        // Returns null for any value that is not listed, for example 15.
        return NoiseDB.map.get(noiseLevelValue);
    }


    public static List<String> stringValues() {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < map.size(); i++) {
            int key = map.keyAt(i);
            // Skipping the 0 entry makes the list start at "10".
            if (map.get(key) != NoiseDB.DM_MIN) {
                values.add(map.get(key).stringValue());
            }
        }
        return values;
    }


    public static double fromAmp(int amplitude) {
        // Plain 20·log10 of the magnitude with no reference level: amplitude 1 gives 0.0, 32767
        // gives about 90.3, and 0 gives negative infinity.
        return 20.0 * Math.log10((double) Math.abs(amplitude));
    }

    public static NoiseDB ampAsNoiseDB(int amplitude) {
        // Amplitude scaled and compared against the 20 µPa reference, in float precision
        double db = 20.0 * Math.log10((amplitude / 51805.535f) / .00002f);
        // Rounds up. Amplitude 5181 gives a ratio of about 5000 to the reference, so 73.98 dB
        // becomes 74 and falls into DB_80_BUSY_ROAD below.
        int roundDb = Double.valueOf(Math.ceil(db)).intValue();

        // Small amplitudes give results at or below 10 and land here. Amplitude 0 gives negative
        // infinity, which casts to Integer.MIN_VALUE, and a negative amplitude gives NaN, which
        // casts to 0.
        if (roundDb <= DB_10_HEARING_THRESHOLD.value()) {
            return NoiseDB.DB_10_HEARING_THRESHOLD;
        } else if (roundDb <= DB_20_BROADCASTING_STUDIO.value()) {
            return NoiseDB.DB_20_BROADCASTING_STUDIO;
        } else if (roundDb <= DB_30_RECORDING_STUDIO.value()) {
            return NoiseDB.DB_30_RECORDING_STUDIO;
        } else if (roundDb <= DB_33_SILENCE_BARRIER.value()) {
            return NoiseDB.DB_33_SILENCE_BARRIER;
        } else if (roundDb <= DB_40_BEDROOM.value()) {
            return NoiseDB.DB_40_BEDROOM;
        } else if (roundDb <= DB_50_QUIET_OFFICE.value()) {
            return NoiseDB.DB_50_QUIET_OFFICE;
        } else if (roundDb <= DB_60_LIVING_ROOM_WITH_QUIET_MUSIC.value()) {
            return NoiseDB.DB_60_LIVING_ROOM_WITH_QUIET_MUSIC;
        } else if (roundDb <= DB_70_CONVERSATIONAL_SPEECH.value()) {
            return NoiseDB.DB_70_CONVERSATIONAL_SPEECH;
        } else if (roundDb <= DB_80_BUSY_ROAD.value()) {
            return NoiseDB.DB_80_BUSY_ROAD;
        } else if (roundDb <= DB_90_CLOSE_BY_TRUCK.value()) {
            return NoiseDB.DB_90_CLOSE_BY_TRUCK;
        } else if (roundDb <= DB_100_INSIDE_UNDERGROUND_TRAIN.value()) {
            return NoiseDB.DB_100_INSIDE_UNDERGROUND_TRAIN;
        } else if (roundDb <= DB_110_AIRPORT.value()) {
            return NoiseDB.DB_110_AIRPORT;
        } else if (roundDb <= DB_120_NEXT_TO_CAR_HORN.value()) {
            return NoiseDB.DB_120_NEXT_TO_CAR_HORN;
        } else {
            // Reached only when the rounded figure exceeds 120, which means an amplitude above
            // about 1,036,111.
            return NoiseDB.DB_10_HEARING_THRESHOLD;
        }

    }

    /**
     * Uses the same formula and rounding as ampAsNoiseDB but returns the whole-number dB as a
     * double instead of a band, for example 74.0 for amplitude 5181.
     */
    public static double fromAmpRounded(int amp) {
        double db = 20.0 * Math.log10((amp / 51805.535f) / .00002f);
        return Double.valueOf(Math.ceil(db)).intValue();
    }
}
