/*
 * Keeps one vertical LinearLayout whose children are replaced for each loading state. Every state
 * method clears the layout first, so only one state is ever shown at a time. skeleton fills it
 * with placeholder boxes while data loads. error shows a message and a retry button that asks
 * MainActivity to show the given tab again.
 */
package ru.cynorel.omsk.client

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Каркас экрана с состояниями loading / error. */
class FrameLike(private val act: MainActivity) {
    val view = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }

    fun clear() = view.removeAllViews()

    /** Скелетон-плейсхолдеры, пока данные не пришли. */
    fun skeleton() {
        clear()
        // Four boxes are drawn; the first is 120dp tall and the rest are 84dp.
        for (i in 1..4) {
            val box = View(act)
            box.background = GradientDrawable().apply {
                // The colour is a semi-transparent white in ARGB.
                setColor(0x22FFFFFF)
                cornerRadius = act.dp(16).toFloat()
            }
            view.addView(box, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                act.dp(if (i == 1) 120 else 84)).apply {
                leftMargin = act.dp(16); rightMargin = act.dp(16); topMargin = act.dp(14)
            })
        }
    }

    fun error(msg: String?, retryIdx: Int) {
        clear()
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(act.dp(24), act.dp(60), act.dp(24), act.dp(24))
        }
        box.addView(TextView(act).apply { text = "Не удалось загрузить"; textSize = 17f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt()) })
        // A null msg falls back to a generic connectivity hint.
        box.addView(TextView(act).apply { text = msg ?: "Проверьте интернет и попробуйте ещё раз"; textSize = 13f; setTextColor(0xFFA8ADB4.toInt()); gravity = Gravity.CENTER; setPadding(0, act.dp(6), 0, act.dp(14)) })
        // Retry goes back through act.showTab with the index the caller passed, not through a
        // direct reload.
        box.addView(act.glassButton("Обновить").apply { setOnClickListener { act.showTab(retryIdx) } })
        view.addView(box, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
}
