/*
 * Turns key, touch and focus events from the two marker views into edits of the activity's
 * selection, keeping start and end positions in step and redrawing through refreshActivity. Key
 * moves shift positions by the reported velocity. Touch drags add the finger's offset since touch
 * start to the positions saved then, so markerTouchStart must run before markerTouchMove. keyDown
 * and touchDragging are set on the activity as flags of which kind of input is active.
 */
package com.ixvevex.asr.mediatransformer.ui

import com.ixvevex.asr.mediatransformer.widget.MarkerView
import com.ixvevex.asr.debug.AppLogger

class MarkerEventListener(private val activity:AudioTrimmerActivity) : MarkerView.MarkerListener {

    companion object {
        fun refreshFromActivity(activity: AudioTrimmerActivity) {
            activity.refreshActivity()
        }
    }

    override fun markerKeyUp() {
        if (AppLogger.isEnabled()) AppLogger.log(activity.tag, "markerKeyUp()")
        activity.keyDown = false
        refreshFromActivity(activity)
    }
    override fun markerLeft(marker: MarkerView, velocity: Int) {
        if (AppLogger.isEnabled()) AppLogger.log(activity.tag, "markerLeft() -> velocity: $velocity")
        activity.keyDown = true
        var saveStart: Int
        // Moving the start drags the whole selection: the end shifts by the start's actual shift
        // after clamping. For example, start 100, end 300 and velocity 20 give start 80 and end
        // 280 if clampPosition keeps both values.
        if (marker === activity.binding.startMarker) {
            saveStart = activity.startPos
            activity.startPos = activity.clampPosition(activity.startPos - velocity)
            activity.endPos = activity.clampPosition(activity.endPos - (saveStart - activity.startPos))
            activity.centerOnStart()
        }
        if (marker === activity.binding.endMarker) {
            // Markers overlap: move the start along with the end
            if (activity.endPos == activity.startPos) {
                activity.startPos = activity.clampPosition(activity.startPos - velocity)
                activity.endPos = activity.startPos
            } else {
                activity.endPos = activity.clampPosition(activity.endPos - velocity)
            }
            activity.centerOnEnd()
        }
        activity.refreshActivity()
    }
    override fun markerRight(marker: MarkerView, velocity: Int) {
        if (AppLogger.isEnabled()) AppLogger.log(activity.tag, "markerRight() -> velocity: $velocity")
        activity.keyDown = true
        var saveStart: Int
        if (marker === activity.binding.startMarker) {
            saveStart = activity.startPos
            activity.startPos += velocity
            if (activity.startPos > activity.maxPos) activity.startPos = activity.maxPos
            // The end follows the start's capped shift and is then capped itself. For example,
            // start 100, end 300, velocity 20 and maxPos 310 give start 120 and end 310.
            activity.endPos += (activity.startPos - saveStart)
            if (activity.endPos > activity.maxPos) activity.endPos = activity.maxPos
            activity.centerOnStart()
        }
        if (marker === activity.binding.endMarker) {
            // Moving the end to the right needs no check against the start.
            activity.endPos += velocity
            if (activity.endPos > activity.maxPos) activity.endPos = activity.maxPos
            activity.centerOnEnd()
        }
        activity.refreshActivity()
    }
    override fun markerTouchStart(
        marker: MarkerView,
        x: Float,
    ) {
        if (AppLogger.isEnabled()) AppLogger.log(activity.tag, "markerTouchStart() -> x: $x")
        activity.touchDragging = true
        activity.touchStartX = x
        // Positions at touch start are saved so that each move applies the total offset from
        // touchStartX rather than adding up per-event steps.
        activity.pendingStartPos = activity.startPos
        activity.pendingZoom = activity.endPos
    }
    override fun markerTouchMove(marker: MarkerView, x: Float) {
        if (AppLogger.isEnabled()) AppLogger.log(activity.tag, "markerTouchMove() -> x: $x")
        val delta = x - activity.touchStartX
        if (marker === activity.binding.startMarker) {
            // Dragging the start moves both ends by the same offset.
            activity.startPos = activity.clampPosition((activity.pendingStartPos + delta).toInt())
            activity.endPos = activity.clampPosition((activity.pendingZoom + delta).toInt())
        } else {
            activity.endPos = activity.clampPosition((activity.pendingZoom + delta).toInt())
            // The end marker may not pass the start marker
            if (activity.endPos < activity.startPos) activity.endPos = activity.startPos
        }
        activity.refreshActivity()
    }
    override fun markerTouchEnd(marker: MarkerView) {
        if (AppLogger.isEnabled()) AppLogger.log(activity.tag, "markerTouchEnd()")
        // Ending a drag recentres on the marker that was moved.
        activity.touchDragging = false
        if (marker === activity.binding.startMarker) {
            activity.centerOnStart()
        } else {
            activity.centerOnEnd()
        }
    }
    override fun markerFocus(marker: MarkerView) {
        if (AppLogger.isEnabled()) AppLogger.log(activity.tag, "markerFocus()")
        // Focus clears the key flag, as markerKeyUp does.
        activity.keyDown = false
        if (marker === activity.binding.startMarker) {
            activity.scrollToStart()
        } else {
            activity.scrollToEndMarker()
        }

        // The refresh is posted 100 ms after the scroll, and it is skipped when no handler exists.
        if (activity.handler != null) {
            activity.handler?.postDelayed({
                refreshFromActivity(activity)
            }, 100)
        }
    }
    /**
     * Drawing and activation need no handling here.
     */
    override fun markerDrawn() {}
    override fun markerActivated(marker: MarkerView) {}
}
