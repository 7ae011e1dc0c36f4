package ru.cynorel.omsk.client

import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import kotlinx.coroutines.launch
import ru.cynorel.omsk.core.Http
import kotlin.jvm.internal.Ref

/** Экран с шапкой «назад» и прокручиваемым содержимым body. */
fun MainActivity.screen(title: String, body: LinearLayout): View {
    val root = bg()
    val col = column()
    col.addView(header(title, true), LinearLayout.LayoutParams(-1, -2))
    body.setPadding(0, 0, 0, dp(24))
    col.addView(scroll(body), LinearLayout.LayoutParams(-1, 0).apply { weight = 1f })
    root.addView(col, LinearLayout.LayoutParams(-1, -1))
    return root
}

// Карточка услуги со звездой избранного (перед шевроном); onChange — после изменения избранного.
private fun MainActivity.favCard(parent: LinearLayout, item: CatalogService, onChange: () -> Unit) {
    val a = this
    val row = a.catalogCard(parent, item) { a.push(a.orderWizard(item.name, item.basePrice)) } as LinearLayout
    val star = TextView(a).apply { textSize = 22f; setPadding(a.dp(6), 0, a.dp(10), 0) }
    fun paint(on: Boolean) { star.text = if (on) "★" else "☆"; star.setTextColor(if (on) 0xFFF5C518.toInt() else 0xFFA8ADB4.toInt()) }
    paint(item.id in Store.favorites(a))
    star.setOnClickListener {
        val favs = Store.favorites(a)
        val on = if (item.id in favs) { favs.remove(item.id); false } else { favs.add(item.id); true }
        Store.setFavorites(a, favs)
        paint(on); onChange()
    }
    row.addView(star, 2)
}

// --------- Все услуги по категориям ---------
fun servicePickScreen(a: MainActivity) {
    val col = a.column()
    // Категории — как чипы каталога (индекс = категория услуги).
    listOf("Грузчики", "Газель", "Переезд", "Другие").forEachIndexed { i, title ->
        a.sectionTitle(col, title)
        FULL_SERVICES.filter { it.category == i + 1 }.forEach { a.favCard(col, it) {} }
    }
    a.push(a.screen("Все услуги", col))
}

// --------- Избранное ---------
fun favoritesScreen(a: MainActivity) {
    val col = a.column()
    fun render() {
        col.removeAllViews()
        val favs = Store.favorites(a)
        val items = FULL_SERVICES.filter { it.id in favs }
        if (items.isEmpty()) a.card(col, 14) { ll ->
            a.text(ll, "В избранном пока пусто", 16f, true)
            a.text(ll, "Отмечайте услуги звёздочкой в разделе «Все услуги»", 13f, false, 0xFFA8ADB4.toInt())
        }
        items.forEach { a.favCard(col, it) { render() } }
    }
    render()
    a.push(a.screen("Избранное", col))
}

// --------- Адреса ---------
fun addressesScreen(a: MainActivity) {
    val col = a.column()
    val list = a.column()
    fun render() {
        list.removeAllViews()
        val arr = Store.addresses(a)
        if (arr.length() == 0) a.text(list, "Сохранённых адресов пока нет", 13f, false, 0xFFA8ADB4.toInt())
            .setPadding(a.dp(16), a.dp(14), a.dp(16), 0)
        for (i in 0 until arr.length()) a.card(list, 10) { ll ->
            val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            row.addView(TextView(a).apply { text = arr.optString(i); textSize = 15f; setTextColor(0xFFF5F6F7.toInt()) },
                LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
            row.addView(TextView(a).apply {
                text = "✕"; textSize = 16f; setTextColor(0xFFF0523C.toInt()); setPadding(a.dp(12), a.dp(4), 0, a.dp(4))
                setOnClickListener { arr.remove(i); Store.saveAddresses(a, arr); render() }
            })
            ll.addView(row)
        }
    }
    a.card(col, 14) { ll ->
        a.label(ll, "Новый адрес")
        val input = a.input(ll, "Улица, дом, квартира")
        val add = a.filledButton("Добавить адрес")
        ll.addView(add, LinearLayout.LayoutParams(-1, -2).apply { topMargin = a.dp(12) })
        add.setOnClickListener {
            val s = input.text.toString().trim()
            if (s.isEmpty()) { a.toast("Введите адрес"); return@setOnClickListener }
            Store.saveAddresses(a, Store.addresses(a).put(s))
            input.setText(""); a.hideKeyboard(); render()
        }
    }
    col.addView(list)
    render()
    a.push(a.screen("Адреса", col))
}

// --------- Способы оплаты ---------
private fun MainActivity.markPayRow(row: LinearLayout, on: Boolean) {
    row.background = bordered(if (on) 0xFFF59331.toInt() else 0, 14, if (on) 2 else 1)
    row.getChildAt(1).visibility = if (on) View.VISIBLE else View.INVISIBLE
}

fun payMethodsScreen(a: MainActivity) {
    val items = listOf("Наличные", "Картой курьеру", "Перевод по СБП")
    val selected = Ref.ObjectRef<String>().apply { element = Store.payMethod(a) }
    val selectedIndex = Ref.IntRef().apply { element = items.indexOf(selected.element) }
    val col = a.column()
    a.bigTitle(col, "Как вы будете платить?", "Выбранный способ указывается в каждом новом заказе")
    val list = a.column()
    items.forEachIndexed { i, m ->
        val row = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(14))
            addView(TextView(a).apply { text = m; textSize = 15f; setTextColor(0xFFF5F6F7.toInt()) }, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
            addView(TextView(a).apply { text = "✓"; textSize = 18f; setTextColor(0xFFF59331.toInt()) })
        }
        val pick = PayMethodClick(selectedIndex, i, row, list, a, selected, items)
        row.setOnClickListener { pick() }
        a.markPayRow(row, i == selectedIndex.element)
        list.addView(row, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = a.dp(16); rightMargin = a.dp(16); topMargin = a.dp(10) })
    }
    col.addView(list)
    a.push(a.screen("Способы оплаты", col))
}

