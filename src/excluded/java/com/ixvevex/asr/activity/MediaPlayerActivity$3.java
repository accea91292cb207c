/*
 * Handles actions on a note row. Editing opens an edit dialog, deleting removes the note through
 * the repository's DAO, and clicking jumps the player to the note's position. Each handler reads
 * and writes the activity's session, seek bar and player service directly.
 */
package com.ixvevex.asr.activity;

import android.os.Build;

import com.ixvevex.asr.dialogs.EditNoteDialog;

import unnamed.Note;
import unnamed.NotesAdapter;
import unnamed.NotesRepository;

final class MediaPlayerActivity$3 implements NotesAdapter.Listener {
    private MediaPlayerActivity activity;

    MediaPlayerActivity$3(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onEditNote(Note note) {
        new EditNoteDialog(activity, activity, note).show();
    }

    @Override
    public final void onDeleteNote(Note note) {
        NotesRepository.getInstance().notesDao.delete(note);
    }

    @Override
    public final void onNoteClicked(Note note) {
        // The stored position, labels and bar are updated first, so the screen shows the note's
        // time even when playback is not running yet.
        activity.session.lastPosition = note.getPosition();
        activity.updateTimeLabels(note.getPosition(), activity.session.getDuration() - note.getPosition());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activity.seekBar.setProgress((int) note.getPosition(), true);
        } else {
            activity.seekBar.setProgress((int) note.getPosition());
        }
        
        if (activity.playerService.mediaPlayer.isPlaying()) {
            activity.playerService.seekTo((int) note.getPosition());
        } else {
            activity.playPauseView.callOnClick();
        }

    }
}
