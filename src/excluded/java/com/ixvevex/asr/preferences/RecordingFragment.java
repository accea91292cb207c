/*
 * Drives the recording settings screen. It keeps titles and summaries showing the current folder,
 * mic, format, sample rate, bitrate and auto-stop values, and enables or disables the bitrate,
 * sample-rate and stereo options according to the format. Every setting change goes through
 * onSettingChanged, which validates or undoes some values and then calls refreshSummaries.
 * Choosing a new folder opens a file browser, tests write access on the returned path, stores it,
 * and runs a move task followed by an import. The CURRENTLY_MOVING_RECORDINGS flag, managed by the
 * move callbacks, blocks another folder pick while a move runs.
 */
package com.ixvevex.asr.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.FileBrowserActivity;

import java.io.File;

import unnamed.AppPreferences;
import unnamed.BasePreferenceFragment;
import unnamed.DefaultValues;
import unnamed.DonationHelper;
import unnamed.ImportRecordingsTask;
import unnamed.MoveRecordingsTask;
import unnamed.PermissionUtils;
import unnamed.TaskCallback;

public class RecordingFragment extends BasePreferenceFragment {
    /**
     * Both are filled by refreshSummaries; onPause checks recordingFormat and onActivityResult
     * compares against recordingFolder.
     */
    private String recordingFolder, recordingFormat;
    private ListPreference recordingFormatPreference, sampleRatePreference, defaultMicPreference, bitratePreference;
    private SwitchPreference stereoPreference, askForFileNamePreference, stopOnCallPreference;
    private EditTextPreference autoStopPreference;
    private Preference recordingFolderPreference;
    /**
     * Request code for the folder picker, matched again in onActivityResult.
     */
    private final int initialValue = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_recording);
        getActivity().setTitle(R.string.settings_recording_category_title);

        recordingFolderPreference = findPreference("RECORDING_FOLDER");
        recordingFolderPreference.setOnPreferenceClickListener(this);
        defaultMicPreference = (ListPreference) findPreference("DEFAULT_MIC");
        recordingFormatPreference = (ListPreference) findPreference("RECORDING_FORMAT");
        sampleRatePreference = (ListPreference) findPreference("SAMPLERATE");
        bitratePreference = (ListPreference) findPreference("BITRATE");
        stereoPreference = (SwitchPreference) findPreference("RECORD_STEREO");
        askForFileNamePreference = (SwitchPreference) findPreference("ASK_FOR_FILE_NAME_ON_STOP");
        autoStopPreference = (EditTextPreference) findPreference("AUTO_STOP_RECORDING");
        stopOnCallPreference = (SwitchPreference) findPreference("STOP_ON_CALL");

    }

    @Override
    public void onPause() {
        super.onPause();
        // recordingFormat is set only by refreshSummaries and defaults to "MP3", so these resets
        // run only after the screen has been resumed at least once. They set gain back to 0, turn
        // skip-silence off, and set its thresholds to 10 and 3.
        if (!DonationHelper.isNullOrEmpty(recordingFormat)) {
            AppPreferences.getInstance().setInt(AppPreferences.Key.CURRENT_GAIN_NEW, 0);
            AppPreferences.getInstance().setBoolean(AppPreferences.Key.SKIP_SILENCE, false);
            AppPreferences.getInstance().setInt(AppPreferences.Key.SKIP_SILENCE_SENSITIVITY_THRESHOLD, 10);
            AppPreferences.getInstance().setInt(AppPreferences.Key.SKIP_SILENCE_SECONDS_THRESHOLD_NEW, 3);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == recordingFolderPreference) {
            // MoveTaskCallback sets and clears this flag, so the picker stays closed while a move
            // is running.
            if (AppPreferences.getInstance().getBoolean(AppPreferences.Key.CURRENTLY_MOVING_RECORDINGS, false)) {
                Toast.makeText(getActivity(), R.string.toast_error_move_recordings_in_progress, Toast.LENGTH_SHORT).show();
            } else {
                openFolderPicker();
            }
        }
        return true;
    }

    @Override
    public void onSettingChanged(String key) {

        if (key.equals("STOP_ON_CALL") && stopOnCallPreference.isChecked()) {
            // Request code 1 ties this request to onRequestPermissionsResult, which unchecks the
            // switch when verifyPermissions rejects the grant results.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS}, 1);
        }

        // Without pro this option is undone at once: the stored value and the switch both go back
        // to false and the preference state is refreshed.
        if (key.equals("ASK_FOR_FILE_NAME_ON_STOP") && !App.isPro) {
            beginSettingUpdate();
            AppPreferences.getInstance().setBoolean(AppPreferences.Key.ASK_FOR_FILE_NAME_ON_STOP, false);
            askForFileNamePreference.setChecked(false);
            refreshPreferenceState();
            endSettingUpdate();
        }

        if (key.equals("AUTO_STOP_RECORDING")) {
            String newAutoStopRecordingTimeInMinutesString = autoStopPreference.getText();

            // An empty field is normalized to "0" in both the local string and the preference
            // text.
            if (TextUtils.isEmpty(newAutoStopRecordingTimeInMinutesString)) {
                beginSettingUpdate();
                newAutoStopRecordingTimeInMinutesString = "0";
                autoStopPreference.setText("0");
                endSettingUpdate();
            }

            // Example: "2" parses to 2, which falls in the rejected range of 1 to 2, so a toast is
            // shown and "0" is stored; refreshSummaries below then titles the entry with 0. Values
            // of 0, or 3 and above, are kept and shown in the title.
            int newAutoStopRecordingTimeInMinutes = DonationHelper.parseIntOrDefault(newAutoStopRecordingTimeInMinutesString, 0);

            if (newAutoStopRecordingTimeInMinutes > 0 && newAutoStopRecordingTimeInMinutes < 3) {
                Toast.makeText(getActivity(), R.string.settings_recording_auto_stop_recording_minute_limit, Toast.LENGTH_SHORT).show();
                beginSettingUpdate();
                AppPreferences.getInstance().setString(AppPreferences.Key.AUTO_STOP_RECORDING, "0");
                endSettingUpdate();
            } else {
                autoStopPreference.setTitle(formatTitle(getString(R.string.settings_recording_auto_stop_recording_title), newAutoStopRecordingTimeInMinutesString));
                if (App.DEBUG) {
                    DonationHelper.log(key, "New auto stop recording value is:" + newAutoStopRecordingTimeInMinutesString);
                }
            }
        }

        if (key.equals("MUSIC_LIBRARY")) {
            // The stored flag defaults to true when unset and is passed along with the default
            // folder path.
            DonationHelper.updateMusicLibrary(AppPreferences.getInstance().getBoolean(AppPreferences.Key.MUSIC_LIBRARY, true), DonationHelper.getDefaultFolder().getAbsolutePath());
        }

        // Runs after every key, so titles and enabled states also follow changes not handled
        // above.
        refreshSummaries();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                if (App.DEBUG) {
                    DonationHelper.log("RecordingFragment", "READ_PHONE_STATE and PROCESS_OUTGOING_CALLS granted");
                }
            } else {
                if (App.DEBUG) {
                    DonationHelper.log("RecordingFragment", "READ_PHONE_STATE and PROCESS_OUTGOING_CALLS denied");
                }
                Toast.makeText(getActivity(), R.string.settings_recording_stop_on_call_permission_denied, Toast.LENGTH_SHORT).show();
                beginSettingUpdate();
                stopOnCallPreference.setChecked(false);
                endSettingUpdate();
            }
        }
    }

    private void openFolderPicker() {
        Bundle bundle;
        bundle = new Bundle();
        Intent fileBrowserIntent = new Intent(getActivity(), FileBrowserActivity.class);
        bundle.putString("directoryPath", DonationHelper.getDefaultFolder().getAbsolutePath());
        fileBrowserIntent.putExtras(bundle);
        // The browser starts at the default folder, and its answer comes back to onActivityResult
        // under request code initialValue.
        startActivityForResult(fileBrowserIntent, initialValue);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Summaries are rebuilt on each resume so that values changed elsewhere show up.
        refreshSummaries();
    }

    /**
     * Update all summaries for current values
     */
    private void refreshSummaries() {
        beginSettingUpdate();
        recordingFolder = AppPreferences.getInstance().getString(AppPreferences.Key.RECORDING_FOLDER, DefaultValues.DEFAULT_RECORDING_FOLDER);
        recordingFolderPreference.setSummary(recordingFolder);

        // getEntry supplies the visible label for the selected list value, which formatTitle
        // appends to the title.
        defaultMicPreference.setTitle(formatTitle(getString(R.string.settings_recording_default_mic), defaultMicPreference.getEntry()));

        recordingFormat = AppPreferences.getInstance().getString(AppPreferences.Key.RECORDING_FORMAT, "MP3");
        recordingFormatPreference.setTitle(formatTitle(getString(R.string.settings_recording_recording_format_title), recordingFormat));

        sampleRatePreference.setTitle(formatTitle(getString(R.string.settings_recording_sample_rate_title), sampleRatePreference.getEntry()));

        bitratePreference.setTitle(formatTitle(getString(R.string.settings_recording_bitrate_title), bitratePreference.getEntry()));

        String autoStopRecordingTitle = AppPreferences.getInstance().getString(AppPreferences.Key.AUTO_STOP_RECORDING, "0");
        autoStopPreference.setTitle(formatTitle(getString(R.string.settings_recording_auto_stop_recording_title), autoStopRecordingTitle));


        String[] bitrateDisabledIfFormatsAre = getResources().getStringArray(R.array.bitrate_config_is_disabled_for_formats);
        // Each non-matching item re-enables bitrate until a match disables it and breaks. The end
        // state is therefore disabled exactly when the format is in the list, and an empty list
        // leaves it unchanged. Example: with list [WAV], format WAV disables bitrate and MP3
        // enables it.
        for (String bitrateDisabledIfFormatsAreFormat : bitrateDisabledIfFormatsAre) {
            if (bitrateDisabledIfFormatsAreFormat.equals(recordingFormat)) {
                bitratePreference.setEnabled(false);
                break;
            } else {
                bitratePreference.setEnabled(true);
            }
        }


        String[] sampleRateDisabledIfFormatsAre = getResources().getStringArray(R.array.recording_formats_config_disabled_for);
        // Same loop pattern; sample rate and stereo share one list, so they are always switched on
        // or off together.
        for (String sampleRateDisabledFormat : sampleRateDisabledIfFormatsAre) {
            if (sampleRateDisabledFormat.equals(recordingFormat)) {

                sampleRatePreference.setEnabled(false);
                stereoPreference.setEnabled(false);
                break;
            } else {
                sampleRatePreference.setEnabled(true);
                stereoPreference.setEnabled(true);
            }
        }


        endSettingUpdate();
    }


    private String formatTitle(final String title, final CharSequence subtitle) {
        // Example: "Bitrate" with subtitle "128" gives "Bitrate (128)".
        return title + " (" + subtitle + ")";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A null intent, such as a picker returning no data, ends handling here.
        if (intent == null) {
            return;
        }
        if (App.DEBUG) {
            DonationHelper.log("RecordingFragment", "Activity requestCode code: " + requestCode + ", resultCode code: " + resultCode);
        }

        // Only a successful result for the folder picker request is acted on.
        if (requestCode == initialValue && resultCode == Activity.RESULT_OK) {
            String recordingFolderNew = intent.getStringExtra("directoryPathRet");
            if (App.DEBUG) {
                DonationHelper.log("RecordingFragment", "New recording folder: " + recordingFolderNew);
            }

            // recordingFolder is set by refreshSummaries; before that there is no old path to
            // compare with.
            if (recordingFolder == null) {
                return;
            }
            //is new path different from old
            if (recordingFolderNew != null && !recordingFolder.equals(recordingFolderNew)) {


                // Success of mkdirs on a throwaway subfolder is taken as proof that the new folder
                // is writable, and the subfolder is deleted right after.
                File tempFile = new File(recordingFolderNew, "asr-tmp");
                //can write in new folder
                if (App.DEBUG) {
                    DonationHelper.log("RecordingFragment", "Test write access: " + tempFile.getAbsolutePath());
                }
                if (tempFile.mkdirs()) {
                    tempFile.delete();

                    beginSettingUpdate();
                    // The new folder is stored before the move starts; recordingFolder still holds
                    // the old path until refreshSummaries reloads it below.
                    AppPreferences.getInstance().setString(AppPreferences.Key.RECORDING_FOLDER, recordingFolderNew);
                    endSettingUpdate();

                    if (App.DEBUG) {
                        DonationHelper.log("RecordingFragment", "Old recording folder: " + recordingFolder);
                    }
                    if (recordingFolder != null) {
                        // The move task is given only the destination path.
                        MoveRecordingsTask mv = new MoveRecordingsTask(new MoveTaskCallback());
                        mv.execute(recordingFolderNew);
                    }

                    refreshSummaries();
                } else {
                    Toast.makeText(getActivity(), R.string.recording_service_error_file_create, Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Callbacks for MoveRecordingsTask; they own the CURRENTLY_MOVING_RECORDINGS flag that
     * onPreferenceClick checks.
     */
    class MoveTaskCallback implements TaskCallback<Void> {

        @Override
        public void onTaskStart(final Void r) {
            if (App.DEBUG) {
                DonationHelper.log("RecordingFragment", "onTaskStart");
            }
            AppPreferences.getInstance().setBoolean(AppPreferences.Key.CURRENTLY_MOVING_RECORDINGS, true);
            // Uses the app context rather than the fragment's activity.
            Toast.makeText(App.getContext(), R.string.toast_error_move_recordings_in_progress, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTaskComplete(final Void r) {
            if (App.DEBUG) {
                DonationHelper.log("RecordingFragment", "onTaskComplete");
            }
            // The flag is cleared before the isAdded check, so it does not stay set when the
            // fragment is already gone.
            AppPreferences.getInstance().setBoolean(AppPreferences.Key.CURRENTLY_MOVING_RECORDINGS, false);

            if (!isAdded()) {
                return;
            }
            if (App.DEBUG) {
                DonationHelper.log("RecordingFragment", "See and import if there are any in destination folder");
            }
            // After a move, recordings in the default folder are imported, with progress reported
            // through ImportTaskCallback.
            ImportRecordingsTask task = new ImportRecordingsTask(getActivity(), new ImportTaskCallback());
            task.execute(DonationHelper.getDefaultFolder());
        }

        @Override
        public void onTaskCancel(final Void r) {
            AppPreferences.getInstance().setBoolean(AppPreferences.Key.CURRENTLY_MOVING_RECORDINGS, false);
        }
    }

    /**
     * Import progress is shown as toasts on start and completion; a cancel does nothing.
     */
    class ImportTaskCallback implements TaskCallback<Void> {
        @Override
        public void onTaskStart(final Void r) {
            Toast.makeText(getActivity(), R.string.dialog_import_recordings_message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTaskComplete(final Void r) {
            Toast.makeText(getActivity(), R.string.toast_dialog_import_complete, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTaskCancel(final Void r) {
        }
    }
}
