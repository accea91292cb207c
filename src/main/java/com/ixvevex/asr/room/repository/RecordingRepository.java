package com.ixvevex.asr.room.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.ixvevex.asr.App;
import com.ixvevex.asr.model.RecordingSortingStyle;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.dao.RecordingDao;
import com.ixvevex.asr.room.entities.RecordingFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The recordings stored in the app's database. */
public class RecordingRepository {

    private final RecordingDao dao;

    private RecordingRepository(RecordingDao dao) {
        this.dao = dao;
    }

    /** A repository over the app's database (Room keeps one DAO per database). */
    public static RecordingRepository getInstance() {
        return new RecordingRepository(AppDatabase.getInstance(App.getContext()).recordingDao());
    }

    public long insert(RecordingFile recording) {
        recording.id = dao.insert(recording);
        return recording.id;
    }

    public void update(RecordingFile recording) {
        dao.update(recording);
    }

    /** Updates the row, then runs onUpdated if one is given. */
    public void update(RecordingFile recording, Runnable onUpdated) {
        update(recording);
        if (onUpdated != null) {
            onUpdated.run();
        }
    }

    public RecordingFile getRecording(long id) {
        return dao.getById(id);
    }

    public RecordingFile findByPath(String path) {
        return dao.getByPath(path);
    }

    public RecordingFile getByPath(String path) {
        return findByPath(path);
    }

    public RecordingFile findByName(String name) {
        return dao.getByName(name);
    }

    public void delete(RecordingFile recording) {
        dao.delete(recording);
    }

    /** All recordings in the given order. */
    public LiveData<List<RecordingFile>> getRecordings(RecordingSortingStyle style) {
        return sorted(dao.getAllLive(), style);
    }

    /** The recordings that have the tag, in the given order. */
    public LiveData<List<RecordingFile>> getRecordingsForTag(long tagId, RecordingSortingStyle style) {
        return sorted(dao.getForTag(tagId), style);
    }

    private static LiveData<List<RecordingFile>> sorted(LiveData<List<RecordingFile>> source, RecordingSortingStyle style) {
        return Transformations.map(source, list -> {
            List<RecordingFile> copy = new ArrayList<>(list);
            Collections.sort(copy, style.comparator);
            return copy;
        });
    }

    public java.util.List<RecordingFile> getAll() {
        return dao.getAll();
    }
}
