/*
 * Plays one audio file at a time through a single MediaPlayer and lets bound clients play, pause,
 * resume, stop, seek and query position through an MDSInterface binder. While a client-requested
 * notification is shown, the service runs in the foreground. That notification is removed when
 * playback finishes, is stopped, or a phone call rings or is answered. The call listener is
 * registered in onCreate and unregistered in onDestroy. The player is released only in onDestroy,
 * so every binder call assumes the service is still alive.
 */
package com.ixvevex.asr.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.MDSInterface;
import com.ixvevex.asr.R;

public class MDService extends Service {

	/**
	 * Broadcast action sent when a file plays to its end; receivers must register for this exact
	 * action string.
	 */
	public static final String PLAYING_FINISHED_MSG = "1";
	public static final String ONGOING_CALL_STOP_PLAYING_NOW = "2";
	/**
	 * Fixed id passed to startForeground, so each showNotification call replaces the one
	 * notification instead of adding another.
	 */
	private static final int mNotificationId = 33895;
	String tag = getClass().getName();
	/**
	 * One player is created with the service and reused for every file, because playSong resets it
	 * before loading a new source.
	 */
	private MediaPlayer mp = new MediaPlayer();
	private boolean mNotificationIsShowing = false;
	/**
	 * Set only by the binder's pause and cleared by play, resume and stop. MediaPlayer.isPlaying
	 * is false both when paused and when stopped, so clients read this flag to tell the two apart.
	 */
	private boolean isPaused = false;

	@Override
	public void onCreate() {
		// Registering here means a call can stop playback at any point in the service's life, not
		// only after the first play.
		enableCallListener();
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
				cancelNotification();
			}
			// After release the player cannot be used again, which is why this happens only at the
			// end of the service's life.
			mp.release();

		}

		// Unregistering stops the telephony system from invoking the listener, which touches the
		// released player, once the service is gone.
		disableCallListener();
		cancelNotification();

	}

	/**
	 * Stop service from running in foreground and remove notification
	 */
	public void cancelNotification() {
		stopForeground(true);
		mNotificationIsShowing = false;
		AppHelper.Log(tag, "Cancel notification called");
	}

	// imp methods
	private void playSong(String filepath) {
		try {
			// reset returns the player to idle from any state, which setDataSource requires;
			// prepare then blocks the calling binder thread until the file is ready.
			mp.reset();
			mp.setDataSource(filepath);

			mp.prepare();

			mp.start();
			isPaused = false;

			// set on completion listener
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mediaPlayer) {
					cancelNotification();
					Intent i = new Intent();
					i.setAction(PLAYING_FINISHED_MSG);
					sendBroadcast(i);
				}
			});

		} catch (Exception e) {
			// Any failure, such as a missing file or an unsupported format, is only printed:
			// nothing is broadcast, isPaused keeps its old value and the notification stays as it
			// is.
			e.printStackTrace();
		}
	}

	public void showNotification(Intent intent, CharSequence title, int icon) {

		Notification notification = createNotification(icon, getString(R.string.app_name), title, intent, Notification.FLAG_ONGOING_EVENT);
		// startForeground keeps the process in the foreground while audio plays, and
		// stopForeground(true) in cancelNotification undoes it and removes the notification.
		startForeground(mNotificationId, notification);
		mNotificationIsShowing = true;
		AppHelper.Log(tag, "showNotification called");

	}

	// used in showNotification(...)
	protected Notification createNotification(int icon, CharSequence tickerText, CharSequence contentText, Intent intent, int flags) {
		CharSequence contentTitle = getString(R.string.app_name);
		Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
		notification.flags = flags;

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras with those of the latest intent.
		PendingIntent contentIntent = PendingIntent.getActivity(MDService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(MDService.this, contentTitle, contentText, contentIntent);

		return notification;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	private final MDSInterface.Stub mBinder = new MDSInterface.Stub() {

		@Override
		public boolean isNotificationShowing() throws RemoteException {
			return mNotificationIsShowing;
		}

		public void showNotificationExternal(Intent i, CharSequence title, int icon) {
			showNotification(i, title, icon);

		}

		public void cancelNotificationExternal() {
			cancelNotification();
		}

		public void playFile(String filepath) {
			playSong(filepath);
		}

		public void pause() throws DeadObjectException {
			mp.pause();
			isPaused = true;
		}

		// Stop also removes the notification; a later playFile resets the player, so a new file
		// can be loaded after stopping.
		public void stop() throws DeadObjectException {
			mp.stop();
			isPaused = false;
			cancelNotification();
		}

		public void resume() throws DeadObjectException {
			mp.start();
			isPaused = false;
		}

		// Returns 0 while paused or stopped, because isPlaying is false in both states;
		// getDuration below behaves the same way.
		public int getCurrentPosition() throws RemoteException {
			return mp.isPlaying() ? mp.getCurrentPosition() : 0;
		}

		public boolean isPlaying() throws RemoteException {
			return mp.isPlaying();
		}

		public boolean isPaused() {
			return isPaused;
		}

		public void seekTo(int seektopos) {
			mp.seekTo(seektopos);

		}

		public int getDuration() throws RemoteException {
			return mp.isPlaying() ? mp.getDuration() : 0;
		}

	};

	TelephonyManager mPhoneTelephonyManager;
	PhoneStateListener mPhoneStateListener;

	private void enableCallListener() {
		mPhoneTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Create a new PhoneStateListener
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				try {
					// Acts only while audio is actually playing. A ringing or answered call stops
					// the player and removes the notification. The idle state does nothing, so
					// playback is not resumed after the call, and isPaused stays false.
					if (mp.isPlaying()) {
						switch (state) {
						case TelephonyManager.CALL_STATE_RINGING:

							mp.stop();
							cancelNotification();
							break;
						case TelephonyManager.CALL_STATE_OFFHOOK:
							mp.stop();
							cancelNotification();
							break;

						default:
							break;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Register the listener with the telephony manager
		mPhoneTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void disableCallListener() {

		// The null check covers a destroy that happens before enableCallListener has stored the
		// manager.
		if (mPhoneTelephonyManager != null) {
			mPhoneTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

	}

}
