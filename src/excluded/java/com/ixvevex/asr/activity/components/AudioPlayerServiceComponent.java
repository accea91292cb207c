/*
 * Connects a host's lifecycle to AudioPlayerService and relays playback events to a single
 * Listener. When constructed through attach, it hands itself to the host's lifecycle. a() then
 * binds the service and registers both a session helper and a broadcast receiver, and d() undoes
 * all three. Play and pause requests from the session helper, broadcasts from the receiver and the
 * bound service instance all reach the same listener.
 */
package com.ixvevex.asr.activity.components;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvevex.asr.service.AudioPlayerService;

import unnamed.LifecycleHost;
import unnamed.PlaybackSessionHelper;
import unnamed.PlaybackStateReceiver;

public class AudioPlayerServiceComponent implements DefaultLifecycleObserver {
    /**
     * Built from the same listener as the session callback, so every event source reports to one
     * object.
     */
    private final BroadcastReceiver receiver;
    private final Context context;
    private final PlaybackSessionHelper sessionHelper;
    private final Listener listener;

    private AudioPlayerServiceComponent(final Context context, LifecycleHost lifecycleOwner, final Listener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new PlaybackStateReceiver(listener);
        this.sessionHelper = new PlaybackSessionHelper(context, new PlaybackSessionHelper.Callback() {
            @Override
            public final void onPlay() {
                listener.onPlayRequested();
            }

            @Override
            public final void onPause() {
                listener.onPauseRequested();
            }
        });
        lifecycleOwner.getLifecycle().a(this);
    }

    /**
     * The constructor is private, so this is the only entry point, and the new instance is not
     * returned to the caller.
     */
    public static void attach(final Context context, LifecycleHost lifecycleOwner, final Listener listener) {
        new AudioPlayerServiceComponent(context, lifecycleOwner, listener);
    }

    // Binds to the player service and starts listening for playback events.
    @Override
    public final void a() {
        // BIND_AUTO_CREATE creates the service if it is not running. The service object arrives
        // later, asynchronously, through serviceConnection, so the listener receives it only after
        // a() has returned.
        context.bindService(new Intent(context, AudioPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        sessionHelper.register();
        PlaybackStateReceiver.register(context, receiver);
    }

    // Unbinds from the player service and stops listening for playback events.
    @Override
    public final void d() {
        // Each d() must follow an earlier a(), because Android throws IllegalArgumentException
        // when unbinding a connection that is not bound.
        context.unbindService(serviceConnection);
        sessionHelper.unregister();
        PlaybackStateReceiver.unregister(context, receiver);
    }

    /**
     * An instance field initializer, so it is already set when the constructor finishes and before
     * a() can run.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serv) {
            // The cast holds because AudioPlayerService.onBind returns a LocalBinder, which works
            // only for a client in the same process.
            AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder) serv;
            listener.onServiceConnected2(binder.getService());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

        }
    };

    public interface Listener {
        /**
         * Called on the main thread once the binding completes.
         */
        void onServiceConnected2(AudioPlayerService audioPlayerService);

        void onReady();

        void onPlayRequested();

        void onPauseRequested();
    }
}
