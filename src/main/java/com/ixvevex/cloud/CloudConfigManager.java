package com.ixvevex.cloud;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixvevex.asr.App;

import java.io.File;

/**
 * Reads each service's server settings for the screens, and hands each upload's result (or a
 * service's disconnect) to the app's result receiver as a broadcast.
 */
public class CloudConfigManager {

    public static Context getContext() {
        return App.getContext();
    }

    public static void sendResult(Context context, EmailResult.ResultCode result, File file, CloudServiceType type) {
        Intent intent = new Intent(CloudServiceResultReceiver.ACTION_RESULT).setPackage(context.getPackageName());
        intent.putExtra(CloudServiceResultReceiver.EXTRA_SERVICE, type.getId());
        intent.putExtra(CloudServiceResultReceiver.EXTRA_RESULT, result.name());
        intent.putExtra(CloudServiceResultReceiver.EXTRA_FILE, file.getAbsolutePath());
        context.sendBroadcast(intent);
    }

    public static void handleUploadResult(Context context, EmailResult.ResultCode result, File file, CloudServiceType type) {
        sendResult(context, result, file, type);
    }

    public static void recordResult(Context context, EmailResult.ResultCode result, File file, CloudServiceType type) {
        sendResult(context, result, file, type);
    }

    public static void disconnect(Context context, CloudServiceType type) {
        sendDisconnect(context, type);
    }

    public static void setDisconnected(Context context, CloudServiceType type) {
        sendDisconnect(context, type);
    }

    public static void sendDisconnect(Context context, CloudServiceType type) {
        Intent intent = new Intent(CloudServiceResultReceiver.ACTION_DISCONNECT).setPackage(context.getPackageName());
        intent.putExtra(CloudServiceResultReceiver.EXTRA_SERVICE, type.getId());
        context.sendBroadcast(intent);
    }

    private static String get(String key) {
        return AppPreferences.getInstance(getContext()).getString(key, "");
    }

    public static FtpConfig getFtpConfig() {
        FtpConfig config = new FtpConfig();
        config.protocol = AppPreferences.getInstance(getContext()).getString(AppPreferences.CloudPreferenceKeys.FTP_PROTOCOL, "FTP");
        config.serverAddress = get(AppPreferences.CloudPreferenceKeys.FTP_ADRESS);
        config.url = config.serverAddress;
        config.username = get(AppPreferences.CloudPreferenceKeys.FTP_USERNAME);
        config.password = get(AppPreferences.CloudPreferenceKeys.FTP_PASSWORD);
        config.summary = config.username + "@" + config.serverAddress;
        config.description = config.summary;
        return config;
    }

    private static CloudServerConfig server(String urlKey, String userKey) {
        return server(new CloudServerConfig(), urlKey, userKey);
    }

    private static <T extends CloudServerConfig> T server(T config, String urlKey, String userKey) {
        config.url = get(urlKey);
        config.serverAddress = config.url;
        config.username = userKey == null ? "" : get(userKey);
        config.summary = TextUtils.isEmpty(config.username) ? config.url : config.username + "@" + config.url;
        config.description = config.summary;
        return config;
    }

    public static WebDavConfig getWebDavConfig() {
        WebDavConfig config = server(new WebDavConfig(), AppPreferences.CloudPreferenceKeys.WEBDAV_URL, AppPreferences.CloudPreferenceKeys.WEBDAV_USERNAME);
        config.password = get(AppPreferences.CloudPreferenceKeys.WEBDAV_PASSWORD);
        return config;
    }

    public static WebHookConfig getWebHookConfig() {
        return server(new WebHookConfig(), AppPreferences.CloudPreferenceKeys.WEBHOOK_URL, null);
    }

    /** The automatic e-mail: the sender's account and its provider's server, the message, the last result. */
    public static AutoEmailSettings getAutoEmailSettings() {
        AutoEmailSettings settings = new AutoEmailSettings();
        settings.username = get(AppPreferences.CloudPreferenceKeys.SMTP_USERNAME);
        settings.email = settings.username;
        settings.password = get(AppPreferences.CloudPreferenceKeys.SMTP_PASSWORD);
        MailService service = EmailServiceRegistry.findMailService(settings.username);
        settings.host = service == null ? null : AppPreferences.getInstance(getContext()).getString(AppPreferences.CloudPreferenceKeys.SMTP_SERVER, service.getHost());
        settings.to = get(AppPreferences.CloudPreferenceKeys.SMTP_TO);
        settings.subject = get(AppPreferences.CloudPreferenceKeys.SMTP_SUBJECT);
        settings.subjectTemplate = settings.subject;
        settings.message = get(AppPreferences.CloudPreferenceKeys.SMTP_BODY_MESSAGE);
        settings.bodyTemplate = settings.message;
        settings.lastResult = EmailResult.ResultCode.fromCode(AppPreferences.getInstance(getContext()).getInt(AppPreferences.CloudPreferenceKeys.LAST_EMAIL_RESULT, 0));
        settings.lastResultMessage = get(AppPreferences.CloudPreferenceKeys.LAST_EMAIL_RESULT_DATA);
        return settings;
    }

    /** The e-mail sender's server: the description names the account and the recipient. */
    public static CloudServerConfig getEmailConfig() {
        CloudServerConfig config = server(AppPreferences.CloudPreferenceKeys.SMTP_SERVER, "SMTP_USERNAME");
        config.description = get("SMTP_USERNAME") + " → " + get("SMTP_TO");
        return config;
    }

    /** The Gmail sending's settings: the picked account, its token, the message and the last result. */
    public static GmailCredentials getGmailCredentials() {
        GmailCredentials credentials = new GmailCredentials();
        credentials.accountName = get(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_USERID);
        credentials.token = AppPreferences.getInstance(getContext()).getString(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_KEY, null);
        credentials.host = AppPreferences.getInstance(getContext()).getString(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_SMTP_SERVER,
                EmailServiceRegistry.findMailService("@gmail.com").getHost());
        credentials.toAddress = get(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_TO);
        credentials.subject = get(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_SUBJECT);
        credentials.body = get(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_BODY_MESSAGE);
        credentials.status = EmailResult.ResultCode.fromCode(AppPreferences.getInstance(getContext()).getInt(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_LAST_EMAIL_RESULT, 0));
        credentials.lastResult = get(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_LAST_EMAIL_RESULT_DATA);
        return credentials;
    }
}
