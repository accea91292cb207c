package com.ixvevex.asr.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;

import unnamed.BaseActivity;
import unnamed.Logger;
import unnamed.Recording;
import unnamed.RecordingTag;

/**
 * Lets a caller pick one recording from the currently selected tag and returns its Uri as the
 * result.
 */
public class RecordingPickerActivity extends BaseActivity {

    private void returnPickedRecording(@NonNull Recording r) {
        // The launching intent is reused as the result, so the caller gets its own extras back.
        // setFlags replaces all flags with the read grant, so the caller can open the returned
        // Uri.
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

        getSupportActionBar().s(false);
        getSupportActionBar().w(false);

        RecordingTag tag = RecordingTag.Companion.getSelected(this);

        if (App.isDebug)
            Logger.log(RecordingPickerActivity.class.getSimpleName(), "Set Title as:" + tag.getName());
        getSupportActionBar().A(tag.getName());

        RecordingListFragment rlf = RecordingListFragment.newInstance(tag.getId());
        // Picking a recording ends this activity through returnPickedRecording.
        rlf.setRecordingPickedListener(this::returnPickedRecording);
        getSupportFragmentManager().j().q(R.id.mainFragmentContainer, rlf, "RecordingListFragment").h();
    }

    public interface RecordingPickedListener {
        void onRecordingPicked(Recording recording);
    }
}
