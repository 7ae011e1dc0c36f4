/*
 * Builds the order form for a cargo and loader service and works out its price. orderWizard reads
 * the service name to preset the vehicle, hours and loader count, then lays out a fixed header, a
 * scrolling form and a fixed total bar at the bottom. Its local variables are the state that the
 * click handlers change; after each change, calcTotal copies them into orderWizardCalcTotal.
 * Typing in the address fields goes through orderWizardTriggerSuggest, which waits briefly and
 * then runs queryAddressSuggestions on the IO dispatcher, mixing a built-in street list with
 * results from the 2GIS suggest API. Submitting turns the fields into a text message and passes
 * it, with the current total, to postLeadToServer.
 */
package ru.cynorel.omsk.client

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Sent as the key query parameter of every suggest request built in queryAddressSuggestions.
 */
private const val DGIS_KEY = "YOUR_2GIS_API_KEY"
/**
 * Per-loader, per-hour price used by every pricing branch of orderWizardCalcTotal, except the
 * one-hour case of the «на час» branch, which uses 1100 instead.
 */
private const val LOADER_HOURLY_RATE = 600

/**
 * Vehicle catalogue in grid order. Entries are found by their id strings ("none", "g3", "dump" and
 * so on) throughout this file, and index 1 is the fallback whenever a selected id has no match.
 * Nine entries fill the 3×3 grid in renderVehiclesGrid exactly. The grid reads id, name, sub,
 * rate, imageRes and isPerson from each entry.
 */
private val ORDER_VEHICLES = listOf(
    OrderVehicle("none", "Без машины", "Только грузчики", 0, ru.cynorel.omsk.core.R.drawable.ic_mover_box, true),
    OrderVehicle("g3", "Газель стандарт", "Тент / будка", 1200, R.drawable.veh_gazelle_std),
    OrderVehicle("farmer", "Газель фермер", "2 ряда сидений", 1650, R.drawable.veh_gazelle_farmer),
    OrderVehicle("bortref", "Газель борт/реф", "Открытая / реф", 1550, R.drawable.veh_gazelle_bort),
    OrderVehicle("long44", "Газель 4.2 м", "Удлинённая", 1450, R.drawable.veh_gazelle_long),
    OrderVehicle("farmlong", "Фермер 4.2 м", "Удлинённый", 1650, R.drawable.veh_gazelle_farmer),
    OrderVehicle("dump", "3-тонник", "Будка / тент", 1850, R.drawable.veh_truck_3t),
    OrderVehicle("auto56", "3-тонник борт", "Открытый борт", 1950, R.drawable.veh_truck_bort),
    OrderVehicle("cargo56", "5-тонник", "Фургон / тент", 2650, R.drawable.veh_truck_5t)
)

// Локальная база улиц и организаций Омска для мгновенной автоподсказки
private val OMSK_STREET_DATABASE = listOf(
    // Улицы
    "улица 10 лет Октября", "улица 70 лет Октября", "улица 20 лет РККА", "улица 22 Апреля",
    "улица 24-я Северная", "улица 33-я Северная", "улица 21-я Амурская", "улица 3-я Молодёжная",
    "улица 4-я Челюскинцев", "улица 4-я Транспортная", "улица 6-я Линия", "улица 10-я Чередовая",
    "улица 5-я Кировская", "улица 12 Декабря", "бульвар Архитекторов", "бульвар Победы",
    "бульвар Зелёный", "бульвар Кузьмина", "Волгоградская улица", "проспект Академика Королёва",
    "проспект Карла Маркса", "проспект Комарова", "проспект Космический", "проспект Культуры",
    "проспект Менделеева", "проспект Мира", "Иртышская набережная", "набережная Тухачевского",
    "Красноярский тракт", "Черлакский тракт", "Сыропятский тракт", "Тюкалинский тракт",
    "улица Багратиона", "улица Барнаульская", "улица Бетховена", "улица Богдана Хмельницкого",
    "улица Булатова", "улица Ватутина", "улица Взлётная", "улица Вокзальная", "улица Волочаевская",
    "улица Гагарина", "улица Гашека", "улица Герцена", "улица Госпитальная", "улица Гусарова",
    "улица Декабристов", "улица Дианова", "улица Дмитриева", "улица Думская", "улица Заозёрная",
    "улица Интернациональная", "улица Карбышева", "улица Кирова", "улица Конева", "улица Короленко",
    "улица Котельникова", "улица Красный Путь", "улица Красных Зорь", "улица Крупской",
    "улица Куйбышева", "улица Ленина", "улица Лермонтова", "улица Лобкова", "улица Лукашевича",
    "улица Маршала Жукова", "улица Масленникова", "улица Маяковского", "улица Мельничная",
    "улица Моторная", "улица Нефтезаводская", "улица Орджоникидзе", "улица Партизанская",
    "улица Перелёта", "улица Полторацкого", "улица Потанина", "улица Пушкина",
    "улица Рождественского", "улица Рокоссовского", "улица Семиреченская", "улица Серова",
    "улица Спартаковская", "улица Стальского", "улица Степанца", "улица Суворова",
    "улица Тарская", "улица Торговая", "улица Труда", "улица Учебная", "улица Фрунзе",
    "улица Хабаровская", "улица Химиков", "улица Чкалова", "улица Шаронова", "улица Энгельса",
    
    // Торговые центры и магазины
    "ТРЦ Мега (бульвар Архитекторов 35)",
    "ТЦ Континент (улица 70 лет Октября 25к2)",
    "ТК Триумф (улица Березовского 19)",
    "ТК Каскад (проспект Карла Маркса 24)",
    "ТК Терминал (проспект Мира 9б)",
    "ТК Флагман (улица Фрунзе 80)",
    "ТК Маяк (проспект Комарова 2/2)",
    "Леруа Мерлен (бульвар Архитекторов 35к1)",
    "Леруа Мерлен (улица 21-я Амурская 21к2)",
    "Бауцентр (улица 10 лет Октября 190)",
    "Бауцентр (Волгоградская улица 5)",
    
    // Вокзалы и аэропорт
    "Ж/д вокзал Омск-Пассажирский (улица Леконта 1)",
    "Аэропорт Омск-Центральный (улица Транссибирская 28)",
    "Автовокзал (проспект Комарова 2)"
)

