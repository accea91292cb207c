package com.ixvevex.asr.mediatransformer.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.ixvevex.asr.mediatransformer.transformer.SoundFile

/**
 * The trimmer's waveform: the loudness of a SoundFile over time, scrolled by an offset, with the
 * selection between start and end and the playback cursor. Positions are pixels at the current
 * zoom level (25, 50, 100 or 200 pixels a second, times the screen density).
 */
class WaveformView2(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface WaveformListener {
        fun waveformTouchStart(x: Float)
        fun waveformTouchMove(x: Float)
        fun waveformTouchEnd()
        fun waveformFling(vx: Float)
        fun waveformDraw()
        fun waveformZoomIn()
        fun waveformZoomOut()
    }

    private val zoomLevels = intArrayOf(25, 50, 100, 200)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var listener: WaveformListener? = null
    private var soundFile: SoundFile? = null
    private var zoomLevel = 2
    private var density = 1f
    private var start = 0
    private var end = 0
    private var offset = 0
    private var playback = -1

    private val flings = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            listener?.waveformFling(velocityX)
            return true
        }
    })
    private val pinches = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleEnd(detector: ScaleGestureDetector) {
            if (detector.scaleFactor > 1.2f) listener?.waveformZoomIn() else if (detector.scaleFactor < 0.8f) listener?.waveformZoomOut()
        }
    })

    private fun pixelsPerSecond() = zoomLevels[zoomLevel] * density

    fun setListener(listener: WaveformListener) {
        this.listener = listener
    }

    fun setSoundFile(soundFile: SoundFile) {
        this.soundFile = soundFile
        invalidate()
    }

    fun isInitialized() = soundFile != null

    fun applyDensity(density: Float) {
        if (density > 0) this.density = density
    }

    fun maxPos() = millisecsToPixels(soundFile?.durationMillis ?: 0)

    fun secondsToPixels(seconds: Double) = (seconds * pixelsPerSecond()).toInt()

    fun millisecsToPixels(millis: Int) = (millis * pixelsPerSecond() / 1000).toInt()

    fun pixelsToMillisecs(pixels: Int) = Math.round(pixels * 1000 / pixelsPerSecond())

    fun canZoomIn() = zoomLevel < zoomLevels.size - 1

    fun canZoomOut() = zoomLevel > 0

    fun zoomIn() = setZoomLevel(zoomLevel + 1)

    fun zoomOut() = setZoomLevel(zoomLevel - 1)

    fun getZoomLevel() = zoomLevel

    /** Keeps the selection and the scroll at the same times in the new scale. */
    fun setZoomLevel(level: Int) {
        val newLevel = level.coerceIn(0, zoomLevels.size - 1)
        val factor = zoomLevels[newLevel].toFloat() / zoomLevels[zoomLevel]
        start = (start * factor).toInt()
        end = (end * factor).toInt()
        offset = (offset * factor).toInt()
        zoomLevel = newLevel
        invalidate()
    }

    fun getStart() = start

    fun getEnd() = end

    fun getOffset() = offset

    fun setParameters(start: Int, end: Int, offset: Int) {
        this.start = start
        this.end = end
        this.offset = offset
    }

    fun setPlayback(pixels: Int) {
        playback = pixels
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        pinches.onTouchEvent(event)
        if (pinches.isInProgress) return true
        if (flings.onTouchEvent(event)) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> listener?.waveformTouchStart(event.x)
            MotionEvent.ACTION_MOVE -> listener?.waveformTouchMove(event.x)
            MotionEvent.ACTION_UP -> listener?.waveformTouchEnd()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sound = soundFile ?: return
        val middle = height / 2f
        for (x in 0 until width) {
            val pixel = offset + x
            if (pixel > maxPos()) break
            paint.color = if (pixel in start until end) Color.rgb(0, 150, 136) else Color.GRAY
            val half = sound.gainAt(pixelsToMillisecs(pixel)) * middle
            canvas.drawLine(x.toFloat(), middle - half, x.toFloat(), middle + half, paint)
        }
        if (playback >= 0) {
            paint.color = Color.WHITE
            canvas.drawLine((playback - offset).toFloat(), 0f, (playback - offset).toFloat(), height.toFloat(), paint)
        }
        listener?.waveformDraw()
    }
}
