package com.ixvevex.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The cloud settings, in the app's default SharedPreferences: the file the settings screens write.
 * get and getInstance are one accessor under the two names its callers use.
 */
public class AppPreferences {

    /** Keys, each the same string as the key in the settings screens' XML. */
    public static final class CloudPreferenceKeys {
        public static final String AUTO_DISCONNECT = "AUTO_DISCONNECT";
        public static final String UPLOAD_TO_SP_RECORD_WHEN_FINISHED = "UPLOAD_TO_SP_RECORD_WHEN_FINISHED";
        public static final String GOOGLE_DRIVE_LINK = "GOOGLE_DRIVE_LINK";
        public static final String ONE_DRIVE_LINK_NEW = "ONE_DRIVE_LINK_NEW";
        public static final String SEND_EMAIL_WHEN_RECORDING_FINISHED = "SEND_EMAIL_WHEN_RECORDING_FINISHED";
        public static final String UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED = "UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED";
        public static final String UPLOAD_TO_WEB_HOOK_WHEN_FINISHED = "UPLOAD_TO_WEB_HOOK_WHEN_FINISHED";
        public static final String UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED = "UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED";
        public static final String FTP_UPLOAD_NOTIFICATION = "FTP_UPLOAD_NOTIFICATION";
        public static final String FTP_CLOUD_FOLDER = "FTP_CLOUD_FOLDER";
        public static final String FTP_PROTOCOL = "FTP_PROTOCOL";
        public static final String FTP_ADRESS = "FTP_ADRESS";
        public static final String FTP_USERNAME = "FTP_USERNAME";
        public static final String FTP_PASSWORD = "FTP_PASSWORD";
        public static final String DROPBOX_CLOUD_FOLDER = "DROPBOX_CLOUD_FOLDER";
        public static final String WEBHOOK_URL = "WEBHOOK_URL";
        public static final String SMTP_USERNAME = "SMTP_USERNAME";
        public static final String SMTP_PASSWORD = "SMTP_PASSWORD";
        public static final String SMTP_TO = "SMTP_TO";
        /** The provider's SMTP server as host:port; the provider's own unless set. */
        public static final String SMTP_SERVER = "SMTP_SERVER";
        public static final String AUTO_EMAIL_UPLOAD_NOTIFICATION = "AUTO_EMAIL_UPLOAD_NOTIFICATION";
        public static final String SMTP_SUBJECT = "SMTP_SUBJECT";
        public static final String SMTP_BODY_MESSAGE = "SMTP_BODY_MESSAGE";
        public static final String LAST_EMAIL_RESULT = "LAST_EMAIL_RESULT";
        public static final String LAST_EMAIL_RESULT_DATA = "LAST_EMAIL_RESULT_DATA";
        public static final String WEBDAV_URL = "WEBDAV_URL";
        public static final String WEBDAV_USERNAME = "WEBDAV_USERNAME";
        public static final String WEBDAV_PASSWORD = "WEBDAV_PASSWORD";
        public static final String WEBDAV_CLOUD_FOLDER = "WEBDAV_CLOUD_FOLDER";
        public static final String WEBDAV_UPLOAD_NOTIFICATION = "WEBDAV_UPLOAD_NOTIFICATION";
        public static final String WEBHOOK_UPLOAD_NOTIFICATION = "WEBHOOK_UPLOAD_NOTIFICATION";
        public static final String WEB_HOOK_TEST_RESULT = "WEB_HOOK_TEST_RESULT";
        public static final String GOOGLE_DRIVE_CLOUD_FOLDER = "GOOGLE_DRIVE_CLOUD_FOLDER";
        public static final String GOOGLE_DRIVE_ROOT_FOLDER_ID = "GOOGLE_DRIVE_ROOT_FOLDER_ID";
        public static final String GOOGLE_DRIVE_ROOT_FOLDER_TITLE = "GOOGLE_DRIVE_ROOT_FOLDER_TITLE";
        public static final String ONE_DRIVE_CLOUD_FOLDER = "ONE_DRIVE_CLOUD_FOLDER";
        public static final String DROPBOX_UPLOAD_NOTIFICATION = "DROPBOX_UPLOAD_NOTIFICATION";
        public static final String GOOGLE_DRIVE_UPLOAD_NOTIFICATION = "GOOGLE_DRIVE_UPLOAD_NOTIFICATION";
        public static final String ONE_DRIVE_UPLOAD_NOTIFICATION = "ONE_DRIVE_UPLOAD_NOTIFICATION";
        /** The account signed in for Google Drive. */
        public static final String GOOGLE_DRIVE_ACCOUNTNAME = "GOOGLE_DRIVE_ACCOUNTNAME";
        /** Drive's REST API address; Drive's own unless set. */
        public static final String GOOGLE_DRIVE_API_URL = "GOOGLE_DRIVE_API_URL";
        public static final String GMAIL_OAUTH_SEND_EMAIL = "GMAIL_OAUTH_SEND_EMAIL";
        public static final String GMAIL_UPLOAD_NOTIFICATION = "GMAIL_UPLOAD_NOTIFICATION";
        public static final String GMAIL_OAUTH_USERID = "GMAIL_OAUTH_USERID";
        public static final String GMAIL_OAUTH_KEY = "GMAIL_OAUTH_KEY";
        public static final String GMAIL_OAUTH_TO = "GMAIL_OAUTH_TO";
        public static final String GMAIL_OAUTH_SUBJECT = "GMAIL_OAUTH_SUBJECT";
        public static final String GMAIL_OAUTH_BODY_MESSAGE = "GMAIL_OAUTH_BODY_MESSAGE";
        public static final String GMAIL_OAUTH_LAST_EMAIL_RESULT = "GMAIL_OAUTH_LAST_EMAIL_RESULT";
        public static final String GMAIL_OAUTH_LAST_EMAIL_RESULT_DATA = "GMAIL_OAUTH_LAST_EMAIL_RESULT_DATA";
        /** Gmail's SMTP server as host:port; Gmail's own unless set. */
        public static final String GMAIL_OAUTH_SMTP_SERVER = "GMAIL_OAUTH_SMTP_SERVER";
    }

    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public static AppPreferences get(Context context) {
        return getInstance(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void setString(String key, String value) {
        putString(key, value);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
