package com.ixvevex.asr.room.repository;

import com.ixvevex.asr.App;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.dao.RecordingAndTagDao;
import com.ixvevex.asr.room.entities.RecordingTag;
import com.ixvevex.asr.room.entities.Tag;

import java.util.List;

/** The links between recordings and tags, stored in the app's database. */
public class RecordingTagRepository {

    private final RecordingAndTagDao dao;

    private RecordingTagRepository(RecordingAndTagDao dao) {
        this.dao = dao;
    }

    /** A repository over the app's database (Room keeps one DAO per database). */
    public static RecordingTagRepository getInstance() {
        return new RecordingTagRepository(AppDatabase.getInstance(App.getContext()).recordingAndTagDao());
    }

    public RecordingTag find(long recordingId, long tagId) {
        return dao.find(recordingId, tagId);
    }

    /** Stores the added links and deletes the removed ones. */
    public void applyChanges(List<RecordingTag> added, List<RecordingTag> removed) {
        dao.insert(added);
        dao.delete(removed);
    }

    /** The tags of a recording, by name. */
    public List<Tag> getTags(long recordingId) {
        return dao.getTags(recordingId);
    }
}
