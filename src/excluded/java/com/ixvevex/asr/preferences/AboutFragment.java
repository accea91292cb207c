/*
 * Shows the About settings screen. It wires click handlers for the rate, other-apps, help,
 * ad-consent reset, licenses and policy entries, and watches two switches, promo notifications and
 * analytics. Turning the promo switch on or off shows a non-cancelable progress dialog and sends a
 * register or unregister request. The answer arrives as a local broadcast to one of two receivers,
 * which are registered in onCreate and removed in onDestroy. Those receivers dismiss the dialog
 * and, on failure, set the switch back, so they depend on the dialog and switch fields that
 * onCreate assigns.
 */
package com.ixvevex.asr.preferences;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.ixvevex.asr.App;
import com.ixvevex.asr.R;

import unnamed.AdConsentHelper;
import unnamed.Analytics;
import unnamed.AppPreferences;
import unnamed.BackendRegistrar;
import unnamed.BasePreferenceFragment;
import unnamed.DonationHelper;
import unnamed.HelpEmailTask;
import unnamed.PromoNotifications;

public class AboutFragment extends BasePreferenceFragment {
    private Preference ratePreference;
    private Preference nllAppsPreference;
    private Preference helpPreference;
    private Preference resetAdConsentPreference;
    private Preference ossLicensesPreference;
    private Preference policyPreference;
    private SwitchPreference promoNotificationPreference;
    private SwitchPreference analyticsPreference;
    /**
     * Built in onCreate and shown while a promo request runs; only the two receivers below dismiss
     * it.
     */
    private ProgressDialog progressDialog;
    /**
     * Handles backend completion broadcasts: the "register" extra says whether the request was a
     * registration, "result" whether it succeeded, and both read as false when missing.
     */
    private final BroadcastReceiver backendResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean gotRegistrationAnswer = intent.getBooleanExtra("register", false);
            boolean wasSuccessful = intent.getBooleanExtra("result", false);
            if (App.DEBUG) {
                DonationHelper.log("AboutFragment", "Got broadcast result:\nWas it for registration? " + gotRegistrationAnswer + "\nResult was: " + wasSuccessful);
            }

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // On failure the switch is set opposite to the request: a failed registration
            // (register=true) leaves it unchecked, and a failed unregistration leaves it checked.
            if (!wasSuccessful) {
                Toast.makeText(getActivity(), R.string.settings_promo_notification_error, Toast.LENGTH_SHORT).show();
                beginSettingUpdate();
                promoNotificationPreference.setChecked(!gotRegistrationAnswer);
                endSettingUpdate();
            }
        }
    };
    /**
     * Any service error is handled the same way whatever the request was: the dialog is dismissed
     * and the promo switch is forced off.
     */
    private final BroadcastReceiver gcmErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getActivity(), R.string.settings_promo_notification_error, Toast.LENGTH_SHORT).show();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            beginSettingUpdate();
            promoNotificationPreference.setChecked(false);
            endSettingUpdate();
            if (App.DEBUG) {
                DonationHelper.log("AboutFragment", "There was an error with GCM service");
            }

        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_about);
        // The title resource is a format pattern filled with the app version.
        getActivity().setTitle(String.format(getString(R.string.settings_about_fragment_title), DonationHelper.getAppVersion(getActivity())));

        ratePreference = findPreference("RATE");
        ratePreference.setOnPreferenceClickListener(this);
        nllAppsPreference = findPreference("NLL_APPS");
        nllAppsPreference.setOnPreferenceClickListener(this);

        helpPreference = findPreference("HELP");
        helpPreference.setOnPreferenceClickListener(this);
        resetAdConsentPreference = findPreference("RESET_AD_CONSENT");
        resetAdConsentPreference.setOnPreferenceClickListener(this);
        // Without an available consent form the reset entry is taken off the screen; the field
        // still holds it, so the click comparison simply never matches.
        if (!AdConsentHelper.isConsentFormAvailable(getActivity())) {
            getPreferenceScreen().removePreference(resetAdConsentPreference);
        }
        ossLicensesPreference = findPreference("OSS_LICENSES");
        ossLicensesPreference.setOnPreferenceClickListener(this);
        policyPreference = findPreference("POLICY");
        policyPreference.setOnPreferenceClickListener(this);
        promoNotificationPreference = (SwitchPreference) findPreference("PROMO_NOTIFICATION");
        analyticsPreference = (SwitchPreference) findPreference("ANALYTICS_ENABLED");
        // Both receivers are registered here and unregistered in onDestroy; they must stay paired
        // because they touch this fragment's dialog and switch.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backendResultReceiver, new IntentFilter("com.ixvevex.asr.broadcast.GCM_BACKEND_REQUEST_COMPLETE"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gcmErrorReceiver, new IntentFilter("com.ixvevex.broadcast.asr.GCM_SERVICE_ERROR"));
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_dialog_settings_message));
        // Non-cancelable, so Back cannot hide it while a request is pending.
        progressDialog.setCancelable(false);
        // Backend registration is attempted only when a network is available; nothing here retries
        // it later.
        if (DonationHelper.hasNetwork(getActivity())) {
            BackendRegistrar.register();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backendResultReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gcmErrorReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {

        // This check sits outside the else-if chain below; disabling the entry after a reset
        // blocks a second reset on this screen.
        if (pref == resetAdConsentPreference) {
            Analytics.logEvent("ad_consent", "reset");
            AdConsentHelper.resetConsent(getActivity());
            resetAdConsentPreference.setEnabled(false);
        }

        if (pref == helpPreference) {
            final HelpEmailTask task = new HelpEmailTask(getActivity());
            task.execute();
        } else if (pref == nllAppsPreference) {
            openPublisherSearch();
        } else if (pref == ratePreference) {
            openRateMarket();
        } else if (pref == ossLicensesPreference) {
            startActivity(new Intent(getActivity(), OssLicensesMenuActivity.class));
        }
        // The policy page opens in a Custom Tab tinted with the app color. Any launch failure
        // shows the missing-browser toast, and the press is logged either way.
        if (pref == policyPreference) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.enableUrlBarHiding();
            builder.addDefaultShareMenuItem();
            builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.purple_500dark));
            try {
                builder.build().launchUrl(getActivity(), Uri.parse("https://vendor.example/apps/asr/policy.htm"));
            } catch (Exception ignored) {
                Toast.makeText(getActivity(), R.string.toast_error_no_browser_found, Toast.LENGTH_LONG).show();
            }
            Analytics.logEvent("button_press", "settings_privacy_policy");
        }

        // Returning true marks every click as handled, including clicks on preferences not matched
        // above.
        return true;
    }

    @Override
    public void onSettingChanged(String key) {
        if (key.equals("PROMO_NOTIFICATION")) {
            // The stored value already holds the new switch state when this runs, so true means
            // the user just turned it on and a registration is sent.
            final boolean wasEnabled = AppPreferences.getInstance().getBoolean(AppPreferences.Key.PROMO_NOTIFICATION, false);
            if (DonationHelper.hasNetwork(getActivity())) {
                // This dialog is closed by backendResultReceiver or gcmErrorReceiver once the
                // request reports back.
                progressDialog.show();
                if (wasEnabled) {
                    PromoNotifications.register(App.getContext(), false);
                } else {
                    PromoNotifications.unregister(App.getContext(), null, false);
                }

            } else {
                // Without network no request is sent and the switch is set back to its previous
                // state.
                Toast.makeText(getActivity(), R.string.settings_promo_notification_disabled_error, Toast.LENGTH_SHORT).show();
                beginSettingUpdate();
                promoNotificationPreference.setChecked(!wasEnabled);
                endSettingUpdate();
            }
        }
        // Analytics collection follows the switch directly, with no network or result check.
        if (key.equals("ANALYTICS_ENABLED")) {
            ((App) App.getContext()).getFirebaseAnalytics().setAnalyticsCollectionEnabled(analyticsPreference.isChecked());
        }
    }

    private void openRateMarket() {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixvevex.asr"));
            // NO_HISTORY keeps the store screen out of the back stack; NEW_DOCUMENT opens it as
            // its own document.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_error_no_market_found, Toast.LENGTH_LONG).show();
        }

        // The click counter is incremented and the event logged even when the store could not be
        // opened.
        int rateMeClickedCount = AppPreferences.getInstance().getInt(AppPreferences.Key.RATE_ME_CLICK_COUNT, 0);
        rateMeClickedCount = rateMeClickedCount + 1;
        AppPreferences.getInstance().setInt(AppPreferences.Key.RATE_ME_CLICK_COUNT, rateMeClickedCount);
        Analytics.logEvent("button_press", "rate_me_button");


    }

    private void openPublisherSearch() {
        try {
            // Same launch pattern as openRateMarket, but for a store search instead of a details
            // page; a failure only shows a toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:NLL"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(getActivity(), R.string.toast_error_no_market_found, Toast.LENGTH_LONG).show();
        }
    }
}
