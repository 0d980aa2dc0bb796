/*
 * Opens the system settings screens the app depends on and reports whether the
 * battery-optimization exemption and the notification permission are in place. Each opener tries
 * intents in a fixed order through tryStart, which turns a failed launch into false so the next
 * candidate runs. The app details screen is the final fallback. For notifications,
 * requestNotifications comes first, then afterNotificationsResult sends the user to the app's
 * notification settings if the permission is still denied.
 */
package ru.zenronor.desk

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast

/**
 * Кнопки ведут прямо в нужные системные экраны; если вендорный экран
 * недоступен — падаем обратно на экран приложения.
 */
object Setup {

    // приложение исключено из оптимизации батареи
    fun batteryFree(c: Context): Boolean =
        (c.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(c.packageName)

    // разрешения уведомлений (Android 13+)
    fun notificationsOk(c: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Below API 33 nothing is requested, matching notificationsOk treating older versions as
     * already granted.
     */
    fun requestNotifications(a: Activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            a.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
        }
    }

    fun afterNotificationsResult(a: Activity) {
        // Re-checks the live grant rather than the result arrays, so a denial or a dismissed
        // dialog both lead to the settings screen.
        if (!notificationsOk(a)) {
            val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName)
            tryStart(a, i)
        }
    }

    /** Запрос исключения из оптимизации батареи; иначе список исключений, затем экран приложения. */
    fun openBattery(a: Activity) {
        // The package: URI targets this app's own exemption dialog rather than the general list.
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${a.packageName}"))
        // Each return stops at the first screen that actually opened, so the user sees only one.
        if (tryStart(a, direct)) return
        val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        if (tryStart(a, list)) return
        openAppDetails(a)
    }

    /** Вендорный автозапуск Honor/Huawei + фолбэк. */
    fun openStartup(a: Activity) {
        val candidates = listOf(
            "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.hihonor.systemmanager" to "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        )
        for ((pkg, cls) in candidates) {
            val intent = Intent().setComponent(ComponentName(pkg, cls))
            // The first vendor activity that launches wins; the rest are skipped.
            if (tryStart(a, intent)) {
                Toast.makeText(a, "Найдите в списке AfuaDesk и откройте его", Toast.LENGTH_LONG).show()
                return
            }
        }
        // Reached only when every candidate component failed to start.
        Toast.makeText(a, "Страница запуска не открылась: Настройки → Батарея → Запуск", Toast.LENGTH_LONG).show()
        openAppDetails(a)
    }

    fun openAppDetails(a: Activity) {
        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${a.packageName}"))
        tryStart(a, i)
    }

    fun openAccessibility(a: Activity) {
        tryStart(a, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    /**
     * Catches any exception, not just a missing activity, so a launch refused by the system also
     * falls through to the next option.
     */
    fun tryStart(a: Activity, i: Intent): Boolean =
        try { a.startActivity(i); true } catch (e: Exception) { false }

    /**
     * Request code passed to requestPermissions, so the permission result can be matched to this
     * request.
     */
    const val REQ_NOTIFICATIONS = 3
}
