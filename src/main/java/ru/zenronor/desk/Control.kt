/*
 * Accessibility service that turns Gesture values from CaptureService into dispatched strokes or
 * the Back global action. The connected instance lives in the companion, so enabled() and
 * perform() need no reference, and perform does nothing while none is bound. Connecting and
 * unbinding both call AppState.changed so screens redraw their control state.
 */
package ru.zenronor.desk

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent

/** The accessibility service «AfuaDesk: управление»: performs viewers' gestures on the phone. */
class Control : AccessibilityService() {

    companion object {
        private var instance: Control? = null

        fun enabled() = instance != null

        fun perform(g: Gesture) {
            instance?.perform(g)
        }
    }

    override fun onServiceConnected() {
        instance = this
        AppState.changed()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        AppState.changed()
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    private fun perform(g: Gesture) {
        val strokes = when (g) {
            is Gesture.Tap -> listOf(stroke(50, g.x to g.y))
            is Gesture.LongPress -> listOf(stroke(MouseToTouch.LONG_MS + 300, g.x to g.y))
            is Gesture.Swipe -> listOf(stroke(g.durationMs, *g.pts.toTypedArray()))
            is Gesture.Scroll -> listOf(stroke(300, g.x0 to g.y0, g.x1 to g.y1))
            // Two fingers on opposite sides of the centre, moving from r0 to r1 along one line.
            is Gesture.Pinch -> listOf(1f, -1f).map { s ->
                val dx = s * MouseToTouch.PINCH_COS
                // dy is negated so both fingers lie on one line through the centre: s = 1 puts a
                // finger at (cx + cos·r, cy − sin·r), and s = −1 puts one at the opposite point.
                val dy = -s * MouseToTouch.PINCH_SIN
                stroke(400, g.cx + dx * g.r0 to g.cy + dy * g.r0, g.cx + dx * g.r1 to g.cy + dy * g.r1)
            }
            Gesture.Back -> {
                performGlobalAction(GLOBAL_ACTION_BACK)
                return
            }
        }
        val b = GestureDescription.Builder()
        strokes.forEach { b.addStroke(it) }
        // No callback, so completion or cancellation is not tracked.
        dispatchGesture(b.build(), null, null)
    }

    private fun stroke(ms: Long, vararg pts: Pair<Float, Float>): GestureDescription.StrokeDescription {
        val p = Path()
        p.moveTo(pts[0].first, pts[0].second)
        for ((x, y) in pts.drop(1)) p.lineTo(x, y)
        // Every stroke starts at time 0, so a pinch's two strokes run together.
        return GestureDescription.StrokeDescription(p, 0, ms)
    }
}
