package com.ixvevex.audioeditor.ui;

import unnamed.aa;

/**
 * Declares no members; the activity only obtains an instance.
 */
public class AudioEditorViewModel extends aa {
}