// Подсказки адресов: локальная база плюс 2ГИС API
suspend fun queryAddressSuggestions(query: String): List<String> = withContext(Dispatchers.IO) {
    // The trimmed text is used both for local matching and for the network query. Anything under
    // two characters returns an empty list before any list scan or network call.
    val trimmed = query.trim()
    if (trimmed.length < 2) return@withContext emptyList()
    
    val list = mutableListOf<String>()
    
    // 1. Сначала ищем в локальной базе (без сети)
    // Проверяем, не указан ли номер дома в конце (например, "Волгоградская 5")
    val matcher = Regex("\\s+(\\d+[а-яА-Яa-zA-Z\\/\\-0-9]*)$").find(trimmed)
    // houseNo is a trailing token that follows whitespace and starts with a digit. For example,
    // "Волгоградская 5" gives houseNo "5" and street part "волгоградская". Without such a token,
    // the whole lowercased query is the street part.
    val houseNo = matcher?.groupValues?.getOrNull(1) ?: ""
    // matcher.range.first points at the whitespace before the number, so the substring drops both
    // the space and the house number before trimming and lowercasing.
    val streetQuery = if (matcher != null && houseNo.isNotEmpty()) {
        trimmed.substring(0, matcher.range.first).trim().lowercase()
    } else {
        trimmed.lowercase()
    }
    
    // Matching is a case-insensitive substring test against each entry. So "волгоградская" matches
    // both "Волгоградская улица" and the shop entry that contains it in brackets, and each match
    // gets ", 5" appended when a house number was typed.
    for (street in OMSK_STREET_DATABASE) {
        if (street.lowercase().contains(streetQuery)) {
            var suggestion = street
            if (houseNo.isNotEmpty()) {
                suggestion = "$street, $houseNo"
            }
            // The contains check keeps the combined list free of duplicates, both here and when
            // network names are added later.
            if (!list.contains(suggestion)) {
                list.add(suggestion)
            }
            // The size check runs after the add, so at most five local entries are collected and
            // the scan stops as soon as the fifth is added.
            if (list.size >= 5) break
        }
    }
    
    // 2. Дополняем подсказками 2ГИС
    try {
        // Coordinate pair sent unchanged as the location parameter of the request.
        val city = "73.366,54.978" // центр Омска
        val q = URLEncoder.encode(trimmed, "UTF-8")
        // The base host can be replaced through the suggest.base JVM system property. The query is
        // URL-encoded as UTF-8, and page_size asks for at most five items.
        val url = System.getProperty("suggest.base", "https://catalog.api.2gis.com") + "/3.0/suggests?q=$q&location=$city&suggest_type=address&page_size=5&fields=items.point,items.full_address_name,items.address_name,items.name&locale=ru_RU&key=$DGIS_KEY"
        val conn = URL(url).openConnection() as HttpURLConnection
        // Both timeouts are 2.5 seconds. If they expire, the exception is caught below and the
        // caller still receives the local matches.
        conn.connectTimeout = 2500
        conn.readTimeout = 2500
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36")
        conn.setRequestProperty("Referer", "https://app-host.example/")

        // Any status other than 200 adds nothing. The finally block disconnects whether reading
        // and parsing succeed or throw.
        try { if (conn.responseCode == 200) {
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8 * 1024).use { it.readText() }
            // A missing result object or items array leaves the list unchanged; the opt methods
            // return null or defaults rather than throwing on missing keys.
            val j = JSONObject(body)
            val result = j.optJSONObject("result")
            val items = result?.optJSONArray("items")
            if (items != null) {
                // Reads at most five items even if the server sends more.
                val max = minOf(items.length(), 5)
                for (i in 0 until max) {
                    val item = items.optJSONObject(i) ?: continue
                    // address_name is preferred. When it is missing or empty, name is used
                    // instead, and items with neither are skipped by the isNotEmpty check.
                    val fullName = item.optString("address_name").takeIf { it.isNotEmpty() }
                            ?: item.optString("name", "")
                    if (fullName.isNotEmpty() && !list.contains(fullName)) {
                        // Inserting at index 0 reverses the network order. With network items A
                        // then B and five local ones, the list becomes B, A, l1…l5, and the final
                        // take(6) drops l5.
                        list.add(0, fullName) // Сетевые подсказки — в начало списка
                    }
                }
            }
        } } finally { conn.disconnect() }
    } catch (e: Exception) {
        // Ошибки сети игнорируются — остаются локальные подсказки
    }
    
    // Не больше 6 подсказок
    list.take(6)
}

// Цена из строки услуги: "по городу от 1500 ₽" → 1500 (все цифры подряд, не больше 7).
// Если строка пустая или цифр нет — 1500.
fun MainActivity.parsePrice(s: String?): Int {
    // Null, empty or whitespace-only input returns the default price of 1500.
    if (s.isNullOrBlank()) return 1500
    // All digits anywhere in the string are joined and capped at seven, so the Int parse cannot
    // overflow. For example, "по городу от 1500 ₽" gives "1500".
    val digits = s.filter { it.isDigit() }.take(7)
    // toIntOrNull gives null when there were no digits at all, and that case falls back to 1500 as
    // well.
    return digits.toIntOrNull() ?: 1500
}

/**
 * Computes the order price in one of three modes, checked in order: junk removal (isTrash),
 * one-hour jobs (isSmall), otherwise plain hourly pricing. The Ref holders are only read, never
 * written back. An unknown or null vehicle id is priced as ORDER_VEHICLES[1].
 */
fun orderWizardCalcTotal(isTrash: Boolean, hours: Ref.IntRef, loaders: Ref.IntRef, isSmall: Boolean, selectedVehicleId: Ref.ObjectRef<String?>): Int {
    val v = ORDER_VEHICLES.find { it.id == selectedVehicleId.element } ?: ORDER_VEHICLES[1]
    // base is used twice: as the extra-hour rate for zero-rate vehicles in junk mode, and as the
    // floor when the plain formula comes to zero.
    val base = 1200
    return if (isTrash) {
        // Junk mode charges a fixed first-hour amount chosen by vehicle id, then each further hour
        // at the vehicle rate, plus loaders for every hour. Example: "dump" with a rate of 1850, 3
        // hours and 2 loaders gives 5500 + 2×1850 + 2×600×3 = 12800.
        val hbase = when (v.id) { "dump"->5500; "auto56"->5500; "cargo56"->6500; "long44","farmlong"->4500; else -> 3500 }
        // A vehicle whose rate is 0 is billed 1200 per extra hour here instead.
        val hrate = if (v.rate > 0) v.rate else base
        // maxOf(0, hours − 1) stops a zero hour count from producing a negative extra-hour charge.
        hbase + maxOf(0, hours.element - 1) * hrate + (loaders.element * LOADER_HOURLY_RATE * hours.element)
    } else if (isSmall) {
        // «На час»: при одном часе грузчик стоит 1100/ч, иначе — обычная ставка
        val loaderRate = if (hours.element == 1) 1100 else LOADER_HOURLY_RATE
        // "g3" is priced at 1350 per hour in this branch regardless of its catalogue rate, and the
        // total never drops below 1100. Example: "g3" with 1 hour and 1 loader gives 1350 + 1100 =
        // 2450; a zero-rate vehicle with 1 hour and 1 loader gives exactly 1100.
        maxOf(1100, (if (v.id == "g3") 1350 else v.rate) * hours.element + loaders.element * loaderRate * hours.element)
    } else {
        // Plain mode is the vehicle rate times hours, plus loaders times 600 times hours. Example:
        // a rate of 1200, 2 hours and no loaders gives 2400.
        val m = v.rate * hours.element + loaders.element * LOADER_HOURLY_RATE * hours.element
        // A zero result, which needs a zero-rate vehicle and no loaders, is shown as 1200 rather
        // than 0.
        if (m > 0) m else base
    }
}

/**
 * Starts a delayed suggestion lookup for one route field and fills the shared panel with clickable
 * rows. lastQueryOrigin, searchJob, the panel and both selecting flags are shared by the two route
 * fields. So a call from either field cancels the other field's pending lookup, and one panel
 * serves both.
 */
