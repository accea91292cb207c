/*
 * Wraps the app's default SharedPreferences with typed getters and setters, and holds shared
 * constants: preference key names, handler message codes, intent action strings and default
 * values. Older callers pass string keys, while the SettingKey methods turn each enum constant
 * into its name() and go through the same string-key methods, so both reach one store. Every save
 * writes through a single editor made in the constructor and commits at once, so the value is
 * written to disk when the call returns. Getters return the given default when the key is absent.
 */
package com.ixvevex.asr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

public class AppSettings {

	public static final int MAX_COULD_SYNC_TRIES = 11;
	public static final int MSG_NEW_RECORDING_FILE_NAME = 1;
	/**
	 * 512 × 1,048,576 = 536,870,912 bytes, that is 512 MiB.
	 */
	public static final long LOW_STORAGE_THRESHOLD = 512 * 1048576L;

	String tag = getClass().getName();

	/**
	 * Both are set once in the constructor; every save method reuses this one editor and commits
	 * after each put.
	 */
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Together with MSG_NEW_RECORDING_FILE_NAME these are the distinct codes 1 to 5, so a receiver
	 * can tell the messages apart by value.
	 */
	public static final int MSG_RECORDING_STOPPED = 2;
	public static final int MSG_RECORDING_PAUSED = 3;
	public static final int MSG_RECORDING_RESUMED = 4;
	public static final int MSG_RECORDING_STOPPED_DUE_TO_FAILURE = 5;

	public static final String USE_INTERNAL_PLAYER = "USE_INTERNAL_PLAYER";
	public static final String CURRENT_GAIN = "CURRENT_GAIN";
	public static final String MUSIC_LIBRARY = "MUSIC_LIBRARY";
	public static final String BITRATE = "BITRATE";
	public static final String SAMPLERATE = "SAMPLERATE";
	public static final String RECORDING_FORMAT = "RECORDING_FORMAT";
	public static final String DEFAULT_MIC = "DEFAULT_MIC";
	public static final String RECORDING_FOLDER = "RECORDING_FOLDER";
	public static final String SORT_RECORDINGS_BY = "SORT_RECORDINGS_BY";
	public static final String KEEP_SCREEN_ON = "KEEP_SCREEN_ON";
	public static final String CLOUD_UPLOAD_LIMIT = "CLOUD_UPLOAD_LIMIT";
	public static final String SELECTED_LOCALE = "SELECTED_LOCALE";
	public static final String MAX_SAMPLE_RATE = "MAX_SAMPLE_RATE";
	public static final String MAX_AUDIO_CHANNEL = "MAX_AUDIO_CHANNEL";
	public static final String RECORD_STEREO = "RECORD_STEREO";

	public static final String ALTERNATE_RECORDING_NOTIFICATION = "ALTERNATE_RECORDING_NOTIFICATION";
	public static final String HAS_EVER_CREATED_DB = "HAS_EVER_CREATED_DB";
	public static final String HAS_EVER_REFRESHED_DB = "HAS_EVER_REFRESHED_DB";
	public static final String CURRENTLY_MOVING_RECORDINGS = "CURRENTLY_MOVING_RECORDINGS";
	public static final String AUTO_STOP_RECORDING = "AUTO_STOP_RECORDING";
	public static final String SOUNDS_ON = "SOUNDS_ON";
	public static final String ASK_FOR_FILE_NAME_ON_STOP = "ASK_FOR_FILE_NAME_ON_STOP";

	public static final String SEND_EMAIL_WHEN_RECORDING_FINISHED = "SEND_EMAIL_WHEN_RECORDING_FINISHED";
	public static final String SMTP_USERNAME = "SMTP_USERNAME";
	public static final String SMTP_PASSWORD = "SMTP_PASSWORD";
	public static final String SMTP_TO = "SMTP_TO";
	public static final String SMTP_SUBJECT = "SMTP_SUBJECT";
	public static final String SMTP_BODY_MESSAGE = "SMTP_BODY_MESSAGE";

