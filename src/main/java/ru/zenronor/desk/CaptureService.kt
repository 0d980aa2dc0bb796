/*
 * Runs one screen-sharing session as a foreground service that is driven by intents. A start
 * intent carrying the projection grant mirrors the screen into an ImageReader and opens the relay
 * socket; action intents then answer viewer requests or stop the session. Relay lines go from a
 * daemon reader thread to the main thread, where join requests wait in pending until answered and
 * accepted viewers move to allowed. Frames are copied on the main thread, then encoded and written
 * on the single net executor, so socket writes keep their order. stop() tears everything down, and
 * the late callbacks of an ended session check identity or state before acting.
 */
package ru.zenronor.desk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.DisplayMetrics
import android.view.Display
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * The capture session: mirrors the screen through MediaProjection, registers the phone with the
 * relay, asks the user about each viewer and sends frames to the allowed ones. Session state lives
 * on the main thread; the relay's lines are read on a thread of their own and written on [net].
 */
class CaptureService : Service() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread does the connect, every write and the final close, so lines reach the relay
     * in queue order and the close follows earlier writes.
     */
    private val net = Executors.newSingleThreadExecutor()
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var socket: Socket? = null
    private var out: Writer? = null
    /**
     * Join requests in arrival order; publish() shows the first one through AppState.consent.
     */
    private val pending = ArrayDeque<AppState.Consent>()
    /** Allowed viewers still connected; a view-only one has no MouseToTouch. */
    private val allowed = HashMap<String, MouseToTouch?>()
    /**
     * elapsedRealtime deadline before which every join is denied without asking; 0 means no block.
     */
    private var blockedUntil = 0L
    /**
     * Real screen size in pixels, used for the capture buffers and to size each viewer's
     * MouseToTouch.
     */
    private var w = 0
    private var h = 0

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val vid = intent?.getStringExtra("vid")
        when (intent?.action) {
            // An intent without an action is the start request; a null intent starts nothing.
            null -> if (intent != null) start(intent)
            "ru.zenronor.desk.STOP" -> stop("сеанс остановлен")
            "ru.zenronor.desk.NOTIFY" -> notifyRequest()
            "ru.zenronor.desk.ALLOW" -> answer(vid, true)
            "ru.zenronor.desk.DENY" -> answer(vid, false)
            "ru.zenronor.desk.BLOCK" -> {
                // 3 600 000 ms is one hour; the viewer currently being asked about is denied as
                // well.
                blockedUntil = SystemClock.elapsedRealtime() + 3_600_000
                answer(vid, false)
            }
        }
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        channel()
        startForeground(1, notification("Идёт показ экрана", null))
        @Suppress("DEPRECATION")
        val data = intent.getParcelableExtra<Intent>("data")
        val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Without result data there is no projection, and the session ends at once with that
        // status.
        val p = data?.let { mgr.getMediaProjection(intent.getIntExtra("rc", 0), it) }
            ?: return stop("нет разрешения на показ экрана")
        projection = p
        p.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                // Compared with p, so a callback for a projection that stop() already cleared does
                // nothing.
                if (projection === p) stop("показ экрана остановлен системой")
            }
        }, main)
        val m = DisplayMetrics()
        @Suppress("DEPRECATION")
        (getSystemService(DISPLAY_SERVICE) as DisplayManager)
            .getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(m)
        w = m.widthPixels
        h = m.heightPixels
        val r = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        reader = r
        r.setOnImageAvailableListener({ onImage(it) }, main)
        display = p.createVirtualDisplay("AfuaDesk", w, h, m.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, null)
        AppState.running = true
        // Read once and sent in hello; connecting Control later does not change what the relay was
        // told for this session.
        AppState.touchAnnounced = Control.enabled()
        AppState.status = "подключение к серверу…"
        AppState.changed()
        val (id, key) = Identity.load(this)
        val hello = "hello $id $key ${if (AppState.touchAnnounced) 1 else 0}"
        val relay = getSharedPreferences("app", MODE_PRIVATE).getString("relay", "localhost:7400")!!
        net.execute {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(relay.substringBeforeLast(':'),
                    relay.substringAfterLast(':').toInt()), 10_000)
                out = s.getOutputStream().writer()
            } catch (e: Exception) {
                main.post { stop("нет связи с сервером $relay: ${e.message}") }
                return@execute
            }
            // online is posted before hello is queued, but hello is written on net without waiting
            // for online to run.
            main.post { online(s) }
            send(hello)
        }
    }

    private fun online(s: Socket) {
        // The session was stopped while connecting, so the new socket is closed on net.
        if (!AppState.running) return net.execute { s.close() }
        socket = s
        AppState.status = "на связи, ждём зрителей"
        AppState.changed()
        thread(isDaemon = true) {
            try {
                // Each line is handed to the main thread, so onLine never races with session
                // state. The loop ends at end of stream or on an IOException, for example when
                // stop() closes the socket.
                s.getInputStream().bufferedReader().forEachLine { line -> main.post { onLine(line) } }
            } catch (e: IOException) {
            }
            // After stop() socket is null, so a reader ended by stop() leaves the status alone.
            main.post { if (socket === s) stop("связь с сервером прервана") }
        }
    }

    private fun onLine(line: String) {
        val f = line.split(" ")
        when (f[0]) {
            "join" -> if (SystemClock.elapsedRealtime() < blockedUntil) send("deny ${f[1]}") else {
                pending.addLast(AppState.Consent(f[1], f[2] == "1", f.drop(3).joinToString(" ")))
                publish()
                // When the main screen is hidden, a notification is posted for the first pending
                // request, which may be an older one.
                if (!AppState.uiVisible) notifyRequest()
            }
            "leave" -> {
                pending.removeAll { it.vid == f[1] }
                allowed.remove(f[1])
                publish()
            }
            "input" -> input(f[1], f.drop(2))
            "refused" -> stop("этот ID занят другим телефоном")
        }
    }

    private fun input(vid: String, e: List<String>) {
        // Unknown viewers and view-only ones, whose value is null, are dropped here.
        val m = allowed[vid] ?: return
        // Control is checked at each input, not only at session start.
        if (!Control.enabled()) return
        val g = when (e[0]) {
            "down" -> m.onDown(e[1].toInt(), e[2].toFloat(), e[3].toFloat(), e[4].toLong())
            "up" -> m.onUp(e[1].toInt(), e[2].toFloat(), e[3].toFloat(), e[4].toLong())
            "move" -> m.onMove(e[1].toFloat(), e[2].toFloat()).let { null }
            "wheel" -> m.onWheel(e[1].toInt())
            "pinch" -> m.onPinch(e[1].toFloat(), e[2].toFloat(), e[3].toInt())
            else -> null
        }
        if (g != null) Control.perform(g)
    }

    private fun answer(vid: String?, allow: Boolean) {
        // If the viewer left or was already answered, nothing is sent.
        val c = pending.firstOrNull { it.vid == vid } ?: return
        pending.remove(c)
        if (allow) allowed[c.vid] = if (c.view) null else MouseToTouch(w, h)
        send((if (allow) "allow " else "deny ") + c.vid)
        publish()
    }

    private fun publish() {
        AppState.consent = pending.firstOrNull()
        AppState.viewers = allowed.size
        AppState.changed()
    }

    private fun onImage(r: ImageReader) {
        if (r !== reader) return // a callback still queued when the session ended
        val img = r.acquireLatestImage() ?: return
        // Frames are acquired even with no viewers and closed at once, so the reader's two buffers
        // are not held.
        if (allowed.isEmpty() || socket == null) return img.close()
        val plane = img.planes[0]
        // Rows may be padded, making the bitmap rowStride/pixelStride wide (1088 px for a 1080-px
        // screen with 32 padding bytes per row). The crop on net cuts it back to w.
        val bmp = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, h, Bitmap.Config.ARGB_8888)
        bmp.copyPixelsFromBuffer(plane.buffer)
        img.close()
        net.execute {
            val jpeg = ByteArrayOutputStream()
            // Quality 60, Base64 without wrapping, so each frame is a single line.
            Bitmap.createBitmap(bmp, 0, 0, w, h).compress(Bitmap.CompressFormat.JPEG, 60, jpeg)
            write("frame " + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
        }
    }

    private fun send(line: String) = net.execute { write(line) }

    /** Runs on [net]. A failed write is left to the reading thread, which sees the drop. */
    private fun write(line: String) {
        try {
            // out is null before connect and after stop, and lines written then are dropped.
            out?.run { write(line + "\n"); flush() }
        } catch (e: IOException) {
        }
    }

    private fun stop(why: String) {
        val p = projection
        // Cleared before p.stop(), so the onStop this triggers sees projection !== p and does not
        // re-enter stop.
        projection = null
        p?.stop()
        display?.release()
        reader?.close()
        val s = socket
        display = null
        reader = null
        socket = null
        // Closed on net so the close follows writes already queued.
        net.execute {
            s?.close()
            out = null
        }
        pending.clear()
        allowed.clear()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        AppState.running = false
        AppState.status = why
        publish()
    }

    override fun onDestroy() = net.shutdown()

    private fun notifyRequest() {
        val c = AppState.consent ?: return
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)
        // Id 2 keeps request notes apart from the session notification (id 1); tapping opens the
        // main screen.
        notes.notify(2, notification(c.describe(if (c.view) "только просмотр" else "просмотр и управление"), open))
    }

    private val notes get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun channel() = notes.createNotificationChannel(
        NotificationChannel("session", "Сеанс", NotificationManager.IMPORTANCE_HIGH))

    private fun notification(text: String, open: PendingIntent?): Notification =
        Notification.Builder(this, "session")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("AfuaDesk")
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
}
