/*
 * End-to-end tests of a session against an in-process Relay stub on localhost, with the real
 * CaptureService as the phone and raw sockets as viewers. Robolectric does not deliver
 * started-service intents here, so idle() feeds them to one ServiceController and runs the main
 * looper. Replies arrive on background threads, so until() and Viewer.next() poll in wall-clock
 * time and idle between polls. The tests cover consent answers and notifications, frame delivery,
 * relay refusal, connection failure, and gesture dispatch through Control.
 */
package ru.zenronor.desk

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import ru.zenronor.desk.stubs.Relay
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = Relay()
    /**
     * The ID the phone registers with, which every Viewer connects to.
     */
    private val id = Identity.load(app).first
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    private var service: ServiceController<CaptureService>? = null
    private var control: ServiceController<Control>? = null

    init {
        // Written under the same prefs key CaptureService reads, before any session starts.
        setRelay(relay.port)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // AppState is a shared object, so a running session is stopped to leave the next test
        // clean.
        if (AppState.running) click("Остановить сеанс")
        control?.unbind()
        idle()
        relay.close()
    }

    private fun setRelay(port: Int) =
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("relay", "127.0.0.1:$port").commit()

    /** Delivers the intents that the app sent to CaptureService, as Android would. */
    private fun idle() {
        // Runs posted main-thread work first, since that work may start services.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            // One service instance per test, created on its first start.
            if (service == null) service = Robolectric.buildService(CaptureService::class.java).create()
            service!!.get().onStartCommand(i, 0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Socket readers and the net executor need real time, while the main looper only runs
            // when idled here.
            Thread.sleep(10)
            idle()
        }
    }

    private fun click(text: String) {
        main.get().click(text)
        idle()
    }

    private fun startSession() {
        click("Начать сеанс")
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent())
        idle()
    }

    private fun connectControl() {
        control = Robolectric.buildService(Control::class.java).create().bind()
        // onServiceConnected is protected, so it is called by reflection; this sets Control's
        // instance.
        val m = AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
        m.isAccessible = true
        m.invoke(control!!.get())
        idle()
    }

    private inner class Viewer(view: Int) {
        private val s = Socket("127.0.0.1", relay.port)
        val out = PrintWriter(s.getOutputStream().writer(), true)
        private val lines = LinkedBlockingQueue<String>()

        init {
            // Target ID, view flag (0 asks for control and 1 for viewing only, as the dialog texts
            // below show), then a display name.
            out.println("connect $id $view Иван Петров")
            thread(isDaemon = true) { s.getInputStream().bufferedReader().forEachLine { lines.add(it) } }
        }

        /**
         * Idles while waiting so the phone processes its lines; returns null on timeout.
         */
        fun next(ms: Long = 10_000): String? {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                lines.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
                idle()
            }
            return null
        }
    }

    private fun dialog(): AlertDialog {
        until("the request") { AppState.consent != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun answer(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    @Test
    fun sessionShowsTheScreenToAnAllowedViewer() {
        startSession()
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        until("registration") { AppState.status.startsWith("на связи") }
        val v = Viewer(0)
        val msg = shadowOf(dialog()).message.toString()
        assertTrue(msg, msg.contains("Иван Петров") && msg.contains("просмотр и управление"))
        answer(DialogInterface.BUTTON_POSITIVE)
        // The 0 follows from Control being off when the session started; the control test gets 1.
        assertEquals("allowed 0", v.next())
        val frame = v.next()
        assertTrue(frame!!.startsWith("frame "))
        // The frame line carries a Base64 JPEG that ImageIO can decode.
        assertNotNull(ImageIO.read(Base64.decode(frame.substring(6), Base64.DEFAULT).inputStream()))
        assertEquals(1, AppState.viewers)
        assertTrue(main.get().info().contains("Зрителей: 1"))

        // A request while the main screen is away comes as a notification; NOTIFY repeats it.
        main.pause()
        val d = Viewer(1)
        until("the request") { AppState.consent != null }
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val text = shadowOf(nm).getNotification(2).extras.getString("android.text")!!
        assertTrue(text, text.contains("Иван Петров") && text.contains("только просмотр"))
        nm.cancel(2)
        main.resume()
        // With the request still pending, a pause alone posts notification 2 again.
        main.pause()
        idle()
        assertNotNull(shadowOf(nm).getNotification(2))
        main.resume()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("denied", d.next())

        // «Не беспокоить час» denies the next request without asking.
        val b = Viewer(0)
        // The neutral button blocks for an hour: this viewer and the next are denied without a
        // dialog.
        answer(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("denied", b.next())
        assertEquals("denied", Viewer(0).next())
        assertEquals(null, AppState.consent)

        click("Остановить сеанс")
        assertEquals(false, AppState.running)
        assertEquals(0, AppState.viewers)
        assertTrue(shadowOf(service!!.get()).isForegroundStopped)
        // Polls with fresh viewers because the socket is closed asynchronously on net.
        until("the relay to drop the phone") { Viewer(0).next(500) == "absent" }
    }

    @Test
    fun sessionEndsWhenTheRelayRefusesOrIsAway() {
        val key = Identity.load(app).second
        // A hello with the right ID and an altered key takes the ID first, so the phone's own
        // hello is refused.
        Socket("127.0.0.1", relay.port).getOutputStream().write("hello $id x$key 0\n".toByteArray())
        Thread.sleep(200)
        startSession()
        until("refusal") { !AppState.running }
        assertTrue(AppState.status, AppState.status.contains("занят"))

        // Binds and frees a port so nothing listens there and the connect fails.
        val closed = ServerSocket(0).use { it.localPort }
        setRelay(closed)
        startSession()
        until("failure") { !AppState.running }
        assertTrue(AppState.status, AppState.status.startsWith("нет связи с сервером 127.0.0.1:$closed"))
        assertTrue(main.get().info().contains("Состояние: нет связи"))
    }

    @Test
    fun controlPerformsAnAllowedViewersInput() {
        connectControl()
        assertTrue(main.get().info().contains("Управление: включено"))
        startSession()
        until("registration") { AppState.status.startsWith("на связи") }
        val v = Viewer(0)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("allowed 1", v.next())
        val shadow = shadowOf(control!!.get())
        // These yield tap, long press, swipe, a right-button Back, wheel scroll and pinch: five
        // dispatched gestures, the pinch with two strokes, and one global action.
        listOf("down 0 0.5 0.5 0", "up 0 0.5 0.5 40",
            "down 0 0.5 0.5 1000", "up 0 0.5 0.5 1800",
            "down 0 0.2 0.2 2000", "move 0.4 0.4", "up 0 0.6 0.6 2300",
            "down 2 0.5 0.5 3000", "wheel 1", "pinch 0.5 0.5 1").forEach(v.out::println)
        until("the gestures") { shadow.gesturesDispatched.size == 5 && shadow.globalActionsPerformed.size == 1 }
        val g = shadow.gesturesDispatched.map { it.description() }
        assertTrue(g[0].getStroke(0).duration < MouseToTouch.LONG_MS)
        assertTrue(g[1].getStroke(0).duration > MouseToTouch.LONG_MS)
        // The swipe ran from 2000 to 2300 ms, so its stroke lasts 300 ms.
        assertEquals(300, g[2].getStroke(0).duration)
        assertEquals(listOf(1, 1, 1, 1, 2), g.map { it.strokeCount })
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadow.globalActionsPerformed)

        val watcher = Viewer(1)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("allowed 0", watcher.next())
        // The view-only watcher's tap is dropped, so only v's wheel adds the sixth gesture.
        watcher.out.println("down 0 0.5 0.5 0")
        watcher.out.println("up 0 0.5 0.5 40")
        v.out.println("wheel -1")
        until("the last gesture") { shadow.gesturesDispatched.size == 6 }
        // Waits again to show no seventh gesture follows.
        Thread.sleep(200)
        idle()
        assertEquals(6, shadow.gesturesDispatched.size)
    }

    @Test
    fun controlConnectedMidSessionAsksForARestart() {
        startSession()
        until("registration") { AppState.status.startsWith("на связи") }
        connectControl()
        // Control connected after hello leaves touchAnnounced false, so the main screen asks for a
        // restart.
        assertTrue(main.get().info().contains("остановите и начните сеанс заново"))
    }
}
