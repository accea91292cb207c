/*
 * Imports media files into the recording folder as a foreground IntentService. A caller uses one
 * of the static start methods, which put either a Uri list or a MediaFile list into the intent.
 * onStart counts the start and shows a progress notification in the foreground. onHandleIntent
 * then runs on the worker thread and routes through processIntent to the matching conversion
 * method and on to importMediaFiles. Each branch ends in finishImport, which posts a result toast,
 * leaves the foreground and stops the service once the start counter reaches zero.
 */
package com.ixvevex.asr.importer;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.NewRecordingsActivity;
import com.ixvevex.asr.commons.MediaFile;
import com.ixvevex.asr.commons.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.BuildSettings;
import unnamed.ContextHelper;
import unnamed.DebugLog;
import unnamed.MediaImporter;
import unnamed.NotificationFactory;
import unnamed.NotificationHelper;
import unnamed.StorageUtils;

public class FileImporterService extends IntentService {
    /**
     * Extra key for the Uri list; processIntent checks it before mediaFilesKeyExtra.
     */
    public static String uriKeyExtra = "IMPORT_URIS_KEY";
    public static String mediaFilesKeyExtra = "IMPORT_MEDIAFILES_KEY";
    public NotificationManager notificationManager;
    public Notification notification;
    public NotificationFactory.ChannelBuilder notificationBuilder;
    /**
     * Counts starts not yet finished: onStart increments it and finishImport decrements it, so
     * stopSelf waits until the last queued intent is done.
     */
    private final AtomicInteger pendingStarts = new AtomicInteger();

    public FileImporterService() {
        super("FileImporterService");
    }

    /**
     * START FILE IMPORTER WITH mediaFiles
     */
    public static void startWithMediaFiles(@NonNull Context context, @NonNull ArrayList<MediaFile> mediaFiles) {
        Intent intent = new Intent(context.getApplicationContext(), FileImporterService.class);
        intent.putParcelableArrayListExtra(mediaFilesKeyExtra, mediaFiles);
        // onStart calls startForeground for every start, so a foreground start made here gets its
        // notification.
        ContextHelper.startForegroundService(context.getApplicationContext(), intent);

    }

    /**
     * start FILE IMPORTER WITH URIs
     */
    public static void startWithUris(@NonNull Context context, @NonNull ArrayList<Uri> uris) {
        Intent intent = new Intent(context.getApplicationContext(), FileImporterService.class);
        intent.putParcelableArrayListExtra(uriKeyExtra, uris);
        ContextHelper.startForegroundService(context.getApplicationContext(), intent);
    }

    private void showResultToast(boolean isError) {
        Toast.makeText(getApplicationContext(), isError ? R.string.import_failed : R.string.import_completed, Toast.LENGTH_SHORT).show();
    }

    public final void processIntent(@NonNull Intent intent) {
        if (intent.getExtras() != null) {
            // The Uri list wins: an intent carrying both lists imports only the Uris.
            final ArrayList<Parcelable> uris = intent.getExtras().getParcelableArrayList(uriKeyExtra);
            if (uris != null) {
                importFromUriParcels(uris);
            } else {
                if (App.isDebug)
                    DebugLog.log("FileImporterService", "There were no Uris. Checking MediaFiles");
                final ArrayList<Parcelable> mediaFiles = intent.getExtras().getParcelableArrayList(mediaFilesKeyExtra);
                if (mediaFiles != null) {
                    importFromMediaFileParcels(mediaFiles);
                } else {
                    if (App.isDebug)
                        DebugLog.log("FileImporterService", "There were no MediaFiles either. Stop");
                    // An intent with neither list still goes through finishImport, so the failure
                    // toast shows and the start counter is decremented.
                    finishImport(true);
                }
            }
        } else {
            if (App.isDebug)
                DebugLog.log("FileImporterService", "Intent Extras were null. Stop");
            finishImport(true);
        }
    }

