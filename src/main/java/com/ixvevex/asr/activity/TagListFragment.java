package com.ixvevex.asr.activity;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvevex.asr.R;
import com.ixvevex.asr.model.RecordingTag;

import java.util.ArrayList;
import java.util.List;

import com.ixvevex.asr.room.entities.Tag;
import com.ixvevex.asr.room.repository.TagRepository;

/**
 * The drawer of tags: all recordings first, then each tag. A tap shows that tag's recordings;
 * the button below adds a tag.
 */
public class TagListFragment extends Fragment {

    /** Colours given to new tags in turn. */
    private static final String[] TAG_COLORS = {"#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA", "#00ACC1"};

    private final TagAdapter adapter = new TagAdapter();
    private int tagCount;

    public static TagListFragment newInstance() {
        return new TagListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tag_list, container, false);
        RecyclerView recycler = view.findViewById(R.id.tagsRecycler);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        recycler.setAdapter(adapter);
        view.findViewById(R.id.addTagButton).setOnClickListener(v -> showAddTagDialog());
        TagRepository.getInstance().getTags().observe(getViewLifecycleOwner(), this::showTags);
        return view;
    }

    private void showTags(List<Tag> tags) {
        tagCount = tags.size();
        adapter.tags = new ArrayList<>(tags);
        adapter.notifyDataSetChanged();
    }

    private void onTagClicked(RecordingTag tag) {
        RecordingTag.Companion.select(tag);
        ((NewRecordingsActivity) requireActivity()).replaceRecordingListFragment(tag);
    }

    private void showAddTagDialog() {
        EditText nameEditText = new EditText(requireContext());
        nameEditText.setHint(R.string.tag_name);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.add_tag)
                .setView(nameEditText)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String name = nameEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        TagRepository.getInstance().insert(name, TAG_COLORS[tagCount % TAG_COLORS.length]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<Tag> tags = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_list_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView name = (TextView) holder.itemView;
            // Position 0 is all recordings; the tags follow, each with its colour.
            RecordingTag tag;
            GradientDrawable dot = null;
            if (position == 0) {
                tag = RecordingTag.Companion.all(name.getContext());
            } else {
                Tag t = tags.get(position - 1);
                tag = new RecordingTag(t.getId(), t.getName());
                dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(t.getColor(name.getContext()));
                int size = name.getResources().getDimensionPixelSize(R.dimen.tag_dot_size);
                dot.setSize(size, size);
            }
            name.setText(tag.getName());
            name.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
            name.setOnClickListener(v -> onTagClicked(tag));
        }

        @Override
        public int getItemCount() {
            return tags.size() + 1;
        }
    }
}