/** Тап по способу оплаты: отмечает строку rowLayout среди строк columnLayout и сохраняет выбор. */
fun selectPayMethod(selectedIndex: Ref.IntRef, index: Int, rowLayout: LinearLayout, columnLayout: LinearLayout,
                    activity: MainActivity, selected: Ref.ObjectRef<String>, items: List<String>) {
    selectedIndex.element = index
    selected.element = items[index]
    Store.setPayMethod(activity, items[index])
    for (i in 0 until columnLayout.childCount) {
        val row = columnLayout.getChildAt(i) as LinearLayout
        activity.markPayRow(row, row === rowLayout)
    }
}

// --------- Уведомления: статусы заказов, новые сверху ---------
fun notificationsScreen(a: MainActivity) {
    val col = a.column()
    a.push(a.screen("Уведомления", col))
    a.scope.launch {
        try {
            val orders = Http.jarr(a.api.myOrders()).sortedByDescending { Http.jint(it, "id") ?: 0 }
            if (orders.isEmpty()) a.text(col, "Уведомлений пока нет", 14f, false, 0xFFA8ADB4.toInt()).setPadding(a.dp(16), a.dp(14), a.dp(16), 0)
            for (o in orders) {
                val id = Http.jint(o, "id") ?: continue
                val st = Http.jstr(o, "status")
                a.card(col, 10) { ll ->
                    val top = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
                    top.addView(TextView(a).apply { text = "Заказ №$id: ${a.statusRu(st).lowercase()}"; textSize = 15f; setTextColor(0xFFF5F6F7.toInt()) },
                        LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
                    top.addView(a.badge(a.statusRu(st), a.statusColor(st)))
                    ll.addView(top)
                    a.text(ll, "${Http.jstr(o, "service").orEmpty()} · ${fmtDateRu(Http.jstr(o, "created_at"))}", 12f, false, 0xFFA8ADB4.toInt())
                    ll.setOnClickListener { a.scope.launch { a.notificationsOrderDetail(id) } }
                }
            }
        } catch (e: Exception) {
            a.toast(e.message)
        }
    }
}

// --------- Настройки ---------
fun settingsScreen(a: MainActivity) {
    val col = a.column()
    fun switchRow(parent: LinearLayout, title: String, on: Boolean, save: (Boolean) -> Unit) {
        parent.addView(Switch(a).apply {
            text = title; textSize = 15f; setTextColor(0xFFF5F6F7.toInt()); isChecked = on
            setPadding(0, a.dp(8), 0, a.dp(8))
            setOnCheckedChangeListener { _, v -> save(v) }
        }, LinearLayout.LayoutParams(-1, -2))
    }
    a.card(col, 14) { ll ->
        switchRow(ll, "Уведомления о заказах", Store.notifOn(a)) { Store.setNotifOn(a, it) }
        a.divider(ll, 4)
        switchRow(ll, "Звук уведомлений", Store.soundOn(a)) { Store.setSoundOn(a, it) }
    }
    a.card(col, 12) { ll ->
        a.sectionTitleIn(ll, "О приложении")
        a.text(ll, APP_VERSION, 13f, false, 0xFFA8ADB4.toInt())
    }
    a.push(a.screen("Настройки", col))
}

// --------- Помощь ---------
fun supportScreen(a: MainActivity) {
    val col = a.column()
    a.bigTitle(col, "Мы на связи", "Ответим на вопросы о заказе и рассчитаем стоимость")
    a.card(col, 14) { ll ->
        a.linkRow(ll, "Написать в WhatsApp", SUPPORT_WA) { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_WA))) }
        a.divider(ll, 4)
        a.linkRow(ll, "Позвонить", SUPPORT_PHONE) { a.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$SUPPORT_PHONE"))) }
    }
    a.push(a.screen("Помощь", col))
}
