package com.ixvevex.asr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvevex.asr.R;
import com.ixvevex.asr.commons.TimeFormatter;
import com.ixvevex.asr.room.entities.Note;

/**
 * Rows of a recording's notes: the time and the text, with edit and delete buttons. A tap on the
 * row goes to the note. The list is handed in through listDiffer.
 */
public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.ViewHolder> {

    public interface Listener {
        void onEditNote(Note note);

        void onDeleteNote(Note note);

        void onNoteClicked(Note note);
    }

    private static final DiffUtil.ItemCallback<Note> DIFF_CALLBACK = new DiffUtil.ItemCallback<Note>() {
        @Override
        public boolean areItemsTheSame(@NonNull Note oldNote, @NonNull Note newNote) {
            return oldNote.id == newNote.id;
        }

        /** An edit changes the listed note itself (EditNoteDialog sets its text), so each new list binds its rows again. */
        @Override
        public boolean areContentsTheSame(@NonNull Note oldNote, @NonNull Note newNote) {
            return false;
        }
    };

    private final Listener listener;
    public final AsyncListDiffer<Note> listDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    public NotesAdapter(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.note_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Note note = listDiffer.getCurrentList().get(position);
        holder.time.setText(TimeFormatter.format(note.getPosition(), false));
        holder.text.setText(note.getText());
        holder.itemView.setOnClickListener(v -> listener.onNoteClicked(note));
        holder.edit.setOnClickListener(v -> listener.onEditNote(note));
        holder.delete.setOnClickListener(v -> listener.onDeleteNote(note));
    }

    @Override
    public long getItemId(int position) {
        return listDiffer.getCurrentList().get(position).id;
    }

    @Override
    public int getItemCount() {
        return listDiffer.getCurrentList().size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView time, text;
        final View edit, delete;

        ViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.note_time);
            text = view.findViewById(R.id.note_text);
            edit = view.findViewById(R.id.note_edit);
            delete = view.findViewById(R.id.note_delete);
        }
    }
}
