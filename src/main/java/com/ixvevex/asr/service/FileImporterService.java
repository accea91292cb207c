/*
 * Copies audio files into the recordings directory and registers each copy in the database,
 * running as a foreground service with a progress notification. startMediaFilesImport and
 * startUrisImport put a list into the intent extras and start the service; onStart counts each
 * start and puts the service in the foreground, and onHandleIntent then processes the queued
 * intents one after another on the IntentService worker thread. processIntent uses the URIs first,
 * turning them into MediaFiles, and the MediaFile list only when there are no URIs.
 * importMediaFiles copies files one by one while free space allows, and finishImport posts a
 * ToastRunnable to the main thread and leaves the foreground once every counted start has
 * finished.
 */
package com.ixvevex.asr.service;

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

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.NewRecordingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixvevex.asr.storage.MediaFile;
import com.ixvevex.asr.storage.MediaFileFactory;
import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.notification.NotificationHelper;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.storage.FileCopier;
import com.ixvevex.asr.storage.FileUtils;

public class FileImporterService extends IntentService {

    public static String URIS_EXTRA = "IMPORT_URIS_KEY";
    public static String MEDIAFILES_EXTRA = "IMPORT_MEDIAFILES_KEY";
    public NotificationCompat.Builder notificationBuilder;
    public Notification notification;
    public NotificationManager notificationManager;
    /**
     * Counts starts not yet finished: raised in onStart on the main thread and lowered in
     * finishImport on the worker thread, hence atomic.
     */
    private final AtomicInteger pendingImports = new AtomicInteger();


    public FileImporterService() {
        super("FileImporterService");
    }


    /**
     * On Android 8.0 and later, startForegroundService requires the service to call
     * startForeground shortly after it starts, which onStart does for every start.
     */
    public static void startMediaFilesImport(Context context, ArrayList<MediaFile> mediaFiles) {
        Intent intent = new Intent(context.getApplicationContext(), FileImporterService.class);
        intent.putParcelableArrayListExtra(MEDIAFILES_EXTRA, mediaFiles);
        ContextCompat.startForegroundService(context.getApplicationContext(), intent);
    }

    public static void startUrisImport(Context context, ArrayList<Uri> uris) {
        Intent intent = new Intent(context.getApplicationContext(), FileImporterService.class);
        intent.putParcelableArrayListExtra(URIS_EXTRA, uris);
        ContextCompat.startForegroundService(context.getApplicationContext(), intent);
    }

    /**
     * Copies one file unless its extension is unsupported or a recording with the same name and
     * size already exists. The duplicate lookup uses getName, while the destination path uses
     * getFileName.
     */
    public void importFile(MediaFile source) {

        if (!FileUtils.isSupported(source.getExtension())) {
            if (App.DEBUG) {
                Logger.log("FileImporterService", "source.getExtension() is not supported: " + source.getExtension());
            }
            return;
        }
        File destinationFile = new File(FileUtils.getRecordingsDirectory().getAbsolutePath(), source.getFileName());
        if (App.DEBUG) {
            Logger.log("FileImporterService", "destinationFile: " + destinationFile);
        }
        boolean isExists = false;
        // Matching is by name only; the size comparison below decides whether it is the same file.
        RecordingFile recordingFile = RecordingRepository.getInstance().findByName(source.getName());
        if (recordingFile != null) {
            if (App.DEBUG) {
                Logger.log("FileImporterService", "A RecordingFile found with name " + source.getName());
            }

            boolean isMediaFileSameSize = source.getSize() == recordingFile.getSize();
            if (isMediaFileSameSize) {
                if (App.DEBUG) {
                    Logger.log("FileImporterService", "Both files are same size! Set isExists = true;");
                }
                isExists = true;
            } else { // rename filename and use that
                if (App.DEBUG) {
                    Logger.log("FileImporterService", "We have a " + "file with same name but different size. Use different name for new file");
                }
                // A name clash with a different size gets a millisecond prefix: with
                // currentTimeMillis 123 and name a.m4a the copy is saved as 123_a.m4a, so the
                // existing recording is not overwritten.
                source.setFileName(String.format("%s_%s", System.currentTimeMillis(), source.getName()));
                destinationFile = new File(FileUtils.getRecordingsDirectory().getAbsolutePath(), source.getFileName());
                isExists = false;
            }
        }
        if (isExists) {
            return;
        }
        // When the copy fails, nothing is added to the database and the caller is not told; only a
        // successful copy is inserted and passed to the media scanner.
        final boolean isCopyDone = FileCopier.copy(this, source, destinationFile);
        if (isCopyDone) {
            RecordingFile recordingFileNew = new RecordingFile.Builder(this, destinationFile).build();
            long id = RecordingRepository.getInstance().insert(recordingFileNew);
            if (App.DEBUG) {
                Logger.log("FileImporterService", "Added to database with id " + id);
            }
            FileUtils.scanFile(this, destinationFile);
        } else {
            if (App.DEBUG) {
                Logger.log("FileImporterService", "Import failed. Cannot read from Uri");
            }
        }
    }

