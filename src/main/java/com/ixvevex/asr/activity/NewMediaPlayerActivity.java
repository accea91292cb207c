/*
 * Plays one media Uri taken from the launching intent in a player fragment, and pauses or sets up
 * a cast session as the activity pauses and resumes. Each onResume calls
 * tryParseIntentAndAttachFragment. That method reads the Uri, stops early when it equals
 * currentMedia, and checks that a recording is in the repository or on disk. It then attaches the
 * fragment or asks for permissions, and onRequestPermissionsResult attaches the fragment once they
 * are granted. onNewIntent stores the new intent so the next onResume parses it, and a true result
 * from the parse ends the activity with a toast.
 */
package com.ixvevex.asr.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.cast.CastViewModel;
import com.ixvevex.asr.common.permissions.PermissionHelper;
import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import java.io.File;


public class NewMediaPlayerActivity extends BaseActivity implements MediaPlayerFragment.MediaPlayerActionBarListener {

    /**
     * Created in onCreate. onPause pauses the cast session and each successful onResume sets it up
     * again.
     */
    public CastViewModel castViewModel;

    /**
     * Null until the first Uri is parsed. Each later intent Uri is compared with it by string to
     * decide whether a new fragment is needed.
     */
    public Uri currentMedia;
    /**
     * Set from RecordingFile.isRecordingFileIntent. A true value skips the permission request, is
     * passed to the fragment and sends back navigation to the recordings list.
     */
    public boolean isRecordingFileIntent;

    @Override
    public void setActionBarSubtitle(String subtitle) {
        // Called by the fragment through MediaPlayerActionBarListener, like setActionBarTitle.
        getSupportActionBar().setSubtitle(subtitle);
    }

    public final void attachMediaPlayerFragment() {
        setupToolbar();
        if (App.isDebug)
            Logger.log("NewMediaPlayerActivity", "attachFragment");
        // replace rather than add, so opening a different file swaps out the fragment already in
        // mainFragmentContainer instead of stacking a second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainFragmentContainer, MediaPlayerFragment.newInstance(currentMedia, isRecordingFileIntent, this), "MediaPlayerFragment").commit();

    }

    /**
     * Order of lookup: if the extras mark a recording file and carry FILE_PATH, that path makes a
     * file Uri. Otherwise, including when there are no extras or FILE_PATH is null, the intent data
     * is used. Returns null when neither gives a value.
     */
    public final Uri getMediaUriFromIntent(Intent intent) {
        Uri intentUri = null;
        Bundle b = intent.getExtras();
        if (b != null) {
            if (b.getBoolean("FILE_IS_RECORDING_FILE", false)) {
                String fileUri = b.getString("FILE_PATH");
                if (fileUri != null) {
                    intentUri = Uri.fromFile(new File(fileUri));
                } else {
                    intentUri = intent.getData();
                }
            } else {
                intentUri = intent.getData();
            }

        } else {
            intentUri = intent.getData();

        }
        return intentUri;
    }

