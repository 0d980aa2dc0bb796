package ru.zenronor.desk

/**
 * Sealed, so a when over Gesture must cover all six cases to be exhaustive.
 */
sealed class Gesture {
    data class Tap(val x: Float, val y: Float) : Gesture()
    data class Swipe(val pts: List<Pair<Float, Float>>, val durationMs: Long) : Gesture()
    data class LongPress(val x: Float, val y: Float) : Gesture()
    object Back : Gesture()
    data class Scroll(val x0: Float, val y0: Float, val x1: Float, val y1: Float) : Gesture()
    data class Pinch(val cx: Float, val cy: Float, val r0: Float, val r1: Float) : Gesture()
}
