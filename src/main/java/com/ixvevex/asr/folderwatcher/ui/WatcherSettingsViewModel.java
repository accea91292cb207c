package com.ixvevex.asr.folderwatcher.ui;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ixvevex.asr.folderwatcher.ImportRepository;
import com.ixvevex.asr.folderwatcher.entity.ImportEntity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The watched folders for the settings screen; changes are written off the main thread. */
public class WatcherSettingsViewModel extends ViewModel {
    private final ImportRepository repository;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface CheckCallback {
        void onChecked(boolean isCanceled);
    }

    public WatcherSettingsViewModel(ImportRepository repository) {
        this.repository = repository;
    }

    public LiveData<List<ImportEntity>> getEntities() {
        return repository.observeAll();
    }

    public void addEntity(ImportEntity entity) {
        executor.execute(() -> repository.add(entity));
    }

    public void updateEntity(ImportEntity entity) {
        executor.execute(() -> repository.update(entity));
    }

    public void deleteEntity(ImportEntity entity) {
        executor.execute(() -> repository.delete(entity));
    }

    /** A folder that is watched already is not added twice: the callback then gets isCanceled. */
    public void checkUri(Uri treeUri, CheckCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            boolean watched = false;
            for (ImportEntity entity : repository.getAll()) {
                watched |= entity.getLocationUri().equals(treeUri);
            }
            boolean isCanceled = watched;
            main.post(() -> callback.onChecked(isCanceled));
        });
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }

    public static class WatcherSettingsViewModelFactory implements ViewModelProvider.Factory {
        private final ImportRepository repository;

        public WatcherSettingsViewModelFactory(ImportRepository repository) {
            this.repository = repository;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new WatcherSettingsViewModel(repository);
        }
    }
}
