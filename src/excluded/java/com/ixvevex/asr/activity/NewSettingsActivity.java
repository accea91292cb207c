/*
 * Hosts the settings screen as a header-based preference activity, loading one of two header lists
 * depending on App.donationEnabled and using two panes only on extra-large screens. onHeaderClick
 * sends three headers to the purchase flow, the donation-gated web server screen and the cloud
 * settings screen, and leaves the rest to default fragment handling. The most recently attached
 * fragment is remembered so permission and activity results can be forwarded to it, and
 * isValidFragment reuses onBuildHeaders to accept only fragments named by a header.
 */
package com.ixvevex.asr.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.cloud.WebServerActivity;
import com.ixvevex.cloud.settings.NewCloudSettingsActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppCompatPreferenceActivity;
import unnamed.DonationHelper;
import unnamed.PermissionCheckFragment;

public class NewSettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Set from outside through setSinglePane; on releases below O it makes the back key call
     * onBackPressed before the default handling.
     */
    private boolean singlePane = false;

    /**
     * Last fragment passed to onAttachFragment; permission and activity results are forwarded only
     * to this one.
     */
    private Fragment fragment;

    /**
     * Masks out the size bits of screenLayout and compares them with the XLARGE constant, so large
     * and smaller screens report false.
     */
    private static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public void setSinglePane(boolean value) {
        singlePane = value;
    }


    /*
     * (non-Javadoc)
     *
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (App.debug) {
            DonationHelper.log("NewSettingsActivity", "onCreate()");
        }
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings);

    }

    @Override
    public void onHeaderClick(Header header, int position) {
        if (App.debug) {
            DonationHelper.log("NewSettingsActivity", "onHeaderClick()");
        }

        // The donation header starts a purchase tagged buy_me_on_settings instead of opening a
        // fragment.
        if (header.id == R.id.donation_settings) {
            DonationHelper.launchPurchase(this, "buy_me_on_settings");
        } else if (header.id == R.id.settings_webserver) {
            // The web server screen opens only after a donation; otherwise a long toast shows the
            // donation_needed message.
            if (DonationHelper.isDonated(this)) {
                startActivity(new Intent(this, WebServerActivity.class));
            } else {
                Toast.makeText(this, R.string.donation_needed, Toast.LENGTH_LONG).show();
            }
        } else if (header.id == R.id.settings_cloud) {
            Intent l = new Intent(this, NewCloudSettingsActivity.class);
            // CLEAR_TOP reuses an existing cloud settings activity in the task and finishes
            // anything stacked above it.
            l.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(l);
        } else {
            super.onHeaderClick(header, position);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (App.debug) {
            DonationHelper.log("NewSettingsActivity", "onStart()");
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // From O onward the default handling is used unchanged; below O a home tap calls
        // onBackPressed in both pane modes before returning the default result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (item.getItemId() == android.R.id.home) {
                if (singlePane) {
                    onBackPressed();
                    return super.onOptionsItemSelected(item);
                } else {
                    onBackPressed();
                }
            }
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below O, back in single-pane mode calls onBackPressed and then still passes the key to
        // the default handler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (singlePane) {
                        onBackPressed();
                        return super.onKeyDown(keyCode, event);
                    } else {
                        return super.onKeyDown(keyCode, event);
                    }
                default:
                    return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onIsMultiPane() {
        return isXLargeScreen(this);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // The header resource is chosen by App.donationEnabled, and titles are then adjusted in
        // place.
        if (App.donationEnabled) loadHeadersFromResource(R.xml.preference_headers, target);
        else loadHeadersFromResource(R.xml.preference_headers_no_donate, target);
        updateHeaderTitles(target);
    }

    private void updateHeaderTitles(List<Header> target) {
        for (Header h : target) {
            // Only the header whose id equals this literal gets a new title, formatted from the
            // donation_settings string with the label DonationHelper returns.
            if (h.id == 2131296421L) {
                h.title = String.format(getString(R.string.donation_settings), DonationHelper.getDonationLabel(NewSettingsActivity.this));
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each attach replaces the stored fragment, so the latest attached fragment receives
        // forwarded results.
        this.fragment = fragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results reach the fragment only when it is a PermissionCheckFragment;
        // otherwise nothing handles them, since super is not called.
        if (fragment instanceof PermissionCheckFragment) {
            if (App.debug) {
                DonationHelper.log("NewSettingsActivity", "Pass onRequestPermissionsResult to " + fragment);
            }
            PermissionCheckFragment permissionCheckFragment = (PermissionCheckFragment) fragment;
            permissionCheckFragment.handlePermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the stored fragment; with none attached they are logged in debug
        // builds and go no further, since super is not called.
        if (fragment != null) {
            if (App.debug) {
                DonationHelper.log("NewSettingsActivity", "Pass onActivityResult to " + fragment);
            }
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            if (App.debug) {
                DonationHelper.log("NewSettingsActivity", "Cannot find fragment for onActivityResult");
            }
        }
    }

    /**
     * Accepts the fragment classes listed in the settings headers as valid settings fragments.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Headers are rebuilt on every call, so accepted names follow the same donation setting as
        // the visible list; a null name or one not named by any header is rejected.
        if (fragmentName == null) {
            return false;
        }
        List<Header> headers = new ArrayList<>();
        onBuildHeaders(headers);
        for (Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        return false;
    }


}
