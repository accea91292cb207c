/*
 * Callback run with the recording whose play button was clicked.
 */
package com.ixvevex.asr;

import com.ixvevex.asr.model.RecordingFile;

public interface PlayButtonClickListener {
	
void onPlayButtonClick(RecordingFile rec);
}
