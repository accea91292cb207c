package com.ixvevex.asr.recorder;

import android.content.Context;

/** Another name the tree uses for {@link AutoNoteController}. */
public class AutoNoteHelper extends AutoNoteController {
    public AutoNoteHelper(Context context, AutoNoteListener listener) {
        super(context, listener);
    }
}
