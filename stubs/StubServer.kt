/*
 * Stand-in for the two servers the app talks to, which can't be had here: the app's backend API
 * (/api/...: sign-in, profile, services, orders, the update check) and the address-hint service
 * (/3.0/suggests). A JDK HTTP server with in-memory data; sign-in codes are "mailed" by printing
 * them to its log. Start it with `main` (see README) or in-process with StubServer().start().
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubServer(port: Int = 0, var latestVersion: String = "1.5", var downloadUrl: String = "http://127.0.0.1/app.apk") {
    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class User(val password: String, var name: String? = null, var phone: String? = null)
    private class Code(val code: String, val purpose: String, val until: Long)
    private class Order(val id: Int, val email: String, val json: JSONObject, val events: JSONArray = JSONArray())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    private val users = HashMap<String, User>()
    private val codes = HashMap<String, Code>()
    private val sessions = HashMap<String, Pair<String, Long>>()
    private val orders = ArrayList<Order>()
    val log = CopyOnWriteArrayList<String>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StubServer {
        server.createContext("/") { handle(it) }
        server.start()
        say("Stand-in server on $url (update: $latestVersion)")
        return this
    }

    fun stop() = server.stop(0)

    private fun say(line: String) { log.add(line); println(line) }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    /** A status change made on the service's side (a dispatcher's), written to the order's history. */
    @Synchronized
    fun setStatus(id: Int, status: String, text: String = "Статус заказа изменён") {
        val o = orders.first { it.id == id }
        o.json.put("status", status)
        o.events.put(JSONObject().put("status", status).put("created_at", now()).put("text", text))
    }

    private fun handle(ex: HttpExchange) {
        var cookie: String? = null
        val (code, reply) = try {
            synchronized(this) { 200 to route(ex) { cookie = it } }
        } catch (e: Fail) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "Некорректный запрос")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        cookie?.let { ex.responseHeaders.add("Set-Cookie", "sid=$it; Path=/; HttpOnly") }
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, setSession: (String) -> Unit): Any {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val body = if (post) JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }) else JSONObject()
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        fun str(key: String) = if (body.isNull(key)) null else body.optString(key)
        fun login(email: String): JSONObject {
            val token = UUID.randomUUID().toString()
            sessions[token] = email to System.currentTimeMillis() + 30L * 24 * 3600 * 1000
            setSession(token)
            return JSONObject().put("ok", true).put("email", email)
        }
        fun takeCode(email: String, purpose: String) {
            val c = codes[email]
            if (c == null || c.purpose != purpose || c.until < System.currentTimeMillis() || c.code != str("code")?.trim())
                throw Fail(400, "Неверный или просроченный код")
            codes.remove(email)
        }
        when {
            !post && path == "/3.0/suggests" -> return suggests(query["q"].orEmpty())
            !post && path == "/api/app/version" -> return JSONObject().put("version", latestVersion).put("url", downloadUrl)
            !post && path == "/api/services" -> return JSONArray(SERVICES.map { JSONObject().put("name", it.first).put("price", it.second) })
            post && path == "/api/auth/send-code" -> {
                val email = str("email")?.trim()?.lowercase().orEmpty()
                val purpose = str("purpose") ?: "login"
                if (!email.contains("@")) throw Fail(400, "Некорректный email")
                if (purpose == "login" && email !in users) throw Fail(404, "Аккаунт с таким email не найден")
                if (purpose == "register" && email in users) throw Fail(409, "Этот email уже зарегистрирован")
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[email] = Code(code, purpose, System.currentTimeMillis() + 10 * 60 * 1000)
                say("mail to $email: код $code ($purpose)")
                return JSONObject().put("ok", true)
            }
            post && path == "/api/auth/login-code" -> {
                val email = str("email")?.trim()?.lowercase().orEmpty()
                takeCode(email, "login")
                return login(email)
            }
            post && path == "/api/auth/login" -> {
                val email = str("email")?.trim()?.lowercase().orEmpty()
                if (users[email]?.password != str("password")) throw Fail(401, "Неверный email или пароль")
                return login(email)
            }
            post && path == "/api/auth/register" -> {
                val email = str("email")?.trim()?.lowercase().orEmpty()
                val password = str("password").orEmpty()
                if (email in users) throw Fail(409, "Этот email уже зарегистрирован")
                if (password.length < 6) throw Fail(400, "Пароль от 6 символов")
                takeCode(email, "register")
                users[email] = User(password)
                return login(email)
            }
        }
        val token = ex.requestHeaders.getFirst("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
        val session = sessions[token]
        if (session == null || session.second < System.currentTimeMillis()) throw Fail(401, "Войдите в аккаунт")
        val email = session.first
        val user = users.getValue(email)
        fun me() = JSONObject().put("email", email).put("name", user.name ?: JSONObject.NULL).put("phone", user.phone ?: JSONObject.NULL)
        when {
            post && path == "/api/auth/logout" -> { sessions.remove(token); return JSONObject().put("ok", true) }
            !post && path == "/api/me" -> return me()
            post && path == "/api/me/profile" -> {
                str("name")?.let { user.name = it }
                str("phone")?.let { user.phone = it }
                return me()
            }
            !post && path == "/api/orders" -> return JSONArray(orders.filter { it.email == email }.reversed().map { it.json })
            post && path == "/api/orders" -> {
                val service = str("service")?.trim().orEmpty()
                if (service.isEmpty()) throw Fail(400, "Укажите услугу")
                val o = Order(orders.size + 1, email, JSONObject().put("id", orders.size + 1).put("service", service)
                    .put("details", str("details").orEmpty()).put("price", str("price") ?: JSONObject.NULL)
                    .put("status", "new").put("created_at", now()))
                orders.add(o)
                setStatus(o.id, "new", "Заказ принят, ждёт подтверждения")
                say("order ${o.id} from $email: $service, ${o.json.opt("price")}")
                return o.json
            }
        }
        val m = Regex("/api/orders/(\\d+)/(events|cancel|rate)").matchEntire(path) ?: throw Fail(404, "Не найдено")
        val o = orders.firstOrNull { it.id == m.groupValues[1].toInt() && it.email == email } ?: throw Fail(404, "Заказ не найден")
        val status = o.json.getString("status")
        when (m.groupValues[2]) {
            "events" -> return o.events
            "cancel" -> {
                if (!post) throw Fail(405, "Нужен POST")
                if (status !in ACTIVE) throw Fail(409, "Этот заказ уже нельзя отменить")
                setStatus(o.id, "cancelled", "Заказ отменён клиентом")
                return o.json
            }
            else -> {
                if (!post) throw Fail(405, "Нужен POST")
                val stars = body.optInt("stars", 0)
                if (status != "done") throw Fail(409, "Оценить можно только выполненный заказ")
                if (o.json.has("stars")) throw Fail(409, "Заказ уже оценён")
                if (stars !in 1..5) throw Fail(400, "Оценка — от 1 до 5 звёзд")
                o.json.put("stars", stars).put("comment", str("comment").orEmpty())
                return o.json
            }
        }
    }

    /** Address hints: entries holding every word of the query, at most 5. */
    private fun suggests(q: String): JSONObject {
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val items = ADDRESSES.filter { (name, address) -> words.isNotEmpty() && words.all { "$name $address".lowercase().contains(it) } }
            .take(5).map { (name, address) -> JSONObject().put("name", name).apply { if (address != null) put("address_name", address) } }
        return JSONObject().put("result", JSONObject().put("items", JSONArray(items)))
    }

    companion object {
        val ACTIVE = setOf("new", "confirmed", "en_route", "open", "taken")
        val SERVICES = listOf(
            "Квартирный переезд" to "от 2 200 ₽", "Офисный переезд" to "от 3 900 ₽", "Грузчики на час" to "от 550 ₽/час",
            "Газель" to "от 950 ₽/час", "Вывоз мусора" to "от 1 200 ₽", "Сборка мебели" to "от 900 ₽",
        )
        val ADDRESSES = listOf(
            "Мира проспект, 9б" to "Мира проспект, 9б", "ТК Терминал" to "Мира проспект, 9б/1", "Мира проспект, 19" to "Мира проспект, 19",
            "Ленина, 10" to "Ленина, 10", "Ленина, 24" to "Ленина, 24", "Маршала Жукова, 25" to "Маршала Жукова, 25",
            "Карла Маркса проспект, 41" to "Карла Маркса проспект, 41", "Архитекторов бульвар, 35" to "Архитекторов бульвар, 35",
            "Красный Путь, 101" to "Красный Путь, 101", "Омск-Пассажирский, вокзал" to null,
        )
    }
}

/** `main [--port 8080] [--version 1.6] [--url http://…/app.apk]`: serves until stopped. */
fun main(args: Array<String>) {
    val opt = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0].removePrefix("--") to it[1] }
    StubServer(opt["port"]?.toInt() ?: 8080, opt["version"] ?: "1.5", opt["url"] ?: "http://127.0.0.1/app.apk").start()
}
