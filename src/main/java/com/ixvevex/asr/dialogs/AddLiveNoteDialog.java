/*
 * Asks for a text note at a given recording time and hands it to a listener. showDialog builds an
 * alert dialog with a single text field and a title holding the formatted time. Save trims the
 * text and, if anything is left, builds a LiveNote stamped with recordTime. The object observes
 * the lifecycle owner from construction, so onPause can dismiss a showing dialog, and the dismiss
 * listener removes that observer again. Both buttons hide the keyboard.
 */
package com.ixvevex.asr.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.commons.TimeFormatter;
import com.ixvevex.asr.debug.DebugLog;
import com.ixvevex.asr.model.LiveNote;

public class AddLiveNoteDialog extends DialogBase implements DefaultLifecycleObserver {

    public final Context context;
    public final long recordTime;
    public LifecycleOwner lifecycleOwner;
    public InputMethodManager inputMethodManager;
    public OnNoteAddedListener listener;
    /**
     * Null until showDialog runs; onPause checks for that.
     */
    public AlertDialog noteDialog;

    public AddLiveNoteDialog(Context context, LifecycleOwner lifecycleOwner, long recordTime, OnNoteAddedListener listener) {
        this.context = context;
        this.recordTime = recordTime;
        this.listener = listener;
        inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        this.lifecycleOwner = lifecycleOwner;

        // Registered at once, so onPause can fire before showDialog and must cope with no dialog.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    private void onSaveClicked(EditText noteEditText, DialogInterface dialog, int which) {
        String noteText = noteEditText.getText().toString().trim();
        // Whitespace-only input trims to empty, so no note is made, but the keyboard is still
        // hidden.
        if (!TextUtils.isEmpty(noteText)) {
            LiveNote note = new LiveNote();
            note.setText(noteText);
            note.setRecordTime(recordTime);
            listener.onNoteAdded(note);
        }
        // getSystemService may return null, so every use of the input method manager is guarded.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
        }
    }

    private void onCancelClicked(EditText noteEditText, DialogInterface dialog, int which) {
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
        }
    }

    private void onDialogDismissed(DialogInterface dialog) {
        // Runs for every way the dialog closes, including the dismiss from onPause, so the owner
        // stops calling back into this object.
        lifecycleOwner.getLifecycle().removeObserver(this);
    }

    @Override
    public void onPause(LifecycleOwner lifecycleOwner) {
        if (noteDialog != null) {
            if (App.DEBUG) {
                DebugLog.log("AddLiveNoteDialog", "onPause() called an dialog was showing. Dismissing.");
            }
            // Hiding the keyboard needs the focused view's window token; without a window or a
            // focused view this step is skipped.
            if (noteDialog.getWindow() != null && noteDialog.getWindow().getCurrentFocus() != null) {
                if (inputMethodManager != null && inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(noteDialog.getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
            if (noteDialog.isShowing()) {
                noteDialog.dismiss();
            }
        }
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View view = inflater.inflate(R.layout.diloag_common_edit_text, null);
        final EditText editText = view.findViewById(R.id.editTextCommon);
        // The title is the notes label, an at sign and the record time as formatted by
        // TimeFormatter.
        builder.setTitle(String.format("%s @ %s", context.getString(R.string.notes), TimeFormatter.format(recordTime, false)));
        builder.setView(view);

        builder.setPositiveButton(R.string.save, (dialog, which) -> onSaveClicked(editText, dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onCancelClicked(editText, dialog, which));
        builder.setOnDismissListener(dialog -> onDialogDismissed(dialog));

        noteDialog = builder.create();
        // A tap outside won't close the dialog and lose the typed text.
        noteDialog.setCanceledOnTouchOutside(false);
        // The keyboard is tied to the dialog's window, so it also goes away when back closes the
        // dialog.
        noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        noteDialog.show();
        editText.setSelectAllOnFocus(true);
        editText.requestFocus();
    }


    /**
     * Called only from Save and only with a non-empty note.
     */
    public interface OnNoteAddedListener {
        void onNoteAdded(LiveNote note);
    }
}