	public static final String LAST_SMTP_EMAIL_RESULT = "LAST_SMTP_EMAIL_RESULT";
	public static final String LAST_SMTP_EMAIL_RESULT_MESSAGE = "LAST_SMTP_EMAIL_RESULT_MESSAGE";

	// google drive
	public static final String GOOGLE_DRIVE_ACCOUNTNAME = "GOOGLE_DRIVE_ACCOUNTNAME";
	public static final String GOOGLE_DRIVE_WIFI_ONLY = "GOOGLE_DRIVE_WIFI_ONLY";
	public static final String DELETE_FROM_GOOGLE_DRIVE = "DELETE_FROM_GOOGLE_DRIVE";

	// drop box
	public static final String DROPBOX_WIFI_ONLY = "DROPBOX_WIFI_ONLY";
	public static final String DELETE_FROM_DROPBOX = "DELETE_FROM_DROPBOX";

	// email
	public static final String AUTO_EMAIL_WIFI_ONLY = "AUTO_EMAIL_WIFI_ONLY";

	public static final String RECORD_ON_START = "RECORD_ON_START";
	public static final String ALWAYS_PORTRAIT = "ALWAYS_PORTRAIT";
	public static final String USE_NOISE_CANCELLATION = "USE_NOISE_CANCELLATION";
	public static final String STOP_ON_CALL = "STOP_ON_CALL";
	public static final String SKIP_SILENCE = "SKIP_SILENCE";
	/**
	 * Unlike the preference keys above, these intent action strings carry the package name as a
	 * prefix.
	 */
	public static final String NOTIFICATION_STOP = "com.ixvevex.asr.Notification.Action.STOP";
	public static final String WIDGET_UPDATE = "com.ixvevex.asr.widget.RecordWidget.UPDATE";
	public static final String WIDGET_UPDATE_RECORDING = "com.ixvevex.asr.widget.RecordWidget.UPDATE_RECORDING";
	public static final String WIDGET_RECORD = "com.ixvevex.asr.widget.RecordWidget.RECORD";
	public static final String WIDGET_STOP = "com.ixvevex.asr.widget.RecordWidget.STOP";
	public static final String WIDGET_PLAY = "com.ixvevex.asr.widget.RecordWidget.PLAY";

	// Skip silence settings
	public static final String SKIP_SILENCE_THRESHOLD = "SKIP_SILENCE_THRESHOLD";
	public static final String SKIP_SILENCE_BAR_ACTUAL_PROGRESS = "SKIP_SILENCE_BAR_ACTUAL_PROGRESS";
	public static final String SKIP_SILENCE_SECONDS_THRESHOLD = "SKIP_SILENCE_SECONDS_THRESHOLD";

	public static final String APPOFTHEDAY_PROMOTION_CHECKED_BEFORE = "APPOFTHEDAY_PROMOTION_CHECKED_BEFORE";
	public static final String PROMO_CHECKED_BEFORE = "PROMO_CHECKED_BEFORE";
	public static final String RATE_ME_CLICK_COUNT = "RATE_ME_CLICK_COUNT";
	public static final String UPGRADED_TO_FULL_BY_APPOFTHEDAY = "UPGRADED_TO_FULL_BY_APPOFTHEDAY";
	public static final String UPGRADED_TO_FULL_BY_PROMO = "UPGRADED_TO_FULL_BY_PROMO";
	public static final String UPGRADED_TO_FULL_BY_APPGRATIS = "UPGRADED_BY_APPGRATIS";

