package com.ixvevex.asr.mediatransformer.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.sqrt

/** A trim marker of the waveform: it hands its touches, arrow keys and focus on to its listener. */
class MarkerView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    interface MarkerListener {
        fun markerTouchStart(marker: MarkerView, x: Float) {}
        fun markerTouchMove(marker: MarkerView, x: Float) {}
        fun markerTouchEnd(marker: MarkerView) {}
        fun markerFocus(marker: MarkerView) {}
        fun markerLeft(marker: MarkerView, velocity: Int) {}
        fun markerRight(marker: MarkerView, velocity: Int) {}
        fun markerActivated(marker: MarkerView) {}
        fun markerKeyUp() {}
        fun markerDrawn() {}
    }

    private var listener: MarkerListener? = null
    private var keyPresses = 0

    init {
        isFocusable = true
    }

    fun setListener(listener: MarkerListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                requestFocus()
                listener?.markerTouchStart(this, event.rawX)
            }
            MotionEvent.ACTION_MOVE -> listener?.markerTouchMove(this, event.rawX)
            MotionEvent.ACTION_UP -> listener?.markerTouchEnd(this)
        }
        return true
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (gainFocus) listener?.markerFocus(this)
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Held keys speed up: 1, 1, 2, 2, 2, 3... pixels a step.
        keyPresses++
        val velocity = sqrt(1.0 + keyPresses / 2).toInt()
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> listener?.markerLeft(this, velocity)
            KeyEvent.KEYCODE_DPAD_RIGHT -> listener?.markerRight(this, velocity)
            KeyEvent.KEYCODE_DPAD_CENTER -> listener?.markerActivated(this)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        keyPresses = 0
        listener?.markerKeyUp()
        return super.onKeyUp(keyCode, event)
    }
}
