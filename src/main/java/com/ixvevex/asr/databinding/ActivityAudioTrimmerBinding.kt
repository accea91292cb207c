package com.ixvevex.asr.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.ixvevex.asr.R
import com.ixvevex.asr.mediatransformer.widget.MarkerView
import com.ixvevex.asr.mediatransformer.widget.WaveformView2
import com.ixvevex.playpuase.PlayPauseView

/** The views of activity_audio_trimmer, as view binding would give them. */
class ActivityAudioTrimmerBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById<Toolbar>(R.id.toolbar)!!
    val progressWrapper: View = root.findViewById<View>(R.id.progressWrapper)!!
    val progressText: TextView = root.findViewById<TextView>(R.id.progressText)!!
    val progressBar: ProgressBar = root.findViewById<ProgressBar>(R.id.progressBar)!!
    val audioWaveformTrimWrapper: View = root.findViewById<View>(R.id.audioWaveformTrimWrapper)!!
    val controllers: View = root.findViewById<View>(R.id.controllers)!!
    val selectionIndicatorsWrapper: View = root.findViewById<View>(R.id.selectionIndicatorsWrapper)!!
    val waveformView: WaveformView2 = root.findViewById<WaveformView2>(R.id.waveformView)!!
    val startMarker: MarkerView = root.findViewById<MarkerView>(R.id.startMarker)!!
    val endMarker: MarkerView = root.findViewById<MarkerView>(R.id.endMarker)!!
    val startTime: TextView = root.findViewById<TextView>(R.id.startTime)!!
    val endTime: TextView = root.findViewById<TextView>(R.id.endTime)!!
    val fileName: TextView = root.findViewById<TextView>(R.id.fileName)!!
    val audioFormat: TextView = root.findViewById<TextView>(R.id.audioFormat)!!
    val duration: TextView = root.findViewById<TextView>(R.id.duration)!!
    val fileSize: TextView = root.findViewById<TextView>(R.id.fileSize)!!
    val playPauseButton: PlayPauseView = root.findViewById<PlayPauseView>(R.id.playPauseButton)!!
    val forwardButton: ImageButton = root.findViewById<ImageButton>(R.id.forwardButton)!!
    val rewindButton: ImageButton = root.findViewById<ImageButton>(R.id.rewindButton)!!
    val zoomInButton: ImageButton = root.findViewById<ImageButton>(R.id.zoomInButton)!!
    val zoomOutButton: ImageButton = root.findViewById<ImageButton>(R.id.zoomOutButton)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityAudioTrimmerBinding(inflater.inflate(R.layout.activity_audio_trimmer, null, false))
    }
}
