/*
 * Plays short sound resources through one SoundPool of at most two streams, kept in a single
 * shared instance. Resource ids map to pool sample ids in mSoundMap. Each play reads the music
 * stream volume first. Playing a sound that is not yet loaded only starts loading it, and
 * onLoadComplete plays it once loading finishes.
 */
package com.ixvevex.asr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

//app controller sounds
@SuppressLint("NewApi")
public class AppSoundEffectManager implements SoundPool.OnLoadCompleteListener {
	private static final int MAX_STREAMS = 2;
	private static final int MODE_LOOP_FOREVER = -1;
	private static final int MODE_NO_LOOP = 0;
	private static final int STREAM_PRIORITY = 0;
	private static final float PLAYBACK_RATE = 1.0f;
	private static final int LOOP_MODE = MODE_NO_LOOP;

	/**
	 * Static and overwritten on each play; onLoadComplete uses whatever the last play call set.
	 * Stream volume 5 of maximum 15 gives 0.333 on both sides.
	 */
	private static float LEFT_VOLUME = 1.0f;
	private static float RIGHT_VOLUME = 1.0f;

	private static AppSoundEffectManager sInstance = null;

	String TAG = getClass().getName();
	
	private Context mContext;
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundMap;

	private AppSoundEffectManager(Context cxt) {
		
		mSoundMap = new HashMap<Integer, Integer>();

		mContext = cxt.getApplicationContext();
		mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		mSoundPool.setOnLoadCompleteListener(this);
		
		

	}

	//get the current music volume from user. we should respect user's settings!
	private void getUserSoundSettings() {

		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		LEFT_VOLUME = actualVolume / maxVolume;
		RIGHT_VOLUME = LEFT_VOLUME;

	}

	public static AppSoundEffectManager getInstance(Context cxt) {
		if (sInstance == null) {
			sInstance = new AppSoundEffectManager(cxt.getApplicationContext());
		}
		return sInstance;
	}

	public void load(int resourceId) {
		// The id is stored as soon as loading is requested, so isSoundLoaded is true before
		// decoding finishes.
		mSoundMap.put(resourceId, mSoundPool.load(mContext, resourceId, 1));
		
	}

	public boolean isSoundLoaded(int resourceId) {
		return (mSoundMap.containsKey(resourceId)) ? true : false;
	}

	public void unload(int resourceId) {
		if (mSoundMap.containsKey(resourceId)) {
			int poolID = mSoundMap.remove(resourceId);
			mSoundPool.unload(poolID);
		} else {
			AppHelper.Log(TAG, "sound: " + resourceId + " is not loaded!");
		}
	}

	public void play(int resourceId) {

		getUserSoundSettings();

		if (isSoundLoaded(resourceId)) {
			mSoundPool.play(mSoundMap.get(resourceId), LEFT_VOLUME, RIGHT_VOLUME, STREAM_PRIORITY, LOOP_MODE, PLAYBACK_RATE);
		} else {
			load(resourceId);
		}
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Plays every sample whose load completes, including loads started directly through
		// load(), and does not check status.
		mSoundPool.play(sampleId, LEFT_VOLUME, RIGHT_VOLUME, STREAM_PRIORITY, LOOP_MODE, PLAYBACK_RATE);
		
	}
}