	/**
	 * The fields from here down that are not final can be reassigned at runtime; the values shown
	 * are only their start values.
	 */
	public static String MP3_TRIAL_START_DATE = "MP3_TRIAL_START_DATE";
	public static int MP3_TRIAL_DAYS = 30;
	public static boolean SHOW_ADS = true;
	/**
	 * Built once, when the class loads, from the external storage root plus "/Recordings".
	 */
	public static String DEFAULT_RECORDING_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Recordings";
	public static String DEFAULT_RECORDING_FORMAT = "OGG";
	public static final String UPLOAD_URL = "http://files.example/api/upload.aspx";
	public static final String PACKAGE_NAME = "com.ixvevex.asr";
	public static String PRO_PACKAGE_NAME = "com.ixvevex.asr.license";
	public static String DEFAULT_DEFAULT_MIC = "MIC";
	public static String DEFAULT_BITRATE = "64";
	public static String DEFAULT_SAMPLERATE = "44100";
	/**
	 * 50,000,000 / 1,048,576 ≈ 47.68, which the note rounds to 47.7.
	 */
	public static final long MAX_UPLOAD_SIZE_IN_BYTES = 50000000L; // 47.7 MB
	public static final String PACKAGE_MARKET_URL = "https://play.google.com/store/apps/details?id=com.ixvevex.asr";
	public static String IS_APP_PREVIOUSLY_INSTALLED = "IS_APP_PREVIOUSLY_INSTALLED";
	public static String IS_APP_UPGRADE_DONE = "IS_APP_UPGRADE_DONE";
	public static String IS_APP_UPGRADE_ONGOING = "IS_APP_UPGRADE_ONGOING";

	/**
	 * Opens the context's default preferences file and keeps one editor on it for all later saves.
	 */
	public AppSettings(Context cxt) {

		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(cxt);
		prefsEditor = appSharedPrefs.edit();

	}

	public long getSettingLong(String key, long default_return) {

		// Returns default_return when the key is absent; SharedPreferences throws
		// ClassCastException if the key holds a value of another type, and the same holds for the
		// other getters.
		return appSharedPrefs.getLong(key, default_return);

	}

	public void saveSettingLong(String key, long value) {

		prefsEditor.putLong(key, value);
		prefsEditor.commit();
	}

	/**
	 * Uses a fresh editor rather than the shared one, with the same result as removeSetting.
	 */
	public void clearSetting(String key) {
		appSharedPrefs.edit().remove(key).commit();
	}

	public String getSettingString(String key, String default_return) {

		return appSharedPrefs.getString(key, default_return);

	}

	public void saveSettingString(String key, String value) {

		prefsEditor.putString(key, value);

		prefsEditor.commit();
	}

	/**
	 * default_return is unboxed for getInt, so passing null throws NullPointerException; the int
	 * result is boxed back.
	 */
	public Integer getSettingInt(String key, Integer default_return) {

		return appSharedPrefs.getInt(key, default_return);

	}

	public void saveSettingInt(String key, Integer value) {

		// value is unboxed for putInt, so it must not be null.
		prefsEditor.putInt(key, value);
		prefsEditor.commit();

	}

	public Boolean getSettingBoolean(String key, Boolean default_return) {

		return appSharedPrefs.getBoolean(key, default_return);

	}

	public void saveSettingBoolean(String key, Boolean value) {

		// value is unboxed for putBoolean, so it must not be null.
		prefsEditor.putBoolean(key, value);

		prefsEditor.commit();

	}

	public void removeSetting(String key){
		
		prefsEditor.remove(key);
		prefsEditor.commit();
		
	}
	

	/**
	 * Keys of the newer API. Each key is stored under its name, in the same preferences file as the
	 * string keys above, so RECORDING_FORMAT and SettingKey.RECORDING_FORMAT are one setting.
	 */
	public enum SettingKey {
		/**
		 * Names equal to a string constant above share that setting, while the _NEW and _ROOM
		 * names are separate keys from AUTO_STOP_RECORDING, IS_APP_UPGRADE_DONE,
		 * IS_APP_UPGRADE_ONGOING and HAS_EVER_REFRESHED_DB.
		 */
		ADD_NOTE_ON_RESUME_FROM_SKIP_SILENCE, ALTERNATE_RECORDING_NOTIFICATION, ASK_FOR_FILE_NAME_ON_STOP,
		AUTO_SPLIT_RECORDING_MINUTES, AUTO_STOP_RECORDING_NEW, CURRENTLY_MOVING_RECORDINGS, DARK_THEME,
		HAS_EVER_REFRESHED_DB_ROOM, IS_APP_UPGRADE_DONE_NEW, IS_APP_UPGRADE_ONGOING_NEW, IS_INTRO_COMPLETED,
		MUSIC_LIBRARY, PROMO_NOTIFICATION, QUICK_RECOD_FROM_NOTIFICATION, RECORDING_FOLDER, RECORDING_FORMAT,
		RECORDING_LED, RECORDING_PROFILE_SWIPE_TO_DELETE_REMINDER, REPEAT_PLAYING, SELECTED_LOCALE,
		SHOWCASE_ADJUST_AUDIO_CONVERT_SHOW_COUNT, SHOWCASE_FILE_IMPORT_SHOW_COUNT, SHOWCASE_MAIN_SCREEN_SHOW_COUNT,
		SHOWCASE_THEME_SHOW_COUNT, SKIP_SILENCE, STOP_ON_CALL
	}