fun orderWizardTriggerSuggest(
    lastQueryOrigin: Ref.ObjectRef<EditText?>, searchJob: Ref.ObjectRef<Job?>, suggestLayout: LinearLayout, a: MainActivity,
    edit: EditText, isSelectingFrom: Ref.BooleanRef, isSelectingTo: Ref.BooleanRef, fromEdit: EditText, query: String
) {
    val ctx: Context = a
    // Records which field started the most recent lookup.
    lastQueryOrigin.element = edit
    // The cancel runs before the length check. So deleting text down to one character also stops a
    // pending lookup, and its late results cannot reopen the panel afterwards.
    searchJob.element?.cancel()
    // This checks the untrimmed length. A query that is under two characters once trimmed passes
    // here, but then gets an empty list from queryAddressSuggestions, which hides the panel below.
    if (query.length < 2) {
        suggestLayout.visibility = android.view.View.GONE
        return
    }
    // The delay is a cancellation point: keystrokes less than 150 ms apart cancel this job before
    // it queries. queryAddressSuggestions switches to IO only inside its own withContext, so the
    // view changes after it run on the dispatcher of a.scope.
    searchJob.element = a.scope.launch {
        delay(150) // Дебаунс ввода
        val suggestions = queryAddressSuggestions(query)
        if (suggestions.isNotEmpty()) {
            // Old rows are removed only once a non-empty result arrives, so an empty result just
            // hides the panel without rebuilding it.
            suggestLayout.removeAllViews()
            for (s in suggestions) {
                val textView = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(a.dp(10), a.dp(10), a.dp(10), a.dp(10))
                    
                    addView(ImageView(ctx).apply { setImageResource(ru.cynorel.omsk.core.R.drawable.ic_2gis); setColorFilter(0xFFF59331.toInt()) }, LinearLayout.LayoutParams(a.dp(16), a.dp(16)))
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(a.dp(8), 0, 0, 0)
                        addView(TextView(ctx).apply { text = s; textSize = 13.5f; setTypeface(null, Typeface.BOLD); setTextColor(Color.WHITE) })
                        addView(TextView(ctx).apply { text = "г. Омск"; textSize = 11f; setTextColor(0xFFA8ADB4.toInt()) })
                    }, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
                    
                    isClickable = true
                    // Tapping a row writes its text into the field that started this lookup, which
                    // is captured as edit for this call.
                    setOnClickListener {
                        // Comparing against fromEdit decides which of the two flags to raise.
                        val isFrom = edit == fromEdit
                        // The flag is true only while setText runs, so that field's text watcher
                        // fires while the flag is set and false again right after.
                        if (isFrom) isSelectingFrom.element = true else isSelectingTo.element = true
                        edit.setText(s)
                        // Puts the cursor after the inserted text.
                        edit.setSelection(s.length)
                        if (isFrom) isSelectingFrom.element = false else isSelectingTo.element = false
                        suggestLayout.visibility = android.view.View.GONE
                        a.hideKeyboard()
                    }
                }
                suggestLayout.addView(textView)
            }
            // The panel is shown only when at least one suggestion came back.
            suggestLayout.visibility = android.view.View.VISIBLE
        } else {
            suggestLayout.visibility = android.view.View.GONE
        }
    }
}

/**
 * Builds the order screen for the given service name and returns the outer frame. The locals
 * selId, hours, crew, date and time are captured by the click handlers. Each handler that changes
 * the price calls refreshTotal, which prices the current values through calcTotal. The same values
 * are copied into the order message on submit.
 */
