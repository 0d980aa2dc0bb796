package ru.zenronor.desk

import android.os.Handler
import android.os.Looper

/**
 * Session state shared by CaptureService, Control and the main screen. Written on the main
 * thread; changed() runs onChange there.
 */
object AppState {
    var uiVisible = false
    var onChange: (() -> Unit)? = null
    var running = false
    var status = "сеанс не начат"
    var viewers = 0
    /** The oldest viewer request still waiting for an answer. */
    var consent: Consent? = null
    /** Whether the phone told the relay that it can be controlled when the session started. */
    var touchAnnounced = false

    class Consent(val vid: String, val view: Boolean, val name: String) {
        fun describe(mode: String) = "Зритель «$name» (№ $vid) просит: $mode."
    }

    fun changed() {
        Handler(Looper.getMainLooper()).post { onChange?.invoke() }
    }
}
