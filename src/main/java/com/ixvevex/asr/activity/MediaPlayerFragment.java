package com.ixvevex.asr.activity;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ixvevex.asr.R;
import com.ixvevex.asr.adapter.NotesAdapter;
import com.ixvevex.asr.dialogs.AddNoteDialog;
import com.ixvevex.asr.dialogs.EditNoteDialog;
import com.ixvevex.asr.model.AudioRoute;
import com.ixvevex.asr.playback.receivers.HeadsetPlugReceiver;
import com.ixvevex.asr.room.entities.Note;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.NoteRepository;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.service.PlayerService;


import java.io.File;
import java.io.IOException;
import java.util.List;

import kotlin.Unit;

/**
 * Plays one media Uri (a recording or an outside file) through PlayerService: play/pause, a seek
 * bar with elapsed and remaining time, ±10 s, speed and speaker/earpiece. A recording starts where
 * it was left; the same media already loaded in the service is shown as it is. Below the controls,
 * a recording's notes: tap to go to one, edit, delete, or add one at the playing position.
 */
public class MediaPlayerFragment extends Fragment implements ServiceConnection, PlayerService.PlaybackListener, AudioRoute.AudioRouteListener, NotesAdapter.Listener {

    public interface MediaPlayerActionBarListener {
        void setActionBarSubtitle(String subtitle);

        void setActionBarTitle(String title);
    }

    private static final String ARG_URI = "uri";
    private static final String ARG_IS_RECORDING_FILE = "isRecordingFile";
    private static final int SEEK_STEP_MS = 10000;
    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    private MediaPlayerActionBarListener actionBarListener;
    private Uri uri;
    private boolean isRecordingFile;
    private String title;
    private PlayerService playerService;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean seeking;
    private boolean bound;

    private TextView elapsedTimeView;
    private TextView remainingTimeView;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private Button speedButton;
    private Button routeButton;

