/*
 * Shows a bottom sheet listing recording profiles from the LiveData of RecordingProfileRepository.
 * Tapping a profile stores it in AppSettings, tells the listener and closes the sheet, a swipe
 * deletes the profile through the repository, and the add button hands control to
 * listener.onAddProfile. The constructor registers this object with the owner's lifecycle, and
 * showDialog observes the profiles with the same owner. The final dismiss listener undoes both the
 * lifecycle registration and the profiles observation. The peek height of the sheet is set from
 * the content's measured height, once after the first layout and again after each list update.
 */
package com.ixvevex.asr.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.commons.ItemTouchCallback;
import com.ixvevex.asr.debug.DebugLog;
import com.ixvevex.audio.recorderprofile.RecordingProfileAdapter;
import com.ixvevex.audio.recorderprofile.RecordingProfileRepository;
import com.ixvevex.audio.recorderprofile.entity.RecordingProfile;

import java.util.List;


public class RecordingProfilesDialog extends DialogOwner implements DefaultLifecycleObserver {
    public final ProfileListener listener;
    /**
     * Reassigned from the inflated layout on each showDialog call; onProfilesReceived shows either
     * it or the recycler.
     */
    public TextView emptyView;
    public LifecycleOwner lifecycleOwner;
    public final Context context;

    /**
     * The lifecycle registration starts here and is removed only in onDialogDismissed.
     */
    public RecordingProfilesDialog(Context context, LifecycleOwner lifecycleOwner, ProfileListener listener) {
        this.lifecycleOwner = lifecycleOwner;
        this.lifecycleOwner.getLifecycle().addObserver(this);
        this.context = context;
        this.listener = listener;
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        lifecycleOwner.getLifecycle().removeObserver(this);
    }

    /**
     * The profile is stored in AppSettings before the listener is notified; the dismiss then runs
     * the dismiss listener, which removes the observers.
     */
    private void onProfileChosen(BottomSheetDialog bottomSheetDialog, RecordingProfile profile) {
        AppSettings.getInstance().setProfile(profile);
        listener.onProfileSelected();
        bottomSheetDialog.dismiss();
    }

    /**
     * BottomSheetBehavior.from throws when the parent has no bottom sheet behavior, and the cast
     * fails when the parent is not a View; either failure is printed and the peek height stays
     * unchanged.
     */
    public static void adjustBottomSheetHeight(View view) {
        try {
            BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(view.getMeasuredHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onProfilesReceived(RecyclerView recyclerView, RecordingProfileAdapter adapter, View contentView, List<RecordingProfile> recordingProfileLables) {
        // A null or empty list shows emptyView in place of the recycler and leaves the adapter's
        // earlier items as they were.
        if (recordingProfileLables != null && recordingProfileLables.size() > 0) {
            if (App.DEBUG)
                DebugLog.log("RecordingProfilesDialog", "New Profile list received. It has " + recordingProfileLables.size() + " items");
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.setItems(recordingProfileLables);
            // AppSettings.shouldShowHint, given this setting key, decides whether the swipe hint
            // toast appears.
            if (AppSettings.getInstance().shouldShowHint(AppSettings.SettingKey.RECORDING_PROFILE_SWIPE_TO_DELETE_REMINDER, 2)) {
                Toast.makeText(context, R.string.swipe_to_delete_items, Toast.LENGTH_SHORT).show();
            }

        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // Queued on the content view rather than run inline, so in both branches the peek height
        // is recomputed after this callback returns.
        contentView.post(() -> adjustBottomSheetHeight(contentView));
    }

    private void onAddProfileClicked(BottomSheetDialog bottomSheetDialog, View view) {
        listener.onAddProfile();
        bottomSheetDialog.dismiss();
    }

    public void showDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this.context);
        attachDialog(dialog);
        final View contentView = LayoutInflater.from(this.context).inflate(R.layout.dialog_recording_profiles, null);
        emptyView = contentView.findViewById(R.id.emptyView);
        ViewTreeObserver vto = contentView.getViewTreeObserver();
        // The listener removes itself on its first call, so the peek height is set only once here;
        // unlike in adjustBottomSheetHeight, a failure closes the dialog if it is showing.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Size the bottom sheet to its content once it has been laid out
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                try {
                    BottomSheetBehavior.from((View) contentView.getParent()).setPeekHeight(contentView.getMeasuredHeight());
                } catch (Exception ignored) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

            }
        });

        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // setOnDismissListener holds only one listener, so this one is replaced further down by a
        // lambda that also removes the profiles observer.
        dialog.setOnDismissListener(this::onDialogDismissed);
        final RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recordingProfilesRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tapping a row passes its profile, together with this dialog, to onProfileChosen, so
        // choosing a profile also closes the sheet.
        final RecordingProfileAdapter adapter = new RecordingProfileAdapter(profile -> onProfileChosen(dialog, profile));
        recyclerView.setAdapter(adapter);
        // START | END allows swiping in both horizontal directions.
        ItemTouchCallback touchHelperCallback = new ItemTouchCallback.Builder(0, ItemTouchHelper.START | ItemTouchHelper.END)
                .swipeEnabled(true)
                .dragEnabled(true)
                .listener(new ItemTouchCallback.ItemTouchHelperCallbackLister() {
                    @Override
                    public void onItemSwiped(int pos) {
                        if (App.DEBUG) DebugLog.log("RecordingProfilesDialog", "onItemSwiped");
                        // Deletes the profile at the swiped position through the repository
                        // without editing the adapter; the rows shown change only when
                        // onProfilesReceived receives a new list.
                        RecordingProfileRepository.getInstance().delete(adapter.getItem(pos));
                    }

                    @Override
                    public void onItemDragged(int from, int to) {
                        // A drag is only logged; neither the adapter order nor the stored profiles
                        // change.
                        if (App.DEBUG) DebugLog.log("RecordingProfilesDialog", "onItemDragged");
                    }
                }).build();

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        final LiveData<List<RecordingProfile>> profiles = RecordingProfileRepository.getInstance().getProfiles();
        final Observer<List<RecordingProfile>> profilesObserver = recordingProfileLables -> onProfilesReceived(recyclerView, adapter, contentView, recordingProfileLables);
        // Because the observation is tied to the lifecycle owner, updates stop once the owner is
        // destroyed, even if the sheet was never dismissed.
        profiles.observe(this.lifecycleOwner, profilesObserver);
        dialog.setOnDismissListener(dialogInterface -> {
            onDialogDismissed(dialogInterface);
            profiles.removeObserver(profilesObserver);
        });

        contentView.findViewById(R.id.addProfilesButton).setOnClickListener(view -> onAddProfileClicked(dialog, view));

        // The sheet is shown only after the content, adapter, touch helper, observer and listeners
        // are all in place.
        dialog.show();
    }

    public interface ProfileListener {
        void onProfileSelected();

        void onAddProfile();
    }
}
