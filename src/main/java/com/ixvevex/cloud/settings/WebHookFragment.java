/*
 * Runs the web hook settings screen: entries from the cloud_new_pref_webhook XML are bound in
 * onCreate, stored-value changes are handled in onSharedKeyChanged, and taps start a connection
 * test, a resync job or the pending-uploads screen. The URL branch first normalises the stored
 * address by trimming it and adding a scheme, then validates it and clears it when invalid. The
 * upload switch branch enables or disables WEBHOOOK uploads depending on the connection state.
 * buildTestResultDialog shows the last stored test response in a text field inside a dialog.
 */
package com.ixvevex.cloud.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvevex.asr.R;
import com.ixvevex.cloud.CloudPendingUploadsActivity;
import com.ixvevex.cloud.WebHookIntentService;

import androidx.appcompat.app.AlertDialog;

import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.service.ServiceLauncher;
import com.ixvevex.cloud.AppContext;
import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.cloud.AppPreferences.CloudPreferenceKeys;
import com.ixvevex.cloud.CloudConfigManager;
import com.ixvevex.cloud.CloudServerConfig;
import com.ixvevex.cloud.CloudServiceType;
import com.ixvevex.cloud.WebHookConfig;
import com.ixvevex.cloud.WebHookTestListener;
import com.ixvevex.cloud.WebHookTestTask;

/**
 * Fields stay null until onCreate assigns them; every handler here assumes onCreate has run.
 */
public class WebHookFragment extends BaseSettingsFragment {

    public SwitchPreference uploadSwitch;

    public EditTextPreference urlPreference;

    public Preference testPreference,resyncPreference;
    public Preference pendingUploadsPreference;



    @Override
    public void onSharedKeyChanged(final String key) {
        if (key.equals("WEBHOOK_URL")) {
            // The test entry is enabled before any validation, even when the URL is rejected
            // further down.
            testPreference.setEnabled(true);
            refreshConfig();

            String userurl = AppPreferences.get(AppContext.getContext()).getString(CloudPreferenceKeys.WEBHOOK_URL, "");
            if(AppUtils.debugEnabled)
                AppUtils.getLogger().log("WebHookFragment", "changedUrl is: " + userurl);

            // Add a scheme when the entered address has none
            if (!TextUtils.isEmpty(userurl)) {
                userurl = userurl.trim();
                if (!(userurl.startsWith("http://") || userurl.startsWith("https://"))) {
                    userurl = String.format("http://%s", userurl);
                }
                // The result is written back only when it differs from what is stored, so an
                // address that already has a scheme and no surrounding spaces is left untouched.
                if (!userurl.equals(AppPreferences.get(AppContext.getContext()).getString(CloudPreferenceKeys.WEBHOOK_URL, ""))) {
                    AppPreferences.get(AppContext.getContext()).putString(CloudPreferenceKeys.WEBHOOK_URL, userurl);
                    urlPreference.setText(userurl);
                }
            }


              // Validation runs on the normalised value. An empty string also fails, so a cleared
              // field shows the check-entry toast and removes the stored key.
              if (!Patterns.WEB_URL.matcher(userurl).matches()) {
                  Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                  urlPreference.setText("");
                  AppPreferences.get(AppContext.getContext()).remove(CloudPreferenceKeys.WEBHOOK_URL);
              }


            urlPreference.setEnabled(true);
            refreshTitles(true);
            updateSummaries();
        }

        if (key.equals("UPLOAD_TO_WEB_HOOK_WHEN_FINISHED")) {
            refreshConfig();
            // The switch already carries its new state. Turning it on while AppContext reports no
            // connection unchecks it and calls revertUploadSwitch; otherwise WEBHOOOK uploads are
            // enabled or disabled to match the switch.
            if (uploadSwitch.isChecked()) {

                if (!AppContext.isConnected()) {
                    uploadSwitch.setChecked(false);
                    revertUploadSwitch();
                } else {
                    setCloudEnabled(CloudServiceType.WEBHOOOK, true);
                    Toast.makeText(getActivity(), R.string.cloud_connected, Toast.LENGTH_LONG).show();
                }


            } else {
                setCloudEnabled(CloudServiceType.WEBHOOOK, false);
                Toast.makeText(getActivity(), R.string.cloud_disconnected, Toast.LENGTH_LONG).show();
            }
            updateSummaries();
        }
    }

    /**
     * The URL entry's title is the stored URL when set, otherwise the generic server-address
     * label; the test entry is re-enabled and retitled on each call.
     */
    public final void refreshTitles(final boolean connected) {
        if(AppUtils.debugEnabled)
            AppUtils.getLogger().log("WebHookFragment","WebHook Connected "+connected);

        final CloudServerConfig webhookConfig = CloudConfigManager.getWebHookConfig();
        urlPreference.setTitle(TextUtils.isEmpty(webhookConfig.url) ? getString(R.string.cloud_server_address) : webhookConfig.url);
        testPreference.setEnabled(true);
        testPreference.setTitle(R.string.cloud_test_connection);
    }

