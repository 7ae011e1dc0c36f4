package ru.cynorel.omsk.client

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.launch
import ru.cynorel.omsk.core.Http
import ru.cynorel.omsk.core.R as CoreR

/** Статусы, при которых заказ ещё можно отменить (как фильтр «Активные»). */
private val ACTIVE_STATUSES = setOf("new", "confirmed", "en_route", "open", "taken")

/** Детали заказа поверх текущего экрана; ошибка загрузки — тост. */
suspend fun MainActivity.orderDetailScreen(id: Int) {
    try { push(orderDetailView(id)) } catch (e: Exception) { toast(e.message) }
}

private suspend fun MainActivity.orderDetailView(id: Int): View {
    val a = this
    val o = Http.jarr(api.myOrders()).firstOrNull { Http.jint(it, "id") == id } ?: throw Exception("Заказ №$id не найден")
    val events = Http.jarr(api.orderEvents(id))
    val svc = Http.jstr(o, "service").orEmpty()
    val st = Http.jstr(o, "status")
    val col = column()
    col.addView(hero(serviceImageByName(svc), svc, svcDesc(svc)))
    card(col, 12) { ll ->
        val top = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        top.addView(TextView(a).apply { text = "№$id · ${fmt(Http.jstr(o, "created_at"))}"; textSize = 13f; setTextColor(0xFFA8ADB4.toInt()) },
            LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
        top.addView(badge(statusRu(st), statusColor(st)))
        ll.addView(top)
        text(ll, Http.jstr(o, "price").orEmpty(), 20f, true, 0xFFF59331.toInt())
        text(ll, Http.jstr(o, "details").orEmpty(), 13f, false, 0xFFA8ADB4.toInt())
    }
    sectionTitle(col, "История заказа")
    card(col, 0) { ll ->
        events.forEachIndexed { i, e ->
            if (i > 0) divider(ll, 6)
            text(ll, "${statusRu(Http.jstr(e, "status"))} · ${fmt(Http.jstr(e, "created_at"))}", 14f, true, statusColor(Http.jstr(e, "status")))
            Http.jstr(e, "text")?.let { text(ll, it, 13f, false, 0xFFA8ADB4.toInt()) }
        }
    }
    if (st in ACTIVE_STATUSES) {
        val cancel = glassButton("Отменить заказ")
        cancel.setTextColor(0xFFF0523C.toInt())
        col.addView(cancel, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(18) })
        cancel.setOnClickListener {
            cancel.isEnabled = false
            // После отмены экран перестраивается на месте, стек «назад» не меняется.
            scope.launch {
                try { api.cancelOrder(id); replaceCurrent(orderDetailView(id)) } catch (e: Exception) { cancel.isEnabled = true; toast(e.message) }
            }
        }
    }
    if (st == "done") card(col, 12) { ll ->
        sectionTitleIn(ll, "Оцените заказ")
        var stars = 0
        val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        for (n in 1..5) row.addView(TextView(a).apply {
            text = "☆"; textSize = 30f; setTextColor(0xFFF5C518.toInt()); setPadding(0, 0, dp(8), 0)
            setOnClickListener {
                stars = n
                for (k in 0 until 5) (row.getChildAt(k) as TextView).text = if (k < n) "★" else "☆"
            }
        })
        ll.addView(row)
        val comment = input(ll, "Комментарий (необязательно)", multiline = true)
        val send = filledButton("Отправить оценку")
        ll.addView(send, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        send.setOnClickListener {
            if (stars == 0) { toast("Поставьте оценку от 1 до 5 звёзд"); return@setOnClickListener }
            hideKeyboard(); send.isEnabled = false
            scope.launch {
                try { api.rate(id, stars, comment.text.toString().trim()); send.text = "Спасибо за оценку!" } catch (e: Exception) { send.isEnabled = true; toast(e.message) }
            }
        }
    }
    return screen("Заказ №$id", col)
}

// --------- Заказ оформлен ---------
fun MainActivity.completionScreen(orderId: Int, service: String, total: Int): View {
    val a = this
    val col = column().apply { setPadding(0, dp(48), 0, dp(24)) }
    col.addView(ImageView(a).apply { setImageResource(CoreR.drawable.ic_check_circle); setColorFilter(0xFF34D07F.toInt()) },
        LinearLayout.LayoutParams(dp(72), dp(72)).apply { gravity = Gravity.CENTER_HORIZONTAL })
    bigTitle(col, "Заказ оформлен!", "Номер заказа №$orderId. Мы перезвоним, чтобы подтвердить детали.")
    card(col, 16) { ll ->
        text(ll, service, 16f, true)
        text(ll, "Итого: от ${fmtRub(total)} ₽", 15f, true, 0xFFF59331.toInt())
    }
    fun button(b: Button, go: () -> Unit) {
        b.setOnClickListener { go() }
        col.addView(b, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(12) })
    }
    button(filledButton("Мои заказы")) { showTab(1) }
    button(glassButton("Отследить заказ")) { scope.launch { trackingOrderDetail(orderId) } }
    button(glassButton("На главную")) { showTab(0) }
    val root = bg()
    root.addView(scroll(col), LinearLayout.LayoutParams(-1, -1))
    return root
}

/** «Оформить заказ» в мастере: то же, что payOrder, со способом оплаты из настроек. */
suspend fun postLeadToServer(ctx: Context, msg: String, service: String, total: Int) {
    val a = ctx as MainActivity
    // Кнопка мастера — не Button, поэтому payOrder получает свою, вне экрана.
    a.payOrder(msg, Store.payMethod(a), service, total, Button(a))
}
