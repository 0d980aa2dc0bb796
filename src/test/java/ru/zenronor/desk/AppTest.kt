/*
 * Robolectric tests of the main screen, the start flow, the wizard, the background screen with
 * Setup's chain of fallback settings pages, and Identity storage. The view helpers find widgets by
 * their exact visible text, so renaming a label breaks them. Started activities and services are
 * read from the application shadow, and each read consumes one.
 */
package ru.zenronor.desk

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The view showing [text] on this screen, or null. */
fun View.find(text: String): View? = when {
    // Exact whole-text match; groups are searched depth-first and the first hit wins.
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
    else -> null
}

/**
 * Throws if no view shows the text.
 */
fun Activity.click(text: String) = window.decorView.find(text)!!.performClick()

/** The main screen's text: ID, state and control. */
fun MainActivity.info() = ((findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
    .getChildAt(1) as TextView).text.toString()

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    // Each read pops the next started activity, or gives null when none is left.
    private val started get() = shadowOf(app).nextStartedActivity

    @Test
    fun mainScreenShowsTheIdAndOpensTheWizardOnce() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val id = Identity.load(app).first
        val info = a.info()
        assertTrue(info, info.contains("ID: $id\n") && info.contains("Состояние: ") &&
            info.contains("Управление: выключено"))
        assertEquals(WizardActivity::class.java.name, started.component!!.className)
        // Running the wizard here is what lets the second MainActivity below start nothing.
        Robolectric.buildActivity(WizardActivity::class.java).setup()
        a.click("Включить управление")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.action)
        a.click("Работа в фоне")
        assertEquals(BackgroundActivity::class.java.name, started.component!!.className)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(started)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val again = Robolectric.buildActivity(MainActivity::class.java, launcher)
        shadowOf(again.get()).setIsTaskRoot(false)
        // A launcher start in a task where this activity is not the root finishes at once.
        assertTrue(again.create().get().isFinishing)
    }

    @Suppress("DEPRECATION")
    @Test
    fun startAsksForNotificationsThenForCapture() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sa = shadowOf(a)
        a.click("Начать сеанс")
        // Request code 2 is the notification permission and 1 is the capture request.
        assertEquals(2, sa.lastRequestedPermission.requestCode)
        // Denying notifications still leads to the capture request; cancelling that starts no
        // service.
        a.onRequestPermissionsResult(2, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        val cancelled = sa.nextStartedActivityForResult
        assertEquals(1, cancelled.requestCode)
        sa.receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        a.click("Начать сеанс")
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent("capture"))
        val svc = shadowOf(app).nextStartedService
        assertEquals(CaptureService::class.java.name, svc.component!!.className)
        // The result code and data travel as "rc" and "data", the extras CaptureService.start
        // reads.
        assertEquals(Activity.RESULT_OK, svc.getIntExtra("rc", 0))
        assertEquals("capture", svc.getParcelableExtra<Intent>("data")!!.action)
    }

    @Test
    fun wizardSkipsDoneStepsAndCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val c = Robolectric.buildActivity(WizardActivity::class.java).setup()
        val w = c.get()
        assertTrue(w.window.decorView.find("Шаг 2 из 4") != null)
        w.click("Пропустить")
        assertTrue(w.window.decorView.find("Батарея") != null)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // The wizard re-checks on resume, and with optimisation ignored it jumps to step 4.
        c.pause().resume()
        assertTrue(w.window.decorView.find("Шаг 4 из 4") != null)
        w.click("Готово")
        w.click("Закрыть")
        assertTrue(w.isFinishing)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backgroundScreenAndSetupFallBacks() {
        val c = Robolectric.buildActivity(BackgroundActivity::class.java).setup()
        val b = c.get()
        // Robolectric starts with battery optimisation not ignored.
        assertNull(b.window.decorView.find("Батарея: ограничений нет"))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        c.pause().resume()
        assertTrue(b.window.decorView.find("Батарея: ограничений нет") != null)
        b.click("Снять ограничение")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        b.click("Открыть список запуска")
        assertEquals("com.hihonor.systemmanager", started.component!!.packageName)

        // From here only activities known to the package manager resolve, so Setup must fall back.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        val pkg = Uri.parse("package:${app.packageName}")
        fun resolvable(i: Intent) = pm.addResolveInfoForIntent(i, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" }
        })
        // Only the app-details page resolves, so both openers land there and openStartup also
        // shows a toast.
        resolvable(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(pkg))
        Setup.openBattery(b)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        Setup.openStartup(b)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Страница запуска не открылась"))
        // Once the optimisation list resolves, openBattery prefers it to app details.
        resolvable(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        Setup.openBattery(b)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started.action)
        // With this protect activity present, openStartup opens it and tells the user what to look
        // for.
        pm.addActivityIfNotPresent(ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity"))
        Setup.openStartup(b)
        assertEquals("com.huawei.systemmanager", started.component!!.packageName)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Найдите в списке"))
    }

    @Test
    fun identityIsKeptAndMadeAnewWhenHalfIsMissing() {
        val (id, key) = Identity.load(app)
        // The ID is 9 digits with no leading zero; the key is 64 lowercase hex characters.
        assertTrue(id.matches(Regex("[1-9][0-9]{8}")) && key.matches(Regex("[0-9a-f]{64}")))
        assertEquals(id to key, Identity.load(app))
        // Removing only the key makes load create a new pair, so the ID changes too.
        app.getSharedPreferences("afuadesk", Context.MODE_PRIVATE).edit().remove("key").commit()
        val fresh = Identity.load(app)
        assertNotEquals(id, fresh.first)
        assertNotEquals(key, fresh.second)
        assertEquals(fresh, Identity.load(app))
    }
}