    /**
     * Files are imported in order, and free space is checked before each one. With 100 MB free and
     * files of 40 MB and 70 MB, the first is imported, leaving 60 MB, and the second is refused.
     * The loop then stops, files already imported stay, and the later ones are skipped. The check
     * is strict, so a file exactly the size of the free space is refused. An empty list ends as a
     * success.
     */
    public final void importMediaFiles(@NonNull ArrayList<MediaFile> mediaFiles) {
        if (App.isDebug) DebugLog.log("FileImporterService", "Importing from  mediaFiles");
        boolean noSpaceLeft = false;
        for (final MediaFile mediaFile : mediaFiles) {
            // The folder and its free space are queried on every pass, so each check sees the
            // space used by the files already imported.
            final File destFolder = StorageUtils.getRecordingFolder();
            if (StorageUtils.getFreeSpace(destFolder.getAbsolutePath()) > mediaFile.getSize()) {
                MediaImporter.importFile(FileImporterService.this, mediaFile);
            } else {
                if (App.isDebug) DebugLog.log("FileImporterService", "Importing failed. No space left");
                NotificationHelper.showNoSpaceNotification(getApplicationContext(), NewRecordingsActivity.class, false);
                noSpaceLeft = true;
                break;
            }
        }
        finishImport(noSpaceLeft);
    }

    public final void importFromMediaFileParcels(final @NonNull ArrayList<Parcelable> mediaFiles) {
        if (App.isDebug)
            DebugLog.log("FileImporterService", "Convert Parcelable MediaFiles to to MediaFile list");
        final ArrayList<MediaFile> _mediaFiles = new ArrayList<>();
        for (final Parcelable mediaFileParcelable : mediaFiles) {
            // Every entry must be a MediaFile; any other Parcelable throws ClassCastException
            // here.
            _mediaFiles.add((MediaFile) mediaFileParcelable);
        }
        importMediaFiles(_mediaFiles);

    }

    public final void importFromUriParcels(final @NonNull ArrayList<Parcelable> uris) {
        if (App.isDebug)
            DebugLog.log("FileImporterService", "Convert Parcelable uris to MediaFile list");
        final ArrayList<MediaFile> mediaFiles = new ArrayList<>();
        for (final Parcelable uriParcelable : uris) {
            Uri uri = (Uri) uriParcelable;
            // Each Uri becomes a MediaFile before import, so both entry points share
            // importMediaFiles and its space check.
            mediaFiles.add(MediaFileUtils.fromUri(App.getContext(), uri, false));
        }
        importMediaFiles(mediaFiles);
    }


    public final void finishImport(boolean isError) {
        try {
            // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> showResultToast(isError));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passing true also removes the progress notification.
        stopForeground(true);
        if (pendingStarts.decrementAndGet() <= 0)
            stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationFactory.ChannelBuilder(getApplicationContext(), "asr_no_lock_screen");
        // Builds the base notification once; onStart resets its progress and rebuilds it for each
        // start.
        notification = NotificationHelper.createImportNotification(this, notificationBuilder);

        if (BuildSettings.debug)
            Log.d(FileImporterService.class.getSimpleName(), "onCreate");
    }


    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        if (App.isDebug)
            DebugLog.log("FileImporterService", "onHandleIntent");

        if (intent != null) {
            processIntent(intent);
        } else {
            if (App.isDebug)
                DebugLog.log("FileImporterService", "Intent or Action was null. Stop");
            finishImport(true);
        }
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        // The counter is raised before super.onStart queues the intent, so the worker cannot run
        // finishImport against a count that is still missing this start.
        pendingStarts.incrementAndGet();
        super.onStart(intent, startId);
        if (App.isDebug)
            DebugLog.log("FileImporterService", "onStartCommand");

        notificationBuilder.setProgress(100, 0, false);
        notification = notificationBuilder.build();
        // A fixed id means every start reuses the same notification.
        startForeground(7, notification);
    }
}
