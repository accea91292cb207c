package com.ixvevex.audioconverter;

/** Whether the recordings folder can take a new file. */
public enum StorageCheckResult {
    FAILURE, LOW_STORAGE, SUCCESS
}
