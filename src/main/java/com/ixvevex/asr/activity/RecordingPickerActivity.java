/*
 * Lets a caller pick a recording: it lists recordings for the selected tag and returns the chosen
 * one's Uri as the activity result. The list fragment calls back through RecordingPickedListener,
 * which sets the result and finishes.
 */
package com.ixvevex.asr.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;

import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.model.RecordingTag;
import com.ixvevex.asr.room.entities.RecordingFile;

public class RecordingPickerActivity extends BaseActivity {

    private void returnPickedRecording(@NonNull RecordingFile r) {
        // The launching intent is reused as the result. Its flags are replaced by the read grant
        // so the caller can open the returned Uri.
        Intent toReturn = getIntent();
        toReturn.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        toReturn.setData(r.getUri(false));

        setResult(RESULT_OK, toReturn);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_picker);
        activityContext = this;
        setupToolbar();

        // Up navigation is off, so the picker is left by picking a recording or by back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        RecordingTag tag = RecordingTag.Companion.getSelected(this);

        if (App.isDebug)
            Logger.log(RecordingPickerActivity.class.getSimpleName(), "Set Title as:" + tag.getName());
        setTitle(tag.getName());

        RecordingListFragment rlf = RecordingListFragment.newInstance(tag.getId());
        rlf.setRecordingPickedListener(this::returnPickedRecording);
        getSupportFragmentManager().beginTransaction().replace(R.id.mainFragmentContainer, rlf, "RecordingListFragment").commit();
    }

    /**
     * Set on the RecordingListFragment in onCreate and called with the recording the user chose.
     */
    public interface RecordingPickedListener {
        void onRecordingPicked(RecordingFile recording);
    }
}
