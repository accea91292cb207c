package com.ixvevex.asr;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.ixvevex.asr.analytics.Analytics;
import com.ixvevex.asr.commons.SendFeedbackTask;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;
import org.acra.config.NotificationConfigurationBuilder;

import java.util.Locale;

/**
 * The Application class. Its static members are the ones the rest of the tree reads: one debug
 * flag under the names each generation of the code uses, one paid status under its names, and the
 * application context.
 */
public class App extends Application implements androidx.work.Configuration.Provider {

    public static final boolean DEBUG = false;
    public static final boolean isDebug = DEBUG;
    public static final boolean debug = DEBUG;
    public static final boolean debugLogging = DEBUG;
    public static final boolean debugEnabled = DEBUG;

    /**
     * Paid status under the names its callers use: billing's PurchaseUpdatesManager alone sets it from
     * the purchased SKUs the billing controller publishes, so it starts unpaid.
     */
    public static boolean isPro;
    public static boolean isPremium;
    public static boolean isProLicense;
    public static boolean FULL_VERSION;
    public static boolean adsDisabled;

    private static App instance;
    private final AppExecutors appExecutors = new AppExecutors();
    private static AppSettings appSettings;

    /**
     * Crash reports (ACRA): a crash is kept, its notification asks the user to send it, and the system then ends the app
     * as usual. Sending opens a mail app with the report to the feedback address, as the feedback mail does.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this, new CoreConfigurationBuilder().withAlsoReportToAndroidFramework(true).withPluginConfigurations(
                new NotificationConfigurationBuilder().withEnabled(true).withTitle(getString(R.string.crash_title))
                        .withText(getString(R.string.crash_text)).withChannelName(getString(R.string.crash_title)).build(),
                new MailSenderConfigurationBuilder().withEnabled(true).withMailTo(SendFeedbackTask.ADDRESS)
                        .withReportAsFile(false).build()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appSettings = new AppSettings(this);
        // Firebase's project settings belong to the maker and can't be had: plain placeholders that name no
        // project (the installation service refuses this key before any request), so Firebase's calls fail
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder().setApplicationId("placeholder-app-id")
                    .setApiKey("placeholder-api-key").setProjectId("placeholder-project").setGcmSenderId("0").build());
        }
    }

    /** WorkManager starts on its first use with this configuration, for every worker of the app. */
    @NonNull
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getInstance() {
        return instance;
    }

    public AppExecutors getAppExecutors() {
        return appExecutors;
    }

    public AppExecutors getExecutors() {
        return appExecutors;
    }

    private final Tracker tracker = new Tracker();
    private final Analytics analyticsHelper = new Analytics();

    public Tracker getTracker() {
        return tracker;
    }

    public Analytics getAnalyticsHelper() {
        return analyticsHelper;
    }

    public static AppSettings getAppSettings() {
        return appSettings;
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /** Applies the locale chosen in settings (SELECTED_LOCALE, empty for the system's) to the activity. */
    public static void applyLocale(Activity activity) {
        String language = getAppSettings().getSettingString(AppSettings.SELECTED_LOCALE, "");
        if (TextUtils.isEmpty(language)) {
            return;
        }
        String[] parts = language.split("[_-]");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(locale);
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }

    /** Per-activity setup run before an activity shows its content. */
    public static void prepareActivity(Activity activity) {
        applyLocale(activity);
    }

    public static void setupActivity(Activity activity) {
        prepareActivity(activity);
    }
}
