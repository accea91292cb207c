/*
 * Builds the recording settings screen and keeps its titles, summaries and enabled states in step
 * with the stored settings through updateSummaries, which runs on resume and after every handled
 * change. Changes arriving through the base listener enforce the rule between auto-stop and
 * auto-split, keep one option for premium users, ask for the phone-state permission and update the
 * music library. A new recording folder is picked in FileBrowserActivity and handled in
 * onActivityResult, which tests write access, stores the folder and starts MoveRecordingsTask. Its
 * callback raises a shared flag that blocks the folder picker, then starts ImportRecordingsTask on
 * the new folder.
 */
package com.ixvevex.asr.preferences.current;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.AppSettings.SettingKey;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.FileBrowserActivity;
import com.ixvevex.asr.commons.NumberPickerPreferenceCompat;
import com.ixvevex.asr.model.FileNameFormat;
import com.ixvevex.asr.tasks.ImportRecordingsTask;
import com.ixvevex.asr.tasks.MoveRecordingsTask;
import com.ixvevex.asr.tasks.TaskListener;
import com.ixvevex.audio.model.RecordingFormat;

import java.io.File;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.common.permissions.PermissionUtils;
import com.ixvevex.asr.commons.BluetoothHelper;
import com.ixvevex.asr.commons.FileNameFormatDialog;
import com.ixvevex.asr.commons.NumberPickerPreferenceDialog;
import com.ixvevex.asr.debug.Logger;

public class RecordingFragment extends BasePreferenceFragment {
    /**
     * Request code passed to startActivityForResult in openFolderBrowser; onActivityResult
     * compares against the literal 0 rather than this field.
     */
    public final int requestCode = 0;
    public Preference recordingFolderPreference, fileNameFormatPreference;
    public SwitchPreference stopOnCallPreference;
    public ListPreference bitRatePreference;
    public ListPreference defaultMicPreference;
    public NumberPickerPreferenceCompat autoStopPreference;
    public NumberPickerPreferenceCompat autoSplitPreference;
    public SwitchPreference recordStereoPreference;
    public ListPreference sampleRatePreference;
    public ListPreference recordingFormatPreference;
    public SwitchPreference askFileNameOnStopPreference;
    public RecordingFormat recordingFormat;
    public String recordingFolder;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Uses addPreferencesFromResource, so rootKey is not used and the whole XML is added to
        // the screen.
        addPreferencesFromResource(R.xml.current_pref_recording);
        getActivity().setTitle(R.string.settings_recording);
        recordingFolderPreference = findPreference("RECORDING_FOLDER");
        recordingFolderPreference.setOnPreferenceClickListener(this);
        fileNameFormatPreference = findPreference("FILE_NAME_FORMAT");
        fileNameFormatPreference.setOnPreferenceClickListener(this);
        defaultMicPreference = (ListPreference) findPreference("DEFAULT_MIC");
        recordingFormatPreference = (ListPreference) findPreference("RECORDING_FORMAT");
        sampleRatePreference = (ListPreference) findPreference("SAMPLERATE");
        bitRatePreference = (ListPreference) findPreference("BITRATE");
        recordStereoPreference = (SwitchPreference) findPreference("RECORD_STEREO");
        askFileNameOnStopPreference = (SwitchPreference) findPreference("ASK_FOR_FILE_NAME_ON_STOP");
        autoStopPreference = (NumberPickerPreferenceCompat) findPreference("AUTO_STOP_RECORDING_NEW");
        autoSplitPreference = (NumberPickerPreferenceCompat) findPreference("AUTO_SPLIT_RECORDING_MINUTES");
        stopOnCallPreference = (SwitchPreference) findPreference("STOP_ON_CALL");

