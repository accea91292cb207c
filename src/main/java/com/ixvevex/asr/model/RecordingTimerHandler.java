/*
 * Drives a recording timer by reposting a runnable every 50 ms while the lifecycle owner is
 * resumed. Each run calls onTimerTick, and calls onTimerUpdate at most once per 250 ms. The
 * constructor registers with the owner's lifecycle, so onResume starts ticking and onPause stops
 * it.
 */
package com.ixvevex.asr.model;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class RecordingTimerHandler implements DefaultLifecycleObserver {

    /**
     * The no-argument Handler binds to the looper of the thread that creates this object.
     */
    public final Handler handler = new Handler();
    public final TimerListener listener;
    public long lastTickNanos = System.nanoTime();
    public boolean running;
    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {

            if (running) {
                listener.onTimerTick();
                //artificial throttle
                if (System.nanoTime() - lastTickNanos > 250000000) {
                    listener.onTimerUpdate();
                    lastTickNanos = System.nanoTime();
                }
                handler.postDelayed(this, 50);
            }
        }
    };

    public RecordingTimerHandler(@NonNull LifecycleOwner owner, @NonNull TimerListener listener) {
        this.listener = listener;
        owner.getLifecycle().addObserver(this);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        stopTicking();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        startTicking();
    }

    public void stopTicking() {
        handler.removeCallbacks(tickRunnable);
        running = false;
    }

    public void startTicking() {
        // The guard keeps a second post from doubling the tick rate.
        if (!running) {
            running = true;
            handler.post(tickRunnable);
        }
    }


    public interface TimerListener {
        void onTimerUpdate();

        void onTimerTick();
    }
}
