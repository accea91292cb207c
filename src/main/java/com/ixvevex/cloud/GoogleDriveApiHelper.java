package com.ixvevex.cloud;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.FolderPickerActivity;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;

/**
 * Connects the Google Drive settings to Drive through Google Play services: it checks that Play
 * services are there, then hands over the signed-in account. Every answer reaches the
 * ClientCallbacks.
 */
public class GoogleDriveApiHelper {

    public interface ClientCallbacks {
        void onPlayServicesUnavailable();

        void onPlayServicesIssue(int errorCode);

        void onClientReady(GoogleDriveApiHelper client);

        void onSignInRequired(android.content.Intent intent);
    }

    /** The Drive folder the user picked, by its title. */
    public static class FolderPickResult {
        private final String title;

        public FolderPickResult(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    private final Activity activity;
    private final ClientCallbacks callbacks;

    public GoogleDriveApiHelper(Activity activity, ClientCallbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    /** Without Play services Drive is unavailable; with them the client is ready once an account is signed in. */
    public void connect() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            callbacks.onPlayServicesUnavailable();
        } else if (!TextUtils.isEmpty(AppPreferences.getInstance(activity).getString(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_ACCOUNTNAME, null))) {
            callbacks.onClientReady(this);
        } else {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope(DriveScopes.DRIVE_FILE)).build();
            // Made on the application: a client made on the activity attaches Play services' fragment, which would take
            // the settings screen's results.
            callbacks.onSignInRequired(GoogleSignIn.getClient(activity.getApplicationContext(), options).getSignInIntent());
        }
    }

    /** The signed-in account is kept in the settings: the uploads fetch its token. */
    public void initializeDriveClient(GoogleSignInAccount account) {
        AppPreferences.getInstance(activity).putString(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_ACCOUNTNAME, account.getEmail());
        callbacks.onClientReady(this);
    }

    /** Drive's folder picker answers request code 1 with the picked folder's DriveId. */
    public void pickFolder(String title, Object unused) {
        activity.startActivityForResult(new Intent(activity, FolderPickerActivity.class).putExtra(Intent.EXTRA_TITLE, title), 1);
    }

    /** Looks the folder's title up on Drive, as the uploads reach it; a failed look-up hands nothing back. */
    public void getFolderTitle(String resourceId, FolderLookupCallback callback) {
        AppContext.executor.execute(() -> {
            try {
                String title = UploadTask.drive(activity, UploadTask.token(activity)).files().get(resourceId).execute().getName();
                activity.runOnUiThread(() -> callback.onFolderFound(new FolderPickResult(title)));
            } catch (IOException e) {
                // The stored title stays as it is.
            }
        });
    }

    public static void signOut(Activity activity) {
        AppPreferences.getInstance(activity).remove(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_ACCOUNTNAME);
    }
}
