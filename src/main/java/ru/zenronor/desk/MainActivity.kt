package ru.zenronor.desk

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Main screen. It shows the ID, session state and control status, and drives CaptureService
 * through intent actions. The service owns the capture session.
 */
class MainActivity : Activity() {

    private lateinit var info: TextView
    private lateinit var button: Button
    private lateinit var a11yButton: Button
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Повторный запуск из лаунчера поверх уже идущей задачи:
        // вторую копию не создаём, просто закрываемся.
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action == Intent.ACTION_MAIN
        ) {
            finish()
            return
        }
        // Converts 16 dp to pixels. At density 2.0 this gives pad = 32 px, so the top padding is
        // 64 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad * 2, pad, pad)
            gravity = Gravity.TOP
        }
        info = TextView(this).apply { textSize = 18f }
        button = Button(this).apply {
            setOnClickListener { onButton() }
        }
        // Открывает настройки специальных возможностей для включения управления.
        a11yButton = Button(this).apply {
            text = "Включить управление"
            setOnClickListener {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        }
        // Логотип.
        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_logo)
            val size = (64 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                bottomMargin = pad
            }
            contentDescription = "AfuaDesk"
        })
        root.addView(info)
        root.addView(button)
        root.addView(a11yButton)
        // Мастер настройки.
        root.addView(Button(this).apply {
            text = "Мастер настройки"
            setOnClickListener {
                startActivity(Intent(this@MainActivity, WizardActivity::class.java))
            }
        })
        // Режим фоновой работы.
        root.addView(Button(this).apply {
            text = "Работа в фоне"
            setOnClickListener {
                startActivity(Intent(this@MainActivity, BackgroundActivity::class.java))
            }
        })
        setContentView(root)
        // 1-й запуск: предложить мастер настройки, если он ещё не показывался.
        if (savedInstanceState == null) {
            val prefs = getSharedPreferences("app", MODE_PRIVATE)
            if (!prefs.getBoolean("wizard_shown", false)) {
                startActivity(Intent(this, WizardActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppState.uiVisible = true
        // The callback is set only while resumed and cleared in onPause, so refresh runs only
        // while the views are on screen.
        AppState.onChange = { refresh() }
        refresh()
    }

    override fun onPause() {
        AppState.uiVisible = false
        // Dismissing runs the dismiss listener, which clears the dialog field. If consent is still
        // pending, the next onResume shows the dialog again.
        dialog?.dismiss()
        // Запрос согласия ещё не решён: сервис напомнит о нём уведомлением.
        if (AppState.consent != null) {
            startService(Intent(this, CaptureService::class.java)
                .setAction("ru.zenronor.desk.NOTIFY"))
        }
        AppState.onChange = null
        super.onPause()
    }

    private fun refresh() {
        // Only the ID is shown here; the second value from load is ignored.
        val (id, _) = Identity.load(this)
        val enabled = Control.enabled()
        val s = buildString {
            append("AfuaDesk (A3: просмотр и управление)\n\n")
            append("ID: ").append(id).append('\n')
            if (AppState.running) {
                append("Пароль не нужен: назовите ID — вы увидите запрос и нажмёте «Разрешить»\n")
            }
            append("\nСостояние: ").append(AppState.status)
            if (AppState.running) append("\nЗрителей: ").append(AppState.viewers)
            append("\n\nУправление: ").append(
                if (enabled) "включено" else "выключено (только просмотр)")
            if (!enabled) {
                append("\nЧтобы вьюер мог управлять телефоном: " +
                    "Настройки → Специальные возможности → Установленные службы → «AfuaDesk: управление» → включить. " +
                    "Сделайте это ДО начала сеанса. " +
                    "Если пункт недоступен: Настройки → Приложения → AfuaDesk → ⋮ → «Разрешить ограниченные настройки».")
            } else if (AppState.running && !AppState.touchAnnounced) {
                append("\nУправление включили после начала сеанса: остановите и начните сеанс заново.")
            }
        }
        // The button is needed only while the control service is off.
        a11yButton.visibility = if (enabled) View.GONE else View.VISIBLE
        info.text = s
        button.text = if (AppState.running) "Остановить сеанс" else "Начать сеанс"
        syncConsentDialog()
    }

    private fun syncConsentDialog() {
        val c = AppState.consent
        if (c == null) {
            dialog?.dismiss()
            return
        }
        // refresh runs on every state change, so this guard keeps a second dialog from stacking
        // for the same request.
        if (dialog != null) return // уже показан
        val mode = if (c.view) "только просмотр" else "просмотр и управление"
        dialog = AlertDialog.Builder(this)
            .setTitle("Разрешить подключение?")
            .setMessage(c.describe(mode))
            .setCancelable(false) // решение обязательно
            .setPositiveButton("Разрешить") { _, _ ->
                answer("ru.zenronor.desk.ALLOW", c.vid)
            }
            .setNegativeButton("Отказать") { _, _ ->
                answer("ru.zenronor.desk.DENY", c.vid)
            }
            .setNeutralButton("Не беспокоить час") { _, _ ->
                answer("ru.zenronor.desk.BLOCK", c.vid)
            }
            .create()
        // Each button closes the dialog. Clearing the field then lets the next pending request
        // build a new one.
        dialog!!.setOnDismissListener { dialog = null }
        dialog!!.show()
    }

    private fun answer(action: String, vid: String) {
        startService(Intent(this, CaptureService::class.java)
            .setAction(action).putExtra("vid", vid))
    }

    private fun onButton(asked: Boolean = false) {
        if (AppState.running) {
            startService(Intent(this, CaptureService::class.java)
                .setAction("ru.zenronor.desk.STOP"))
            return
        }
        // On API 33 and above, notification permission is asked before screen capture. The result
        // handler re-enters onButton with asked set, which then reaches the capture request
        // whatever the answer.
        if (!asked && Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
            return
        }
        val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Request code 1 is checked in onActivityResult; code 2 belongs to the permission request.
        startActivityForResult(mgr.createScreenCaptureIntent(), 1)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        if (requestCode == 2) onButton(asked = true) // продолжаем запрос согласия захвата
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or empty result starts nothing, so the session stays stopped.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            val svc = Intent(this, CaptureService::class.java)
                .putExtra("rc", resultCode)
                .putExtra("data", data)
            // The projection result travels as the "rc" and "data" extras. A service started this
            // way must call startForeground promptly.
            startForegroundService(svc)
        }
    }
}
