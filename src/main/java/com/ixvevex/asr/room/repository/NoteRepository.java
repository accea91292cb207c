package com.ixvevex.asr.room.repository;

import androidx.lifecycle.LiveData;

import com.ixvevex.asr.App;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.dao.NoteDao;
import com.ixvevex.asr.room.entities.Note;

import java.util.List;

/** The notes of recordings, stored in the app's database. */
public class NoteRepository {

    private final NoteDao dao;

    private NoteRepository(NoteDao dao) {
        this.dao = dao;
    }

    /** A repository over the app's database (Room keeps one DAO per database). */
    public static NoteRepository getInstance() {
        return new NoteRepository(AppDatabase.getInstance(App.getContext()).noteDao());
    }

    public long save(Note note) {
        note.id = dao.insert(note);
        return note.id;
    }

    public void update(Note note) {
        dao.update(note);
    }

    public void delete(Note note) {
        dao.delete(note);
    }

    public List<Note> getNotes(long recordingId) {
        return dao.getForRecording(recordingId);
    }

    /** The recording's notes in time order, given again on each change. */
    public LiveData<List<Note>> observeNotes(long recordingId) {
        return dao.getForRecordingLive(recordingId);
    }
}
