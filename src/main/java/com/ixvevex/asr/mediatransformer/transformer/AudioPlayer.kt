package com.ixvevex.asr.mediatransformer.transformer

import android.media.MediaPlayer

/** Plays a loaded SoundFile's recording; the player is made on first use. */
class AudioPlayer(private val soundFile: SoundFile) {
    private var player: MediaPlayer? = null
    private var onCompletion: (() -> Unit)? = null

    private fun player(): MediaPlayer = player ?: MediaPlayer().also {
        it.setDataSource(soundFile.file.path)
        it.prepare()
        it.setOnCompletionListener { onCompletion?.invoke() }
        player = it
    }

    fun setOnCompletionListener(listener: () -> Unit) {
        onCompletion = listener
    }

    fun seekTo(millis: Int) = player().seekTo(millis)

    fun start() = player().start()

    fun pause() {
        player?.pause()
    }

    fun isPlaying(): Boolean = player?.isPlaying == true

    fun getCurrentPosition(): Int = player?.currentPosition ?: 0

    fun release() {
        player?.release()
        player = null
    }
}
