/*
 * Exposes one suspend method per backend endpoint and passes each to the shared Http instance's
 * get or post, returning that call's result unchanged. POST bodies are JSON written as string
 * templates. Every string value goes through quote, and absent optional values become a literal
 * null.
 */
package ru.cynorel.omsk.client

import ru.cynorel.omsk.core.Http

/** Тонкий слой над API `/api/...` и `/api/auth/...`. Все методы — suspend. */
class Api(private val http: Http) {

    suspend fun services() = http.get("/api/services")

    suspend fun me() = http.get("/api/me")

    /**
     * purpose defaults to "login" when the caller omits it.
     */
    suspend fun sendCode(email: String, purpose: String = "login") =
        http.post("/api/auth/send-code", """{"email":${quote(email)},"purpose":${quote(purpose)}}""")

    suspend fun loginCode(email: String, code: String) =
        http.post("/api/auth/login-code", """{"email":${quote(email)},"code":${quote(code)}}""")

    suspend fun loginPassword(email: String, password: String) =
        http.post("/api/auth/login", """{"email":${quote(email)},"password":${quote(password)}}""")

    suspend fun register(email: String, code: String, password: String) =
        http.post("/api/auth/register", """{"email":${quote(email)},"code":${quote(code)},"password":${quote(password)}}""")

    suspend fun logout() = http.post("/api/auth/logout")

    suspend fun myOrders() = http.get("/api/orders")

    suspend fun orderEvents(id: Int) = http.get("/api/orders/$id/events")

    suspend fun createOrder(service: String, details: String, price: String?) =
        http.post("/api/orders", """{"service":${quote(service)},"details":${quote(details)},"price":${price?.let { quote(it) } ?: "null"}}""")

    suspend fun rate(orderId: Int, stars: Int, comment: String) =
        http.post("/api/orders/$orderId/rate", """{"stars":$stars,"comment":${quote(comment)}}""")

    /**
     * Sends an empty JSON object so the POST still has a body.
     */
    suspend fun cancelOrder(orderId: Int) = http.post("/api/orders/$orderId/cancel", "{}")

    suspend fun updateProfile(name: String?, phone: String?) =
        http.post("/api/me/profile", """{"name":${name?.trim()?.takeIf { it.isNotEmpty() }?.let { quote(it) } ?: "null"},"phone":${phone?.trim()?.takeIf { it.isNotEmpty() }?.let { quote(it) } ?: "null"}}""")

    /** Экранирование JSON-строки; \r и прочие управляющие символы отбрасываются. */
    private fun quote(s: String): String = buildString {
        // The value is wrapped in double quotes, and backslash, quote and newline are escaped.
        append('"')
        // Other control characters below 0x20, tab included, are dropped rather than escaped. For
        // example, a<TAB>b"c yields "ab\"c".
        for (c in s) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("")
            else -> if (c.code < 0x20) append("") else append(c)
        }
        append('"')
    }
}
