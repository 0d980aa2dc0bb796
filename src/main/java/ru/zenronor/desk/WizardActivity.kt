/*
 * Walks the user through a fixed list of setup steps, showing one at a time in a scrolling column
 * built in code. The index field is the only progress state. show() refills the texts, the image
 * visibility and both button listeners from steps[index], and switches to a finished screen once
 * index reaches the end. onResume and the permission callback move index forward past steps whose
 * check now returns true, so steps already granted in system settings are skipped when the user
 * comes back.
 */
package ru.zenronor.desk

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// Пошаговая настройка: один шаг за раз.
class WizardActivity : Activity() {

    private lateinit var steps: List<Step>
    /**
     * Ranges from 0 to steps.size, where steps.size means the finished screen. It is not saved in
     * savedInstanceState, so a recreated activity starts again at 0, and onResume then skips the
     * leading steps that already report true.
     */
    private var index = 0

    /**
     * Created once in onCreate; show() only changes their text, visibility and listeners, never
     * adds or removes views.
     */
    private lateinit var counter: TextView
    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var hint: ImageView
    private lateinit var actionButton: Button
    private lateinit var nextButton: Button

    /**
     * A false from done means not yet done, and the next button then offers to skip; image is a
     * drawable resource id that is shown above the buttons when present.
     */
    private class Step(
        val title: String,
        val text: String,
        val actionLabel: String,
        // true — сделано; null — система не сообщает, сделано ли.
        val done: () -> Boolean?,
        val action: () -> Unit,
        val image: Int? = null
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Written before any step is completed, so the flag is set even if the user leaves on the
         * first step.
         */
        getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("wizard_shown", true).apply()

        steps = listOf(
            Step(
                title = "Уведомления",
                text = "Через уведомление AfuaDesk просит вас разрешить подключение, " +
                    "если приложение не на экране, и показывает, что сеанс идёт.",
                actionLabel = "Разрешить",
                done = { Setup.notificationsOk(this) },
                action = { Setup.requestNotifications(this) }
            ),
            Step(
                title = "Управление телефоном",
                text = "Чтобы вьюер мог нажимать и вводить текст, включите службу " +
                    "«AfuaDesk: управление». В открывшихся настройках прокрутите вниз до раздела " +
                    "«Загруженные службы» (на других телефонах он может называться " +
                    "«Установленные службы»), нажмите на строку «AfuaDesk: управление» " +
                    "(на картинке она обведена) и включите переключатель вверху.\n\n" +
                    "Если пункт недоступен: Настройки → Приложения → AfuaDesk → ⋮ → " +
                    "«Разрешить ограниченные настройки». Без этого шага работает только просмотр.",
                actionLabel = "Открыть специальные возможности",
                done = { Control.enabled() },
                action = { Setup.openAccessibility(this) },
                image = R.drawable.wizard_a11y
            ),
            Step(
                title = "Батарея",
                text = "Разрешите AfuaDesk работать без ограничений батареи, иначе система усыпит " +
                    "его, и телефон будет недоступен.",
                actionLabel = "Снять ограничение",
                done = { Setup.batteryFree(this) },
                action = { Setup.openBattery(this) }
            ),
            Step(
                title = "Автозапуск и фон (Honor)",
                text = "Откроется общий список приложений. Найдите AfuaDesk, нажмите на него, " +
                    "выключите «Автоматическое управление» и включите «Автозапуск», " +
                    "«Косвенный запуск», «Работа в фоновом режиме».\n\n" +
                    "Система не сообщает, включено ли это, поэтому по возвращении нажмите «Готово».",
                actionLabel = "Открыть список запуска",
                done = { null },
                action = { Setup.openStartup(this) }
            )
        )

        /**
         * Converts dp to pixels with the screen density; at density 2.0, pad is 32 px and gap is
         * 16 px, and the top padding is twice pad.
         */
        val pad = (16 * resources.displayMetrics.density).toInt()
        val gap = (8 * resources.displayMetrics.density).toInt()

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad * 2, pad, pad)
            gravity = Gravity.TOP
        }
        column.addView(TextView(this).apply {
            textSize = 14f
            text = "Настройка AfuaDesk"
        })
        /**
         * Left empty here; show() fills it on every refresh.
         */
        column.addView(TextView(this).apply { textSize = 14f }.also { counter = it })
        column.addView(TextView(this).apply {
            textSize = 22f
            setPadding(0, gap * 2, 0, gap)
        }.also { title = it })
        column.addView(TextView(this).apply {
            textSize = 16f
            setPadding(0, 0, 0, gap * 2)
        }.also { body = it })

        /**
         * Hidden by default; show() makes it visible only for a step that carries an image.
         */
        column.addView(ImageView(this).apply {
            adjustViewBounds = true
            visibility = View.GONE
            setPadding(0, 0, 0, gap * 2)
            contentDescription = "Список служб специальных возможностей, строка " +
                "«AfuaDesk: управление» обведена"
        }.also { hint = it })

        column.addView(Button(this).also { actionButton = it })
        column.addView(Button(this).also { nextButton = it })

        setContentView(ScrollView(this).apply { addView(column) })
        show()
    }

    /**
     * onResume also runs right after onCreate, so steps already granted are skipped on first open
     * too. The loop stops at the first step returning false or null. For example, if notifications
     * and accessibility are done but battery is not, index goes from 0 to 2. A step whose done is
     * always null is never skipped this way.
     */
    override fun onResume() {
        super.onResume()
        // Если разрешение уже выдано (например, после перехода по кнопке), идём дальше сами.
        while (index < steps.size && steps[index].done() == true) index++
        show()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == Setup.REQ_NOTIFICATIONS) Setup.afterNotificationsResult(this)
        // Advances at most one step, and only if the current step now reports done. Only
        // Setup.REQ_NOTIFICATIONS triggers Setup.afterNotificationsResult.
        if (index < steps.size && steps[index].done() == true) index++
        show()
    }

    private fun show() {
        // Reached by the next button on the last step or by the onResume loop; both buttons are
        // reconfigured because they still hold the previous step's listeners.
        if (index >= steps.size) {
            counter.text = ""
            title.text = "Готово"
            body.text = "Настройка завершена. Нажмите «Начать сеанс» на главном экране — " +
                "AfuaDesk запросит разрешение на показ экрана, и код входа появится на экране.\n\n" +
                "Эти шаги можно пройти снова кнопкой «Мастер настройки» или «Работа в фоне» " +
                "на главном экране."
            hint.visibility = View.GONE
            actionButton.visibility = View.GONE
            nextButton.text = "Закрыть"
            // Replaces the listener that increments index, so index cannot grow past steps.size
            // from this screen.
            nextButton.setOnClickListener { finish() }
            return
        }

        val step = steps[index]
        // index is zero-based, so index 2 of 4 steps reads "Шаг 3 из 4".
        counter.text = "Шаг ${index + 1} из ${steps.size}"
        title.text = step.title
        body.text = step.text

        if (step.image != null) {
            hint.setImageResource(step.image)
            hint.visibility = View.VISIBLE
        } else {
            hint.visibility = View.GONE
        }

        actionButton.visibility = View.VISIBLE
        actionButton.text = step.actionLabel
        // The lambda captures this step object; the next show() call replaces it, so a tap always
        // runs the action of the step on screen.
        actionButton.setOnClickListener { step.action() }

        // Only a null result gives the "Готово" label; true and false both give "Пропустить".
        // Either way the listener below advances without checking done again.
        nextButton.text = if (step.done() == null) "Готово" else "Пропустить"
        nextButton.setOnClickListener {
            index++
            show()
        }
    }
}
