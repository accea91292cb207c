package com.ixvevex.asr.notes;

/**
 * Told when the user asks for a note at the current position.
 */
public interface AutoNoteListener {
    void onAutoNote();
}
