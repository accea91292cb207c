/*
 * Lets the user turn promotional push notifications and analytics on or off, and opens the privacy
 * policy page. A switch change arrives in onPreferenceChanged. For the promo switch it shows a
 * blocking progress dialog and starts a registration or unregistration. The outcome comes back as
 * a broadcast to one of two receivers, which dismiss the dialog and, on failure, flip the switch
 * back. The dialog, the switch fields and the receivers are shared by these paths, so onCreate
 * must run before any change or broadcast is handled.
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
import android.widget.Toast;

import com.ixvevex.asr.App;

import unnamed.AppLogger;
import unnamed.AppSettings;
import unnamed.BasePreferenceFragment;
import unnamed.EventTracker;
import unnamed.GcmRegistration;
import unnamed.NetworkHelper;
import unnamed.OnlineTask;
import unnamed.ea;
import unnamed.gw;
import unnamed.mm;

public class PrivacyFragment extends BasePreferenceFragment {


    /**
     * Not cancelable, so once shown it stays up until one of the two receivers dismisses it.
     */
    private ProgressDialog progressDialog;
    private SwitchPreference promoNotificationPreference;
    private Preference policyPreference;
    private Preference resetAdConsentPreference;
    private SwitchPreference analyticsPreference;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(2131951632);
        getActivity().setTitle(getString(2131755417));
        // The reset-consent entry gets its click listener and is then taken off the screen, so the
        // user never sees it, while the field keeps its reference.
        resetAdConsentPreference = findPreference("RESET_AD_CONSENT");
        resetAdConsentPreference.setOnPreferenceClickListener(this);
        getPreferenceScreen().removePreference(resetAdConsentPreference);
        policyPreference = findPreference("POLICY");
        policyPreference.setOnPreferenceClickListener(this);
        promoNotificationPreference = (SwitchPreference) findPreference("PROMO_NOTIFICATION");
        analyticsPreference = (SwitchPreference) findPreference("ANALYTICS_ENABLED");
        // The receivers are final fields built when the fragment is constructed, so they already
        // exist when handed over here with the filters for the completion and error actions.
        // onDestroy passes the same instances back.
        mm.a(getActivity()).a(gcmCompleteReceiver, new IntentFilter("com.ixvevex.asr.broadcast.GCM_BACKEND_REQUEST_COMPLETE"));
        mm.a(getActivity()).a(gcmErrorReceiver, new IntentFilter("com.ixvevex.broadcast.asr.GCM_SERVICE_ERROR"));
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(2131755185));
        progressDialog.setCancelable(false);

        if (NetworkHelper.isConnected(getActivity())) {
            OnlineTask.run();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mm.a(getActivity()).a(gcmCompleteReceiver);
        mm.a(getActivity()).a(gcmErrorReceiver);
        super.onDestroy();
    }


    @Override
    public void onPreferenceChanged(String key) {
        if (key.equals("PROMO_NOTIFICATION")) {
            // The new state is read back from the saved settings, defaulting to false, not from
            // the switch itself.
            boolean optIn = AppSettings.getInstance().getBoolean(AppSettings.Key.PROMO_NOTIFICATION, false);
            if (NetworkHelper.isConnected(getActivity())) {
                // The dialog is shown only when a request is really started; the offline branch
                // never shows it.
                progressDialog.show();
                if (optIn) {
                    GcmRegistration.register(App.getContext(), false);
                } else {
                    GcmRegistration.unregister(App.getContext(), null, false);
                }

            } else {
                Toast.makeText(getActivity(), 2131755315, Toast.LENGTH_SHORT).show();
                // Revert the switch, the change could not be applied
                resetConsentState();
                // The saved value is the one the user just chose, so its negation restores the
                // earlier state: turning the switch on while offline leaves it unchecked.
                promoNotificationPreference.setChecked(!optIn);
                refreshPreferenceStates();
            }
        }

        // Analytics follows the switch's checked state directly and needs no network or
        // confirmation broadcast.
        if (key.equals("ANALYTICS_ENABLED")) {
            ((App) App.getContext()).getAnalytics().setEnabled(analyticsPreference.isChecked());
        }
    }

    /**
     * Only the policy entry does anything, but every click, on any preference, is reported as
     * handled by returning true.
     */
    @Override
    public boolean handlePreferenceClick(Preference preference) {

        if (preference == policyPreference) {
            ea.a customTabsIntent = new ea.a();
            customTabsIntent.a();
            customTabsIntent.b();
            customTabsIntent.a(gw.c(getActivity(), 2131099690));
            // If opening the page throws, the user gets a toast instead, and the tap is still
            // tracked below.
            try {
                customTabsIntent.c().a(getActivity(), Uri.parse("https://recorder.example/apps/asr/policy" +
                    ".htm"));
            } catch (Exception e) {
                Toast.makeText(getActivity(), 2131755388, Toast.LENGTH_LONG).show();
            }
            EventTracker.track("button_press", "settings_privacy_policy");
        }

        return true;
    }


    /**
     * The completion broadcast carries two booleans: whether it answers a register or an
     * unregister, and whether it worked. Both default to false when missing.
     */
    private final BroadcastReceiver gcmCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isForRegister = intent.getBooleanExtra("register", false);
            boolean result = intent.getBooleanExtra("result", false);
            if (App.DEBUG) {
                AppLogger.log("PrivacyFragment", "Got broadcast result:\nWas it for registration? " + isForRegister + "\nResult was: " + result);
            }
            if (progressDialog.isShowing()) progressDialog.dismiss();

            // On failure the switch goes back to the opposite of what was tried: a failed
            // registration leaves it unchecked, and a failed unregistration leaves it checked. A
            // broadcast lacking both extras counts as a failed unregistration and re-checks the
            // switch.
            if (!result) {
                Toast.makeText(getActivity(), 2131755256, Toast.LENGTH_SHORT).show();
                resetConsentState();
                promoNotificationPreference.setChecked(!isForRegister);
                refreshPreferenceStates();
            }
        }
    };

    /**
     * An error broadcast carries no direction, so the switch always ends up unchecked, whichever
     * request was pending.
     */
    private final BroadcastReceiver gcmErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Toast.makeText(getActivity(), 2131755256, Toast.LENGTH_SHORT).show();
            if (progressDialog.isShowing()) progressDialog.dismiss();
            resetConsentState();
            promoNotificationPreference.setChecked(false);
            refreshPreferenceStates();
            if (App.DEBUG) {
                AppLogger.log("PrivacyFragment", "There was an error with GCM service");
            }

        }
    };


}
