package com.ixvevex.audioconverter.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvevex.audio.model.ProcessingState;
import com.ixvevex.audioconverter.FFMpegCuttingService;

import unnamed.AudioTask;
import unnamed.LifecycleCallbacks;
import unnamed.LifecycleCallbacksDefaults;
import unnamed.LifecycleHost;

/**
 * Binds to FFMpegCuttingService while the lifecycle host is started or resumed, and passes the
 * service's processing state on to a StateListener.
 */
public class AudioConverterActivityComponent implements LifecycleCallbacks {
    public final Context context;
    public final StateListener stateListener;
    public boolean isBound;
    public boolean isStarted;
    public FFMpegCuttingService service;
    //Used for Service callbacks
    public FFMpegCuttingService.Listener listener;
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            FFMpegCuttingService.LocalBinder binder = (FFMpegCuttingService.LocalBinder) iBinder;
            service = binder.getService();
            // Also starting the bound service keeps it running after unbindService in onDestroy,
            // so a task in progress outlives the host.
            context.startService(new Intent(context, FFMpegCuttingService.class));
            service.setListener(listener);
            isBound = true;
            // Reported only after service and isBound are set, so getState reads the connected
            // service.
            stateListener.onStateChanged(getState());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            stateListener.onDisconnected();
            service = null;
            isBound = false;
        }
    };

    public AudioConverterActivityComponent(final Context context, final LifecycleHost loaderOwner, final StateListener stateListener, FFMpegCuttingService.Listener listener) {
        this.context = context;
        this.stateListener = stateListener;
        this.listener = listener;
        // Registering here lets the host's lifecycle drive binding and unbinding.
        loaderOwner.getLifecycle().addObserver(this);

    }

    @Override
    public void onCreate(LifecycleHost owner) {
        LifecycleCallbacksDefaults.onCreate(this, owner);
    }

    @Override
    public void onPause(LifecycleHost owner) {
        LifecycleCallbacksDefaults.onPause(this, owner);
    }

    @Override
    public void onStop(LifecycleHost owner) {
        isStarted = false;
    }

    @Override
    public void onDestroy(LifecycleHost owner) {
        context.unbindService(serviceConnection);
    }

    @Override
    public void onStart(LifecycleHost owner) {
        isStarted = true;
        bindIfNeeded();
    }

    @Override
    public void onResume(LifecycleHost owner) {
        bindIfNeeded();
    }

    public ProcessingState getState() {
        // With no service or no current task this returns FINISHED, so idle and disconnected look
        // the same to callers.
        if (service != null && service.getCurrentTask() != null) {
            return service.getCurrentTask().getState();
        } else {
            return ProcessingState.FINISHED;
        }
    }

    public final void bindIfNeeded() {
        // isBound turns true only in onServiceConnected, so onStart and onResume may both request
        // a bind before the connection arrives.
        if (!isBound) {
            context.bindService(new Intent(context, FFMpegCuttingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean submit(AudioTask model) {
        // When not connected the task is dropped, not queued. The caller must resubmit after
        // onStateChanged reports the connection.
        if (service != null) {
            service.submit(model);
            return true;
        } else {
            bindIfNeeded();
            return false;
        }

    }

    public interface StateListener {
        void onStateChanged(ProcessingState state);

        void onDisconnected();
    }
}
