package ru.zenronor.desk

/**
 * Переводит мышиные события зрителя в touch-жесты телефона.
 *
 * Жест = последовательность: button 0 down → [move]* → button 0 up. По
 * геометрии ведёт как тач: короткое стояние = тап, долгое = лонг-тап,
 * движение = свайп. Кнопка 2 = «назад». Колесо = прокрутка под курсором.
 * Прочие кнопки игнорируются.
 */
class MouseToTouch(var w: Int, var h: Int) {

    companion object {
        const val TAP_SLOP = 24f      // px: меньше — всё ещё «на месте» (палец дрожит)
        const val LONG_MS = 500L
        const val MIN_SWIPE_MS = 80L  // минимальная длительность свайпа
        const val MAX_SWIPE_MS = 1500L
        const val MAX_POINTS = 24     // точек в свайпе
        const val SCROLL_FRACTION = 0.2f // доля высоты экрана за один щелчок колеса
        const val PINCH_BASE = 0.10f   // малый радиус щипка (доля короткой стороны)
        const val PINCH_STEP = 0.10f   // прирост большого радиуса за щелчок
        const val PINCH_SIN = 0.848f   // sin 58°
        const val PINCH_COS = 0.5299f  // cos 58°
        const val PINCH_FAR = 0.20f    // большой радиус без щелчков (доля короткой стороны)
        const val PINCH_EDGE = 0.03f   // зазор от края экрана
    }

    private var down = false
    private var downT = 0L
    /**
     * Holds points in phone pixels from button down to button up.
     */
    private val track = ArrayList<Pair<Float, Float>>()

    // Последняя позиция курсора (доли экрана): колесо работает под ней.
    private var lastX = 0.5f
    private var lastY = 0.5f

    // Жест в координатах телефона (в пикселях экрана).
    private fun px(fx: Float) = fx.coerceIn(0f, 1f) * w
    private fun py(fy: Float) = fy.coerceIn(0f, 1f) * h

    fun onMove(fx: Float, fy: Float) {
        lastX = fx
        lastY = fy
        // The 4000 cap limits memory on long drags. Later moves are dropped, but the release point
        // is still added.
        if (down && track.size < 4000) track.add(px(fx) to py(fy))
    }

    /** Кнопка 2 сразу даёт «назад»; левая кнопка только начинает трекинг. */
    fun onDown(button: Int, fx: Float, fy: Float, t: Long): Gesture? {
        lastX = fx
        lastY = fy
        if (button == 2) return Gesture.Back
        if (button != 0) return null
        down = true
        downT = t
        track.clear()
        track.add(px(fx) to py(fy))
        return null
    }

    /** Левое отпускание решает жест: свайп, лонг-тап или тап. */
    fun onUp(button: Int, fx: Float, fy: Float, t: Long): Gesture? {
        lastX = fx
        lastY = fy
        if (button != 0 || !down) return null
        down = false
        track.add(px(fx) to py(fy))
        val (sx, sy) = track.first()
        val (ex, ey) = track.last()
        // Any point beyond TAP_SLOP of the start counts, not just the end, so a drag that returns
        // to its start is still a swipe.
        val moved = track.any { Math.hypot((it.first - sx).toDouble(), (it.second - sy).toDouble()).toFloat() > TAP_SLOP }
        val dur = t - downT
        val gesture = when {
            // Duration is clamped. A 30 ms flick becomes 80 ms and a 3 s drag becomes 1.5 s.
            moved -> Gesture.Swipe(sample(track), dur.coerceIn(MIN_SWIPE_MS, MAX_SWIPE_MS))
            dur >= LONG_MS -> Gesture.LongPress(sx, sy)
            else -> Gesture.Tap(sx, sy)
        }
        track.clear()
        return gesture
    }

    /** Колесо мыши → прокрутка под курсором. Учитывается не больше 3 щелчков
     *  за событие; концы свайпа держатся в пределах 8–92 % высоты экрана. */
    fun onWheel(d: Int): Gesture? {
        if (d == 0) return null
        val clicks = minOf(Math.abs(d), 3)
        val travel = h * SCROLL_FRACTION * clicks
        val cx = px(lastX)
        val cy = py(lastY)
        // d>0: палец ведётся сверху вниз, d<0 — снизу вверх.
        val y0 = (cy - Integer.signum(d) * travel / 2).coerceIn(h * 0.08f, h * 0.92f)
        val y1 = (cy + Integer.signum(d) * travel / 2).coerceIn(h * 0.08f, h * 0.92f)
        if (Math.abs(y1 - y0) < 20f) return null // курсор у самого края — идти некуда
        return Gesture.Scroll(cx, y0, cx, y1)
    }

    /** Щипок → жест зума. d>0 — разведение пальцев, d<0 — сведение. Центр —
     *  под курсором, но отодвинут от краёв так, чтобы жест поместился на экране. */
    fun onPinch(fx: Float, fy: Float, d: Int): Gesture? {
        if (d == 0) return null
        val clicks = minOf(Math.abs(d), 3)
        val s = minOf(w, h)
        // Example: s = 1080, one click. The radius is 0.30 × 1080 = 324 px and the start is 108
        // px.
        val radius = (PINCH_FAR + PINCH_STEP * clicks) * s
        val start = PINCH_BASE * s
        // With that radius, mx = 0.5299 × 324 + 32.4 ≈ 204 px, which keeps the far finger on
        // screen.
        val mx = PINCH_COS * radius + s * PINCH_EDGE // запас по x
        val my = PINCH_SIN * radius + s * PINCH_EDGE // запас по y
        // maxOf keeps the range non-empty when the screen is narrower than 2 × mx; coerceIn throws
        // on an inverted range.
        val cx = px(fx).coerceIn(mx, maxOf(mx, w - mx))
        val cy = py(fy).coerceIn(my, maxOf(my, h - my))
        return if (d > 0) Gesture.Pinch(cx, cy, start, radius)
        else Gesture.Pinch(cx, cy, radius, start)
    }

    private fun sample(src: List<Pair<Float, Float>>): List<Pair<Float, Float>> {
        // The copy keeps the gesture intact when track is cleared after onUp.
        if (src.size <= MAX_POINTS) return src.toList()
        // Indices are spaced evenly and keep both ends. With 100 points, i = 23 maps to index 99.
        return List(MAX_POINTS) { i -> src[(src.size - 1) * i / (MAX_POINTS - 1)] }
    }
}
