package com.ixvevex.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.bytedeco.javacpp.Loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for the app's FFmpeg wrapper (an Android library that isn't served): runs the ffmpeg
 * program of org.bytedeco:ffmpeg with the given arguments, one command at a time.
 */
public class FFmpegRunner {
    private static FFmpegRunner instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Process process;

    public static synchronized FFmpegRunner getInstance(Supplier<? extends Context> context) {
        if (instance == null) {
            instance = new FFmpegRunner();
        }
        return instance;
    }

    /** Runs the command on a worker thread; the callback is told on the main thread. */
    public void execute(String[] arguments, FFmpegCallback callback) {
        new Thread(() -> run(arguments, new FFmpegCallback() {
            public void onStart() { mainHandler.post(callback::onStart); }
            public void onRunning() { mainHandler.post(callback::onRunning); }
            public void onProgress(String message) { mainHandler.post(() -> callback.onProgress(message)); }
            public void onFailure(String message) { mainHandler.post(() -> callback.onFailure(message)); }
            public void onComplete(boolean success) { mainHandler.post(() -> callback.onComplete(success)); }
        }), "FFmpegRunner").start();
    }

    /** Runs the command on the calling thread and tells the callback there; true when ffmpeg succeeded. */
    public boolean run(String[] arguments, FFmpegCallback callback) {
        callback.onStart();
        List<String> lastLines = new ArrayList<>();
        int exit;
        try {
            Process started = command(arguments).redirectErrorStream(true).start();
            synchronized (this) {
                process = started;
            }
            callback.onRunning();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lastLines.add(line);
                    if (lastLines.size() > 5) lastLines.remove(0);
                    callback.onProgress(line);
                }
            }
            exit = started.waitFor();
        } catch (IOException | RuntimeException | LinkageError e) {
            callback.onFailure(String.valueOf(e.getMessage()));
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exit = -1;
        }
        if (exit != 0) {
            callback.onFailure(String.join("\n", lastLines));
            return false;
        }
        callback.onComplete(true);
        return true;
    }

    /** The served ffmpeg program with the given arguments, not started yet. */
    public static ProcessBuilder command(String... arguments) {
        List<String> command = new ArrayList<>();
        command.add(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
        command.add("-nostdin");
        command.addAll(Arrays.asList(arguments));
        return new ProcessBuilder(command);
    }

    /** Stops the running command, which then ends in onFailure. */
    public synchronized void cancel() {
        if (process != null) {
            process.destroy();
        }
    }
}
