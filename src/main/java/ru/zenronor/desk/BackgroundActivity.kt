/*
 * Lets the user redo the battery-optimisation and startup-list steps outside the wizard. Two
 * buttons hand off to Setup's openers, and a status line reports whether battery optimisation
 * still restricts the app. The status line is filled in onResume rather than onCreate, so it shows
 * whatever the user changed on the system screens before returning.
 */
package ru.zenronor.desk

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

// Работа в фоне: снова пройти шаги батареи и автозапуска.
class BackgroundActivity : Activity() {

    private lateinit var state: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16 dp in pixels; at density 2.5 this is 40 px, and the top padding is twice that.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad * 2, pad, pad)
            gravity = Gravity.TOP
        }
        state = TextView(this).apply { textSize = 18f }
        root.addView(state)
        root.addView(Button(this).apply {
            text = "Снять ограничение"
            setOnClickListener { Setup.openBattery(this@BackgroundActivity) }
        })
        root.addView(Button(this).apply {
            text = "Открыть список запуска"
            setOnClickListener { Setup.openStartup(this@BackgroundActivity) }
        })
        setContentView(root)
    }

    // Read again on return from the system screens.
    override fun onResume() {
        super.onResume()
        state.text = if (Setup.batteryFree(this)) "Батарея: ограничений нет"
        else "Батарея: AfuaDesk ограничен оптимизацией, система может его усыпить"
    }
}
