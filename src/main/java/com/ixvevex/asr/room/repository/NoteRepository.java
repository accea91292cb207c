package com.ixvevex.asr.room.repository;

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

    public List<Note> getNotes(long recordingId) {
        return dao.getForRecording(recordingId);
    }
}