    private RecordingFile recording;
    private RecyclerView notesRecyclerView;
    private NotesAdapter notesAdapter;
    private TextView noNotesText;
    private TextView notesTitle;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateViews();
            handler.postDelayed(this, 200);
        }
    };

    public static MediaPlayerFragment newInstance(Uri uri, boolean isRecordingFile, MediaPlayerActionBarListener listener) {
        MediaPlayerFragment fragment = new MediaPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        args.putBoolean(ARG_IS_RECORDING_FILE, isRecordingFile);
        fragment.setArguments(args);
        fragment.actionBarListener = listener;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // After re-creation the listener is the hosting activity.
        if (actionBarListener == null && context instanceof MediaPlayerActionBarListener) {
            actionBarListener = (MediaPlayerActionBarListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uri = requireArguments().getParcelable(ARG_URI);
        isRecordingFile = requireArguments().getBoolean(ARG_IS_RECORDING_FILE);
        title = displayName();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_player, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        elapsedTimeView = view.findViewById(R.id.textView_elapsedTime);
        remainingTimeView = view.findViewById(R.id.textView_remainingTime);
        seekBar = view.findViewById(R.id.seekBar);
        playPauseButton = view.findViewById(R.id.play_pause_button);
        speedButton = view.findViewById(R.id.speed_button);
        routeButton = view.findViewById(R.id.audio_route_button);
        playPauseButton.setOnClickListener(v -> togglePlayback());
        view.findViewById(R.id.seek_backward_button).setOnClickListener(v -> seekBy(-SEEK_STEP_MS));
        view.findViewById(R.id.seek_forward_button).setOnClickListener(v -> seekBy(SEEK_STEP_MS));
        speedButton.setOnClickListener(v -> showSpeedDialog());
        routeButton.setOnClickListener(v -> switchAudioRoute());
        notesTitle = view.findViewById(R.id.textView_notes_title);
        notesRecyclerView = view.findViewById(R.id.recyclerView);
        // Turns off the change crossfade, so rows don't flash when a new list is submitted.
        RecyclerView.ItemAnimator animator = notesRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        noNotesText = view.findViewById(R.id.textView_emptyNotes);
        notesAdapter = new NotesAdapter(this);
        // Stable ids let RecyclerView match rows across list updates (a note's id is unique).
        notesAdapter.setHasStableIds(true);
        notesRecyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL));
        notesRecyclerView.setAdapter(notesAdapter);
        notesRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Notes belong to a recording of the database, and are offered while its file exists.
        recording = isRecordingFile ? RecordingRepository.getInstance().getByPath(uri.getPath()) : null;
        if (recording != null && new File(uri.getPath()).exists()) {
            View addNoteButton = view.findViewById(R.id.add_note_button);
            addNoteButton.setVisibility(View.VISIBLE);
            addNoteButton.setOnClickListener(v -> showAddNoteDialog());
            NoteRepository.getInstance().observeNotes(recording.getId()).observe(getViewLifecycleOwner(), this::showNotes);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                if (isActive()) {
                    playerService.seekTo(bar.getProgress());
                }
            }
        });
        // A headset plugged in or out pauses the playback.
        new HeadsetPlugReceiver(requireContext(), getViewLifecycleOwner(), () -> {
            if (playerService != null && playerService.isPlayingState()) {
                playerService.pause(true);
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(requireContext(), PlayerService.class);
        // Started as well as bound, so playback goes on when the screen is left.
        requireContext().startService(intent);
        bound = requireContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(progressUpdater);
        playerService = null;
        if (bound) {
            bound = false;
            requireContext().unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        playerService = ((PlayerService.PlayerBinder) binder).getService();
        playerService.setListeners(this);
        if (actionBarListener != null) {
            actionBarListener.setActionBarTitle(title);
        }
        if (!uri.equals(playerService.getMediaUri()) || !isActive()) {
            if (isActive()) {
                playerService.stopPlayback(false, false);
            }
            playerService.play(uri, isRecordingFile ? lastPlayPosition() : 0, title, false, isRecordingFile);
        }
        if (playerService != null && isActive() && actionBarListener != null) {
            actionBarListener.setActionBarSubtitle(DateUtils.formatElapsedTime(playerService.getDuration() / 1000));
        }
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        playerService = null;
    }

    @Override
    public void onPlaybackStopped(boolean onFinished) {
        updateViews();
    }

    @Override
    public void onPlaybackError() {
        if (isAdded()) {
            Toast.makeText(requireContext(), R.string.unable_to_open_file, Toast.LENGTH_SHORT).show();
            requireActivity().finish();
        }
    }

    @Override
    public void onPlaybackPaused() {
        updateViews();
    }

    @Override
    public void onPlaybackResumed() {
        updateViews();
    }

    @Override
    public void onRouteStateChanged(boolean active, AudioRoute route) {
        updateViews();
    }

    private void showNotes(List<Note> notes) {
        if (notes != null && notes.size() > 0) {
            notesTitle.setVisibility(View.VISIBLE);
            noNotesText.setVisibility(View.GONE);
            notesRecyclerView.setVisibility(View.VISIBLE);
            notesAdapter.listDiffer.submitList(notes);
        } else {
            notesTitle.setVisibility(View.GONE);
            noNotesText.setVisibility(View.VISIBLE);
            notesRecyclerView.setVisibility(View.GONE);
        }
    }

    private void showAddNoteDialog() {
        AddNoteDialog addNoteDialog = new AddNoteDialog(requireContext(), getViewLifecycleOwner(), recording, playerService == null ? seekBar.getProgress() : playerService.getPosition());
        addNoteDialog.showDialog();
    }

    @Override
    public void onEditNote(Note note) {
        new EditNoteDialog(requireContext(), getViewLifecycleOwner(), note).showDialog();
    }

    /** The list changes when the observed notes change. */
    @Override
    public void onDeleteNote(Note note) {
        NoteRepository.getInstance().delete(note);
    }

    /** Seeks while the recording plays or is paused (a paused one plays on), else plays it from the note. */
    @Override
    public void onNoteClicked(Note note) {
        if (playerService == null) {
            return;
        }
        if (isActive()) {
            playerService.seekTo((int) note.getPosition());
            if (playerService.isPausedState()) {
                playerService.resume(true);
            }
        } else {
            playerService.play(uri, (int) note.getPosition(), title, false, isRecordingFile);
        }
        updateViews();
    }

    private boolean isActive() {
        return playerService != null && (playerService.isPlayingState() || playerService.isPausedState());
    }

    private int lastPlayPosition() {
        RecordingFile recording = RecordingRepository.getInstance().getByPath(uri.getPath());
        return recording == null ? 0 : recording.lastPlayPosition;
    }

    private void togglePlayback() {
        if (playerService == null) {
            return;
        }
        if (playerService.isPlayingState()) {
            playerService.pause(true);
        } else if (playerService.isPausedState()) {
            playerService.resume(true);
        } else {
            playerService.play(uri, 0, title, false, isRecordingFile);
        }
        updateViews();
    }

    /** Moves by step ms, kept between the start and the end of the file. */
    private void seekBy(int step) {
        if (isActive()) {
            int position = Math.max(0, Math.min(playerService.getPosition() + step, playerService.getDuration()));
            playerService.seekTo(position);
            updateViews();
        }
    }

    private void showSpeedDialog() {
        if (playerService == null) {
            return;
        }
        String[] labels = new String[SPEEDS.length];
        int checked = -1;
        for (int i = 0; i < SPEEDS.length; i++) {
            labels[i] = getString(R.string.player_speed, SPEEDS[i]);
            if (SPEEDS[i] == playerService.getPlaybackSpeed()) {
                checked = i;
            }
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.player_speed_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    if (playerService != null) {
                        playerService.setPlaybackSpeed(SPEEDS[which]);
                    }
                    dialog.dismiss();
                    updateViews();
                })
                .show();
    }

    private void switchAudioRoute() {
        if (playerService == null) {
            return;
        }
        try {
            playerService.switchAudioRoute();
        } catch (IOException e) {
            Toast.makeText(requireContext(), R.string.unable_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateViews() {
        if (playerService == null || getView() == null) {
            return;
        }
        int duration = isActive() ? playerService.getDuration() : 0;
        int position = playerService.getPosition();
        seekBar.setMax(duration);
        if (!seeking) {
            seekBar.setProgress(position);
        }
        elapsedTimeView.setText(DateUtils.formatElapsedTime(position / 1000));
        remainingTimeView.setText(DateUtils.formatElapsedTime(Math.max(0, duration - position) / 1000));
        boolean playing = playerService.isPlayingState();
        playPauseButton.setImageResource(playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        playPauseButton.setContentDescription(getString(playing ? R.string.player_pause : R.string.player_resume));
        speedButton.setText(getString(R.string.player_speed, playerService.getPlaybackSpeed()));
        routeButton.setText(playerService.getAudioRoute() == AudioRoute.EARPIECE ? R.string.player_route_earpiece : R.string.player_route_speaker);
    }

    /** The file name of a file path, or the name a content provider gives. */
    private String displayName() {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = requireContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return uri.getLastPathSegment();
    }
}