        //hide prefs if no bluetooth support
        BluetoothHelper bh = new BluetoothHelper(getActivity());
        // Only the Bluetooth recording switch is removed when BluetoothHelper reports no support;
        // all other preferences stay.
        if (!bh.isSupported()) {
            SwitchPreference recordFromBluetoothPreference = (SwitchPreference) findPreference("RECORD_FROM_BLUETOOTH");
            getPreferenceScreen().removePreference(recordFromBluetoothPreference);
        }


    }

    @Override
    public boolean processClick(Preference preference) {
        if (preference == recordingFolderPreference) {
            // MoveRecordingsCallback holds this flag true while a move runs, so a second folder
            // change cannot start on top of it.
            if (AppSettings.getInstance().getBoolean(SettingKey.CURRENTLY_MOVING_RECORDINGS, false)) {
                Toast.makeText(getActivity(), R.string.moving_recordings, Toast.LENGTH_SHORT).show();
            } else {
                openFolderBrowser();
            }
        }
        if (preference == fileNameFormatPreference) {
            new FileNameFormatDialog(getActivity()).showDialog();
        }
        return true;
    }

    @Override
    public void processSharedPreferenceChange(String key) {
        if (key.equals("STOP_ON_CALL")) {
            if (stopOnCallPreference.isChecked()) {
                // Request code 1 is matched in onRequestPermissionsResult, which turns the switch
                // off again if the permission is denied.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            }
        }

        // For non-premium users the switch is turned back off and the upgrade screen is opened.
        // The listener is paused around setChecked so this write does not call this method again.
        if (key.equals("ASK_FOR_FILE_NAME_ON_STOP") && askFileNameOnStopPreference.isChecked() && !App.isPremium) {
            unregisterPrefListener();
            askFileNameOnStopPreference.setChecked(false);
            openUpgradeActivity();
            registerPrefListener();
        }

        if (key.equals("AUTO_STOP_RECORDING_NEW")) {
            // Auto-stop must be 0 (off) or strictly larger than auto-split. With split at 10, a
            // stop of 5 or 10 is reset to 0 and a toast is shown; a stop of 15, or any stop while
            // split is 0, is kept and shown in the title.
            if (autoStopPreference.getValue() > 0 && autoStopPreference.getValue() <= autoSplitPreference.getValue()) {
                unregisterPrefListener();
                autoStopPreference.setValue(0);
                registerPrefListener();
                if (isAdded())
                    Toast.makeText(getContext(), R.string.auto_stop_rec_must_be_larger, Toast.LENGTH_SHORT).show();
            } else {
                autoStopPreference.setTitle(formatPreferenceTitle(getString(R.string.rec_auto_stop_tit), String.valueOf(autoStopPreference.getValue())));
            }
        }

        if (key.equals("AUTO_SPLIT_RECORDING_MINUTES")) {
            // The same rule is checked from the split side, but here the split value is the one
            // reset: with stop at 10, a split of 15 becomes 0, while a split of 5 is kept.
            if (autoStopPreference.getValue() > 0 && autoStopPreference.getValue() <= autoSplitPreference.getValue()) {
                unregisterPrefListener();
                autoSplitPreference.setValue(0);
                registerPrefListener();
                if (isAdded())
                    Toast.makeText(getContext(), R.string.auto_split_must_be_smaller, Toast.LENGTH_SHORT).show();
            } else {
                autoSplitPreference.setTitle(formatPreferenceTitle(getString(R.string.rec_auto_split_tit), String.valueOf(autoSplitPreference.getValue())));
            }
        }

        if (key.equals("MUSIC_LIBRARY")) {
            boolean status = AppSettings.getInstance().getBoolean(SettingKey.MUSIC_LIBRARY, true);
            // MUSIC_LIBRARY defaults to true when unset; the current recording directory path is
            // passed along with the status.
            AppHelper.addToMusicLib(getContext(), status, AppHelper.getRecordingDirectory().getAbsolutePath());
        }

        // Runs for every key, including keys not handled above, so titles and summaries follow the
        // stored values after any change.
        updateSummaries();
    }

    public final String formatPreferenceTitle(String title, CharSequence summary) {
        // For example, the title "Sample rate" with the summary "44100" gives "Sample rate
        // (44100)"; a null summary appears as the text null.
        return title + " (" + summary + ")";
    }

    /**
     * Also caches recordingFolder, which onActivityResult compares against the chosen path. Until
     * this has run once, onActivityResult reads the stored folder itself.
     */
    public final void updateSummaries() {
        // The listener is paused for the whole refresh and registered again at the end, so nothing
        // written during the refresh is handled as a change.
        unregisterPrefListener();
        recordingFolder = AppSettings.getInstance().getString(SettingKey.RECORDING_FOLDER, AppSettings.DEFAULT_RECORDING_FOLDER);
        recordingFolderPreference.setSummary(recordingFolder);
        fileNameFormatPreference.setSummary(FileNameFormat.getSummary());
        defaultMicPreference.setTitle(formatPreferenceTitle(getString(R.string.settings_default_mic_tit), defaultMicPreference.getEntry()));
        // The stored format name is parsed here, and the result is kept in recordingFormat, whose
        // encoder name drives the two enablement loops below.
        recordingFormat = RecordingFormat.Companion.fromName(AppSettings.getInstance().getString(SettingKey.RECORDING_FORMAT, AppSettings.DEFAULT_RECORDING_FORMAT));
        recordingFormatPreference.setSummary(recordingFormat.getDisplayName());
        sampleRatePreference.setTitle(formatPreferenceTitle(getString(R.string.settings_sample_rate_tit), sampleRatePreference.getEntry()));
        bitRatePreference.setTitle(formatPreferenceTitle(getString(R.string.settings_bit_rate_tit), bitRatePreference.getEntry()));
        // The auto-stop and auto-split titles read the stored ints directly, defaulting to 0 when
        // unset.
        int autoStop = AppSettings.getInstance().getInt(SettingKey.AUTO_STOP_RECORDING_NEW, 0);
        autoStopPreference.setTitle(formatPreferenceTitle(getString(R.string.rec_auto_stop_tit), String.valueOf(autoStop)));
        int autoSplit = AppSettings.getInstance().getInt(SettingKey.AUTO_SPLIT_RECORDING_MINUTES, 0);
        autoSplitPreference.setTitle(formatPreferenceTitle(getString(R.string.rec_auto_split_tit), String.valueOf(autoSplit)));

        String[] NoBitrateSupport = getResources().getStringArray(R.array.NoBitrateSupport);
        // The bitrate list ends up disabled if the encoder name appears anywhere in
        // NoBitrateSupport and enabled otherwise: each non-match re-enables it until a match
        // disables it and breaks. An empty array leaves the state unchanged.
        for (String t : NoBitrateSupport) {
            if (t.equals(recordingFormat.getEncoder().name())) {
                bitRatePreference.setEnabled(false);
                break;
            } else {
                bitRatePreference.setEnabled(true);
            }
        }

        String[] NoStereoSupport = getResources().getStringArray(R.array.NoStereoSupport);
        // The same pattern applies to NoStereoSupport, which switches the sample rate list and the
        // stereo switch together.
        for (String t : NoStereoSupport) {
            if (t.equals(recordingFormat.getEncoder().name())) {
                sampleRatePreference.setEnabled(false);
                recordStereoPreference.setEnabled(false);
                break;
            } else {
                sampleRatePreference.setEnabled(true);
                recordStereoPreference.setEnabled(true);
            }
        }
        registerPrefListener();
    }

    public final void openFolderBrowser() {
        Bundle args = new Bundle();
        Intent fbintent = new Intent(getActivity(), FileBrowserActivity.class);
        // The browser opens at the current recording directory, passed under the directoryPath
        // extra.
        args.putString("directoryPath", AppHelper.getRecordingDirectory().getAbsolutePath());
        fbintent.putExtras(args);
        startActivityForResult(fbintent, requestCode);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without a data intent is ignored before any request code is checked.
        if (data == null) {
            //to reduce NPE
            return;
        }
        if (App.isDebug) Logger.log("RecordingFragment", "Activity requestCode code: " + requestCode + ", resultCode code: " + resultCode);

        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // The chosen folder comes back under the directoryPathRet extra and may be null; the
            // check below skips that case.
            String dirPath = data.getStringExtra("directoryPathRet");
            if (App.isDebug) Logger.log("RecordingFragment", "New recording folder: " + dirPath);

            //Avoid NPE
            if (recordingFolder == null) recordingFolder = AppSettings.getInstance().getString(SettingKey.RECORDING_FOLDER, AppSettings.DEFAULT_RECORDING_FOLDER);

            // Choosing the folder already in use does nothing.
            if (dirPath != null && !recordingFolder.equals(dirPath)) {
                //test write access
                File tf = new File(dirPath, "asr-tmp");
                if (App.isDebug) Logger.log("RecordingFragment", "Test write access: " + tf.getAbsolutePath());
                // A sub-folder named asr-tmp is created and then deleted as a write test. Only a
                // true result from mkdirs leads to saving the folder; otherwise a toast reports
                // missing write access.
                if (tf.mkdirs()) {
                    //cleanup
                    tf.delete();
                    // The listener is paused so storing the folder does not re-enter
                    // processSharedPreferenceChange; updateSummaries below refreshes the summary
                    // instead.
                    unregisterPrefListener();
                    AppSettings.getInstance().putString(SettingKey.RECORDING_FOLDER, dirPath);
                    registerPrefListener();
                    if (App.isDebug) Logger.log("RecordingFragment", "Old recording folder: " + recordingFolder);
                    if (recordingFolder != null) {
                        // The task receives only the new path; the old folder is just logged.
                        new MoveRecordingsTask(new MoveRecordingsCallback()).execute(dirPath);
                    }
                    updateSummaries();
                } else {
                    Toast.makeText(getActivity(), R.string.create_folder_error_no_write_access, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reports on the import that follows a move. Completion uses the application context, so that
     * toast does not depend on the fragment still being attached.
     */
    public class ScanCallback implements TaskListener<Void> {

        @Override
        public void onTaskProgress(Void _void) {

        }

        @Override
        public void onTaskComplete(Void _void) {
            Toast.makeText(App.getAppContext(), R.string.updating_recording_db_done, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTaskStart(Void _void) {
            Toast.makeText(getActivity(), R.string.scanning_new_recordings_folder, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Keeps CURRENTLY_MOVING_RECORDINGS true from the start through each progress report and
     * clears it on completion; processClick checks this flag before opening the folder browser.
     */
    public class MoveRecordingsCallback implements TaskListener<Void> {

        @Override
        public void onTaskProgress(Void _void) {

            AppSettings.getInstance().putBoolean(SettingKey.CURRENTLY_MOVING_RECORDINGS, true);
        }

        @Override
        public void onTaskComplete(Void _void) {
            if (App.isDebug) Logger.log("RecordingFragment", "onTaskComplete");
            AppSettings.getInstance().putBoolean(SettingKey.CURRENTLY_MOVING_RECORDINGS, false);
            //do scan next
            if (isAdded()) {
                if (App.isDebug) Logger.log("RecordingFragment", "See and import if there are any in destination folder");
                File recordingFolder = AppHelper.getRecordingDirectory();
                ImportRecordingsTask sh = new ImportRecordingsTask(getActivity(), new ScanCallback());
                sh.execute(recordingFolder);
            }

        }

        @Override
        public void onTaskStart(Void _void) {
            if (App.isDebug) Logger.log("RecordingFragment", "onTaskStart");
            AppSettings.getInstance().putBoolean(SettingKey.CURRENTLY_MOVING_RECORDINGS, true);
            Toast.makeText(App.getAppContext(), R.string.moving_recordings, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1 is the request code used for READ_PHONE_STATE when the stop-on-call switch is turned
        // on.
        if (requestCode == 1) {
            if (PermissionUtils.allGranted(grantResults)) {
                if (App.isDebug) Logger.log("RecordingFragment", "READ_PHONE_STATE granted");
            } else {
                if (App.isDebug) Logger.log("RecordingFragment", "READ_PHONE_STATE denied");
                Toast.makeText(getActivity(), R.string.permission_error, Toast.LENGTH_SHORT).show();
                // On denial the switch is turned off with the listener paused, so the permission
                // is not requested again.
                unregisterPrefListener();
                stopOnCallPreference.setChecked(false);
                registerPrefListener();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume has registered the listener, so the summaries are refreshed
        // every time the screen returns.
        updateSummaries();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof NumberPickerPreferenceCompat) {
            // If a number picker dialog with this tag is already shown, a second tap is ignored
            // instead of adding the fragment twice.
            if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("NUMBER_PICKER_DIALOG") != null) {
                //prevent Fragment already added crash
                return;
            }
            NumberPickerPreferenceDialog dialogFragment = NumberPickerPreferenceDialog.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), "NUMBER_PICKER_DIALOG");
        } else {
            // All other dialog preferences fall through to the framework's default dialogs.
            super.onDisplayPreferenceDialog(preference);
        }
    }

}
