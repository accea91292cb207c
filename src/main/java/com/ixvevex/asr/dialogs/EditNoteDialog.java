/*
 * Edits the text of an existing Note in the same kind of dialog used to add one, with the field
 * pre-filled and the note's stored position in the title. On OK, non-blank trimmed text replaces
 * the note's text and is written through NoteRepository's update. Blank input leaves the note
 * unchanged rather than clearing it. The instance observes the owner's lifecycle until the dialog
 * is dismissed, and it closes a still-showing dialog on onPause.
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
import com.ixvevex.asr.room.entities.Note;
import com.ixvevex.asr.room.repository.NoteRepository;

public class EditNoteDialog implements DefaultLifecycleObserver {
    private final Context context;
    private final Note note;
    private final LifecycleOwner owner;
    private AlertDialog dialog;

    public EditNoteDialog(Context c, LifecycleOwner owner, Note n) {
        context = c;
        note = n;
        this.owner = owner;
        owner.getLifecycle().addObserver(this);
    }

    public void showDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View rootView = LayoutInflater.from(context).inflate(R.layout.edt_name_dialog, null);
        final EditText nameField = rootView.findViewById(R.id.edt_name);
        // Pre-filled and, through setSelectAllOnFocus below, fully selected, so typing replaces
        // the old text.
        nameField.setText(note.getText());
        alertDialog.setTitle(String.format("%s @ %s", context.getString(R.string.add_note_dialog_menu), TimeFormatter.format(note.getPosition(), false)));
        alertDialog.setView(rootView);
        alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> saveNote(nameField, inputManager, dialog, which));
        dialog = alertDialog.create();
        // The dismiss listener is set on the created dialog and unregisters this observer on every
        // dismissal.
        dialog.setOnDismissListener(d -> owner.getLifecycle().removeObserver(this));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        // Focus comes after show(). The keyboard is tied to the dialog's window, so it also goes
        // away when a tap outside cancels the dialog.
        nameField.setSelectAllOnFocus(true);
        nameField.requestFocus();
    }

    private void saveNote(EditText nameField, InputMethodManager inputManager, DialogInterface dialog, int which) {
        String note_text = nameField.getText().toString().trim();
        if (!TextUtils.isEmpty(note_text)) {
            // The Note passed to the constructor is changed in place, so the caller's instance
            // holds the new text too.
            note.setText(note_text);
            NoteRepository.getInstance().update(note);
        }
        inputManager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // Dismissing here also triggers the dismiss listener, so the observer is removed as well.
        if (dialog != null && dialog.isShowing()) {
            if (App.DEBUG) {
                DebugLog.log("EditNoteDialog", "onPause() called an dialog was showing. Dismissing.");
            }

            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus().getWindowToken(), 0);
            }

            dialog.dismiss();
        }
    }
}
