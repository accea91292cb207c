/*
 * Runs the Google Drive settings screen, which covers linking the account, choosing a Drive root
 * folder, naming the upload folder, opening pending uploads and starting a re-sync. Linking goes
 * through googleApiHelper.connect(), and the helper reports back through the ClientCallbacks
 * methods here: it either hands over a sign-in intent, started with request code 0, or reports the
 * client ready. A Drive folder chosen in the picker comes back in onActivityResult under code 1.
 * There its id is stored and a title lookup starts, and onFolderPicked saves the title.
 * pickFolderOnLink is shared state that tells onClientReady whether to open the picker or only
 * confirm the connection.
 */
package com.ixvevex.cloud.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.tasks.Task;
import com.ixvevex.asr.R;
import com.ixvevex.cloud.CloudPendingUploadsActivity;

import com.ixvevex.asr.debug.Logger;
import com.ixvevex.cloud.AppContext;
import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.cloud.CloudServiceType;
import com.ixvevex.cloud.DropboxSync;
import com.ixvevex.cloud.FolderLookupCallback;
import com.ixvevex.cloud.FolderNameHelper;
import com.ixvevex.cloud.GoogleDriveApiHelper;

public class GoogleDriveFragment extends BaseSettingsFragment implements GoogleDriveApiHelper.ClientCallbacks {
    /**
     * Created in onCreate with this fragment as its callbacks; onActivityResult still checks it
     * for null before the title lookup.
     */
    public GoogleDriveApiHelper googleApiHelper;
    public EditTextPreference cloudFolderPreference;
    public SwitchPreference linkPreference;
    public Preference reSyncPreference;
    public Preference rootFolderPreference;
    public Preference pendingUploadsPreference;
    /**
     * Set to true by a tap on the root folder preference and to false when the link switch is
     * turned on, so the same connect() call ends either in the folder picker or in a "connected"
     * toast.
     */
    public boolean pickFolderOnLink = false;


    /**
     * Turns the switch off and clears the linked state before any dialog, so the screen never
     * shows Drive as linked without Play services; the dialog needs an attached Activity, hence
     * the isAdded() guard.
     */
    @Override
    public void onPlayServicesUnavailable() {
        if (Logger.debugEnabled) {
            Logger.get().log("GDriveFragment", "Google Drive Device does not have PlayServices");
        }
        beginPreferenceUpdate();
        linkPreference.setChecked(false);
        setCloudLinked(CloudServiceType.GOOGLEDRIVE, false);
        endPreferenceUpdate();
        if (isAdded()) {
            GoogleApiAvailability.getInstance().showErrorDialogFragment(getActivity(), 1, 2);
        }
    }

