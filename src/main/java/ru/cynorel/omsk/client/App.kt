package ru.cynorel.omsk.client

import android.app.Application
import ru.cynorel.omsk.core.Http

/** Процесс-синглтоны клиента: HTTP (один инстанс на процесс). */
class App : Application() {
    lateinit var http: Http
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned here, so reading http before onCreate throws
        // UninitializedPropertyAccessException.
        http = Http(this)
    }
}
