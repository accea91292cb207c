/*
 * Plays one audio source but limits playback to a selection window from startAtMillis to
 * stopAtMillis, and reports progress, play-state changes, completion and errors to a
 * PlaybackListener. play() is the entry point: while playing it pauses, and otherwise it either
 * resumes the prepared player or restarts it through startPlaying(), which resets, prepares, seeks
 * and starts. Once started, progressRunnable reposts itself on the main looper. When the position
 * reaches stopAtMillis it pauses, parks at the window start and reports completion. The instance
 * registers with the given lifecycle and stops and releases the player in onDestroy.
 */
package com.ixvevex.asr.mediatransformer.transformer

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.ixvevex.asr.playback.PlaybackError

import java.io.IOException
import kotlin.math.abs

import unnamed.AppLogger
import unnamed.AudioPlayerFactory
import unnamed.SourceAudioInfo

class AudioEditorPlayer(private val context: Context, lifecycleOwner: LifecycleOwner, private val listener: PlaybackListener) :
        DefaultLifecycleObserver {

    /**
     * Bound to the main looper, so progressRunnable and the onProgress and completion-by-window
     * callbacks it makes run on the main thread.
     */
    private var handler = Handler(Looper.getMainLooper())
    private val tag = "AudioEditorPlayer"
    private val player = AudioPlayerFactory.create(context)
    /**
     * Both bounds are absolute positions in the source in milliseconds. Only startPlaying assigns
     * them; play() compares them with the caller's new bounds.
     */
    private var startAtMillis = 0L
    private var stopAtMillis = 0L
    /**
     * Set by the progress loop when the window end is passed and by the completion listener.
     * play() then restarts through startPlaying instead of resuming, and startPlaying clears it
     * again.
     */
    private var reachedToTheEnd = false


    /**
     * The loop ends by itself when isPlaying() is false, because nothing reposts it, and pause()
     * also removes any pending tick.
     */
    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            if (isPlaying()) {
                val progress = getCurrentPosition(false)
                // Compares the absolute position with stopAtMillis, so a window of 2000..8000
                // counts as ended at position 8000 or later.
                reachedToTheEnd = progress >= stopAtMillis

                if (reachedToTheEnd) {
                    if (AppLogger.isEnabled())
                        AppLogger.log(tag, "handleProgressHandlerUpdateJob() -> progress: $progress,  startAtMillis: $startAtMillis, stopAtMillis: $stopAtMillis, reachedToTheEndOfSelection: $reachedToTheEnd")
                    pause()
                    // Leaves the player parked at the window start, so the paused state shows the
                    // selection's beginning.
                    seekTo(startAtMillis.toInt())
                    listener.onPlaybackComplete()
                } else {
                    // Reports the offset inside the window, for example 12000 - 5000 = 7000 with a
                    // window starting at 5000.
                    listener.onProgress(player = this@AudioEditorPlayer, position = getCurrentPosition(relevantToSelection = true))
                    // getDuration() is 0 unless playing, so a 60000 ms source polls every 50 ms
                    // and a 30000 ms one every 500 ms.
                    handler.postDelayed(this, if (getDuration() > 50000L) 50L else 500)
                }
            }
        }
    }


    /**
     * Registering here ties the player's release to the owner's destroy event with no extra call
     * from the caller.
     */
    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * Always rebuilds playback from scratch for the given window, whatever the current player
     * state.
     */
    fun startPlaying(sourceAudioInfo: SourceAudioInfo, currentStartTime: Long, currentStopTime: Long) {
        startAtMillis = currentStartTime
        stopAtMillis = currentStopTime
        reachedToTheEnd = false

        //Set initial seekTo position
        val seekToPosition = when {
            /*no seek requested*/
            sourceAudioInfo.seekPosition <= 0L -> {
                // Example for the window 2000..8000: a seekPosition of 0 starts at 2000.
                currentStartTime
            }
            /*seek out of editor range
            * SeekTo is the same as before but it's now meaningless so set it to editor start time
            */
            sourceAudioInfo.seekPosition < currentStartTime ||
                    sourceAudioInfo.seekPosition > currentStopTime -> {
                // Example for the window 2000..8000: a seekPosition of 9000 also falls back to
                // 2000.
                currentStartTime
            }
            /*seek to requested position*/
            else -> {
                // Example for the window 2000..8000: a seekPosition of 4000 is used as is.
                sourceAudioInfo.seekPosition
            }
        }

        if (AppLogger.isEnabled())
            AppLogger.log(tag, "startPlaying() -> uri: ${sourceAudioInfo.uri}, currentStartTime: $currentStartTime, currentStopTime: $currentStopTime, seekToPosition: $seekToPosition")

        // Any failure below is reported as IoFailure for an IOException and UnknownFailure
        // otherwise, and hasPlayedBefore is not set by a failed attempt.
        try {
            // Resetting first lets the same player take a new source or window after earlier use.
            player.resetPlayer()
            player.setSource(context, sourceAudioInfo.uri)
            player.setWakeLockMode(context, 1)
            val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            player.applyAudioAttributes(audioAttributes)
            player.preparePlayer()

            //Set initial position after prepare()
            if (seekToPosition > 0L) {
                try {
                    player.seekToMillis(seekToPosition.toInt())
                } catch (e: Exception) {
                    AppLogger.logException(e)
                }
            }

            // A natural end of the source marks reachedToTheEnd, so the next play() restarts
            // instead of resuming.
            player.setCompletionListener { handleCompletion(it) }
            // handleInfo only logs and returns false.
            player.setInfoListener { it, what, extra -> handleInfo(it, what, extra) }

            player.start()
            hasPlayedBefore = true
            listener.onPlayingChanged(player = this, playing = true, position = 0)
            // A zero delay queues the first progress tick for the main looper's next turn.
            handler.postDelayed(progressRunnable, 0L)
        } catch (e: Exception) {
            AppLogger.logException(e)
            val playbackError = if (e is java.io.IOException) PlaybackError.IoFailure else PlaybackError.UnknownFailure
            listener.onError(playbackError)
        }
    }

    /**
     * Fires when the source itself ends, which can happen before the progress loop sees
     * stopAtMillis if the window runs to the end of the file.
     */
    private fun handleCompletion(mediaPlayer: MediaPlayer) {
        if (AppLogger.isEnabled())
            AppLogger.log(tag, "startPlaying() -> setOnCompletionListener -> listener.onPlaybackComplete()")

        reachedToTheEnd = true
        listener.onPlaybackComplete()

    }

    private fun handleInfo(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        if (AppLogger.isEnabled())
            AppLogger.log(tag, "startPlaying() -> setOnInfoListener -> what: $what, extra: $extra")
        return false
    }


    /**
     * Stops only an active player, then releases it. A failure during release is logged and not
     * rethrown.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        if (AppLogger.isEnabled())
            AppLogger.log(tag, "onDestroy() -> isPlaying: ${isPlaying()}")
        if (isPlaying())
            player.stop()


        try {
            player.releasePlayer()
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
    }


    /**
     * With relevantToSelection the result is the absolute distance from startAtMillis, so position
     * 3000 in a window starting at 5000 gives 2000. Any failure yields 0.
     */
    fun getCurrentPosition(relevantToSelection: Boolean): Long {
        val currentPosition = try {
            when (relevantToSelection) {
                true -> {
                    val offsetLocalStartTime = abs(player.currentPositionMillis() - startAtMillis)
                    offsetLocalStartTime
                }
                else -> player.currentPositionMillis()
            }
        } catch (e: Exception) {
            AppLogger.logException(e)
            0L
        }
        return currentPosition
    }

    /**
     * Does nothing unless playing. Example for the window 0..30000 at 25000: 25000 + 10000 = 35000
     * is out of range, so it seeks to 30000 and the next progress tick completes the selection. A
     * target before startAtMillis is also sent to stopAtMillis.
     */
    fun fastForward() {

        try {
            if (isPlaying()) {
                val currentPosition = getCurrentPosition(relevantToSelection = false)
                val goToPos = currentPosition + FastForwardBy
                val isOutOfRange = goToPos > stopAtMillis || startAtMillis > goToPos
                if (AppLogger.isEnabled()) {
                    AppLogger.log(tag, "fastForward() -> currentPosition: $currentPosition, goToPos: $goToPos, startAtMillis:$startAtMillis, stopAtMillis: $stopAtMillis")
                }
                val finalGoToPos = if (isOutOfRange) {
                    if (AppLogger.isEnabled()) {
                        AppLogger.log(tag, "fastForward() -> goToPos: $goToPos is out of range. Setting to stopAtMillis: $stopAtMillis")
                    }
                    stopAtMillis
                } else {
                    goToPos
                }

                seekTo(finalGoToPos.toInt())
            } else {
                if (AppLogger.isEnabled()) {
                    AppLogger.log(tag, "fastForward() -> isPlaying was false")
                }
            }
        } catch (e: Exception) {
            AppLogger.logException(e)
        }


    }

    /**
     * Returns 0 both when paused and on error, which the progress loop's poll interval relies on.
     */
    fun getDuration(): Long {
        return try {
            if (player.isPlayerPlaying()) {
                player.getDuration().toLong()
            } else {
                0L
            }
        } catch (e: Exception) {
            AppLogger.logException(e)
            0L
        }
    }

    /**
     * Maps exceptions to false, so every caller treats a broken player as stopped.
     */
    fun isPlaying(): Boolean {
        return try {
            player.isPlayerPlaying()
        } catch (e: Exception) {
            AppLogger.logException(e)
            false
        }
    }

    /**
     * A no-op when not playing. Removing the callbacks stops the progress loop, and the listener
     * gets the position relative to the window.
     */
    fun pause() {

        if (isPlaying()) {
            if (AppLogger.isEnabled()) {
                AppLogger.log(tag, "pause() -> Pausing")
            }
            player.pausePlayer()
            handler.removeCallbacks(progressRunnable)
            listener.onPlayingChanged(player = this@AudioEditorPlayer, playing = false, position = getCurrentPosition(relevantToSelection = true))
        } else {
            if (AppLogger.isEnabled()) {
                AppLogger.log(tag, "pause() -> Was not playing")
            }
        }
    }

    /**
     * Acts as a toggle. It pauses when playing and restarts when never started, at the window end
     * or with changed bounds; otherwise it resumes, after an optional seek.
     */
    fun play(
        sourceAudioInfo: SourceAudioInfo,
        currentStartTime: Long,
        currentStopTime: Long,
    ) {
        if (isPlaying()) {
            if (AppLogger.isEnabled())
                AppLogger.log(tag, "play() -> isPlaying() was true. Call pause()")
            pause()
        } else {
            if (hasPlayedBefore) {
                val isSelectionChanged = currentStartTime != startAtMillis || currentStopTime != stopAtMillis // call start if stop or start has changed

                if (AppLogger.isEnabled())
                    AppLogger.log(tag, "play() -> isPlaying() was false and hasPlayedBefore was true and isSelectionChanged: $isSelectionChanged, reachedToTheEndOfSelection: $reachedToTheEnd")
                if (reachedToTheEnd || isSelectionChanged) {
                    if (AppLogger.isEnabled())
                        AppLogger.log(tag, "play() -> isPlaying() was false and hasPlayedBefore was true and reachedToTheEndOfSelection or isSelectionChanged was true. Call startPlaying()")
                    startPlaying(sourceAudioInfo, currentStartTime, currentStopTime)
                } else {
                    if (AppLogger.isEnabled())
                        AppLogger.log(tag, "play() -> isPlaying() was false and hasPlayedBefore was true. Call resume()")
                    val seekPosition = sourceAudioInfo.seekPosition
                    // The range check is inclusive, so for the window 2000..8000 a seek to 8000 is
                    // accepted and the next tick completes at once.
                    if (seekPosition > 0L && seekPosition in startAtMillis..stopAtMillis) {
                        if (AppLogger.isEnabled()) {
                            AppLogger.log(tag, "play() -> Seeking to ${sourceAudioInfo.seekPosition} before resume")
                        }
                        seekTo(sourceAudioInfo.seekPosition.toInt())
                    }
                    resume()
                }
            } else {
                if (AppLogger.isEnabled())
                    AppLogger.log(tag, "play() -> isPlaying() was false and hasPlayedBefore was false. Call startPlaying()")
                startPlaying(sourceAudioInfo, currentStartTime, currentStopTime)
            }
        }
    }

    /**
     * Starts without checking state or window, so callers such as play() must decide that resuming
     * is valid.
     */
    fun resume() {
        if (AppLogger.isEnabled()) {
            AppLogger.log(tag, "resume()")
        }
        try {
            player.start()
            handler.postDelayed(progressRunnable, 0L)
            listener.onPlayingChanged(player = this@AudioEditorPlayer, playing = true, position = getCurrentPosition(relevantToSelection = true))
        } catch (e: Exception) {
            AppLogger.logException(e)
            val error = if (e is IOException) PlaybackError.IoFailure else PlaybackError.UnknownFailure
            listener.onError(error)
        }
    }

    fun rewind() {
        try {
            if (isPlaying()) {
                // Example for a window starting at 5000 at position 12000: 12000 - 10000 = 2000 is
                // below the start, so it seeks to 5000.
                val backTo = getCurrentPosition(relevantToSelection = false) - RewindBy
                seekTo((if (backTo < startAtMillis) startAtMillis else backTo).toInt())
            }
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
    }

    /**
     * Failures are only logged, so callers cannot tell whether the seek happened.
     */
    fun seekTo(mSec: Int) {
        try {
            player.seekToMillis(mSec)
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
    }

    companion object {
        /**
         * Both jumps are 10000 ms.
         */
        const val FastForwardBy = 10000L
        const val RewindBy = FastForwardBy
    }

    /**
     * onProgress is only called from progressRunnable. onPlaybackComplete comes either from that
     * loop or from the player's completion listener.
     */
    interface PlaybackListener {
        /**
         * Invoked once the playback is complete
         */
        fun onPlaybackComplete()

        /**
         * Error occured
         */
        fun onError(error: PlaybackError)

        /**
         * Reports playback progress as [position]
         */
        fun onProgress(player: AudioEditorPlayer, position: Long)

        /**
         * [player] is now [playing]
         */
        fun onPlayingChanged(player: AudioEditorPlayer, playing: Boolean, position: Long)
    }

    /**
     * Becomes true only after a successful start in startPlaying and is never reset, so later
     * play() calls may resume.
     */
    private var hasPlayedBefore = false

}
