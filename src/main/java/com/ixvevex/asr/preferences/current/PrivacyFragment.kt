/*
 * Shows the privacy settings screen and reacts to its entries. The policy entry opens a page in a
 * Custom Tab, the analytics switch is passed to the app's analytics helper, and the promo
 * notification switch starts an FCM register or unregister call. onCreate builds the
 * FCMAppInterface and a progress dialog that cannot be cancelled, and onActivityCreated attaches
 * the FCMResponseListenerComponent with this fragment as its listener. onResult then closes the
 * dialog and, on failure, puts the switch back. Both lateinit fields are set in onCreate, before
 * any other method here reads them.
 */
package com.ixvevex.asr.preferences.current

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.ixvevex.asr.App
import com.ixvevex.asr.AppSettings
import com.ixvevex.asr.R
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.ixvevex.asr.AppHelper
import com.ixvevex.asr.analytics.Analytics
import com.ixvevex.asr.debug.Logger
import com.ixvevex.messaging.fcm.FCMAction
import com.ixvevex.messaging.fcm.FCMAppInterface
import com.ixvevex.messaging.fcm.FCMResponseListenerComponent
import com.ixvevex.messaging.fcm.FCMResult
import com.ixvevex.sdk.Initializer
import com.ixvevex.sdk.InitializerConfig

class PrivacyFragment : BasePreferenceFragment(), FCMResponseListenerComponent.ResultListener {
    private val logTag = "PrivacyFragment"
    private var resetConsentPreference: Preference? = null
    private var policyPreference: Preference? = null
    private var promoNotificationPreference: SwitchPreference? = null
    private var analyticsPreference: SwitchPreference? = null
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.current_pref_privacy, rootKey)
        // The screen resource must define RESET_AD_CONSENT, because the !! below throws otherwise.
        // The entry gets the click listener but is then removed from the screen, so it is never
        // shown.
        resetConsentPreference = findPreference("RESET_AD_CONSENT")
        resetConsentPreference?.onPreferenceClickListener = this

        preferenceScreen.removePreference(resetConsentPreference!!)

        policyPreference = findPreference("POLICY")
        policyPreference?.onPreferenceClickListener = this

        // No click listener is set on these two switches. Their changes are handled by key in
        // processSharedPreferenceChange.
        promoNotificationPreference = findPreference("PROMO_NOTIFICATION")
        analyticsPreference = findPreference("ANALYTICS_ENABLED")

    }

    private lateinit var fcmAppInterface: FCMAppInterface
    private lateinit var GCMLoadingDialog: ProgressDialog

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The component is not stored. It receives the view lifecycle owner and this fragment as
        // its ResultListener, so FCM outcomes arrive in onResult.
        FCMResponseListenerComponent(requireContext(), viewLifecycleOwner, this)
    }

    override fun onDestroyView() {
        // Without a view no result is delivered, so the dialog is closed here as well.
        if (GCMLoadingDialog.isShowing) GCMLoadingDialog.dismiss()
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.title = getString(R.string.privacy)
        fcmAppInterface = FCMAppInterface(requireContext())
        // The dialog cannot be cancelled by the user. It is dismissed in onResult or when the view is destroyed.
        GCMLoadingDialog = ProgressDialog(activity)
        GCMLoadingDialog.setMessage(getString(R.string.cloud_please_wait))
        GCMLoadingDialog.setCancelable(false)
        Initializer.init(requireContext(), InitializerConfig(requireContext()))
    }

    /**
     * Receives the FCM response broadcast
     */
    override fun onResult(intent: Intent) {
        // The dialog is closed first, for every broadcast and before the result is checked, so a
        // missing FCMResult still ends the wait.
        if (GCMLoadingDialog.isShowing) GCMLoadingDialog.dismiss()
        val result = intent.getParcelableExtra<FCMResult>("key-for-bundle")
        if (result != null) {
            if (App.isDebug) Logger.log(logTag, "Got broadcast result: $result")
            val hasError = !result.isSuccess()
            if (hasError) {
                // The toast is shown only while the fragment is attached, but the switch is reset
                // either way.
                if (isAdded && activity != null) Toast.makeText(
                    activity,
                    R.string.error,
                    Toast.LENGTH_SHORT
                ).show()
                unregisterPrefListener()
                // A failed call returns the switch to its state before the change. A failed
                // REGISTRATION leaves it off (false), and any other failed action leaves it on
                // (true). The write happens between unregisterPrefListener and
                // registerPrefListener, as in the offline case.
                promoNotificationPreference?.isChecked = result.getAction() != FCMAction.REGISTRATION
                registerPrefListener()
            }
        }

    }

    override fun processClick(pref: Preference): Boolean {
        // Only the policy entry has an action. Any other preference falls through, and the click
        // is still reported as handled by returning true.
        when (pref) {
            policyPreference -> {
                val builder = CustomTabsIntent.Builder()
                builder.setUrlBarHidingEnabled(true)
                builder.setShareState(CustomTabsIntent.SHARE_STATE_ON)
                val typedValue = TypedValue()
                // The theme's colorPrimary is resolved with references followed, and its
                // resourceId is then read as a color resource for the toolbar.
                requireActivity().theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
                builder.setToolbarColor(ContextCompat.getColor(requireContext(), typedValue.resourceId))
                // A failed launch, such as when no app can open the page, is caught and shown as a
                // toast. The analytics event below is logged either way.
                try {
                    builder.build().launchUrl(requireContext(), Uri.parse("https://privacy.example/policy.htm"))
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), R.string.no_app_found, Toast.LENGTH_LONG).show()
                }
                Analytics.logEvent("button_press", "settings_privacy_policy")
            }

        }

        return true
    }

    override fun processSharedPreferenceChange(key: String) {
        when (key) {
            "PROMO_NOTIFICATION" -> {
                // The new switch state is read from AppSettings and defaults to false if it is
                // unset.
                val enabled = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.PROMO_NOTIFICATION, false)
                if (AppHelper.isOnline(requireContext())) {
                    // When online, the dialog stays up until onResult or onDestroyView dismisses
                    // it, and enabled chooses between register and unregister.
                    GCMLoadingDialog.show()
                    if (enabled) {
                        fcmAppInterface.register()
                    } else {
                        fcmAppInterface.unregister()
                    }
                } else {
                    Toast.makeText(activity, R.string.internet_conn_required, Toast.LENGTH_SHORT).show()
                    // When offline, the change is undone at once. Turning the switch on gives
                    // enabled true, so the switch is set back to false, and the reverse holds for
                    // turning it off.
                    unregisterPrefListener()
                    promoNotificationPreference?.isChecked = !enabled
                    registerPrefListener()
                }
            }

            "ANALYTICS_ENABLED" -> {
                // Nothing happens if the ANALYTICS_ENABLED switch was not found. Otherwise its
                // checked state is passed to the analytics helper.
                analyticsPreference?.let {
                    (App.getAppContext() as App).getAnalyticsHelper().setEnabled(it.isChecked)
                }
            }
        }
    }
}
