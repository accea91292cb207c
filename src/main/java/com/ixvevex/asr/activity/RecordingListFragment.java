package com.ixvevex.asr.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.adapter.RecordingListAdapter;
import com.ixvevex.asr.dialogs.DeleteRecordingsDialog;
import com.ixvevex.asr.dialogs.EditNameAndTagDialog;
import com.ixvevex.asr.model.RecordingSortInfo;
import com.ixvevex.asr.model.RecordingSortingStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ixvevex.asr.room.entities.RecordingFile;

/**
 * The recordings of one tag (-1 for all), in the stored sort order. A tap offers play, rename and
 * tags, share and delete; a long press starts selecting several to share or delete. With a
 * RecordingPickedListener set, a tap picks the recording instead.
 */
public class RecordingListFragment extends Fragment implements RecordingListAdapter.Listener {

    private static final String TAG_ID = "tagId";

    private RecordingListFragmentViewModel viewModel;
    private RecordingListAdapter adapter;
    private RecordingPickerActivity.RecordingPickedListener recordingPickedListener;
    private ActionMode actionMode;
    private TextView sortInfoText;
    private View emptyView;

    public static RecordingListFragment newInstance(long tagId) {
        RecordingListFragment fragment = new RecordingListFragment();
        Bundle args = new Bundle();
        args.putLong(TAG_ID, tagId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setRecordingPickedListener(RecordingPickerActivity.RecordingPickedListener listener) {
        recordingPickedListener = listener;
    }

    public void updateTag(long tagId) {
        requireArguments().putLong(TAG_ID, tagId);
        viewModel.setTagId(tagId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(recordingPickedListener == null);
        RecordingSortingStyle style = RecordingSortingStyle.fromName(
                App.getAppSettings().getSettingString(AppSettings.SORT_RECORDINGS_BY, null));
        viewModel = new ViewModelProvider(this, new RecordingListFragmentViewModel.Factory(
                requireActivity().getApplication(), style)).get(RecordingListFragmentViewModel.class);
        viewModel.setTagId(requireArguments().getLong(TAG_ID, -1L));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recording_list, container, false);
        sortInfoText = view.findViewById(R.id.sortInfo);
        emptyView = view.findViewById(R.id.emptyView);
        RecyclerView recycler = view.findViewById(R.id.recordingsRecycler);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new RecordingListAdapter(this);
        recycler.setAdapter(adapter);
        viewModel.getRecordings().observe(getViewLifecycleOwner(), this::showRecordings);
        viewModel.getSortingInfo().observe(getViewLifecycleOwner(), this::showSortInfo);
        return view;
    }

    private void showRecordings(List<RecordingFile> recordings) {
        adapter.setRecordings(recordings);
        emptyView.setVisibility(recordings.isEmpty() ? View.VISIBLE : View.GONE);
        viewModel.updateFromItems(adapter.getItems());
        updateActionMode();
    }

    private void showSortInfo(RecordingSortInfo info) {
        sortInfoText.setText(getResources().getQuantityString(R.plurals.recordings_count, info.count, info.count,
                Formatter.formatShortFileSize(requireContext(), info.totalSize)));
    }

    @Override
    public void onRecordingClicked(RecordingFile recording) {
        if (recordingPickedListener != null) {
            recordingPickedListener.onRecordingPicked(recording);
        } else if (actionMode != null) {
            adapter.toggleSelection(recording);
            updateActionMode();
        } else {
            showOptions(recording);
        }
    }

    @Override
    public void onRecordingLongClicked(RecordingFile recording) {
        if (recordingPickedListener != null) {
            return;
        }
        adapter.toggleSelection(recording);
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(actionModeCallback);
        }
        updateActionMode();
    }

    private void updateActionMode() {
        if (actionMode == null) {
            return;
        }
        int count = adapter.getSelected().size();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
        }
    }

    private void showOptions(RecordingFile recording) {
        String[] options = {getString(R.string.play), getString(R.string.rename), getString(R.string.share), getString(R.string.delete)};
        new AlertDialog.Builder(requireContext())
                .setTitle(recording.getFileName())
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            play(recording);
                            break;
                        case 1:
                            new EditNameAndTagDialog(requireContext(), getViewLifecycleOwner(), recording).showEditDialog();
                            break;
                        case 2:
                            share(Collections.singletonList(recording));
                            break;
                        default:
                            delete(Collections.singletonList(recording));
                    }
                })
                .show();
    }

    private void play(RecordingFile recording) {
        Intent intent = new Intent(requireContext(), NewMediaPlayerActivity.class);
        intent.putExtra("FILE_IS_RECORDING_FILE", true);
        intent.putExtra("FILE_PATH", recording.getFile().getAbsolutePath());
        startActivity(intent);
    }

    private void share(List<RecordingFile> recordings) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (RecordingFile recording : recordings) {
            uris.add(recording.getUri(false));
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireContext(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void delete(List<RecordingFile> recordings) {
        new DeleteRecordingsDialog(requireActivity(), recordings, () -> {
            if (actionMode != null) {
                actionMode.finish();
            }
        }).show();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.recordings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_select_all) {
            adapter.selectAll();
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(actionModeCallback);
            }
            updateActionMode();
            return true;
        }
        RecordingSortingStyle style = id == R.id.menu_sort_by_name ? RecordingSortingStyle.NAME_ASC
                : id == R.id.menu_sort_by_size ? RecordingSortingStyle.SIZE_ASC
                : id == R.id.menu_sort_by_date ? RecordingSortingStyle.DATE_DESC : null;
        if (style == null) {
            return super.onOptionsItemSelected(item);
        }
        // Stored so the chosen order is kept for the next time the list opens.
        App.getAppSettings().saveSettingString(AppSettings.SORT_RECORDINGS_BY, style.name());
        viewModel.setSortingStyle(style);
        return true;
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contextual_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.cab_action_delete) {
                delete(adapter.getSelected());
                return true;
            } else if (item.getItemId() == R.id.cab_action_share) {
                share(adapter.getSelected());
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.clearSelection();
        }
    };
}
