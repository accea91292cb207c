package com.ixvevex.asr.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.model.RenameResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.ixvevex.asr.commons.FileNameSanitizer;
import com.ixvevex.asr.debug.DebugLog;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.entities.RecordingTag;
import com.ixvevex.asr.room.entities.Tag;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.room.repository.RecordingTagRepository;
import com.ixvevex.asr.room.repository.TagRepository;
import com.ixvevex.asr.storage.MediaScanner;
import com.ixvevex.asr.storage.RecordingFiles;
import com.ixvevex.asr.tags.SpacingDecoration;
import com.ixvevex.asr.tags.TagChip;
import com.ixvevex.asr.tags.TagChipAdapter;
import com.ixvevex.asr.tags.TagEmojiStore;
import com.ixvevex.asr.tags.TagInfo;
import com.ixvevex.asr.tags.TagWriter;

/**
 * Edits a recording's file name and which tags link to it, in one dialog. showEditDialog inflates
 * the view and fills in the name without its extension. Through initViews it starts observing all
 * tags, and onTagsLoaded splits them into chips for tags already linked in the repository and for
 * the rest. Tapping a chip moves it to the other list and records a pending row in selectedTags or
 * availableTags. Save hands both lists to the repository. renameRecording then renames the file,
 * shows a toast on failure and, when anything changed, writes the tag info into the file on a
 * background thread. onPause dismisses the dialog, and dismissal unregisters the observers.
 */
public class EditNameAndTagDialog extends DialogBase implements DefaultLifecycleObserver {

    /**
     * Set by any chip move and by a successful rename, and cleared each time the dialog opens; it
     * decides whether tag info is written into the file.
     */
    public boolean changed;
    public final Context context;
    public final LifecycleOwner lifecycleOwner;
    public final RecordingFile recording;
    public InputMethodManager inputMethodManager;
    public AlertDialog editDialog;
    public View tagsHolder;
    public RecyclerView availableTagsRecycler, selectedTagsRecycler;
    public TagChipAdapter availableAdapter, selectedAdapter;
    public EditText nameEditText;
    /**
     * Existing link rows the user moved back to available, waiting for Save.
     */
    public final List<RecordingTag> availableTags = new ArrayList<>();
    /**
     * New link rows for tags the user selected, waiting for Save.
     */
    public final List<RecordingTag> selectedTags = new ArrayList<>();
    private final LiveData<List<Tag>> allTags = TagRepository.getInstance().getTags();
    /**
     * Kept in a field so the same observer instance can be removed and re-added.
     */
    private final Observer<List<Tag>> tagsObserver = this::onTagsLoaded;

