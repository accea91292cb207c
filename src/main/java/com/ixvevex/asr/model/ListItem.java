package com.ixvevex.asr.model;

/**
 * An entry of the recordings list.
 */
public interface ListItem {
}
