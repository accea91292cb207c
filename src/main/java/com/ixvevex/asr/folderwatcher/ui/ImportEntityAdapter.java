package com.ixvevex.asr.folderwatcher.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvevex.asr.R;
import com.ixvevex.asr.folderwatcher.entity.ImportEntity;

import java.util.ArrayList;
import java.util.List;

/** Rows of watched folders: title, location, "delete after import" and a delete button. */
public class ImportEntityAdapter extends RecyclerView.Adapter<ImportEntityAdapter.Holder> {

    public interface ClickListener {
        void onDeleteClick(ImportEntity entity);

        void onUpdateClick(ImportEntity entity);
    }

    private final ClickListener listener;
    private final List<ImportEntity> items = new ArrayList<>();

    public ImportEntityAdapter(ClickListener listener) {
        this.listener = listener;
    }

    public void submitItems(List<ImportEntity> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_import_entity, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ImportEntity entity = items.get(position);
        holder.title.setText(entity.getTitle());
        holder.location.setText(entity.getLocationUri().getLastPathSegment());
        holder.deleteAfterImport.setOnCheckedChangeListener(null);
        holder.deleteAfterImport.setChecked(entity.isDeleteAfterImport());
        holder.deleteAfterImport.setOnCheckedChangeListener((button, checked) -> {
            entity.deleteAfterImport = checked;
            listener.onUpdateClick(entity);
        });
        holder.delete.setOnClickListener(v -> listener.onDeleteClick(entity));
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView location;
        final CheckBox deleteAfterImport;
        final View delete;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.importEntityTitle);
            location = view.findViewById(R.id.importEntityLocation);
            deleteAfterImport = view.findViewById(R.id.importEntityDeleteAfterImport);
            delete = view.findViewById(R.id.importEntityDelete);
        }
    }
}
