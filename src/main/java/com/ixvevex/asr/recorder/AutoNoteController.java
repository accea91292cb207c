package com.ixvevex.asr.recorder;

import android.content.Context;

/**
 * Would call onAutoNote when a note is to be added by itself. Nothing in the tree names what
 * triggers one (no setting, action or sensor), so it adds none.
 */
public class AutoNoteController {

    public AutoNoteController(Context context, AutoNoteListener listener) {
    }

    public void start() {
    }

    public void stop() {
    }
}
