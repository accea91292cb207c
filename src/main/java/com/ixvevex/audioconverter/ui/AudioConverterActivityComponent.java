/*
 * Keeps a bound, started connection to FFMpegCuttingService for as long as the observed lifecycle
 * owner lives, and relays the service's state to a ServiceListener. Each start and resume asks for
 * a bind. When the connection arrives, the service is also started, the cutting listener is handed
 * over, and the current state is reported. startCutting forwards work only once the service object
 * is available. onDestroy releases the binding.
 */
package com.ixvevex.audioconverter.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ixvevex.audio.model.ConversionState;
import com.ixvevex.audioconverter.CuttingData;
import com.ixvevex.audioconverter.FFMpegCuttingService;

/**
 * Binds to FFMpegCuttingService while the lifecycle host is started or resumed, and passes the
 * service's processing state on to a ServiceListener.
 */
public class AudioConverterActivityComponent implements DefaultLifecycleObserver {
    public final Context context;
    public final ServiceListener stateListener;
    public boolean isBound;
    public boolean isStarted;
    // Set once bindService is asked; a host that finishes in onCreate (no file, or one that can't be opened) never binds.
    public boolean bindRequested;
    public FFMpegCuttingService service;
    //Used for Service callbacks
    public FFMpegCuttingService.CuttingListener listener;
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the service returns its LocalBinder; any other binder would throw
            // ClassCastException here.
            FFMpegCuttingService.LocalBinder binder = (FFMpegCuttingService.LocalBinder) iBinder;
            service = binder.getService();
            // Starting the service as well as binding it means Android does not tear it down when
            // the last client unbinds in onDestroy.
            context.startService(new Intent(context, FFMpegCuttingService.class));
            service.setCuttingListener(listener);
            isBound = true;
            // The first report comes right after connecting, and it is FINISHED when no cutting
            // job is loaded.
            stateListener.onConversionStateChanged(getState());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The listener is told before the reference is cleared.
            stateListener.onServiceDisconnected();
            service = null;
            isBound = false;
        }
    };

    public AudioConverterActivityComponent(final Context context, final LifecycleOwner loaderOwner, final ServiceListener stateListener, FFMpegCuttingService.CuttingListener listener) {
        this.context = context;
        this.stateListener = stateListener;
        this.listener = listener;
        loaderOwner.getLifecycle().addObserver(this);

    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        isStarted = false;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // which this flag avoids.
        if (bindRequested) {
            context.unbindService(serviceConnection);
        }
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        isStarted = true;
        bindIfNeeded();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        bindIfNeeded();
    }

    public ConversionState getState() {
        if (service != null && service.getCurrentCuttingData() != null) {
            return service.getCurrentCuttingData().getCutState();
        } else {
            return ConversionState.FINISHED;
        }
    }

    /**
     * isBound becomes true only inside onServiceConnected, so until the connection arrives each
     * call sends another bind request.
     */
    public final void bindIfNeeded() {
        if (!isBound) {
            bindRequested = true;
            context.bindService(new Intent(context, FFMpegCuttingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns false while the service is not yet connected; the bind request made here lets a
     * later call succeed.
     */
    public boolean startCutting(CuttingData model) {
        if (service != null) {
            service.startCutting(model);
            return true;
        } else {
            bindIfNeeded();
            return false;
        }

    }

    public interface ServiceListener {
        void onConversionStateChanged(ConversionState state);

        void onServiceDisconnected();
    }
}