	/** The one instance, which the application makes at its start. */
	public static AppSettings getInstance() {
		return App.getAppSettings();
	}

	public boolean getBoolean(SettingKey key, boolean defaultValue) {
		// key.name() is the stored key, so renaming an enum constant points it at a new, empty
		// setting.
		return getSettingBoolean(key.name(), defaultValue);
	}

	public boolean isEnabled(SettingKey key) {
		// An absent key reads as false.
		return getBoolean(key, false);
	}

	public int getInt(SettingKey key, int defaultValue) {
		return getSettingInt(key.name(), defaultValue);
	}

	public String getString(SettingKey key, String defaultValue) {
		return getSettingString(key.name(), defaultValue);
	}

	public void putBoolean(SettingKey key, boolean value) {
		saveSettingBoolean(key.name(), value);
	}

	public void setBoolean(SettingKey key, boolean value) {
		// Same as putBoolean.
		putBoolean(key, value);
	}

	public void putInt(SettingKey key, int value) {
		saveSettingInt(key.name(), value);
	}

	public void putString(SettingKey key, String value) {
		saveSettingString(key.name(), value);
	}

	/**
	 * For hints and showcases shown a limited number of times: while the count stored under the
	 * key is below the limit, counts one more showing and returns true.
	 */
	public boolean isCountBelow(SettingKey key, int limit) {
		// An absent key counts as 0. With limit 3, the calls that find 0, 1 and 2 return true and
		// store 1, 2 and 3; the fourth finds 3 and returns false without writing. A limit of 0 or
		// less always returns false.
		int count = getInt(key, 0);
		if (count >= limit) {
			return false;
		}
		putInt(key, count + 1);
		return true;
	}

	public boolean isBelowLimit(SettingKey key, int limit) {
		// Same as isCountBelow, so a call that returns true also uses up one showing.
		return isCountBelow(key, limit);
	}

	/** The name of the format new recordings are made in. */
	public String getRecordingFormatName() {
		// Reads the key "RECORDING_FORMAT", which setProfile also writes; with no stored value it
		// returns DEFAULT_RECORDING_FORMAT as it is at call time.
		return getString(SettingKey.RECORDING_FORMAT, DEFAULT_RECORDING_FORMAT);
	}

	public boolean shouldShow(SettingKey key, int limit) {
		// Same as isCountBelow, including the count it adds.
		return isCountBelow(key, limit);
	}

	public boolean shouldShowHint(SettingKey key, int limit) {
		// Same as isCountBelow, including the count it adds.
		return isCountBelow(key, limit);
	}

	/**
	 * Makes a stored recording profile the one in use: its format, bit rate, sample rate and
	 * channels become the recording settings.
	 */
	public void setProfile(com.ixvevex.audio.recorderprofile.entity.RecordingProfile profile) {
		// Bit rate and sample rate are stored as strings, like DEFAULT_BITRATE; each save commits
		// on its own, so the four values are written one after another rather than as one edit.
		saveSettingString(RECORDING_FORMAT, profile.recordingFormat);
		saveSettingString(BITRATE, String.valueOf(profile.bitRate));
		saveSettingString(SAMPLERATE, String.valueOf(profile.sampleRate));
		// Stereo only when audioChannel is exactly 2; 1 or any other count stores false.
		saveSettingBoolean(RECORD_STEREO, profile.audioChannel == 2);
	}
}
