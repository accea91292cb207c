/*
 * Hosts the cloud settings headers, one per service, and forwards results to the fragment that was
 * attached most recently. onBuildHeaders loads the headers from XML, and updateHeaders then sets
 * each one's icon and summary from that service's stored linked or enabled flag. onAttachFragment
 * records the fragment in currentFragment, and onActivityResult and onRequestPermissionsResult
 * pass their calls on to it. isValidFragment allows only the fragment classes named in that same
 * header XML. Below API 26, the back key and the home button call onBackPressed themselves.
 */
package com.ixvevex.cloud.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;

import java.util.ArrayList;
import java.util.List;

import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.cloud.CloudConfigManager;
import com.ixvevex.cloud.CloudServerConfig;
import com.ixvevex.cloud.AppContext;
import com.ixvevex.asr.debug.DebugLog;
import com.ixvevex.cloud.DropboxClient;
import com.ixvevex.asr.debug.Logger;
import com.ixvevex.cloud.EmailServiceRegistry;

public class NewCloudSettingsActivity extends BaseSettingsActivity {

    public Fragment currentFragment;
    public boolean backPressEnabled = false;

    /**
     * Masks the size bits of screenLayout and compares them with XLARGE; a LARGE tablet (3) is
     * below XLARGE (4), so it gets a single pane.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public final void setHeaderIcon(Header header, boolean isStatusOK) {
        // The linked icon is shown for a true status and the unlinked icon for anything else.
        header.iconRes = isStatusOK ? R.drawable.ic_cloud_linked_black_24dp : R.drawable.ic_cloud_unlinked_24dp;
    }

    /**
     * Each header is matched by id. Dropbox asks DropboxClient.isLinked(), while every other
     * service reads a stored flag that defaults to false. Headers with any other id are left
     * untouched.
     */
    public final void updateHeaders(List<Header> target) {
        for (Header header : target) {
            if (header.id == R.id.cloud_dropbox) {
                boolean status = DropboxClient.isLinked();
                setHeaderIcon(header, status);
            }
            if (header.id == R.id.cloud_gdrive) {
                boolean status = AppPreferences.getInstance(AppContext.get()).getBoolean(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_LINK, false);
                setHeaderIcon(header, status);
            }
            if (header.id == R.id.cloud_onedrive) {
                boolean status = AppPreferences.getInstance(AppContext.get()).getBoolean(AppPreferences.CloudPreferenceKeys.ONE_DRIVE_LINK_NEW, false);
                setHeaderIcon(header, status);
            }
            if (header.id == R.id.cloud_webdav) {
                boolean status = AppPreferences.getInstance(AppContext.get()).getBoolean(AppPreferences.CloudPreferenceKeys.UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED, false);
                setHeaderIcon(header, status);
                // WebDAV, web hook and FTP replace the header summary only while enabled; when
                // disabled the summary from the XML stays.
                if (status) {
                    header.summary = CloudConfigManager.getWebDavConfig().summary;
                }
            }
            if (header.id == R.id.cloud_webhook) {
                boolean status = AppPreferences.getInstance(AppContext.get()).getBoolean(AppPreferences.CloudPreferenceKeys.UPLOAD_TO_WEB_HOOK_WHEN_FINISHED, false);
                setHeaderIcon(header, status);
                if (status) {
                    header.summary = CloudConfigManager.getWebHookConfig().summary;
                }
            }

            if (header.id == R.id.cloud_ftp) {
                boolean status = AppPreferences.getInstance(AppContext.get()).getBoolean(AppPreferences.CloudPreferenceKeys.UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED, false);
                setHeaderIcon(header, status);
                if (status) {
                    header.summary = CloudConfigManager.getFtpConfig().summary;
                }
            }

            if (header.id == R.id.cloud_email) {
                boolean status = AppPreferences.getInstance(AppContext.get()).getBoolean(AppPreferences.CloudPreferenceKeys.SEND_EMAIL_WHEN_RECORDING_FINISHED, false);
                setHeaderIcon(header, status);
                CloudServerConfig serverConfig = CloudConfigManager.getEmailConfig();
                // Unlike the other services, email always overwrites the summary: it shows the
                // configured description when enabled and the registry default when not.
                header.summary = status ? serverConfig.description : EmailServiceRegistry.getDefaultSummary();
            }


        }
    }


    /**
     * Read by onKeyDown and onOptionsItemSelected, and only below API 26.
     */
    public void setBackPressEnabled(boolean backPressEnabled) {
        this.backPressEnabled = backPressEnabled;
    }

    /**
     * The header XML is reloaded on every call and fragmentName is matched exactly against each
     * header's fragment class; a null name or a name that is not listed returns false.
     */
    @Override
    public boolean isValidFragment(String fragmentName) {
        List<Header> headers = new ArrayList<>();
        loadHeadersFromResource(R.xml.cloud_setting_activity_pref_headers, headers);
        for (Header header : headers) {
            if (fragmentName != null && fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is never called, so a result reaches only the last attached fragment; when no
        // fragment has been attached yet, it is only logged.
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            if (Logger.debugEnabled) {
                Logger.get().log("NewCloudSettingsActivity", "Cannot find fragment for onActivityResult");
            }
        }
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // currentFragment holds whichever fragment attached most recently, and the forwarding
        // methods rely on it.
        this.currentFragment = fragment;
        if (Logger.debugEnabled) {
            Logger.get().log("NewCloudSettingsActivity", "onAttachFragment()");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings_cloud_services);
        if (Logger.debugEnabled) {
            Logger.get().log("NewCloudSettingsActivity", "onCreate()");
        }

    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only on extra-large screens.
        return isLargeScreen(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Logger.debugEnabled) {
            Logger.get().log("NewCloudSettingsActivity", "onAlbumArtStart()");
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        if (Logger.debugEnabled) {
            Logger.get().log("NewCloudSettingsActivity", "onBuildHeaders");
        }
        loadHeadersFromResource(R.xml.cloud_setting_activity_pref_headers, target);
        // Icons and summaries are recomputed from stored state each time the headers are built.
        updateHeaders(target);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The call is forwarded only to a BaseSettingsFragment; for any other fragment, or none,
        // the result is dropped, because super is not called.
        if (currentFragment instanceof BaseSettingsFragment) {
            if (App.debugEnabled) {
                DebugLog.log("NewCloudSettingsActivity", "Pass onRequestPermissionsResult to " + currentFragment);
            }
            ((BaseSettingsFragment) currentFragment).handlePermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API 26 the back key calls onBackPressed when enabled and consumes the event;
        // otherwise it passes the event to the base class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (backPressEnabled) {
                        onBackPressed();
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);

                default:
                    return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Below API 26, the home item calls onBackPressed, and the call is wrapped to catch
        // IllegalStateException when backPressEnabled is false; either way, the base class still
        // handles the item afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    if (backPressEnabled) {
                        onBackPressed();
                    } else {
                        try {
                            onBackPressed();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

}