fun MainActivity.orderWizard(service: String, basePrice: Int): View {
    val frame = bg(); val root = column(); frame.addView(root, LinearLayout.LayoutParams(-1,-1)); val ctx: Context = this
    // Every keyword check below runs on this lowercased name.
    val sN = service.lowercase()
    // The category flags are mutually exclusive in this order: junk beats stroy, and both beat
    // gruz. isMove is checked separately and can be true alongside them; only isPlain excludes it.
    // Example: "Квартирный переезд" sets only isMove, so it is not plain.
    val isJunk = sN.contains("мусор") || sN.contains("хлам") || sN.contains("ванн")
    val isStroy = !isJunk && (sN.contains("на час") || sN.contains("стирал") || sN.contains("холодил") || sN.contains("диван") || sN.contains("сборка"))
    val isGruz = !isJunk && !isStroy && (sN.contains("без машины") || sN.contains("грузчик") || sN.contains("бригад") || sN.contains("разнорабоч") || sN.contains("такелаж") || sN.contains("этаж") || sN.contains("подъем") || sN.contains("подъём") || sN.contains("упаковк") || sN.contains("разгрузк"))
    val isMove = sN.contains("переезд")
    val isPlain = !isJunk && !isStroy && !isGruz && !isMove
    // Initial vehicle: loader services start with "none", junk with "bortref", and otherwise the
    // first matching keyword decides. "фермер" is checked before "удл", so "газель фермер 4.2 м"
    // gives "farmlong" rather than "long44". A "борт" name that also mentions "3-тон" gives
    // "auto56".
    var selId = when { 
        isGruz -> "none"
        isJunk -> "bortref"
        sN.contains("фермер") -> if(sN.contains("4.2") || sN.contains("удлин")) "farmlong" else "farmer"
        sN.contains("удл") || sN.contains("4.2") -> "long44"
        sN.contains("борт") || sN.contains("открыт") -> if(sN.contains("3-тон") || sN.contains("3 тон")) "auto56" else "bortref"
        sN.contains("реф") || sN.contains("термо") -> "bortref"
        sN.contains("3-тон") || sN.contains("3 тон") || sN.contains("склад") -> "dump"
        sN.contains("5-тон") || sN.contains("5 тон") || sN.contains("фур") -> "cargo56"
        else -> "g3" 
    }
    // Junk and «на час» jobs start at one hour. Other services start at 4 for "межгород", 3 for
    // "склад" or "офис", else 2, which never falls below the 2-hour floor the minus button keeps
    // for them.
    var hours = if (isJunk || isStroy) 1 else when {
        sN.contains("межгород") -> 4; sN.contains("склад") || sN.contains("офис") -> 3; else -> 2
    }
    // Loader count: loader services get 4 when the name mentions a brigade, unloading or rigging,
    // otherwise 2. Junk and plain services get 0, «на час» gets 1 unless it is also a move, and
    // moves get 2. Example: "Квартирный переезд" starts with 2 loaders.
    var crew = if (isGruz) when { sN.contains("бригад") || sN.contains("разгрузк") || sN.contains("такелаж") -> 4; else -> 2 } else if (isJunk || isPlain) 0 else if (isStroy && !isMove) 1 else 2
    // date and time hold the label texts that are shown and later copied into the order message.
    var date = getTodayRuFormatted(); var time = "10:00 – 12:00"
    // Days ahead of today; the date button cycles it from 0 to 4.
    var dayOffset = 0
    // Set once the total and crew views exist. refreshTotal and the vehicle click handler use them
    // through safe calls, so a call before they are set does nothing.
    var totalView: TextView? = null; var crewView: TextView? = null

    // Same fallback to ORDER_VEHICLES[1] as orderWizardCalcTotal uses.
    fun currentVeh(): OrderVehicle = ORDER_VEHICLES.find { it.id == selId } ?: ORDER_VEHICLES[1]
    // The first matching branch wins: service keywords choose the banner first, and the selected
    // vehicle only matters after that. Because selId == "none" sits in the loaders line, choosing
    // "none" gives the loaders banner unless an earlier service keyword matched. This is called
    // again after every vehicle tap.
    fun resolveBannerImage(): Int = when {
        sN.contains("квартирн") -> R.drawable.svc_kvartirny
        sN.contains("офисн") -> R.drawable.svc_ofisny
        sN.contains("дачн") -> R.drawable.svc_dachny
        sN.contains("магазин") -> R.drawable.svc_magazin
        sN.contains("мусор") || sN.contains("хлам") || sN.contains("ванн") -> R.drawable.svc_veddin
        sN.contains("пианино") || sN.contains("роял") -> R.drawable.svc_pihon
        sN.contains("такелаж") || sN.contains("сейф") -> R.drawable.svc_takelazh
        sN.contains("мебел") || sN.contains("диван") -> R.drawable.svc_kvartirny
        sN.contains("грузчик") || sN.contains("бригад") || sN.contains("разнорабоч") || sN.contains("этаж") || sN.contains("подъем") || sN.contains("разгрузк") || selId == "none" -> R.drawable.svc_gruzchiki
        // Если грузчики не выбраны, показываем баннер по типу авто
        sN.contains("фермер") || selId == "farmer" || selId == "farmlong" -> R.drawable.veh_gazelle_farmer
        sN.contains("борт") || selId == "bortref" || selId == "auto56" -> R.drawable.veh_gazelle_bort
        sN.contains("3-тон") || selId == "dump" -> R.drawable.veh_truck_3t
        sN.contains("5-тон") || selId == "cargo56" -> R.drawable.veh_truck_5t
        sN.contains("удлин") || sN.contains("4.2") || selId == "long44" -> R.drawable.veh_gazelle_long
        selId == "g3" -> R.drawable.svc_gazelle
        else -> ru.cynorel.omsk.core.R.drawable.svc_hero
    }

    // Wraps the current hours, crew and vehicle id in fresh Ref holders on each call, so the
    // pricing function works on a copy. isStroy is what selects the one-hour pricing branch.
    fun calcTotal(): Int = orderWizardCalcTotal(isJunk, Ref.IntRef().apply { element = hours }, Ref.IntRef().apply { element = crew }, isStroy, Ref.ObjectRef<String?>().apply { element = selId })
    // The total is shown through fmtRub, so 12800 appears as "12 800 ₽".
    fun refreshTotal() { totalView?.text = "${fmtRub(calcTotal())} ₽" }
    // Шапка — фиксированная
    root.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0xFF0E1015.toInt()); setPadding(dp(12), dp(10), dp(16), dp(10))
        addView(TextView(ctx).apply {
            text = "←"; textSize = 24f; setTextColor(0xFFF5F6F7.toInt()); setPadding(dp(4), 0, dp(10), 0)
            // The back arrow and the logo beside it both call pop().
            isClickable = true; setOnClickListener { pop() }
        })
        addView(ImageView(ctx).apply { setImageResource(R.mipmap.ic_launcher); scaleType = ImageView.ScaleType.FIT_CENTER; clipRounded(this, 8); isClickable = true; setOnClickListener { pop() } }, LinearLayout.LayoutParams(dp(36), dp(36)))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, dp(10), 0)
            addView(LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; addView(TextView(ctx).apply { text = "Экспресс "; textSize = 16f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt()) }); addView(TextView(ctx).apply { text = "Груз"; textSize = 16f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF59331.toInt()) }) })
            addView(TextView(ctx).apply { text = "Грузоперевозки и грузчики"; textSize = 11f; setTextColor(0xFFA8ADB4.toInt()) })
        }, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
        // The menu icon opens the drawer through openDrawer.
        addView(ImageView(ctx).apply { setImageResource(ru.cynorel.omsk.core.R.drawable.ic_menu_open); setColorFilter(Color.WHITE); setPadding(dp(6), dp(4), dp(6), dp(4)); isClickable = true; setOnClickListener { openDrawer() } }, LinearLayout.LayoutParams(dp(38), dp(38)))
    }, LinearLayout.LayoutParams(-1, -2))
    // One-dp divider between the fixed header and the scrolling body.
    root.addView(android.view.View(ctx).apply { setBackgroundColor(0xFF202532.toInt()) }, LinearLayout.LayoutParams(-1, dp(1)))

    // Прокручиваемое тело — форма целиком
    val sv = ScrollView(ctx).apply { isFillViewport = true }
    // The bottom padding keeps the last fields from sitting flush against the total bar.
    val scrollCol = column(); scrollCol.setPadding(0, dp(4), 0, dp(24))
    sv.addView(scrollCol, LinearLayout.LayoutParams(-1, -2))
    // Height 0 with weight 1 makes the scroll body fill the space between the fixed header and the
    // total bar added at the end.
    root.addView(sv, LinearLayout.LayoutParams(-1, 0).apply { weight = 1f })

    // Hero-картинка внутри скролла
    val heroFrame = FrameLayout(ctx)
    val heroIv = ImageView(ctx).apply {
        // The banner is chosen once here; each vehicle tap replaces it through heroIv.
        setImageResource(resolveBannerImage()); scaleType = ImageView.ScaleType.CENTER_CROP
    }
    heroFrame.addView(heroIv, LinearLayout.LayoutParams(-1, -1))
    // A left-to-right gradient from near-opaque dark to mostly transparent keeps the overlaid text
    // readable over any banner.
    heroFrame.addView(android.view.View(ctx).apply { background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xEA0B0D13.toInt(), 0xCC0E1015.toInt(), 0x33000000)) }, LinearLayout.LayoutParams(-1, -1))
    heroFrame.addView(TextView(ctx).apply {
        text = "Быстро. Надёжно.\nПо всей Омской области."; textSize = 17f; setTypeface(null, Typeface.BOLD); setTextColor(Color.WHITE)
    }, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.CENTER_VERTICAL).apply { leftMargin = dp(16) })
    clipRounded(heroFrame, 16)
    scrollCol.addView(heroFrame, LinearLayout.LayoutParams(-1, dp(116)).apply { leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(12) })

    // 1. Выбор транспорта
    scrollCol.addView(makeSectionHeader(ru.cynorel.omsk.core.R.drawable.ic_truck, "Выберите транспорт", 16))
    // Kept in a variable so renderVehiclesGrid can rebuild its contents on every selection.
    val vehGridContainer = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    scrollCol.addView(vehGridContainer, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16) })
    // Rebuilds every cell from scratch, so the highlight, check badge and tinted icon always
    // follow selId. Rows and columns map to index row*3+col in ORDER_VEHICLES.
    fun renderVehiclesGrid(container: LinearLayout) {
        container.removeAllViews()
        for (row in 0 until 3) {
            val rowLayout = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            for (col in 0 until 3) {
                val idx = row * 3 + col
                // Ends a row early if the catalogue has fewer than nine entries.
                if (idx >= ORDER_VEHICLES.size) break
                val v = ORDER_VEHICLES[idx]; val isSel = v.id == selId
                val cell = FrameLayout(ctx).apply {
                    background = android.graphics.drawable.GradientDrawable().apply {
                        setColor(if (isSel) 0xFF161A24.toInt() else 0xFF12151E.toInt())
                        cornerRadius = dp(12).toFloat()
                        if (isSel) setStroke(dp(2), 0xFFF59331.toInt()) else setStroke(dp(1), 0xFF212634.toInt())
                    }
                }
                // Вертикальный стек: картинка сверху, подпись по центру, цена под ней
                cell.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(8), dp(8), dp(8))
                    addView(FrameLayout(ctx).apply {
                        // Entries with isPerson get a small tinted icon tile; all others show the
                        // vehicle picture.
                        if (v.isPerson) {
                            addView(FrameLayout(ctx).apply {
                                background = android.graphics.drawable.GradientDrawable().apply {
                                    setColor(if (isSel) 0x33FF6600 else 0xFF1C202B.toInt())
                                    cornerRadius = dp(8).toFloat()
                                }
                                addView(ImageView(ctx).apply {
                                    setImageResource(v.imageRes); setColorFilter(if (isSel) 0xFFF59331.toInt() else 0xFF9EABB8.toInt())
                                }, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                            }, FrameLayout.LayoutParams(dp(44), dp(32), Gravity.START or Gravity.CENTER_VERTICAL))
                        } else {
                            addView(ImageView(ctx).apply { setImageResource(v.imageRes); scaleType = ImageView.ScaleType.FIT_CENTER }, FrameLayout.LayoutParams(dp(58), dp(34), Gravity.START or Gravity.CENTER_VERTICAL))
                        }
                    }, LinearLayout.LayoutParams(-1, dp(34)))
                    // Up to two lines so longer names still fit the fixed 114 dp cell height.
                    addView(TextView(ctx).apply { text = v.name; textSize = 11f; setTypeface(null, Typeface.BOLD); setTextColor(if (isSel) Color.WHITE else 0xFFD6DAE2.toInt()); maxLines = 2 }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) })
                    // The subtitle line is left out when sub is empty.
                    if (v.sub.isNotEmpty()) addView(TextView(ctx).apply { text = v.sub; textSize = 9.5f; setTextColor(0xFF7E8B9B.toInt()); maxLines = 1 })
                    addView(TextView(ctx).apply {
                        // The price label follows the pricing modes. Junk shows the same
                        // first-hour amounts as the hbase table in orderWizardCalcTotal. «На час»
                        // shows 1100 for person tiles and 1350 for "g3". Otherwise it shows the
                        // rate per hour, and a rate of 0 shows "от 600 ₽/ч".
                        val priceText = when {
                            isJunk -> when (v.id) { "bortref" -> "от 3 500 ₽"; "dump" -> "от 5 500 ₽"; "auto56" -> "от 5 500 ₽"; "cargo56" -> "от 6 500 ₽"; "long44","farmlong" -> "от 4 500 ₽"; "none" -> "от 600 ₽/ч"; else -> "от 3 500 ₽" }
                            isStroy -> { if (v.isPerson) "1 100 ₽/ч" else if (v.id=="g3") "1 350 ₽/ч" else if(v.rate > 0) "${fmtRub(v.rate)} ₽/ч" else "от 600 ₽/ч" }
                            v.rate > 0 -> "${fmtRub(v.rate)} ₽/ч"; else -> "от 600 ₽/ч"
                        }
                        text = priceText; textSize = 11.5f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF59331.toInt())
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) })
                }, FrameLayout.LayoutParams(-1, -1))
                if (isSel) cell.addView(FrameLayout(ctx).apply {
                    background = android.graphics.drawable.GradientDrawable().apply { shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(0xFFF59331.toInt()) }
                    addView(TextView(ctx).apply { text = "✔"; textSize = 10f; setTypeface(null, Typeface.BOLD); setTextColor(Color.WHITE); gravity = Gravity.CENTER }, FrameLayout.LayoutParams(-1, -1))
                }, FrameLayout.LayoutParams(dp(18), dp(18), Gravity.TOP or Gravity.END).apply { topMargin = dp(6); rightMargin = dp(6) })
                cell.isClickable = true
                // A tap sets the selection, then redraws the grid, the banner and the total so all
                // three match the new id.
                cell.setOnClickListener {
                    selId = v.id
                    // «Без машины» без грузчиков — ставим двух
                    if (selId == "none" && crew == 0) {
                        crew = 2
                        crewView?.text = "$crew чел."
                    }
                    renderVehiclesGrid(container); heroIv.setImageResource(resolveBannerImage()); refreshTotal()
                }
                // Equal cell widths come from weight 1; every cell after the first in a row gets a
                // 6 dp gap.
                rowLayout.addView(cell, LinearLayout.LayoutParams(0, dp(114)).apply { weight = 1f; if (col > 0) leftMargin = dp(6) })
            }
            container.addView(rowLayout, LinearLayout.LayoutParams(-1, -2).apply { if (row > 0) topMargin = dp(8) })
        }
    }
    // First render, with the vehicle preset from the service name.
    renderVehiclesGrid(vehGridContainer)

    // 2+3. Время работы + Грузчики
    scrollCol.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        // Время
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(ImageView(ctx).apply { setImageResource(ru.cynorel.omsk.core.R.drawable.ic_clock); setColorFilter(0xFFF59331.toInt()) }, LinearLayout.LayoutParams(dp(16), dp(16)))
                addView(TextView(ctx).apply { text = "Время работы"; textSize = 13.5f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt()); setPadding(dp(6),0,0,0) }) })
            // Кнопки – N ч +
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF12151E.toInt()); cornerRadius = dp(12).toFloat(); setStroke(dp(1), 0xFF212634.toInt()) }
                val minusT = TextView(ctx).apply { text = "–"; textSize = 20f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF8B95A5.toInt()); gravity = Gravity.CENTER; isClickable = true }
                val hourDisp = TextView(ctx).apply { text = "$hours ч"; textSize = 15f; setTypeface(null, Typeface.BOLD); setTextColor(Color.WHITE); gravity = Gravity.CENTER }
                val plusT = TextView(ctx).apply { text = "+"; textSize = 20f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF8B95A5.toInt()); gravity = Gravity.CENTER; isClickable = true }
                // Минимум: 1 ч для вывоза мусора и работ «на час», иначе 2 ч
                val minAllowed = if (isJunk || isStroy) 1 else 2
                // The minus button stops at minAllowed: 1 hour for junk and «на час», 2 otherwise.
                // Each change redisplays the hours and reprices.
                minusT.setOnClickListener { if (hours > minAllowed) { hours--; hourDisp.text = "$hours ч"; refreshTotal() } }
                // The plus button adds an hour and reprices.
                plusT.setOnClickListener { hours++; hourDisp.text = "$hours ч"; refreshTotal() }
                addView(minusT, LinearLayout.LayoutParams(dp(40), dp(46)))
                addView(hourDisp, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
                addView(plusT, LinearLayout.LayoutParams(dp(40), dp(46)))
            }, LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(6) })
        }, LinearLayout.LayoutParams(0, -2).apply { weight = 1f; rightMargin = dp(5) })
        // Грузчики
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(ImageView(ctx).apply { setImageResource(ru.cynorel.omsk.core.R.drawable.ic_chip_person); setColorFilter(0xFFF59331.toInt()) }, LinearLayout.LayoutParams(dp(16), dp(16)))
                addView(TextView(ctx).apply { text = "Количество грузчиков"; textSize = 13.5f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt()); setPadding(dp(6),0,0,0) }) })
            val crewRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF12151E.toInt()); cornerRadius = dp(12).toFloat(); setStroke(dp(1), 0xFF212634.toInt()) }
            }
            val minusC = TextView(ctx).apply { text = "–"; textSize = 20f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF8B95A5.toInt()); gravity = Gravity.CENTER; isClickable = true }
            // Stored in crewView so the vehicle click handler can show the raised count when
            // "none" is chosen.
            val crewDisp = TextView(ctx).apply { text = "$crew чел."; textSize = 15f; setTypeface(null, Typeface.BOLD); setTextColor(Color.WHITE); gravity = Gravity.CENTER }; crewView = crewDisp
            val plusC = TextView(ctx).apply { text = "+"; textSize = 20f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF8B95A5.toInt()); gravity = Gravity.CENTER; isClickable = true }
            minusC.setOnClickListener {
                // Без машины (selId == "none") должен остаться хотя бы один грузчик
                val minCrew = if (selId == "none") 1 else 0
                // The floor is read at tap time from the current vehicle: at least one loader with
                // "none", otherwise zero.
                if (crew > minCrew) { crew--; crewDisp.text = "$crew чел."; refreshTotal() }
            }
            // Adds a loader and reprices.
            plusC.setOnClickListener { crew++; crewDisp.text = "$crew чел."; refreshTotal() }
            crewRow.addView(minusC, LinearLayout.LayoutParams(dp(40), dp(46)))
            crewRow.addView(crewDisp, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
            crewRow.addView(plusC, LinearLayout.LayoutParams(dp(40), dp(46)))
            addView(crewRow, LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(6) })
        }, LinearLayout.LayoutParams(0, -2).apply { weight = 1f; leftMargin = dp(5) })
    }, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(14) })

    // 4. Маршрут (с реальными подсказками 2ГИС API)
    scrollCol.addView(makeSectionHeader(ru.cynorel.omsk.core.R.drawable.ic_2gis, "Маршрут", 18))
    // Both route fields are single-line; their clear buttons start hidden.
    val fromEdit = EditText(ctx).apply { setText(""); hint = "Откуда (улица, дом)"; setHintTextColor(0xFF6B788C.toInt()); setTextColor(Color.WHITE); textSize = 13.5f; background = null; isSingleLine = true; setPadding(dp(8),0,dp(4),0) }
    val fromClear = TextView(ctx).apply { text = "✕"; textSize = 13f; setTextColor(0xFF6B788C.toInt()); setPadding(dp(4),0,dp(4),0); visibility = View.GONE }
    val toEdit = EditText(ctx).apply { setText(""); hint = "Куда (улица, дом)"; setHintTextColor(0xFF6B788C.toInt()); setTextColor(Color.WHITE); textSize = 13.5f; background = null; isSingleLine = true; setPadding(dp(8),0,dp(4),0) }
    val toClear = TextView(ctx).apply { text = "✕"; textSize = 13f; setTextColor(0xFF6B788C.toInt()); setPadding(dp(4),0,dp(4),0); visibility = View.GONE }
    // Sits to the right of both fields; its handler is attached further down.
    val swapBtn = FrameLayout(ctx).apply {
        background = GradientDrawable().apply { setColor(0xFF181C26.toInt()); cornerRadius = dp(10).toFloat(); setStroke(dp(1), 0xFF242B3A.toInt()) }
        addView(ImageView(ctx).apply { setImageResource(ru.cynorel.omsk.core.R.drawable.ic_swap_vert); setColorFilter(0xFF8B95A5.toInt()) }, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        isClickable = true
    }
    scrollCol.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF12151E.toInt()); cornerRadius = dp(14).toFloat(); setStroke(dp(1), 0xFF212634.toInt()) }
        setPadding(dp(10), dp(10), dp(10), dp(10))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF0C0E14.toInt()); cornerRadius = dp(10).toFloat(); setStroke(dp(1), 0xFF1C212D.toInt()) }
                setPadding(dp(10), dp(4), dp(8), dp(4))
                addView(android.view.View(ctx).apply { background = android.graphics.drawable.GradientDrawable().apply { shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(0xFFF59331.toInt()) } }, LinearLayout.LayoutParams(dp(8), dp(8)))
                addView(fromEdit, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
                addView(fromClear)
            }, LinearLayout.LayoutParams(-1, dp(42)))
            addView(android.view.View(ctx), LinearLayout.LayoutParams(-1, dp(8)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF0C0E14.toInt()); cornerRadius = dp(10).toFloat(); setStroke(dp(1), 0xFF1C212D.toInt()) }
                setPadding(dp(10), dp(4), dp(8), dp(4))
                addView(android.view.View(ctx).apply { background = android.graphics.drawable.GradientDrawable().apply { shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(0xFF4E596E.toInt()) } }, LinearLayout.LayoutParams(dp(8), dp(8)))
                addView(toEdit, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
                addView(toClear)
            }, LinearLayout.LayoutParams(-1, dp(42)))
        }, LinearLayout.LayoutParams(0, -2).apply { weight = 1f; rightMargin = dp(8) })
        // 92 dp tall so it spans both 42 dp fields plus the 8 dp gap between them.
        addView(swapBtn, LinearLayout.LayoutParams(dp(38), dp(92)))
    }, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16) })

    // Контейнер для подсказок
    val suggestLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = android.graphics.drawable.GradientDrawable().apply {
            setColor(0xFF181C26.toInt()); cornerRadius = dp(12).toFloat(); setStroke(dp(1), 0xFF2A3042.toInt())
        }
        setPadding(dp(6), dp(6), dp(6), dp(6))
        // Hidden until a lookup returns at least one suggestion.
        visibility = android.view.View.GONE
    }
    scrollCol.addView(suggestLayout, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(6) })

    // Shared by both route fields' watchers and orderWizardTriggerSuggest, so only one lookup is
    // pending at a time.
    val lastQueryOrigin = Ref.ObjectRef<EditText?>()
    val searchJob = Ref.ObjectRef<Job?>()
    // Флаги программной подстановки текста — чтобы не запускать поиск подсказок заново
    val isSelectingFrom = Ref.BooleanRef()
    // Raised around programmatic setText calls here and in the suggestion rows.
    val isSelectingTo = Ref.BooleanRef()


    // Привязка TextWatcher к полям маршрута
    fromEdit.addTextChangedListener(OrderWizardTextWatcher(fromClear, isSelectingFrom, fromEdit, lastQueryOrigin, searchJob, suggestLayout, this, isSelectingTo))
    toEdit.addTextChangedListener(OrderWizardTextWatcher(toClear, isSelectingTo, toEdit, lastQueryOrigin, searchJob, suggestLayout, this, isSelectingFrom))

    // Clearing a field also hides any open suggestions.
    fromClear.setOnClickListener { fromEdit.setText(""); suggestLayout.visibility = View.GONE }
    toClear.setOnClickListener { toEdit.setText(""); suggestLayout.visibility = View.GONE }

    // Кнопка свап меняет адреса местами
    swapBtn.setOnClickListener {
        // Both texts are read before either field is written, so neither value is lost in the
        // swap.
        val tmp = fromEdit.text.toString()
        val other = toEdit.text.toString()
        // Both flags stay true across both setText calls and are lowered together afterwards.
        isSelectingFrom.element = true
        isSelectingTo.element = true
        fromEdit.setText(other)
        toEdit.setText(tmp)
        isSelectingFrom.element = false
        isSelectingTo.element = false
        // Hides the panel, since any suggestions shown belonged to the old field contents.
        suggestLayout.visibility = android.view.View.GONE
    }

    // 5. Дата и время
    scrollCol.addView(makeSectionHeader(ru.cynorel.omsk.core.R.drawable.ic_calendar, "Дата и время", 18))
    scrollCol.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF12151E.toInt()); cornerRadius = dp(12).toFloat(); setStroke(dp(1), 0xFF212634.toInt()) }
            setPadding(dp(12), dp(10), dp(12), dp(10))
            addView(ImageView(ctx).apply { setImageResource(ru.cynorel.omsk.core.R.drawable.ic_calendar); setColorFilter(0xFFF59331.toInt()) }, LinearLayout.LayoutParams(dp(16), dp(16)))
            val dateTV = TextView(ctx).apply { text = date; textSize = 13f; isSingleLine = true; setTextColor(Color.WHITE) }
            addView(dateTV, LinearLayout.LayoutParams(0, -2).apply { weight = 1f; leftMargin = dp(8) })
            addView(TextView(ctx).apply { text = "›"; textSize = 18f; setTextColor(0xFF6B788C.toInt()) })
            isClickable = true; setOnClickListener {
                // Each tap moves one day ahead and wraps back to today after four days ahead.
                // Offsets 0 and 1 give the "Сегодня" and "Завтра" labels; 2 to 4 show day, month
                // and year.
                dayOffset = (dayOffset + 1) % 5
                date = getTodayRuFormatted(dayOffset); dateTV.text = date
            }
        }, LinearLayout.LayoutParams(0, dp(46)).apply { weight = 1f; rightMargin = dp(5) })
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF12151E.toInt()); cornerRadius = dp(12).toFloat(); setStroke(dp(1), 0xFF212634.toInt()) }
            setPadding(dp(12), dp(10), dp(12), dp(10))
            addView(ImageView(ctx).apply { setImageResource(ru.cynorel.omsk.core.R.drawable.ic_clock); setColorFilter(0xFFF59331.toInt()) }, LinearLayout.LayoutParams(dp(16), dp(16)))
            val timeTV = TextView(ctx).apply { text = time; textSize = 13f; isSingleLine = true; setTextColor(Color.WHITE) }
            addView(timeTV, LinearLayout.LayoutParams(0, -2).apply { weight = 1f; leftMargin = dp(8) })
            addView(TextView(ctx).apply { text = "›"; textSize = 18f; setTextColor(0xFF6B788C.toInt()) })
            val slots = listOf("10:00 – 12:00", "12:00 – 14:00", "14:00 – 16:00", "16:00 – 18:00", "18:00 – 20:00", "20:00 – 22:00")
            // idx starts at 0, which matches the initial "10:00 – 12:00"; each tap moves to the
            // next of the six two-hour slots and wraps after the last.
            var idx = 0; isClickable = true; setOnClickListener { idx = (idx+1)%slots.size; time = slots[idx]; timeTV.text = time }
        }, LinearLayout.LayoutParams(0, dp(46)).apply { weight = 1f; leftMargin = dp(5) })
    }, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16) })

    // 6. Описание груза
    scrollCol.addView(makeSectionHeader(ru.cynorel.omsk.core.R.drawable.ic_chip_box, "Описание груза", 18))
    // Multi-line free text with at least three visible lines, aligned to the top.
    val descEdit = EditText(ctx).apply { hint = "Диван, холодильник, 5 коробок, личные вещи..."; setHintTextColor(0xFF6B788C.toInt()); setTextColor(Color.WHITE); textSize = 13.5f; background = null; minLines = 3; gravity = Gravity.TOP }
    scrollCol.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF12151E.toInt()); cornerRadius = dp(14).toFloat(); setStroke(dp(1), 0xFF212634.toInt()) }
        setPadding(dp(12), dp(10), dp(12), dp(8))
        addView(descEdit, LinearLayout.LayoutParams(-1, -2))
        val counterTV = TextView(ctx).apply { text = "0/500"; textSize = 11f; setTextColor(0xFF6B788C.toInt()); gravity = Gravity.END }
        addView(counterTV, LinearLayout.LayoutParams(-1, -2))
        // After every edit the counter shows the current length over 500.
        descEdit.addTextChangedListener(object : android.text.TextWatcher { override fun beforeTextChanged(s: CharSequence?,start: Int,count: Int,after: Int){} override fun onTextChanged(s: CharSequence?,start: Int,before: Int,count: Int){} override fun afterTextChanged(s: android.text.Editable?){counterTV.text = "${s?.length ?: 0}/500"} })
    }, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16) })

    // 7. Данные клиента — Имя | Телефон (только телефон обязателен)
    scrollCol.addView(makeSectionHeader(ru.cynorel.omsk.core.R.drawable.ic_chip_person, "Ваши данные", 18))
    // The name is optional; an empty one becomes "Не указано" in the message.
    val nameEdit = EditText(ctx).apply {
        setText(""); hint = "Иван"
        setHintTextColor(0xFF6B788C.toInt()); setTextColor(Color.WHITE)
        textSize = 13.5f; background = null; isSingleLine = true
    }
    val nameClear = TextView(ctx).apply { text = "✕"; textSize = 13f; setTextColor(0xFF6B788C.toInt()); visibility = android.view.View.GONE }
    val phoneEdit = EditText(ctx).apply {
        setText(""); hint = "+7 (___) ___-__-__"
        setHintTextColor(0xFF6B788C.toInt()); setTextColor(Color.WHITE)
        // Phone keyboard; the text is not reformatted as it is typed.
        textSize = 13.5f; inputType = InputType.TYPE_CLASS_PHONE; background = null; isSingleLine = true
    }
    val phoneClear = TextView(ctx).apply { text = "✕"; textSize = 13f; setTextColor(0xFF6B788C.toInt()); visibility = android.view.View.GONE }
    scrollCol.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF12151E.toInt()); cornerRadius = dp(12).toFloat(); setStroke(dp(1), 0xFF212634.toInt()) }
            setPadding(dp(12), dp(6), dp(10), dp(6))
            addView(TextView(ctx).apply { text = "Ваше имя"; textSize = 10.5f; setTextColor(0xFF7E8B9B.toInt()) })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(nameEdit, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
                addView(nameClear)
            })
            nameEdit.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // The clear button is shown only while the field has text.
                override fun afterTextChanged(s: android.text.Editable?) { nameClear.visibility = if (s.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE }
            })
            nameClear.setOnClickListener { nameEdit.setText("") }
        }, LinearLayout.LayoutParams(0, dp(62)).apply { weight = 1f; rightMargin = dp(5) })

        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF12151E.toInt()); cornerRadius = dp(12).toFloat(); setStroke(dp(1), 0xFF212634.toInt()) }
            setPadding(dp(12), dp(6), dp(10), dp(6))
            addView(TextView(ctx).apply { text = "Телефон"; textSize = 10.5f; setTextColor(0xFF7E8B9B.toInt()) })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(phoneEdit, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
                addView(phoneClear)
            })
            phoneEdit.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Same visibility rule for the phone clear button.
                override fun afterTextChanged(s: android.text.Editable?) { phoneClear.visibility = if (s.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE }
            })
            phoneClear.setOnClickListener { phoneEdit.setText("") }
        }, LinearLayout.LayoutParams(0, dp(62)).apply { weight = 1f; leftMargin = dp(5) })
    }, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16); bottomMargin = dp(16) })

    // ── Итоговая плашка — прикреплена к нижней части (вне скролла) ──
    val totalBar = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0xFF0C0E14.toInt()); background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF0C0E14.toInt()); setStroke(dp(1), 0xFF1C212D.toInt()) }
        setPadding(dp(16), dp(10), dp(16), dp(12))
    }
    // Итог с иконкой кошелька
    totalBar.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(ImageView(ctx).apply { setImageResource(ru.cynorel.omsk.core.R.drawable.ic_wallet); setColorFilter(0xFFF59331.toInt()) }, LinearLayout.LayoutParams(dp(22), dp(22)).apply { rightMargin = dp(10) })
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(ctx).apply { text = "Итого"; textSize = 11f; setTextColor(0xFF7E8B9B.toInt()) })
            // "4 800 ₽" is only a placeholder until refreshTotal runs at the end of orderWizard;
            // the view is stored in totalView for later updates.
            addView(TextView(ctx).apply { text = "4 800 ₽"; textSize = 22f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF59331.toInt()); totalView = this })
        })
    }, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
    // Кнопка «Оформить заказ» — горизонтальная с иконкой и надписью
    totalBar.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFFF59331.toInt()); cornerRadius = dp(14).toFloat() }
        setPadding(dp(18), dp(10), dp(18), dp(10))
        addView(ImageView(ctx).apply { setImageResource(ru.cynorel.omsk.core.R.drawable.ic_check_circle); setColorFilter(Color.WHITE) }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { rightMargin = dp(8) })
        addView(TextView(ctx).apply { text = "Оформить заказ"; textSize = 15f; setTypeface(null, Typeface.BOLD); setTextColor(Color.WHITE) })
        isClickable = true
        setOnClickListener {
            val from = fromEdit.text.toString().trim()
            val to = toEdit.text.toString().trim()
            val name = nameEdit.text.toString().trim()
            val phone = phoneEdit.text.toString().trim()
            val desc = descEdit.text.toString().trim()
            // Only the phone is checked: under six characters after trimming shows a toast and
            // sends nothing.
            if (phone.length < 6) { toast("Укажите номер телефона"); return@setOnClickListener }
            hideKeyboard()
            val v = currentVeh()
            // A route search link is added only when both addresses are present; Uri.encode
            // escapes the two addresses joined by a dash.
            val fUrl = if (from.isNotEmpty() && to.isNotEmpty()) "https://2gis.ru/omsk/search/" + Uri.encode("$from — $to") else ""
            val msg = buildString {
                append("Откуда: ${from.ifEmpty { "—" }}\n")
                append("Куда: ${to.ifEmpty { "—" }}\n")
                if (fUrl.isNotEmpty()) append("Маршрут 2ГИС: $fUrl\n")
                // A missing address becomes "—", and the cargo line is added only when a
                // description was entered. Hours, loaders, date and slot are copied from the
                // current state.
                append("Услуга: ${v.name}\nТариф: Почасовая оплата\nВремя: $hours ч, грузчиков: $crew чел.\nКогда: $date ($time)\n${if (desc.isNotEmpty()) "Груз: $desc\n" else ""}Имя: ${name.ifEmpty{"Не указано"}}, Тел: $phone")
            }
            // The button is disabled while the lead is being sent and enabled again after
            // postLeadToServer returns, which blocks repeated taps in between.
            isEnabled = false
            scope.launch {
                // The total is computed again at submit time from the current vehicle, hours and
                // loaders.
                postLeadToServer(ctx, msg, v.name, calcTotal())
                isEnabled = true
            }
        }
    }, LinearLayout.LayoutParams(-2, dp(48)))
    // Added after the scroll body, so the total bar stays fixed under it.
    root.addView(totalBar, LinearLayout.LayoutParams(-1, -2))

    // Replaces the placeholder total with the price for the preset vehicle, hours and loaders
    // before the screen is shown.
    refreshTotal()
    return frame
}

