package com.ixvevex.asr.notes;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Between start and stop, a shake of the phone asks for a note at the current position: an
 * acceleration past 2.5 g, at most once a second.
 */
public class AutoNoteController implements SensorEventListener {
    static final float SHAKE_THRESHOLD_G = 2.5f;
    static final long MIN_INTERVAL_MS = 1000;

    private final SensorManager sensorManager;
    private final AutoNoteListener listener;
    private boolean started;
    private long lastNoteAt = -MIN_INTERVAL_MS;

    public AutoNoteController(Context context, AutoNoteListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    public void start() {
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (!started && accelerometer != null) {
            started = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (started) {
            sensorManager.unregisterListener(this);
            started = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        long now = SystemClock.elapsedRealtime();
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD_G && now - lastNoteAt >= MIN_INTERVAL_MS) {
            lastNoteAt = now;
            listener.onAutoNote();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
