/*
 * Lets the user rename a recording and change which tags are linked to it, both in one dialog. Tag
 * chips come from observing TagStore's tag list with the lifecycle owner. Each chip goes into the
 * selected list or the available list, depending on whether TagRepository already holds a link for
 * this recording. Tapping a chip moves it to the other list and queues a link add or removal in
 * memory. On OK the queued links are written first, and then the cleaned-up name is applied to the
 * file. A successful rename updates RecordingStore and uploads a rename request on a background
 * executor; when cloud upload is enabled, an email request follows on the main thread.
 */
package com.ixvevex.asr.dialogs;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.ixvevex.asr.App;
import com.ixvevex.asr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import unnamed.CloudUploader;
import unnamed.DonationHelper;
import unnamed.EmailRequest;
import unnamed.EmailSender;
import unnamed.LifecycleHost;
import unnamed.NoteStore;
import unnamed.Recording;
import unnamed.RecordingStore;
import unnamed.RecordingTag;
import unnamed.RenameRequest;
import unnamed.SaveResult;
import unnamed.SpacingItemDecoration;
import unnamed.TagChipAdapter;
import unnamed.TagChipBuilder;
import unnamed.TagInfo;
import unnamed.TagRepository;
import unnamed.TagStore;

public class EditRecordingNameTagDialogLatest implements DefaultLifecycleObserver {
    /**
     * Pending link changes, filled by chip taps and written to TagRepository only when OK is
     * pressed; a tag added and then removed before OK leaves no entry in either list.
     */
    private final List<RecordingTag> removedTags = new ArrayList<>();
    private final List<RecordingTag> addedTags = new ArrayList<>();
    private final Context context;
    private final LifecycleHost owner;
    private final Recording recording;
    /**
     * When true, an email request for the recording's file is sent after a cancel, after an upload
     * that follows a successful rename, and after a failed rename.
     */
    private final boolean cloudUploadEnabled;
    private InputMethodManager inputManager;
    private AlertDialog dialog;
    private EditText nameField;
    private View tagsContainer;
    private TagChipAdapter availableAdapter;
    private TagChipAdapter selectedAdapter;
    private RecyclerView availableTagsView;
    private RecyclerView selectedTagsView;
    /**
     * The spacing decoration attached by the last populateTags call, kept so it can be detached
     * before a new one is added.
     */
    private SpacingItemDecoration itemSpacing;
    /**
     * tagsObserved ensures the TagStore observer is attached only once per instance; tagsReceived
     * and lastTags let a re-shown dialog be filled at once from the last delivery.
     */
    private boolean tagsObserved;
    private boolean tagsReceived;
    private List<TagInfo> lastTags;

    public EditRecordingNameTagDialogLatest(Context c, LifecycleHost owner, Recording r, boolean enableCloudUpload) {
        context = c;
        this.owner = owner;
        this.owner.getLifecycle().a(this);
        recording = r;
        cloudUploadEnabled = enableCloudUpload;
        // Cached here because the confirm and cancel callbacks both hide the keyboard through it.
        inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    /**
     * Picks black or white text for a chip from the weighted brightness of its background. For
     * pure yellow (255,255,0), 0.299*255 + 0.587*255 = 225.9, which is above 186, so the text is
     * black. For pure red (255,0,0), the result is 76.2, so the text is white.
     */
    private static int contrastColor(int color) {
        int textColor;

        // Counting the perceptive luminance - human eye favors green color...
        double luminance = 0.299 * Color.red(color) + (0.587 * Color.green(color) + 0.114 * Color.blue(color));

        if (luminance > 186) {
            textColor = Color.BLACK; // bright colors - black font
        } else {
            textColor = Color.WHITE; // dark colors - white font
        }

        return textColor;
    }

    public void showDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.tag_name_edt_dialog, null);
        // The tag views are set up before nameField is assigned; when earlier tag data is replayed
        // with an empty list, onTagsReceived reaches nameField during this call.
        setupTagViews(rootView);

        nameField = rootView.findViewById(R.id.edt_recording_name);
        String file_extension = DonationHelper.getExtension(recording.getName());
        // The field shows the name without its extension; for "take.wav" with extension "wav", the
        // field shows "take". The extension is kept aside and re-attached in applyRename.
        final String basename = recording.getName().replace("." + file_extension, "");
        nameField.setText(basename);