// Заголовок секции с иконкой
private fun MainActivity.makeSectionHeader(iconRes: Int, text: String, topMar: Int = 18): LinearLayout {
    val ctx: Context = this
    return LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(ImageView(ctx).apply { setImageResource(iconRes); setColorFilter(0xFFF59331.toInt()) }, LinearLayout.LayoutParams(dp(18), dp(18)))
        addView(TextView(ctx).apply { this.text = text; textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt()) }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
        // The header sets its own layoutParams, so callers can add it without passing any; topMar
        // is a top margin in dp.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(topMar); bottomMargin = dp(8) }
    }
}

// ── Вспомогательные форматировщики ──
fun MainActivity.fmtRub(v: Int) = v.toString().reversed().chunked(3).joinToString(" ").reversed()
/**
 * Makes a date label for a number of days from today: 0 gives "Сегодня, d m", 1 gives "Завтра, d
 * m", and anything else gives "d m y" with a three-letter month.
 */
fun MainActivity.getTodayRuFormatted(offset: Int = 0): String {
    val c = Calendar.getInstance()
    // Calendar.add carries over into the next month and year, so offsets near the end of a month
    // land correctly in the next one.
    if (offset != 0) c.add(Calendar.DAY_OF_YEAR, offset)
    val d = c.get(Calendar.DAY_OF_MONTH)
    // getOrElse returns an empty month name if Calendar.MONTH is ever outside 0 to 11.
    val m = arrayOf("янв","фев","мар","апр","мая","июн","июл","авг","сен","окт","ноя","дек").getOrElse(c.get(Calendar.MONTH)) { "" }
    val y = c.get(Calendar.YEAR)
    return when (offset) {
        0 -> "Сегодня, $d $m"
        1 -> "Завтра, $d $m"
        else -> "$d $m $y"
    }
}
/**
 * Numeric date helpers for today, tomorrow and the day after, all built by ruDate.
 */
fun MainActivity.todayRu(): String = ruDate(0)
fun MainActivity.tomorrowRu(): String = ruDate(1)
fun MainActivity.dayAfterRu(): String = ruDate(2)
/**
 * Formats as zero-padded day and month followed by the full year. The month gets +1 because
 * Calendar.MONTH counts from 0, so day 5 of March starts with "05.03.".
 */
private fun MainActivity.ruDate(offset: Int): String {
    val c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, offset)
    return String.format("%02d.%02d.%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH)+1, c.get(Calendar.YEAR))
}
