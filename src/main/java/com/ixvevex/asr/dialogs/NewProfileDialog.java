package com.ixvevex.asr.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixvevex.asr.R;
import com.ixvevex.audio.recorderprofile.RecordingProfileRepository;
import com.ixvevex.audio.recorderprofile.entity.RecordingProfile;

/**
 * Saves the current recording settings as a new named profile, then runs the given callback.
 */
public class NewProfileDialog {

    private final Activity activity;
    private final Runnable onProfileAdded;

    public NewProfileDialog(Activity activity, Runnable onProfileAdded) {
        this.activity = activity;
        this.onProfileAdded = onProfileAdded;
    }

    public void show() {
        View view = activity.getLayoutInflater().inflate(R.layout.diloag_common_edit_text, null);
        final EditText nameText = view.findViewById(R.id.editTextCommon);
        nameText.setHint(R.string.profile_name);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.new_profile)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String name = nameText.getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        RecordingProfile profile = new RecordingProfile();
                        profile.profileName = name;
                        RecordingProfileRepository.getInstance().insert(profile);
                    }
                    onProfileAdded.run();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
