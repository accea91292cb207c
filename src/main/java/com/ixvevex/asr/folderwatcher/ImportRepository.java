package com.ixvevex.asr.folderwatcher;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.ixvevex.asr.folderwatcher.entity.ImportEntity;

import java.util.List;

/** The watched import folders in folder-watcher.db. */
public class ImportRepository {
    private static ImportRepository instance;
    private final ImportDao dao;

    private ImportRepository(ImportDao dao) {
        this.dao = dao;
    }

    public static synchronized ImportRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ImportRepository(WatcherDatabase.getInstance(context).getImportDao());
        }
        return instance;
    }

    public List<ImportEntity> getAll() {
        return dao.getAll();
    }

    public LiveData<List<ImportEntity>> observeAll() {
        return dao.observeAll();
    }

    public void add(ImportEntity entity) {
        entity.id = dao.insert(entity);
    }

    public void update(ImportEntity entity) {
        dao.update(entity);
    }

    public void delete(ImportEntity entity) {
        dao.delete(entity);
    }
}
