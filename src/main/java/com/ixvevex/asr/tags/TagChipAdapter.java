package com.ixvevex.asr.tags;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvevex.asr.R;

import java.util.List;

/**
 * Chips in their tag colours; a tap reports the chip's position.
 */
public class TagChipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnChipClickListener {
        void onChipClicked(int position);
    }

    private final List<TagChip> chips;
    private final OnChipClickListener listener;

    public TagChipAdapter(List<TagChip> chips, OnChipClickListener listener) {
        this.chips = chips;
        this.listener = listener;
    }

    public TagChip getItem(int position) {
        return chips.get(position);
    }

    public void addItem(TagChip chip) {
        chips.add(chip);
        notifyItemInserted(chips.size() - 1);
    }

    public void removeItem(int position) {
        chips.remove(position);
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_chip, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TagChip chip = chips.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(chip.getName());
        view.setTextColor(chip.getTextColor());
        GradientDrawable background = new GradientDrawable();
        background.setColor(chip.getColor());
        background.setCornerRadius(view.getResources().getDisplayMetrics().density * 16);
        view.setBackground(background);
        view.setOnClickListener(v -> listener.onChipClicked(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return chips.size();
    }
}
