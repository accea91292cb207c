/*
 * Shows recordings still pending for one cloud service and lets the user, through a contextual
 * action bar, send selected ones manually or mark them as handled. The service comes from the
 * "service" int extra. onCreate builds the views, and setupViews calls startUpload, which runs a
 * ManualUploadTask whose PendingLoadCallback installs a new adapter with the loaded list. isLoaded
 * is false between onLoadStarted and onLoadFinished, and startUpload does nothing during that
 * time, so loads do not overlap. Manual sends run through BatchUploadTask, with
 * ManualUploadCallback driving the shared progress dialog and reloading the list on completion.
 * Ignoring marks each selected recording with a SUCCESS code and then reloads.
 */
package com.ixvevex.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.cloud.AppCloudServiceResultReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.activity.BaseActivity;
import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.room.entities.RecordingFile;

public class CloudPendingUploadsActivity extends BaseActivity {
    public String logTag = "CloudPendingUploadsActivity";
    public Context context;
    public ListView listView;
    public CloudServiceType service;
    public ProgressDialog progressDialog;
    public RecordingsAdapter adapter;
    public ActionMode actionMode;
    /**
     * Starts true so the first startUpload call from setupViews goes ahead.
     */
    public Boolean isLoaded = true;


    /**
     * The service travels as its int id under "service". FLAG_ACTIVITY_CLEAR_TOP reuses an
     * existing instance in the task and clears the activities above it.
     */
    public static Intent createIntent(Context context, CloudServiceType serviceType) {
        Intent newIntent = new Intent(context, CloudPendingUploadsActivity.class);
        newIntent.putExtra("service", serviceType.getId());
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return newIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_pending_uploads);
        this.context = this;
        setupToolbar();
        // Must run before setupViews, because setupViews calls startUpload, which passes service
        // to the task.
        readServiceExtra();
        setupViews();
        if (AppUtils.debugEnabled)
            AppUtils.getLogger().log(logTag, "selectedService " + service);

    }

    // Multiple choice implementation

    public RecordingsAdapter.SelectionListener selectionListener = new CloudSelectionListener(this);


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Read service param from intent
     */
    public final void readServiceExtra() {
        // Without extras, service stays null rather than NO_SERVICE.
        if (getIntent() != null && getIntent().getExtras() != null) {
            service = getServiceFromIntent(getIntent());
        }
    }

    /**
     * Only refreshes the action bar subtitle with the adapter's selected count, and only while
     * action mode is active.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecordingFile recording = (RecordingFile) parent.getItemAtPosition(position);
        if (actionMode != null) {
            actionMode.setSubtitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    public final CloudServiceType getServiceFromIntent(Intent intent) {
        // A missing extra or an id matching no constant both end as NO_SERVICE, through the
        // default value or the fallback return below.
        int ttsValue = intent.getIntExtra("service", CloudServiceType.NO_SERVICE.getId());
        if (AppUtils.debugEnabled)
            AppUtils.getLogger().log(logTag, "serviceValue " + ttsValue);
        for (CloudServiceType cloudServiceType : CloudServiceType.values()) {
            if (ttsValue == cloudServiceType.getId()) {
                if (AppUtils.debugEnabled)
                    AppUtils.getLogger().log(logTag, "return " + cloudServiceType.name() + " value " + cloudServiceType.getId());
                return cloudServiceType;
            }
        }

        return CloudServiceType.NO_SERVICE;
    }

    /**
     * Walks the adapter backwards, so the result is in reverse list order: with positions 0 and 2
     * selected it returns [item 2, item 0]. It dereferences adapter, so it needs a finished load.
     */
    public final List<RecordingFile> getSelectedItems() {
        List<RecordingFile> selectedItems = new ArrayList<>();
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (adapter.getItem(i).isSelected()) {
                selectedItems.add(adapter.getItem(i));
            }
        }
        return selectedItems;
    }


    /**
     * Despite its name, this loads the pending list for service. Calls made while a load is
     * running only log, so a reload requested then is dropped.
     */
    public final void startUpload() {
        if(isLoaded){
            new ManualUploadTask(service, new PendingLoadCallback()).execute();
        }else{
            if (AppUtils.debugEnabled)
                Logger.log(logTag, "Still loading");

        }
    }

    /**
     * Enabling an active mode or disabling when none is active does nothing. Finishing a mode
     * triggers onDestroyActionMode, which deselects everything and clears actionMode.
     */
    public final void setActionModeEnabled(boolean enabled) {
        if (enabled) {
            if (actionMode == null) {
                actionMode = startSupportActionMode(new SelectionActionModeCallback());
            }
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    public final void setupViews() {
        listView = (ListView) findViewById(R.id.recordingsListView);
        listView.setOnItemClickListener(new ItemClickListener(this));

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.cloud_uploading));
        progressDialog.setMessage("");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        // adapter stays null until this first load finishes, and selectAll and getSelectedItems
        // dereference it.
        startUpload();
    }

    /**
     * Toggles on each call when the list is not empty. The first call selects all and opens action
     * mode. The next call closes the mode, and onDestroyActionMode deselects everything. An empty
     * list leaves the flag unchanged.
     */
    public final void selectAll() {
        if (adapter.getCount() > 0) {
            if (App.debugEnabled) {
                Logger.log(logTag, "r.getCount() > 0");
            }
            if (adapter.hasSelectAllUsed) {
                if (App.debugEnabled) {
                    Logger.log(logTag, "hasSelectAllUsed true");
                }
                setActionModeEnabled(false);
            } else {
                if (App.debugEnabled) {
                    Logger.log(logTag, "hasSelectAllUsed false");
                }
                adapter.setAllSelected(true);
                // Set action mode and subtitle which may be null if it was closed
                setActionModeEnabled(true);
                actionMode.setSubtitle(String.valueOf(adapter.getSelectedCount()));
            }
            adapter.hasSelectAllUsed = !adapter.hasSelectAllUsed;
        }
    }

    public final class SelectionActionModeCallback implements ActionMode.Callback {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.cloud_pending_contextual_actions, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.pending_cloud_upload_manual:
                    // Without a connection only a toast appears; the selection and action mode
                    // stay open.
                    boolean isConnected = AppUtils.isNetworkAvailable(context);

                    if (isConnected) {
                        final List<RecordingFile> recordings = getSelectedItems();
                        if (service == CloudServiceType.AUTO_EMAIL) {
                            // Auto-email sends are capped at 5 files: with 6 selected, a toast
                            // shows, the mode closes, and neither a confirmation nor a send
                            // follows.
                            if (recordings.size() > 5) {
                                Toast.makeText(context, String.format(context.getString(R.string.cloud_too_many_files), String.valueOf(5)), Toast.LENGTH_SHORT).show();
                                setActionModeEnabled(false);
                                return true;
                            } else {
                                Iterator<RecordingFile> iterator = recordings.iterator();
                                while (iterator.hasNext()) {
                                    RecordingFile recording = iterator.next();
                                    // 20971520 bytes is 20 × 1024 × 1024. Each larger file is
                                    // dropped from this batch with its own toast. If every file is
                                    // dropped, the confirmation still appears with an empty list.
                                    if (service == CloudServiceType.AUTO_EMAIL && recording.getFile().length() > 20971520L) {
                                        if (AppUtils.debugEnabled)
                                            Logger.log(logTag, recording.getDisplayName() + " removed because it is larger than 20MB");
                                        Toast.makeText(context, String.format(context.getString(R.string.cloud_auto_email_file_size_warning), recording.getDisplayName()), Toast.LENGTH_SHORT).show();
                                        iterator.remove();
                                    }
                                }

                            }
                        }


                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                        dialog.setMessage(R.string.cloud_upload_manual);
                        // The listener keeps this filtered list, so later selection changes do not
                        // alter the batch.
                        dialog.setPositiveButton(R.string.yes, new ConfirmUploadListener(this, recordings));
                        dialog.setNegativeButton(R.string.no, new DismissUploadListener(this));
                        dialog.show();
                    } else {
                        Toast.makeText(context, R.string.internet_conn_required, Toast.LENGTH_SHORT).show();
                    }

                    return true;
                case R.id.pending_cloud_upload_ignore:
                    AlertDialog.Builder dialogIgnore = new AlertDialog.Builder(context);

                    dialogIgnore.setTitle(getString(R.string.warning));
                    dialogIgnore.setMessage(R.string.cloud_upload_ignore_pending);
                    dialogIgnore.setPositiveButton(R.string.yes, new ConfirmIgnoreListener(this));
                    dialogIgnore.setNegativeButton(R.string.no, new DismissIgnoreListener(this));
                    dialogIgnore.show();

                    return true;
                case R.id.pending_cloud_upload_select_all:
                    selectAll();
                    return true;
                default:
                    // Any other item simply closes the contextual bar.
                    mode.finish(); // Action picked, so close the CAB
                    return true;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // adapter can still be null if the mode ends before the first load has finished.
            if (adapter != null) {
                // Deselect all
                adapter.setAllSelected(false);
            }
            // Only clears the field when the ending mode is the current one, so a stale callback
            // cannot null out a newer mode.
            if (mode == actionMode) {
                actionMode = null;
            }
        }

        public void onConfirmIgnore(DialogInterface dialog, int which) {
            // The selection is read before startUpload replaces the adapter and before action mode
            // is closed, either of which would lose it.
            List<RecordingFile> recordings = getSelectedItems();
            for (RecordingFile recording : recordings) {
                if (AppUtils.debugEnabled)
                    Logger.log(logTag, "Ignoring recording " + recording.getFile().getAbsolutePath());
                // Each selected recording gets a SUCCESS code for the current service without
                // being sent, and the list is then reloaded.
                AppCloudServiceResultReceiver.updateServiceStatus(service, EmailResult.ResultCode.SUCCESS, recording);
            }
            startUpload();
            setActionModeEnabled(false);
        }

        public void onDismissIgnore(DialogInterface dialog, int which) {
            setActionModeEnabled(false);
        }

        public void onConfirmUpload(List<RecordingFile> recordings, DialogInterface dialogInterface, int i) {
            // The bar's maximum is the batch size, and onProgress sets the position directly from
            // uploadProgress.progress.
            progressDialog.setMax(recordings.size());
            new BatchUploadTask(
                    context,
                    service,
                    recordings,
                    new ManualUploadCallback())
                    .execute();
            // Closing the mode clears the selection right away; the batch already holds its own
            // list.
            setActionModeEnabled(false);
        }

        public void onDismissUpload(DialogInterface dialog, int which) {
            setActionModeEnabled(false);
        }
    }


    public class ManualUploadCallback implements UploadCallback<RecordingFile> {

        @Override
        public void onStart() {
            if (AppUtils.debugEnabled)
                Logger.log(logTag, "ManualUploadCallBack onstart");
            // onProgress, onComplete and onCancel touch the dialog only while it is showing, so
            // they do nothing if onStart never ran.
            progressDialog.show();
        }
        @Override
        public void onError(EmailResult.ResultCode resultCode) {
            // Posting to the main looper lets onError be called from any thread while the toast
            // and dialog are still handled on the UI thread.
            new Handler(Looper.getMainLooper()).post(new ErrorToastRunnable(this, resultCode));
        }

        @Override
        public void onProgress(UploadProgress uploadProgress) {
            if (AppUtils.debugEnabled)
                Logger.log(logTag, "ManualUploadProgressUpdate finished " + uploadProgress.recording.getFile());
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setProgress(uploadProgress.progress);
                progressDialog.setMessage(uploadProgress.recording.getDisplayName());
            }
        }


        @Override
        public void onComplete() {
            if (AppUtils.debugEnabled)
                Logger.log(logTag, "ManualUploadCallBack onComplete. Dismiss progress");
            if (progressDialog != null && progressDialog.isShowing()) {
                // The dialog is one shared instance, so it is reset before dismissal, ready for
                // the next batch.
                progressDialog.setTitle(getString(R.string.cloud_uploading));
                progressDialog.setMessage("");
                progressDialog.setProgress(0);
                progressDialog.dismiss();
            }
            // The list is reloaded after a completed batch; onCancel does not reload.
            startUpload();
        }

        @Override
        public void onCancel() {
            if (AppUtils.debugEnabled)
                Logger.log(logTag, "ManualUploadCallBack cancelled");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setTitle(getString(R.string.cloud_uploading));
                progressDialog.setMessage("");
                progressDialog.setProgress(0);
                progressDialog.cancel();
            }
        }

        /**
         * Only FAIL and MISCONFIGURED show a toast, but the dialog is cancelled for every code.
         * Any exception from cancel is caught and printed.
         */
        public void showErrorToast(EmailResult.ResultCode resultCode) {
            switch (resultCode) {
                case FAIL:
                    Toast.makeText(context, R.string.cloud_connection_error, Toast.LENGTH_SHORT).show();
                    break;
                case MISCONFIGURED:
                    Toast.makeText(context, R.string.cloud_credential_error, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private class PendingLoadCallback implements LoadCallback<List<RecordingFile>> {
        @Override
        public void onLoadUpdate(List<RecordingFile> data) {

        }

        @Override
        public void onLoadFinished(List<RecordingFile> data) {
            // Each load replaces the adapter, so selection state and hasSelectAllUsed start fresh.
            adapter = new RecordingsAdapter(context, data, selectionListener);
            listView.setAdapter(adapter);
            isLoaded = true;
        }

        @Override
        public void onLoadStarted(List<RecordingFile> data) {
            // Refreshes the options menu and blocks further startUpload calls until onLoadFinished
            // sets isLoaded back to true.
            supportInvalidateOptionsMenu();
            isLoaded = false;

        }
    }


}
