package ru.zenronor.desk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MouseToTouchTest {
    private val m = MouseToTouch(1000, 2000)

    private fun drag(t: Long, vararg moves: Float): Gesture? {
        m.onDown(0, 0.5f, 0.5f, 0)
        for (x in moves) m.onMove(x, 0.5f)
        return m.onUp(0, 0.5f, 0.5f, t)
    }

    @Test
    fun mouseBecomesTouch() {
        assertEquals(Gesture.Tap(500f, 1000f), drag(100, 0.52f))
        assertEquals(Gesture.LongPress(500f, 1000f), drag(MouseToTouch.LONG_MS, 0.52f))
        // Out beyond the slop and back is a swipe; durations are clamped.
        assertEquals(MouseToTouch.MIN_SWIPE_MS, (drag(30, 0.6f) as Gesture.Swipe).durationMs)
        val long = drag(3000, *FloatArray(98) { it / 100f }) as Gesture.Swipe
        assertEquals(MouseToTouch.MAX_SWIPE_MS, long.durationMs)
        assertEquals(MouseToTouch.MAX_POINTS, long.pts.size)
        assertEquals(listOf(500f to 1000f, 500f to 1000f), listOf(long.pts.first(), long.pts.last()))
        assertEquals(Gesture.Back, m.onDown(2, 0.5f, 0.5f, 0))
        assertNull(m.onDown(1, 0.5f, 0.5f, 0))
        assertNull(m.onUp(0, 0.5f, 0.5f, 10))

        // At the top edge, the wheel's stroke stays within 8–92 % of the height, at most 3 clicks.
        m.onMove(0.3f, 0f)
        assertEquals(Gesture.Scroll(300f, 600f, 300f, 160f), m.onWheel(-5))
        assertNull(m.onWheel(0))

        // A pinch in the corner is moved so that both fingers stay on screen.
        val p = m.onPinch(0f, 0f, 1) as Gesture.Pinch
        assertTrue(p.r0 < p.r1 && p.cx - MouseToTouch.PINCH_COS * p.r1 > 0 && p.cy - MouseToTouch.PINCH_SIN * p.r1 > 0)
        val q = m.onPinch(1f, 1f, -1) as Gesture.Pinch
        assertTrue(q.r0 > q.r1 && q.cx + MouseToTouch.PINCH_COS * q.r0 < 1000 && q.cy + MouseToTouch.PINCH_SIN * q.r0 < 2000)
    }
}
