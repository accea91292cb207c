/*
 * Lets the user manage the folders watched for import. setupViews wires the list, the add button
 * and a ViewModel built over ImportRepository. Every list the ViewModel emits switches between the
 * empty text and the list, and enqueues or cancels WatcherWorker, so background work is scheduled
 * only while at least one entry exists. To add a folder, the add button opens the system tree
 * picker with request code 1. onActivityResult keeps the permission and asks the ViewModel to
 * check the Uri, and handleDocumentPicked then builds and stores the entity. Row delete and update
 * clicks go straight to the ViewModel.
 */
package com.ixvevex.asr.folderwatcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.BaseActivity;
import com.ixvevex.asr.commons.ActivityLauncher;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.asr.debug.DebugLog;
import com.ixvevex.asr.folderwatcher.ImportRepository;
import com.ixvevex.asr.folderwatcher.WatcherWorker;
import com.ixvevex.asr.folderwatcher.entity.ImportEntity;

import java.util.List;


public class WatcherSettingsActivity extends BaseActivity implements ImportEntityAdapter.ClickListener {
    public WatcherSettingsViewModel viewModel;
    public View emptyView;
    public ImportEntityAdapter adapter;
    public RecyclerView itemsRecyclerView;
    /**
     * Held in a field so the same observer instance is registered in setupViews.
     */
    public final Observer<List<ImportEntity>> itemsObserver = this::updateItems;

    private void updateItems(List<ImportEntity> items) {
        if (App.isDebug) {
            DebugLog.log("WatcherSettingsActivity", "New list received. It has " + items.size() + " items");
        }

        // An empty list cancels the background work, so deleting the last entry stops watching.
        if (items.size() > 0) {
            emptyView.setVisibility(View.GONE);
            itemsRecyclerView.setVisibility(View.VISIBLE);
            WatcherWorker.enqueueWork(getApplicationContext());
        } else {
            emptyView.setVisibility(View.VISIBLE);
            itemsRecyclerView.setVisibility(View.GONE);
            WatcherWorker.cancelWork(getApplicationContext());
        }
        adapter.submitItems(items);
    }

    /**
     * isCanceled comes from the ViewModel's checkUri callback. A canceled check adds nothing, and
     * a missing Uri only shows the generic error toast.
     */
    private void handleDocumentPicked(Intent resultData, boolean isCanceled) {
        if (!isCanceled) {
            Uri treeUri;
            treeUri = resultData.getData();
            if (treeUri != null) {
                ImportEntity entity = ImportEntityFactory.fromTreeUri(treeUri, this);
                this.viewModel.addEntity(entity);
            } else {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onAddClicked(View v) {
        // A non-pro user who already has one or more entries is sent to the upgrade screen; with
        // zero entries, or before the adapter exists, the picker opens.
        if (adapter != null && adapter.getItemCount() >= 1 && !App.isPro) {
            ActivityLauncher.start(this, UpgradeActivity.class);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Request code 1 must match the check in onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onDeleteClick(ImportEntity entity) {
        if (App.isDebug) DebugLog.log("WatcherSettingsActivity", "onDeleteClick");
        this.viewModel.deleteEntity(entity);
    }

    @Override
    public void onUpdateClick(ImportEntity entity) {
        if (App.isDebug) DebugLog.log("WatcherSettingsActivity", "onUpdateClick");
        this.viewModel.updateEntity(entity);
    }

    public final void setupViews() {
        emptyView = findViewById(R.id.noItemsText);
        itemsRecyclerView = findViewById(R.id.itemsRecyclerView);
        findViewById(R.id.addImportEntity).setOnClickListener((this::onAddClicked));
        RecyclerView.ItemAnimator itemAnimator = itemsRecyclerView.getItemAnimator();
        adapter = new ImportEntityAdapter(this);
        // Stable ids let RecyclerView keep row identity when submitItems replaces the list.
        adapter.setHasStableIds(true);
        itemsRecyclerView.addItemDecoration(
                new DividerItemDecorator(
                        this,
                        LinearLayout.VERTICAL,
                        ContextCompat.getDrawable(this, R.drawable.app_theme_row_divider)
                )
        );
        itemsRecyclerView.setAdapter(adapter);
        itemsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        WatcherSettingsViewModel.WatcherSettingsViewModelFactory factory = new WatcherSettingsViewModel.WatcherSettingsViewModelFactory(ImportRepository.getInstance(this));
        // The factory is needed because the ViewModel is built with the repository;
        // ViewModelProvider keeps the instance for this activity across configuration changes.
        viewModel = new ViewModelProvider(this, factory).get(WatcherSettingsViewModel.class);
        // Observing with the activity as lifecycle owner delivers lists only while it is started.
        viewModel.getEntities().observe(this, itemsObserver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 1
                && resultCode == Activity.RESULT_OK) {

            Uri treeUri;
            int takeFlags = resultData.getFlags();
            // takePersistableUriPermission accepts only the read and write grant bits, so the
            // other intent flags are masked off.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            treeUri = resultData.getData();
            if (treeUri != null) {
                // Persist access permissions.
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                // The entity is created only after checkUri reports back, through
                // handleDocumentPicked.
                viewModel.checkUri(resultData.getData(), isCanceled -> handleDocumentPicked(resultData, isCanceled));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_watcher_settings);
        setupToolbar();
        setupViews();
        if (AppSettings.getInstance().shouldShow(AppSettings.SettingKey.SHOWCASE_FILE_IMPORT_SHOW_COUNT, 1)) {
            new FileImportShowcase(this, FileImportShowcase.createTarget(this)).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {// Respond to a click on the "Up" arrow button in the app bar
            // The toolbar Up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