    public final void processIntent(Intent mIntent) {
        // URIs win when both extras are present; with neither, or with no extras at all,
        // finishImport(true) still runs so the counted start is released.
        if (mIntent.getExtras() != null) {
            ArrayList<Parcelable> uris = mIntent.getExtras().getParcelableArrayList(URIS_EXTRA);
            if (uris != null) {
                convertUrisAndImport(uris);
            } else {
                if (App.DEBUG) {
                    Logger.log("FileImporterService", "There were no Uris. Checking MediaFiles");
                }

                ArrayList<Parcelable> mediaFilesFromIntent = mIntent.getExtras().getParcelableArrayList(MEDIAFILES_EXTRA);
                if (mediaFilesFromIntent != null) {
                    convertParcelablesToMediaFiles(mediaFilesFromIntent);
                } else {
                    if (App.DEBUG) {
                        Logger.log("FileImporterService", "There were no MediaFiles either. Stop");
                    }
                    finishImport(true);
                }

            }
        } else {
            if (App.DEBUG) {
                Logger.log("FileImporterService", "Intent Extras were null. Stop");
            }
            finishImport(true);
        }
    }

    public final void importMediaFiles(ArrayList<MediaFile> mediaFiles) {
        if (App.DEBUG) {
            Logger.log("FileImporterService", "Importing from  mediaFiles");
        }
        // Set only when space runs out; a file that importFile skips, or fails to copy, leaves it
        // false.
        boolean isLowOnSpace = false;
        for (MediaFile mediaFile : mediaFiles) {

            // Free space is read again before each file because earlier copies used some of it.
            // The check is strict: with 10 MB free, a 10 MB file is not imported.
            long freeSpace = FileUtils.getFreeSpace(FileUtils.getRecordingsDirectory().getAbsolutePath());
            if (freeSpace > mediaFile.getSize()) {
                importFile(mediaFile);
            } else {
                if (App.DEBUG) {
                    Logger.log("FileImporterService", "Importing failed. No space left");
                }
                isLowOnSpace = true;
                //Open recordings activity
                NotificationHelper.openActivity(getApplicationContext(), NewRecordingsActivity.class, false);

                // The first file that does not fit stops the whole loop, so later, smaller files
                // are not tried either.
                break;
            }
        }

        finishImport(isLowOnSpace);
    }

    public void showImportResultToast(boolean isFailed) {
        // Maps the flag to import_failed or import_completed; a Toast must be shown from a thread
        // with a Looper, such as the main thread.
        int message = isFailed ? R.string.import_failed : R.string.import_completed;
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public final void convertParcelablesToMediaFiles(ArrayList<Parcelable> mediaFilesFromIntent) {
        if (App.DEBUG) {
            Logger.log("FileImporterService", "Convert Parcelable MediaFiles to to MediaFile list");
        }
        ArrayList<MediaFile> mediaFiles = new ArrayList<>();
        // The list from the extras is cast without a check; each element is cast to MediaFile as
        // the loop reads it.
        for (MediaFile mediaFile : (ArrayList<MediaFile>) (Object) mediaFilesFromIntent) {
            mediaFiles.add(mediaFile);
        }
        importMediaFiles(mediaFiles);
    }

    public final void finishImport(boolean isLowOnSpace) {
        try {
            // The Handler on the main looper moves the work off the worker thread that calls this
            // method; the flag is passed unchanged to ToastRunnable.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ToastRunnable(this, isLowOnSpace));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passing true also removes the progress notification. The IntentService stops itself once
        // it has handled its last start.
        if (pendingImports.decrementAndGet() <= 0) {
            stopForeground(true);
        }
    }

    public final void convertUrisAndImport(ArrayList<Parcelable> uris) {
        if (App.DEBUG) {
            Logger.log("FileImporterService", "Convert Parcelable uris to MediaFile list");
        }
        ArrayList<MediaFile> mediaFiles = new ArrayList<>();
        for (Uri uri : (ArrayList<Uri>) (Object) uris) {
            mediaFiles.add(MediaFileFactory.fromUri(App.getAppContext(), uri, false));
        }
        importMediaFiles(mediaFiles);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder is created once, on channel asr_no_lock_screen, and reused by onStart for
        // the foreground notification.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "asr_no_lock_screen");
        notification = NotificationHelper.buildNotification(this, notificationBuilder);
        if (App.DEBUG) {
            Log.d("FileImporterService", "onCreate");
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (App.DEBUG) {
            Logger.log("FileImporterService", "onHandleIntent");
        }
        if (intent != null) {
            processIntent(intent);
        } else {
            if (App.DEBUG) {
                Logger.log("FileImporterService", "Intent or Action was null. Stop");
            }
            finishImport(true);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        pendingImports.incrementAndGet();
        super.onStart(intent, startId);
        if (App.DEBUG) {
            Logger.log("FileImporterService", "onStartCommand");
        }
        // progress: max 100, current 0, determinate
        notificationBuilder.setProgress(100, 0, false);
        notification = notificationBuilder.build();
        // Every start rebuilds the notification at progress 0 and calls startForeground with the
        // same ID 7, which updates the one notification.
        startForeground(7, notification);
    }
}