        alertDialog.setTitle(R.string.edt_name_dialog_title);
        alertDialog.setView(rootView);
        alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> onNameConfirmed(basename, file_extension, dialog, which));

        dialog = alertDialog.create();
        // Cancel (back or a tap outside) skips the rename and tag writes entirely; only the
        // optional email and hiding the keyboard happen.
        dialog.setOnCancelListener(this::onCancelled);
        dialog.show();


    }

    private void onNameConfirmed(String basename, String file_extension, DialogInterface dialog, int which) {
        // Tags are written before the rename so the rename request, which reads the recording's
        // tags from TagRepository, can include them; they are written even when the rename changes
        // nothing or fails. The queues are emptied once written, so a dialog shown again after a
        // name clash does not write them a second time.
        TagRepository.getInstance().updateTags(new ArrayList<>(addedTags), new ArrayList<>(removedTags));
        addedTags.clear();
        removedTags.clear();
        // The typed name is trimmed before it is cleaned up, so a field holding only spaces falls
        // back to the old basename.
        applyRename(nameField.getText().toString().trim(), basename, file_extension);
        inputManager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
    }

    private void onCancelled(DialogInterface dialog) {
        if (cloudUploadEnabled) {
            if (App.DEBUG) {
                DonationHelper.log("EditRecordingNameTagDialogLatest", "cloudUploadAndEmail with  record.name " + recording.getName());
            }
            EmailSender.send(context, new EmailRequest(recording.getFile()));
        }
        inputManager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
    }

    private void setupTagViews(View rootView) {
        tagsContainer = rootView.findViewById(R.id.tag_container);
        availableTagsView = rootView.findViewById(R.id.available_tags);
        selectedTagsView = rootView.findViewById(R.id.selected_tags);

        // both tag lists lay out their chips centered
        ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.a(context)
                .a(48)
                .a(EditRecordingNameTagDialogLatest::tagGravity)
                .c(1)
                .b(1)
                .a(true)
                .a();


        availableTagsView.setLayoutManager(chipsLayoutManager);

        ChipsLayoutManager selectedChipsLayoutManager = ChipsLayoutManager.a(context)
                .a(48)
                .a(EditRecordingNameTagDialogLatest::chipGravity)
                .c(1)
                .b(1)
                .a(true)
                .a();
        selectedTagsView.setLayoutManager(selectedChipsLayoutManager);

        // Observed once with the owner, so both tag lists are rebuilt each time new tag data arrives;
        // a dialog shown again is filled from the last data received.
        if (!tagsObserved) {
            tagsObserved = true;
            TagStore.getInstance().getAllTags().observe(owner, this::onTagsReceived);
        } else if (tagsReceived) {
            onTagsReceived(lastTags);
        }
    }

    /**
     * Runs on every TagStore delivery and on a re-show. With no tags, the tag area is hidden and
     * focus and the keyboard go straight to the name field.
     */
    private void onTagsReceived(List<TagInfo> tags) {
        tagsReceived = true;
        lastTags = tags;
        if (tags != null && tags.size() > 0) {
            tagsContainer.setVisibility(View.VISIBLE);
            populateTags(tags);
        } else {
            tagsContainer.setVisibility(View.GONE);
            nameField.setSelectAllOnFocus(true);
            nameField.requestFocus();

            // SHOW_FORCED is used so the keyboard opens without the user tapping the field.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    private void populateTags(List<TagInfo> tags) {
        if (App.DEBUG) {
            DonationHelper.log("EditRecordingNameTagDialogLatest", "Received total of " + tags.size() + " tags");
        }

        List<TagChipBuilder> selectedTags = new ArrayList<>();
        List<TagChipBuilder> availableValues = new ArrayList<>();

        for (TagInfo info : tags) {
            // A chip's side is decided only by whether TagRepository already stores a link for
            // this recording and tag.
            RecordingTag rt = TagRepository.getInstance().getRecordingTag(recording.getId(), info.getId());

            int backgroundColor = info.getColor(context);
            int textColor = contrastColor(backgroundColor);

            if (rt == null) {
                // null represents that the relationship doesn't exist. We need to add the tag to the existing recording
                availableValues.add(TagChipBuilder.builder()
                        .id(info.getId())
                        .name(info.getName())
                        .backgroundColor(backgroundColor)
                        .textColor(textColor)
                        .build());
            } else {
                selectedTags.add(TagChipBuilder.builder()
                        .id(info.getId())
                        .name(info.getName())
                        .backgroundColor(backgroundColor)
                        .textColor(textColor)
                        .build());
            }
        }

        // Fresh adapters are built on each delivery; a click on an available chip runs
        // addTagToRecording, and a click on a selected chip runs removeTagFromRecording, each with
        // the clicked position.
        availableAdapter = new TagChipAdapter(availableValues, this::addTagToRecording);
        selectedAdapter = new TagChipAdapter(selectedTags, this::removeTagFromRecording);

        availableTagsView.setAdapter(availableAdapter);
        selectedTagsView.setAdapter(selectedAdapter);

        SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(
                context.getResources().getDimensionPixelOffset(R.dimen.tag_spacing),
                context.getResources().getDimensionPixelOffset(R.dimen.tag_spacing)
        );

        // A new decoration is built each time, so the previous one is detached first; otherwise
        // the spacing would stack with every delivery.
        if (itemSpacing != null) {
            availableTagsView.removeItemDecoration(itemSpacing);
            selectedTagsView.removeItemDecoration(itemSpacing);
        }
        availableTagsView.addItemDecoration(spacingItemDecoration);
        selectedTagsView.addItemDecoration(spacingItemDecoration);
        itemSpacing = spacingItemDecoration;
    }

    private static int tagGravity(int position) {
        return Gravity.CENTER;
    }

    private static int chipGravity(int position) {
        return Gravity.CENTER;
    }

    private void addTagToRecording(int position) {
        // The chip is read before remove(position) runs at the end, so the chip moved is the one
        // tapped.
        TagChipBuilder b = availableAdapter.getItem(position);
        TagInfo selected = TagStore.getInstance().getTag(b.getTagId());

        RecordingTag new_rt = new RecordingTag();
        new_rt.setRecordingId(recording.getId());
        new_rt.setTagId(selected.getId());

        // Only a link object is queued; nothing is stored until OK is pressed.
        addedTags.add(new_rt);

        selectedAdapter.add(b);
        availableAdapter.remove(position);
    }

    private void removeTagFromRecording(int position) {
        TagChipBuilder b = selectedAdapter.getItem(position);
        TagInfo selected = TagStore.getInstance().getTag(b.getTagId());
        RecordingTag existingRT = TagRepository.getInstance().getRecordingTag(recording.getId(), selected.getId());
        // Only a link that already exists in storage needs a queued removal. A tag added in this
        // session has no stored link, so undoing it just drops its pending add below. For example,
        // add tag 7 and then remove it: addedTags ends up empty and removedTags gains nothing.
        if (existingRT != null) {
            removedTags.add(existingRT);
        }
        for (Iterator<RecordingTag> it = addedTags.iterator(); it.hasNext(); ) {
            if (Objects.equals(it.next().getTagId(), selected.getId())) {
                it.remove();
            }
        }

        availableAdapter.add(b);
        selectedAdapter.remove(position);
    }

    private void renameRecording(String newName) {
        RenameRequest request = RenameRequest.RenameRequestBuilder.create();
        request.setName(newName);
        // Tags are read from TagRepository here, after onNameConfirmed has written the queued
        // changes, so the request carries the updated set.
        request.setTags(TagRepository.getInstance().getTagsOfRecording(recording.getId()));
        request.setNotes(NoteStore.getInstance().getNotes(recording.getId()));

        App app = (App) App.getAppContext();
        // The upload runs on the background executor; uploadRename posts the email step back to
        // the main thread once the upload call returns.
        app.getAppExecutors().background().execute(() -> uploadRename(request));
    }

    private void uploadRename(RenameRequest r) {
        CloudUploader.upload(recording.getFile(), r);

        App app = (App) App.getAppContext();
        app.getAppExecutors().mainThread().execute(this::uploadAfterRename);
    }

    private void uploadAfterRename() {
        if (cloudUploadEnabled) {
            EmailSender.send(context, new EmailRequest(recording.getFile()));
        }
    }

    private void applyRename(String newName, String basename, String file_extension) {
        // Every character that is not a word character, whitespace, '-', '_', '#' or '+' becomes
        // '-'. For example, "Talk: part 1/2" becomes "Talk- part 1-2". An empty result falls back
        // to the old basename.
        String new_name = newName.replaceAll("[^\\w\\s\\-\\_\\#\\+]", "-");
        if (new_name == null || new_name.equals("")) {
            new_name = basename;
        }

        // The original extension is always re-attached, so the user cannot change it through the
        // name field.
        String new_file_name = new_name + "." + file_extension;

        if (App.DEBUG) {
            DonationHelper.log("EditRecordingNameTagDialogLatest", "new_name: " + new_file_name);
        }

        File f = new File(DonationHelper.getRecordingFolder(), new_file_name);
        SaveResult result = recording.rename(f);
        switch (result) {
            case SUCCESS:
                RecordingStore.getInstance().update(recording);
                renameRecording(new_name);
                break;
            case NO_CHANGE:
                dialog.dismiss();
                break;
            // The dialog is rebuilt with the original name. The tag queues were already written
            // and cleared, so the new dialog starts with no pending changes.
            case FILE_EXISTS:
                Toast.makeText(context, R.string.msg_file_exist, Toast.LENGTH_SHORT).show();
                showDialog();
                break;
            // A failed rename still sends the email request when cloud upload is enabled, as a
            // cancel does.
            case ERROR:
                Toast.makeText(context, R.string.msg_rename_unnkown_error, Toast.LENGTH_SHORT).show();
                if (cloudUploadEnabled) {
                    EmailSender.send(context, new EmailRequest(recording.getFile()));
                }
                break;
        }
    }

    /**
     * Runs on the owner's lifecycle event. If the dialog is still showing, it hides the keyboard
     * using the focused view's window token, then dismisses the dialog. A fresh InputMethodManager
     * is fetched here rather than reusing the field.
     */
    @Override
    public void d(LifecycleHost owner) {
        if (dialog != null && dialog.isShowing()) {
            if (App.DEBUG) {
                DonationHelper.log("EditRecordingNameTagDialogLatest", "onPause() called an dialog was showing. Dismissing.");
            }

            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus().getWindowToken(), 0);
            }

            dialog.dismiss();
        }
    }
}