    /**
     * Same reset as the unavailable case, but the dialog is built from the reported errorCode and
     * shown before setCloudLinked, all inside one preference-update block.
     */
    @Override
    public void onPlayServicesIssue(int errorCode) {
        if (Logger.debugEnabled) {
            Logger.get().log("GDriveFragment", "Google Drive onPlayServicesIssue. Show Dialog");
        }
        beginPreferenceUpdate();
        linkPreference.setChecked(false);
        if (isAdded()) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, 2).show();
        }
        setCloudLinked(CloudServiceType.GOOGLEDRIVE, false);
        endPreferenceUpdate();
    }

    /**
     * Stores only the folder title. The folder id was already saved when the picker returned in
     * onActivityResult. A title that comes back after the screen was left is only stored.
     */
    public void onFolderPicked(GoogleDriveApiHelper.FolderPickResult folderPickResult) {
        if (Logger.debugEnabled) {
            Logger.get().log("GDriveFragment", "Picked folder name is: " + folderPickResult.getTitle() + " Saving it to GOOGLE_DRIVE_ROOT_FOLDER_TITLE");
        }
        // The title is stored even when the fragment is detached; only the summary refresh is
        // guarded, because setCloudFolderSummary calls getString, which needs an attached
        // fragment.
        AppPreferences.getInstance(AppContext.get()).putString(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_ROOT_FOLDER_TITLE, folderPickResult.getTitle());
        if (isAdded()) {
            setCloudFolderSummary();
        }
    }

    /**
     * The linked state is set to true whether or not the fragment is attached, while the picker
     * and the toast both need an Activity and are skipped when detached.
     */
    @Override
    public void onClientReady(GoogleDriveApiHelper client) {
        if (Logger.debugEnabled) {
            Logger.get().log("GDriveFragment", "onClientReady. on GOOGLE_DRIVE_LINK Login completed");
        }
        if (isAdded()) {
            if (pickFolderOnLink) {
                client.pickFolder(getString(R.string.settings_recording_folder_tit), null);
            } else {
                Toast.makeText(getActivity(), R.string.cloud_connected, Toast.LENGTH_SHORT).show();
            }
        }

        setCloudLinked(CloudServiceType.GOOGLEDRIVE, true);
    }

    @Override
    public void onSignInRequired(Intent intent) {
        if (Logger.debugEnabled) {
            Logger.get().log("GDriveFragment", "Google Drive onSignInRequired");
        }
        // Request code 0 is the code onActivityResult treats as the sign-in result.
        startActivityForResult(intent, 0);
    }

    /**
     * The two key checks are independent ifs, so a single call handles at most one of the two
     * keys.
     */
    @Override
    public void onKeyChanged(String key) {
        if (key.equals("GOOGLE_DRIVE_LINK")) {
            beginPreferenceUpdate();
            if (linkPreference.isChecked()) {
                // Linking is refused when cloud use is not allowed: the switch is put back off and
                // onCloudUnavailable is called instead of connecting.
                if (AppContext.canUseCloud()) {
                    pickFolderOnLink = false;
                    googleApiHelper.connect();
                } else {
                    linkPreference.setChecked(false);
                    onCloudUnavailable();
                }
            } else {
                //disconnected Google Drive
                Toast.makeText(getActivity(), R.string.cloud_disconnected, Toast.LENGTH_LONG).show();
                // Unlinking forgets the chosen root folder, both its title and its id, then signs
                // out, so a later link starts again from the default folder.
                AppPreferences.getInstance(AppContext.get()).remove(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_ROOT_FOLDER_TITLE);
                AppPreferences.getInstance(AppContext.get()).remove(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_ROOT_FOLDER_ID);
                GoogleDriveApiHelper.signOut(getActivity());
                setCloudLinked(CloudServiceType.GOOGLEDRIVE, false);
            }
            endPreferenceUpdate();
        }
        if (key.equals("GOOGLE_DRIVE_CLOUD_FOLDER")) {
            beginPreferenceUpdate();
            String text = cloudFolderPreference.getText();
            // An emptied folder name is replaced with "ASRRecordings", so the stored name is never
            // blank; onCloudFolderChanged runs only after the update block has closed.
            if (TextUtils.isEmpty(text)) {
                cloudFolderPreference.setText("ASRRecordings");
            }
            setCloudFolderSummary();
            endPreferenceUpdate();
            onCloudFolderChanged();
        }
    }

    /**
     * Refreshes both folder preferences from stored values. An empty or missing root title shows
     * the default remote-folder string. The upload folder name defaults to "ASRRecordings" and is
     * passed through FolderNameHelper, which supplies the display title and the text written back
     * into the edit box.
     */
    public final void setCloudFolderSummary() {
        if (Logger.debugEnabled) {
            Logger.get().log("GDriveFragment", "setCloudFolderSummary");
        }
        //Root Folder User picks
        String mTile = AppPreferences.getInstance(AppContext.get()).getString(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_ROOT_FOLDER_TITLE, "");
        if (Logger.debugEnabled) {
            Logger.get().log("GDriveFragment", "GOOGLE_DRIVE_ROOT_FOLDER_TITLE: " + mTile);
        }
        rootFolderPreference.setTitle(TextUtils.isEmpty(mTile) ? getString(R.string.cloud_remote_folder_default) : mTile);
        rootFolderPreference.setSummary(getString(R.string.cloud_remote_folder));

        //Cloud Folder user defines
        String defaultCouldFolderName = "ASRRecordings";
        String customisedCloudFolderName = AppPreferences.getInstance(AppContext.get()).getString(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_CLOUD_FOLDER, defaultCouldFolderName);
        if (Logger.debugEnabled) {
            Logger.get().log("GDriveFragment", "defaultCouldFolderName: " + defaultCouldFolderName + ", customisedCloudFolderName:" + customisedCloudFolderName);
        }
        FolderNameHelper folderNameHelper = new FolderNameHelper(customisedCloudFolderName);
        cloudFolderPreference.setTitle(folderNameHelper.getDisplayName());
        cloudFolderPreference.setDialogMessage(dialogMessage);
        cloudFolderPreference.setText(folderNameHelper.getFolderName());

    }

    @Override
    public boolean onPreferenceClicked(Preference preference) {

        // The checks are separate ifs and the method always returns true; the link switch has no
        // branch here because its changes arrive through onKeyChanged.
        if (preference == reSyncPreference) {
            requestReSync();
        }

        if (preference == pendingUploadsPreference) {
            startActivity(CloudPendingUploadsActivity.createIntent(getActivity(), CloudServiceType.GOOGLEDRIVE));
        }

        if (preference == rootFolderPreference) {
            // The flag is set before connect() so that onClientReady opens the folder picker
            // instead of only showing the toast.
            pickFolderOnLink = true;
            googleApiHelper.connect();
        }
        return true;

    }

    @Override
    public void onReSync() {
        DropboxSync.reSyncGoogleDrive(getActivity(), true, false);
        // The re-sync preference is disabled once a re-sync starts, so further taps are ignored
        // while the screen stays open.
        reSyncPreference.setEnabled(false);
        Toast.makeText(getActivity(), R.string.cloud_re_sync_started, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.debugEnabled) {
            Logger.get().log("GDriveFragment", "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
        }
        // Code 0 is the sign-in result and code 1 is the folder picker result; any other code is
        // passed to the base class.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    //we connected. Continue with connection
                    if (Logger.debugEnabled) {
                        Logger.get().log("GDriveFragment", "Google drive connection authorized. Connecting");
                    }
                    Task<GoogleSignInAccount> signInResult = GoogleSignIn.getSignedInAccountFromIntent(data);
                    // RESULT_OK alone is not enough: the account task must also report success
                    // before the Drive client is initialised, and otherwise the switch and linked
                    // state are reset with an error toast.
                    if (signInResult.isSuccessful()) {
                        if (Logger.debugEnabled) {
                            Logger.get().log("GDriveFragment", "Google drive connection isSuccessful. Call initializeDriveClient");
                        }
                        googleApiHelper.initializeDriveClient(signInResult.getResult());
                    } else {
                        if (Logger.debugEnabled) {
                            Logger.get().log("GDriveFragment", "Google drive connection failed.");
                        }
                        linkPreference.setChecked(false);
                        setCloudLinked(CloudServiceType.GOOGLEDRIVE, false);
                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (Logger.debugEnabled) {
                        Logger.get().log("GDriveFragment", "Google drive connection cancelled!");
                    }
                    // A cancelled sign-in resets the switch and the linked state but shows no
                    // toast.
                    linkPreference.setChecked(false);
                    setCloudLinked(CloudServiceType.GOOGLEDRIVE, false);
                }


                break;
            case 1:
                if (Logger.debugEnabled) {
                    Logger.get().log("GDriveFragment", "pickItem completed");
                }
                if (resultCode == Activity.RESULT_OK) {
                    DriveId mFolderDriveId = data.getParcelableExtra("response_drive_id");
                    if (mFolderDriveId != null) {
                        // The encoded DriveId is saved at once, so the folder id survives even
                        // when the title lookup below cannot run.
                        AppPreferences.getInstance(AppContext.get()).putString(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_ROOT_FOLDER_ID, mFolderDriveId.encodeToString());
                        if (Logger.debugEnabled) {
                            Logger.get().log("GDriveFragment", "DriveIde is: " + mFolderDriveId.encodeToString());
                        }
                        if (googleApiHelper != null && isAdded()) {
                            // The lookup uses the resource id, and its result is handed to a
                            // FolderLookupCallback that wraps this fragment.
                            googleApiHelper.getFolderTitle(mFolderDriveId.getResourceId(), new FolderLookupCallback(this));
                        } else {
                            if (Logger.debugEnabled) {
                                Logger.get().log("GDriveFragment", "Cannot get folder name is mGoogleApiClientHelper null ? " + (googleApiHelper == null) + " isAdded() " + isAdded());
                            }
                        }
                    } else {
                        if (Logger.debugEnabled) {
                            Logger.get().log("GDriveFragment", "driveId (OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID) is null! Why? ");
                        }
                        // A successful pick that carries no DriveId is treated as a failed link:
                        // the switch is turned off, the linked state cleared and an error shown.
                        linkPreference.setChecked(false);
                        setCloudLinked(CloudServiceType.GOOGLEDRIVE, false);
                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    }


                } else {
                    // A cancelled or failed picker only logs, leaving the link and any stored
                    // folder as they were.
                    if (Logger.debugEnabled) {
                        Logger.get().log("GDriveFragment", "Unable to open Drive");
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference XML must be loaded before the findPreference lookups; the casts assume
        // those keys are a SwitchPreference and an EditTextPreference there.
        addPreferencesFromResource(R.xml.cloud_new_pref_gdrive);
        getActivity().setTitle(R.string.cloud_google_drive);
        googleApiHelper = new GoogleDriveApiHelper(getActivity(), this);
        linkPreference = (SwitchPreference) findPreference("GOOGLE_DRIVE_LINK");
        linkPreference.setOnPreferenceClickListener(this);

        reSyncPreference = findPreference("RE_SYNC_TO_GOOGLE_DRIVE");
        reSyncPreference.setOnPreferenceClickListener(this);


        // The folder preference gets no click listener; its edits reach this fragment through
        // onKeyChanged.
        cloudFolderPreference = (EditTextPreference) findPreference("GOOGLE_DRIVE_CLOUD_FOLDER");

        pendingUploadsPreference = findPreference("GOOGLE_DRIVE_PENDING_UPLOADS");
        pendingUploadsPreference.setOnPreferenceClickListener(this);

        rootFolderPreference = findPreference("GOOGLE_DRIVE_ROOT_FOLDER_TITLE");
        rootFolderPreference.setOnPreferenceClickListener(this);

        //Remove notification if user is using Android O or more
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PreferenceCategory categoryOtherSettings = (PreferenceCategory) findPreference("GOOGLE_DRIVE_PREFERENCE_OTHER_SETTINGS");
            categoryOtherSettings.removePreference(findPreference("GOOGLE_DRIVE_UPLOAD_NOTIFICATION"));
        }

    }

    @Override
    public void onResume() {
        // The summaries are refreshed on every resume, so a title stored while the screen was
        // away, for example by onFolderPicked, appears on return.
        super.onResume();
        beginPreferenceUpdate();
        setCloudFolderSummary();
        endPreferenceUpdate();
    }
}
