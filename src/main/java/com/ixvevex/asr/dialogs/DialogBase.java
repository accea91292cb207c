package com.ixvevex.asr.dialogs;

/**
 * Base of the app's own dialogs.
 */
public abstract class DialogBase {
}
