package ru.cynorel.omsk.core

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * HTTP-клиент бэкенда: JSON в обе стороны, сессия (cookie, выданная при входе) хранится в
 * SharedPreferences. Адрес сервера — системное свойство api.base.
 */
class Http(context: Context) {
    private val prefs = context.getSharedPreferences("mover_http", Context.MODE_PRIVATE)
    private val base: String get() = System.getProperty("api.base", "https://app-host.example").trimEnd('/')

    val isAuthed: Boolean get() = prefs.getString("session", null) != null

    fun clearSession() { prefs.edit().remove("session").apply() }

    suspend fun get(path: String): Any = call("GET", path, null)

    suspend fun post(path: String, body: String = "{}"): Any = call("POST", path, body)

    /** Ответ не 2xx — исключение с текстом поля `error` из ответа сервера. */
    private suspend fun call(method: String, path: String, body: String?): Any = withContext(Dispatchers.IO) {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10000; conn.readTimeout = 15000
            conn.setRequestProperty("Accept", "application/json")
            prefs.getString("session", null)?.let { conn.setRequestProperty("Cookie", it) }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            conn.getHeaderField("Set-Cookie")?.substringBefore(';')?.let { prefs.edit().putString("session", it).apply() }
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = if (text.isBlank()) JSONObject() else JSONTokener(text).nextValue()
            if (code !in 200..299) throw Exception(jstr(json, "error") ?: "Ошибка сервера ($code)")
            json
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        fun jstr(o: Any?, key: String): String? =
            (o as? JSONObject)?.takeIf { it.has(key) && !it.isNull(key) }?.optString(key)

        fun jint(o: Any?, key: String): Int? =
            (o as? JSONObject)?.takeIf { it.has(key) && !it.isNull(key) }?.optInt(key)

        fun jarr(o: Any?): List<JSONObject> =
            (o as? JSONArray)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
    }
}
