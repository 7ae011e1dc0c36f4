package ru.cynorel.omsk.client

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.launch
import ru.cynorel.omsk.core.Http

/** Проверка обновлений: раз за запуск приложения спрашивает у бэкенда последнюю версию. */
object AppUpdater {
    private var checkedFor: Any? = null

    fun check(act: MainActivity, silent: Boolean) {
        if (checkedFor === act.application) return
        checkedFor = act.application
        act.scope.launch {
            try {
                val r = act.http.get("/api/app/version")
                val latest = Http.jstr(r, "version").orEmpty()
                val current = act.packageManager.getPackageInfo(act.packageName, 0).versionName.orEmpty()
                if (newer(latest, current)) {
                    AlertDialog.Builder(act)
                        .setTitle("Доступно обновление")
                        .setMessage("Вышла версия $latest, у вас $current.")
                        .setPositiveButton("Скачать") { _, _ -> act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Http.jstr(r, "url")))) }
                        .setNegativeButton("Позже", null)
                        .show()
                } else if (!silent) act.toast("У вас последняя версия")
            } catch (e: Exception) {
                if (!silent) act.toast(e.message)
            }
        }
    }

    /** "1.10" новее "1.9": версии сравниваются по числам через точку. */
    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