    public EditNameAndTagDialog(Context context, LifecycleOwner lifecycleOwner, RecordingFile recording) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        // showEditDialog adds it again, which LifecycleRegistry ignores for an observer that is
        // already registered.
        this.lifecycleOwner.getLifecycle().addObserver(this);
        this.recording = recording;
        inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }


    private void onEditDismissed(@SuppressWarnings("unused") DialogInterface dialog) {
        if (App.DEBUG) {
            DebugLog.log("EditRecordingNameTagDialogLatest", "dialog on dismiss");
        }
        // nameEditText is set in showEditDialog before the dialog shows, so it exists by the time
        // this runs.
        inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
    }

    /**
     * Builds the tag info from the label, the links the repository holds for this recording at the
     * time this runs, and the stored emoji if there is one. Called only through the background
     * executor.
     */
    private void saveRecordingTags(String label) {
        TagInfo newTag = TagInfo.Companion.create();
        newTag.setLabel(label);
        newTag.setTags(RecordingTagRepository.getInstance().getTags(recording.getId()));
        String currentTagEmoji = TagEmojiStore.getInstance().getEmoji(recording.getId());
        if (currentTagEmoji != null) {
            newTag.setEmoji(currentTagEmoji);
        }
        // The size is refreshed and stored only when the write reports success.
        if (TagWriter.write(recording.getFile(), newTag, false)) {
            // The tags change the file's size, which the list shows and sorts by.
            recording.size = recording.getFile().length();
            RecordingRepository.getInstance().update(recording);
        }
    }

    /**
     * Picks black or white text, whichever reads better on the given background color.
     */
    public static int getContrastColor(int bgColor) {

        // Weighted brightness from 0 to 255. Example: red (255,0,0) gives about 76, so the text is
        // white; yellow (255,255,0) gives about 226, above 186, so the text is black.
        double y = Color.red(bgColor) * 0.299 + (Color.green(bgColor) * 0.587 + Color.blue(bgColor) * 0.114);
        return y > 186.0 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The position is ignored; every chip is centered.
     */
    public static int getAvailableChipGravity(int position) {
        return Gravity.CENTER;
    }

    public static int getSelectedChipGravity(int position) {
        return Gravity.CENTER;
    }

    private void moveToSelected(int position) {
        TagChip tag = availableAdapter.getItem(position);
        // The tag is looked up by the chip's id, so the new row uses the repository's id for it.
        Tag backedTag = TagRepository.getInstance().getTag(tag.getId());

        //create a selected tag
        final RecordingTag selectedTag = new RecordingTag();
        selectedTag.setRecordingId(recording.getId());
        selectedTag.setTagId(backedTag.getId());

        //move the tag from available tags to selected one; one moved back before Save just stays linked
        if (!removeTag(availableTags, backedTag.getId())) {
            selectedTags.add(selectedTag);
        }
        // The chip is appended to the selected list. position must be the one the available
        // adapter reported, because that adapter removes by index.
        selectedAdapter.addItem(tag);
        availableAdapter.removeItem(position);
        changed = true;


    }

    /** Takes the tag's row out of the list; true if it was there. */
    private static boolean removeTag(List<RecordingTag> tags, long tagId) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).tagId == tagId) {
                // Only the first row with this tag id is removed.
                tags.remove(i);
                return true;
            }
        }
        return false;
    }

    private void moveToAvailable(int position) {
        TagChip tag = selectedAdapter.getItem(position);
        Tag backedTag = TagRepository.getInstance().getTag(tag.getId());
        // Null when the repository has no link between this recording and the tag.
        RecordingTag selectedTag = RecordingTagRepository.getInstance().find(recording.getId(), backedTag.getId());
        // A tag selected since the dialog opened is just not added. Only a tag already linked to this
        // recording in the repository has a row to record. Otherwise only the chip moves.
        if (!removeTag(selectedTags, backedTag.getId()) && selectedTag != null) {
            availableTags.add(selectedTag);
        }


        // The chip moves even when no row is recorded, so the lists on screen always follow the
        // tap.
        availableAdapter.addItem(tag);
        selectedAdapter.removeItem(position);
        changed = true;
    }

    private void onTagsLoaded(List<Tag> tags) {
        // Runs on every emission of the tag list. An empty or null list hides the tag area and
        // puts focus and a forced keyboard on the name field instead.
        if (tags != null && tags.size() > 0) {
            tagsHolder.setVisibility(View.VISIBLE);
            populateTags(tags);
        } else {
            tagsHolder.setVisibility(View.GONE);
            nameEditText.setSelectAllOnFocus(true);
            nameEditText.requestFocus();
            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    private void onSaveClicked(String original, String ext, DialogInterface dialog, int which) {
        // Tags are applied before the rename, so they take effect even if the rename then fails.
        // The repository gets copies, so clearing the pending lists here can't touch them, and the
        // clear keeps a reopened dialog from applying them again.
        inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        RecordingTagRepository.getInstance().applyChanges(new ArrayList<>(selectedTags), new ArrayList<>(availableTags));
        selectedTags.clear();
        availableTags.clear();
        renameRecording(nameEditText.getText().toString().trim(), original, ext);
    }

    public final void populateTags(List<Tag> tags) {
        if (App.DEBUG) {
            DebugLog.log("EditRecordingNameTagDialogLatest", "Received total of " + tags.size() + " tags");
        }
        List<TagChip> selected = new ArrayList<>();
        List<TagChip> available = new ArrayList<>();
        for (Tag tag : tags) {
            // A tag counts as selected when the repository holds a row linking it to this
            // recording.
            RecordingTag selectedTag = RecordingTagRepository.getInstance().find(recording.getId(), tag.getId());

            int cacheColorInt = tag.getColor(context);
            // The chip text is black or white, depending on the brightness of the tag color.
            int cacheContrastColor = getContrastColor(cacheColorInt);
            if (selectedTag == null) {
                available.add(TagChip.builder().id(tag.getId()).name(tag.getName()).color(cacheColorInt).textColor(cacheContrastColor).build());
            } else {
                selected.add(TagChip.builder().id(tag.getId()).name(tag.getName()).color(cacheColorInt).textColor(cacheContrastColor).build());
            }
        }

        // A tap in either adapter calls the move method with that chip's position.
        availableAdapter = new TagChipAdapter(available, this::moveToSelected);
        selectedAdapter = new TagChipAdapter(selected, this::moveToAvailable);

        availableTagsRecycler.setAdapter(availableAdapter);
        selectedTagsRecycler.setAdapter(selectedAdapter);

        // ItemDecoration
        SpacingDecoration itemDecoration = new SpacingDecoration(context.getResources().getDimensionPixelOffset(R.dimen.small_padding),
                context.getResources().getDimensionPixelOffset(R.dimen.small_padding));
        availableTagsRecycler.addItemDecoration(itemDecoration);
        selectedTagsRecycler.addItemDecoration(itemDecoration);

    }

    private void onDialogDetached(DialogInterface dialog) {
        // After this, onPause no longer dismisses and new tag lists are no longer delivered.
        lifecycleOwner.getLifecycle().removeObserver(this);
        allTags.removeObserver(tagsObserver);
    }

    public final void initViews(View view) {
        tagsHolder = view.findViewById(R.id.tagsHolder);
        availableTagsRecycler = view.findViewById(R.id.availableTagsRecycler);
        selectedTagsRecycler = view.findViewById(R.id.selectedTagsRecycler);
        // LayoutManager
        ChipsLayoutManager availableChipsLayoutManager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.TOP)
                // set Gravity
                .setGravityResolver(EditNameAndTagDialog::getAvailableChipGravity)
                .setOrientation(1)
                .setRowStrategy(1)
                .withLastRow(true)
                .build();
        availableTagsRecycler.setLayoutManager(availableChipsLayoutManager);

        ChipsLayoutManager selectedChipsLayoutManager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.TOP)
                // set Gravity
                .setGravityResolver(EditNameAndTagDialog::getSelectedChipGravity)
                .setOrientation(1)
                .setRowStrategy(1)
                .withLastRow(true)
                .build();
        selectedTagsRecycler.setLayoutManager(selectedChipsLayoutManager);
        // Removing first makes the re-added observer count as new, so LiveData sends the current
        // list again and the freshly inflated views get filled; this matters when the dialog is
        // reopened.
        allTags.removeObserver(tagsObserver);
        // Bound to lifecycleOwner, so lists arrive only while the owner is at least started.
        allTags.observe(lifecycleOwner, tagsObserver);
    }

    public void showEditDialog() {
        // Reset on every open, including the reopen after a name clash.
        changed = false;
        lifecycleOwner.getLifecycle().addObserver(this);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_recording_name_tag, null);
        initViews(view);
        nameEditText = view.findViewById(R.id.recordingNameEditText);

        final String extension = RecordingFiles.getExtension(recording.getFileName());
        // Example: take.m4a with extension m4a gives take. replace removes every occurrence of the
        // dot and extension, not only the last one.
        final String originalName = recording.getFileName().replace("." + extension, "");
        nameEditText.setText(originalName);

        alertDialogBuilder.setTitle(R.string.edit);
        alertDialogBuilder.setView(view);


        // Save is the only button; back closes the dialog without saving.
        alertDialogBuilder.setPositiveButton(R.string.save, (dialog, which) -> {
            onSaveClicked(originalName, extension, dialog, which);
        });


        alertDialogBuilder.setOnDismissListener(dialog -> {
            onDialogDetached(dialog);
        });
        editDialog = alertDialogBuilder.create();
        editDialog.setCanceledOnTouchOutside(false);
        // This listener replaces the one given to the builder. The identity check matters after a
        // name clash: renameRecording reopens the dialog, which replaces editDialog before the old
        // dialog finishes dismissing. The old dialog's dismissal must therefore not unregister the
        // observers the new one uses.
        editDialog.setOnDismissListener(dialog -> {
            onEditDismissed(dialog);
            if (dialog == editDialog) {
                onDialogDetached(dialog);
            }
        });
        editDialog.show();

    }

    /**
     * Runs saveRecordingTags on the app's background executor, off the caller's thread.
     */
    public final void saveRecordingTagsAsync(final String tag) {
        ((App) App.getContext()).getExecutors().background().execute(() -> saveRecordingTags(tag));
    }

    @Override
    public void onPause(@NonNull LifecycleOwner lifecycleOwner) {
        if (editDialog != null) {
            if (App.DEBUG) {
                DebugLog.log("EditRecordingNameTagDialogLatest", "onPause() called an dialog was showing. Dismissing.");
            }
            // The keyboard is hidden through the focused view's window token, and only when a
            // window and a focused view exist.
            if (editDialog.getWindow() != null && editDialog.getWindow().getCurrentFocus() != null) {
                if (inputMethodManager != null && inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(editDialog.getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
            if (editDialog.isShowing()) {
                editDialog.dismiss();
            }
        }
    }

    public final void renameRecording(String newName, String original, String ext) {
        // If sanitizing leaves an empty string, the old base name is kept. Example: original take,
        // ext m4a and a typed Interview that the sanitizer leaves intact become Interview.m4a in
        // the recordings folder.
        String sanitized = FileNameSanitizer.sanitize(newName);
        if (!TextUtils.isEmpty(sanitized)) {
            original = sanitized;
        }
        String new_name = original + "." + ext;
        if (App.DEBUG) {
            DebugLog.log("EditRecordingNameTagDialogLatest", "new_name: " + new_name);
        }
        String old_name = recording.getFile().getAbsolutePath();

        //rename
        File file = new File(RecordingFiles.getRecordingsDir(), new_name);
        // The target always lies in the recordings folder, whatever folder the file is in now.
        final RenameResult cRes = recording.rename(file);

        // Each result gets its own handling; tag info is written at the end whenever changed is
        // set.
        switch (cRes) {
            case ERROR:
                Toast.makeText(context, R.string.cant_rename_failed, Toast.LENGTH_SHORT).show();
                break;
            case FILE_EXISTS:
                Toast.makeText(context, R.string.cant_rename_file_exists, Toast.LENGTH_SHORT).show();
                // Tag moves already applied are written under the current name before the reopen
                // resets the flag.
                if (changed) {
                    saveRecordingTagsAsync(recording.getFileName().replace("." + ext, ""));
                }
                // Reopens the dialog with the current file name and resets changed, so the write
                // at the end is skipped on this path.
                showEditDialog();
                break;
            case SUCCESS:
                //just update the list
                RecordingRepository.getInstance().update(recording);
                //Run MediaScanner
                MediaScanner.rescan(context, old_name, recording.getFile().getAbsolutePath());
                // A successful rename always leads to a tag write under the new name.
                changed = true;
                break;
            // Same name: only the dialog is dismissed, and tags are still written below if chips
            // moved.
            case NO_CHANGE:
                editDialog.dismiss();
                break;
        }
        if (changed) {
            // The label is the new base name, or the kept one when sanitizing left nothing.
            saveRecordingTagsAsync(original);
        }
    }
}
