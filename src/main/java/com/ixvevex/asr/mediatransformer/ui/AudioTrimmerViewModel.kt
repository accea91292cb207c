package com.ixvevex.asr.mediatransformer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixvevex.asr.mediatransformer.SourceAudioInfo
import com.ixvevex.asr.mediatransformer.TransformState
import com.ixvevex.asr.mediatransformer.service.MediaTransformerService
import com.ixvevex.asr.mediatransformer.transformer.SoundFile
import com.ixvevex.asr.mediatransformer.transformer.TransformRequest
import com.ixvevex.asr.mediatransformer.transformer.TransformerJob
import com.ixvevex.asr.mediatransformer.transformer.TransformerState
import com.ixvevex.asr.mediatransformer.transformer.TrimInfo
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

/** Loads the trimmer's recording for the waveform, and trims through MediaTransformerService, telling each state. */
class AudioTrimmerViewModel(application: Application) : AndroidViewModel(application) {
    private val state = MutableLiveData<TransformState>()

    fun getState(): LiveData<TransformState> = state

    fun loadAudio(sourceAudioInfo: SourceAudioInfo) {
        val path = sourceAudioInfo.uri.path
        if (path == null || !File(path).canRead()) {
            state.value = TransformState.Invalid
            return
        }
        state.value = TransformState.Load.Started
        viewModelScope.launch {
            state.value = try {
                TransformState.Load.Finished(withContext(Dispatchers.IO) { SoundFile.create(File(path), getApplication<Application>().cacheDir) })
            } catch (e: Exception) {
                TransformState.Load.Failed(e)
            }
        }
    }

    /** The job is queued in MediaTransformerService; its states come back until it ends. */
    fun trim(sourceAudioInfo: SourceAudioInfo, trimInfo: TrimInfo) {
        deleteClip()
        val request = TransformRequest(UUID.randomUUID().toString(), File(sourceAudioInfo.uri.path!!), 0)
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            MediaTransformerService.getEventFlow().filter { it.state.requestId == request.id }.transformWhile {
                emit(it.state)
                it.state !is TransformerState.Finished && it.state !is TransformerState.Failed && it.state !is TransformerState.Cancelled
            }.collect {
                state.value = when (it) {
                    is TransformerState.Queued, is TransformerState.Started -> TransformState.Transform.Started
                    is TransformerState.Progress -> TransformState.Progress(it.progress)
                    is TransformerState.Finished -> TransformState.Transform.Finished(TransformState.TrimmedFile(it.result.file))
                    is TransformerState.Failed -> TransformState.Transform.Failed(it.exception)
                    is TransformerState.Cancelled -> TransformState.Cancelled
                }
            }
        }
        MediaTransformerService.submitJob(getApplication(), TransformerJob(sourceAudioInfo, request, trimInfo))
    }

    /** The clip, shared from the cache, is a copy of the one added to the recordings: it goes with the next trim or the screen. */
    override fun onCleared() = deleteClip()

    private fun deleteClip() {
        (state.value as? TransformState.Transform.Finished)?.trimmedFile?.file?.delete()
    }

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AudioTrimmerViewModel(application) as T
    }
}
