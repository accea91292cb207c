package com.ixvevex.asr.commons;

import android.bluetooth.BluetoothManager;
import android.content.Context;

/** Tells whether the device has Bluetooth, so that recording from a Bluetooth microphone can be offered. */
public class BluetoothHelper {
    private final Context context;

    public BluetoothHelper(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null;
    }
}