    /**
     * Identity checks against the fields assigned in onCreate pick the action; true is returned
     * for every preference.
     */
    @Override
    public boolean handlePreferenceClick(final Preference preference) {
        if (preference == testPreference) {
            testConnection();
        }

        if (preference == resyncPreference) {
            requestResync();
        }

        if (preference == pendingUploadsPreference) {
            startActivity(CloudPendingUploadsActivity.createIntent(getActivity(),CloudServiceType.WEBHOOOK));
        }
        return true;
    }


    @Override
    public void startResync(){
        // A job is sent only when the web hook config reports itself configured; otherwise the
        // check-entry toast is shown.
        if (CloudConfigManager.getWebHookConfig().isConfigured()) {
            final Intent jobIntent = new Intent(getActivity().getApplicationContext(), WebHookIntentService.class);
            // Same extras as the WebDAV resync: process the queue, clean first, and include all
            // items rather than only the failed ones.
            jobIntent.putExtra("UPLOAD_JOB", "UPLOAD_JOB_ACTION_PROCESS_QUEUE");
            jobIntent.putExtra("UPLOAD_JOB_COMMAND_CLEAN_FIRST", true);
            jobIntent.putExtra("UPLOAD_JOB_COMMAND_ONLY_FAILED", false);
            ServiceLauncher.start(getActivity(), jobIntent);
            // Disabled once the job is launched; nothing in this class enables it again.
            resyncPreference.setEnabled(false);
            Toast.makeText(getActivity(), R.string.cloud_re_sync_started, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
        }
    }

    public final void testConnection() {
        final WebHookConfig webhookConfig = CloudConfigManager.getWebHookConfig();
        // Configuration is checked before connectivity, so missing settings are reported even when
        // offline.
        if (!(webhookConfig.isConfigured())) {
            Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
        } else if (AppUtils.isInternetConnected(getActivity())) {
            new WebHookTestTask(getActivity(), webhookConfig, new WebHookTestListener(this)).execute();
        } else {
            Toast.makeText(getActivity(), R.string.internet_conn_required, Toast.LENGTH_SHORT).show();
        }
    }

    public final void restoreUploadSwitch() {
        // The stored upload flag defaults to false when absent and is passed straight to
        // refreshTitles.
        final boolean canUseWebHook = AppPreferences.get(AppContext.getContext()).getBoolean(CloudPreferenceKeys.UPLOAD_TO_WEB_HOOK_WHEN_FINISHED, false);
        refreshTitles(canUseWebHook);
    }


     public final void buildTestResultDialog(){
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // The layout is inflated with no parent, and its editTextResponse field is filled with the
        // stored WEB_HOOK_TEST_RESULT text, which is empty when nothing is stored.
        final View content = getActivity().getLayoutInflater().inflate(R.layout.cloud_webhook_response, null);
        final EditText mEditText = (EditText) content.findViewById(R.id.editTextResponse);
        mEditText.setText(AppPreferences.get(getActivity()).getString(CloudPreferenceKeys.WEB_HOOK_TEST_RESULT, ""));
        // The line limit is lifted so a long response is not cut off at a fixed number of lines.
        mEditText.setMaxLines(Integer.MAX_VALUE);
        dialogBuilder.setView(content);
        dialogBuilder.setCancelable(true);
        // The close handler is empty; the dialog still closes because AlertDialog buttons dismiss
        // it by default.
        dialogBuilder.setPositiveButton(R.string.audio_cutter_close, (dialog, which) -> {
        });
        dialogBuilder.show();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference XML is loaded before the lookups; each key below must exist with the cast
        // type, or the cast or the following listener call throws.
        addPreferencesFromResource(R.xml.cloud_new_pref_webhook);
        getActivity().setTitle(R.string.cloud_webhook);

        urlPreference = (EditTextPreference) findPreference("WEBHOOK_URL");

        pendingUploadsPreference = findPreference("WEBHOOK_PENDING_UPLOADS");
        pendingUploadsPreference.setOnPreferenceClickListener(this);

        uploadSwitch = (SwitchPreference) findPreference("UPLOAD_TO_WEB_HOOK_WHEN_FINISHED");
        uploadSwitch.setOnPreferenceClickListener(this);




        testPreference = findPreference("WEBHOOK_TEST");
        testPreference.setOnPreferenceClickListener(this);

        resyncPreference = findPreference("RE_SYNC_TO_WEBHOOK");
        resyncPreference.setOnPreferenceClickListener(this);

        // On Android 8.0 (API 26) and later the upload notification entry is removed from its
        // category.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            final PreferenceCategory preferenceCategoryOtherSettings =(PreferenceCategory) findPreference("WEBHOOK_PREFERENCE_OTHER_SETTINGS");
            preferenceCategoryOtherSettings.removePreference(findPreference("WEBHOOK_UPLOAD_NOTIFICATION"));
        }
    }



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Unlike the WebDAV screen, resuming here only rebuilds titles from the stored upload
        // flag; config and summaries are not refreshed in this method.
        super.onResume();
        restoreUploadSwitch();
    }







}