    /**
     * Returns true when no runtime request is needed: below API M, or when the permissions are
     * already held. Returns false after starting a request with code 100, and
     * onRequestPermissionsResult then does the attach.
     */
    public final boolean requestPermissionsIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionHelper.getInstance().hasPermissions(App.getAppContext())) {
            requestPermissions(PermissionHelper.getInstance().getPermissions(), 100);
            return false;
        }
        return true;
    }

    /**
     * The result is an error flag, and true means the file cannot be opened. No Uri gives true.
     * The same Uri as before gives false. A recording missing from both the repository and the
     * disk gives true. Every other case attaches the fragment or asks for permissions and gives
     * false.
     */
    public final boolean tryParseIntentAndAttachFragment() {
        if (App.isDebug)
            Logger.log("NewMediaPlayerActivity", "tryParseIntentAndAttachFragment");


        Intent intent = getIntent();


        String intentAction = intent.getAction();
        if (intentAction != null) {

            // This action only adds a log line and does not change how the media is opened.
            if (intentAction.equals("action_notification_tap")) {
                if (App.isDebug)
                    Logger.log("NewMediaPlayerActivity", "Started from notification");
            }
        }

        Uri intentUri = getMediaUriFromIntent(getIntent());

        if (intentUri == null) {
            if (App.isDebug)
                Logger.log("NewMediaPlayerActivity", "intentUri is null");
            // A missing Uri counts as an error, so onResume shows the toast and finishes.
            return true;
        }

        // The Uri strings are compared exactly, case included. After a permission dialog, onResume runs
        // again with the same intent and stops here instead of attaching twice.
        if (currentMedia != null) {
            if (currentMedia.toString().equals(intentUri.toString())) {
                if (App.isDebug)
                    Logger.log("NewMediaPlayerActivity", "intentUri " + intentUri.toString() + " is same as currentMedia: " + currentMedia.toString());
                return false;
            } else {
                //Different file opened
                currentMedia = intentUri;
                isRecordingFileIntent = RecordingFile.isRecordingFileIntent(intent);
                if (isRecordingFileIntent) {
                    //check if recording really exists in database or this is really an external media
                    RecordingFile rec = RecordingRepository.getInstance().findByPath(currentMedia.getPath());
                    if (rec == null) {
                        if (App.isDebug)
                            Logger.log("NewMediaPlayerActivity", "Is a recording file but file is not in the db. Check if file exists at " + currentMedia.toString());
                        // The Uri's path is checked on the filesystem. A recording unknown to
                        // the repository opens only if that path exists.
                        File f = new File(currentMedia.getPath());
                        if (!f.exists()) {
                            if (App.isDebug)
                                Logger.log("NewMediaPlayerActivity", "File does not exist");
                            return true;
                        } else {
                            if (App.isDebug)
                                Logger.log("NewMediaPlayerActivity", "File is exist in recordings folder but not in ASR DB. How is it possible?");
                        }
                    }
                }
                if (App.isDebug)
                    Logger.log("NewMediaPlayerActivity", "currentMedia was null or different then intentUri. It is set to " + currentMedia.toString() + ", isRecordingFileIntent: " + isRecordingFileIntent);


                // Short-circuit: a recording skips the permission check. Otherwise, while a
                // permission dialog is pending, the attach waits for onRequestPermissionsResult.
                if (isRecordingFileIntent || requestPermissionsIfNeeded()) {
                    if (App.isDebug)
                        Logger.log("NewMediaPlayerActivity", "Permissions already granted or RecordingFile. Attach the fragment");
                    attachMediaPlayerFragment();
                }
                // Also false while waiting for permissions, because a pending request is not an
                // error.
                return false;
            }
        } else {
            // First open. This branch runs the same checks as the different-file branch above.
            currentMedia = intentUri;
            isRecordingFileIntent = RecordingFile.isRecordingFileIntent(intent);
            if (isRecordingFileIntent) {
                //check if recording really exists in database or this is really an external media
                RecordingFile rec = RecordingRepository.getInstance().findByPath(currentMedia.getPath());
                if (rec == null) {

                    if (App.isDebug)
                        Logger.log("NewMediaPlayerActivity", "Is a recording file but file is not in the db. Check if file exists at " + currentMedia.toString());

                    File f = new File(currentMedia.getPath());
                    if (!f.exists()) {
                        if (App.isDebug)
                            Logger.log("NewMediaPlayerActivity", "File does not exist");
                        return true;
                    } else {
                        if (App.isDebug)
                            Logger.log("NewMediaPlayerActivity", "File is exist in recordings folder but not in ASR DB. How is it possible?");
                    }
                }
            }


            if (App.isDebug)
                Logger.log("NewMediaPlayerActivity", "currentMedia was null or different then intentUri. It is set to " + currentMedia.toString() + ", isRecordingFileIntent: " + isRecordingFileIntent);
            if (isRecordingFileIntent || requestPermissionsIfNeeded()) {
                if (App.isDebug)
                    Logger.log("NewMediaPlayerActivity", "Permissions already granted or RecordingFile. Attach the fragment");
                attachMediaPlayerFragment();
            }
            return false;
        }
    }

    @Override
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // Recordings go back to the recordings list. External media runs the default back and then
        // finishAffinity, and any exception thrown there is ignored.
        if (isRecordingFileIntent) {
            startActivity(new Intent(this, NewRecordingsActivity.class));
            finish();
        } else {
            super.onBackPressed();
            try {
                finishAffinity();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_mediaplayer);

        // Kept for the permission-error toast in onRequestPermissionsResult.
        activityContext = this;
        setupToolbar();
        if (App.isDebug)
            Logger.log("NewMediaPlayerActivity", "onCreate");
        // Scoped to this activity, so the same CastViewModel instance is returned across
        // configuration changes.
        castViewModel = new ViewModelProvider(this)
                .get(CastViewModel.class);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in the next onResume would still return the old intent and
        // reparse the old Uri.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home always opens the recordings list, whether or not the media is a recording.
        if (itemId == android.R.id.home) {
            startActivity(new Intent(this, NewRecordingsActivity.class));
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (App.isDebug)
            Logger.log("NewMediaPlayerActivity", "castViewModel.pauseCastSession()");
        castViewModel.pauseCastSession();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 100 is the request code used in requestPermissionsIfNeeded.
        if (requestCode == 100) {

            if (App.isDebug) {
                for (int i = 0; i < permissions.length; i++) {
                    Logger.log("NewMediaPlayerActivity", "Permissions " + permissions[i] + " was " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "Granted" : "Denied"));
                }
            }


            // Any denied permission closes the player with a toast. The fragment is attached only
            // when all are granted.
            if (!PermissionHelper.allGranted(grantResults)) {
                Toast.makeText(activityContext, R.string.permission_error, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                if (App.isDebug)
                    Logger.log("NewMediaPlayerActivity", "Permissions granted. Attach the fragment");
                attachMediaPlayerFragment();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs after the permission dialog closes. Both the equal-Uri check and the
        // permission result can then lead here, and the Uri check stops a second attach.
        boolean error = tryParseIntentAndAttachFragment();
        if (error) {
            Toast.makeText(this, R.string.unable_to_open_file, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            if (App.isDebug)
                Logger.log("NewMediaPlayerActivity", "castViewModel.setupCastSession()");
            // Runs on every resume that is not an error, including one where the fragment was not
            // attached again.
            castViewModel.setupCastSession(true);
        }


    }
}
