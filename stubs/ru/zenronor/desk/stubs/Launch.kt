/*
 * Starts the app in Robolectric, its host here: runs the relay stand-in on loopback, points the
 * app's relay setting at it, launches MainActivity as Android's launcher does and prints what the
 * main screen shows. The README's start command runs it; the plain test run leaves it out.
 */
package ru.zenronor.desk.stubs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.zenronor.desk.MainActivity

@RunWith(RobolectricTestRunner::class)
class Launch {
    private fun show(v: View): Unit = when (v) {
        is Button -> println("[ ${v.text} ]")
        is TextView -> println(v.text)
        is ViewGroup -> (0 until v.childCount).forEach { show(v.getChildAt(it)) }
        else -> {}
    }

    @Test
    fun launch() = Relay().use { relay ->
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("relay", "127.0.0.1:${relay.port}").commit()
        val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("relay stand-in on 127.0.0.1:${relay.port}; ${start.component!!.className} shows:")
        show(Robolectric.buildActivity(MainActivity::class.java, start).setup().get().window.decorView)
    }
}
