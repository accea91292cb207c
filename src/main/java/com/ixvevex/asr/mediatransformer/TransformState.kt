package com.ixvevex.asr.mediatransformer

import com.ixvevex.asr.mediatransformer.transformer.SoundFile
import java.io.File

/** The trimmer screen's states: loading the recording, trimming it, and how each ended. */
sealed class TransformState {
    object Invalid : TransformState()
    object Cancelled : TransformState()
    class Progress(val progress: Int) : TransformState()

    sealed class Load : TransformState() {
        object Started : Load()
        class Finished(val soundFile: SoundFile) : Load()
        class Failed(val exception: Exception) : Load()
    }

    sealed class Transform : TransformState() {
        object Started : Transform()
        class Finished(val trimmedFile: TrimmedFile) : Transform()
        class Failed(val exception: Exception) : Transform()
    }

    /** A clip the trimmer wrote. */
    data class TrimmedFile(val file: File)

    override fun toString(): String = javaClass.simpleName
}
