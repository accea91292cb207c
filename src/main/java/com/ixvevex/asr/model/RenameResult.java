package com.ixvevex.asr.model;

/**
 * Outcome of renaming a recording's file.
 */
public enum RenameResult {
    ERROR, FILE_EXISTS, SUCCESS, NO_CHANGE
}
