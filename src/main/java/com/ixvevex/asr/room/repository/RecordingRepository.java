package com.ixvevex.asr.room.repository;

import com.ixvevex.asr.App;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.dao.RecordingDao;
import com.ixvevex.asr.room.entities.RecordingFile;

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

    public java.util.List<RecordingFile> getAll() {
        return dao.getAll();
    }
}
