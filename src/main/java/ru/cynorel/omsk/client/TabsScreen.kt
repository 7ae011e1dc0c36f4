/*
 * Builds the client's three-tab shell (home catalog, orders, profile) out of code-built Android
 * views, plus the shared catalog data and small UI helpers the tabs use. showTab swaps in a fresh
 * screen made of a header, a FrameLike body and a nav bar. It then fills the body from a coroutine
 * through catalogBody, ordersBody or profileBody, which first show a skeleton and fall back to an
 * error view. In the catalog, a category index in a Ref.IntRef and the search field's text
 * together drive selectCatalogChip and catalogList, which rebuild the chip row and the card list
 * on every change. The orders tab keeps its filter in a one-element array read by a local render
 * function that redraws chips and cards.
 */
package ru.cynorel.omsk.client

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import ru.cynorel.omsk.core.Http
import ru.cynorel.omsk.core.R as CoreR

// --------- Каталог услуг ---------
val FULL_SERVICES = listOf(
    CatalogService("kvartirny", "Квартирный переезд", "Переезд под ключ с бригадой грузчиков и Газелью", "от 2 400 ₽", 2400, 3, R.drawable.svc_kvartirny, listOf("квартира", "квартирный", "вещи", "мебель", "переезд под ключ", "новоселье", "комната", "упаковка")),
    CatalogService("ofisny", "Офисный переезд", "Переезд офиса без остановки бизнеса", "от 3 500 ₽", 3500, 3, R.drawable.svc_ofisny, listOf("офис", "офисный", "бизнес", "оргтехника", "столы", "кресла", "архив", "юридические лица")),
    CatalogService("dachny", "Дачный переезд", "Перевозка вещей, рассады и инструмента на дачу", "от 2 800 ₽", 2800, 3, R.drawable.svc_dachny, listOf("дача", "дачный", "рассада", "огород", "инвентарь", "область", "загород")),
    CatalogService("sklad_reloc", "Переезд склада", "Перевозка складских остатков, стеллажей и паллет", "от 5 000 ₽", 5000, 3, CoreR.drawable.svc_hero, listOf("склад", "стеллажи", "поддоны", "паллеты", "рохля", "логистика", "предприятие")),
    CatalogService("magazin", "Переезд магазина и торговых точек", "Перевозка витрин, прилавков, холодильников и товара", "от 4 500 ₽", 4500, 3, R.drawable.svc_magazin, listOf("магазин", "витрины", "павильон", "торговля", "прилавок", "бутик", "оборудование")),
    CatalogService("mezhgorod", "Междугородний переезд", "Переезды из Омска по России и СНГ", "от 30 ₽/км", 3000, 3, R.drawable.svc_gazelle, listOf("межгород", "россия", "область", "попутный", "километр", "трасса", "перевозка по рф")),
    CatalogService("gruzchiki_hour", "Грузчики на час", "Аккуратные и опытные грузчики от 15 минут", "от 600 ₽/час", 1200, 1, R.drawable.svc_gruzchiki, listOf("грузчик", "на час", "срочно", "помощь", "разгрузить", "погрузить", "занести", "спустить")),
    CatalogService("brigada", "Бригада грузчиков", "Команда от 2 до 10 опытных специалистов", "от 600 ₽/час", 2400, 1, R.drawable.svc_gruzchiki, listOf("бригада", "парни", "грузчики", "коллектив", "крупный заказ", "много людей", "помощники")),
    CatalogService("takelazh", "Грузчики-такелажники", "Специалисты по негабаритным и сверхтяжёлым грузам", "от 850 ₽/час", 1700, 1, R.drawable.svc_takelazh, listOf("такелаж", "такелажники", "ремни", "лебёдка", "станок", "оборудование", "тяжести")),
    CatalogService("podem", "Подъём грузов на этаж", "Ручной подъём без лифта по этажам", "от 200 ₽/этаж", 600, 1, R.drawable.svc_gruzchiki, listOf("этаж", "подъем", "лестница", "без лифта", "пешком", "занос", "поднять")),
    CatalogService("razgruzka_fur", "Разгрузка фур и вагонов", "Быстрая разгрузка длинномеров и контейнеров", "от 700 ₽/час", 2800, 1, R.drawable.svc_gruzchiki, listOf("фура", "вагон", "контейнер", "длинномер", "паллеты", "разгрузка", "погрузка фуры")),
    CatalogService("sklad_raboty", "Складские работы и комплектовщики", "Сортировка, фасовка, инвентаризация и стикеровка", "от 550 ₽/час", 2200, 1, R.drawable.svc_gruzchiki, listOf("склад", "комплектовщик", "сортировка", "фасовка", "инвентаризация", "стикеровка", "рохля")),
    CatalogService("arenda_gazeli", "Газель", "Доставка и перевозка вашего груза", "от 1 000 ₽/час", 2000, 2, R.drawable.svc_gazelle, listOf("газель", "аренда", "машина", "фургон", "тент", "будка", "1.5 тонны", "транспорт", "грузовик")),
    CatalogService("gazel_gruzchiki", "Газель с грузчиками", "Машина + 2 аккуратных грузчика на заказ", "от 2 500 ₽", 2500, 2, R.drawable.svc_gazelle, listOf("газель с грузчиками", "машина и грузчики", "комплект", "погрузка и перевозка", "под ключ")),
    CatalogService("gazel_fermer", "Газель Фермер (5 мест + кузов)", "Пассажирский отсек на 5 человек плюс кузов 3 м", "от 1 650 ₽/час", 3300, 2, R.drawable.svc_gazelle, listOf("фермер", "пассажиры", "5 мест", "бригада", "двойная кабина", "дуэт")),
    CatalogService("gazel_long", "Удлинённая Газель 4.2 м", "Увеличенный объём до 18 м³ для длинных грузов", "от 1 450 ₽/час", 2900, 2, R.drawable.svc_gazelle, listOf("удлиненная", "4 метра", "4.2", "длинномер", "высокая", "большой объем", "европлатформа")),
    CatalogService("gazel_ref", "Газель Рефрижератор / Изотерм", "С контролем температуры от -20°C до +12°C", "от 1 550 ₽/час", 3100, 2, R.drawable.svc_gazelle, listOf("рефрижератор", "изотерм", "температура", "холод", "заморозка", "продукты", "реф")),
    CatalogService("gruzo_taxi", "Грузовое такси", "Срочная подача машины за 20 минут по всему Омску", "от 1 200 ₽", 1200, 2, R.drawable.svc_gazelle, listOf("такси", "грузотакси", "быстро", "срочно", "сейчас", "минут", "экспресс")),
    CatalogService("mebel", "Перевозка мебели", "Шкафы, столы, кровати, кухни с разборкой и сборкой", "от 1 800 ₽", 1800, 4, R.drawable.svc_kvartirny, listOf("мебель", "шкаф", "кровать", "стол", "стулья", "комод", "разборка", "сборка", "кухня", "стенка")),
    CatalogService("divan", "Перевозка дивана", "Угловые, прямые диваны и тахты с защитной плёнкой", "от 1 800 ₽", 1800, 4, R.drawable.svc_kvartirny, listOf("диван", "софа", "тахта", "угловой диван", "мягкая мебель", "кресло", "пуф")),
    CatalogService("holodilnik", "Перевозка холодильника", "Перевозка строго вертикально с фиксацией ремнями", "от 1 800 ₽", 1800, 4, CoreR.drawable.svc_hero, listOf("холодильник", "морозильник", "морозильная камера", "вертикально", "бытовая техника")),
    CatalogService("stiralnaya", "Перевозка стиральной машины", "Транспортировочные болты, аккуратная переноска", "от 1 500 ₽", 1500, 4, CoreR.drawable.svc_hero, listOf("стиральная", "стиралка", "посудомойка", "сушильная машина", "техника")),
    CatalogService("pianino", "Перевозка пианино и роялей", "Такелажные ремни, бережный спуск и подъём без царапин", "от 3 000 ₽", 3000, 4, R.drawable.svc_pihon, listOf("пианино", "рояль", "фортепиано", "инструмент", "музыкальный")),
    CatalogService("seyf", "Перевозка сейфов и банкоматов", "Такелаж тяжёлых сейфов, банкоматов и терминалов", "от 3 500 ₽", 3500, 4, R.drawable.svc_takelazh, listOf("сейф", "банкомат", "терминал", "оружейный", "тяжелый", "металл", "оборудование")),
    CatalogService("stroymat", "Перевозка стройматериалов", "Гипсокартон, смеси, кирпич, профиль, плитка", "от 1 400 ₽", 1400, 4, R.drawable.svc_gazelle, listOf("стройматериалы", "цемент", "смеси", "гипсокартон", "кирпич", "плитка", "ремонт", "леруа", "бауцентр")),
    CatalogService("musor", "Вывоз мусора", "Вывоз строительного мусора и хлама на полигон", "от 1 080 ₽", 1080, 4, R.drawable.svc_veddin, listOf("мусор", "строймусор", "мешки", "хлам", "полигон", "утилизация", "ремонтный мусор", "вывоз мусора")),
    CatalogService("staraya_mebel", "Вывоз старой мебели", "Демонтаж и вывоз ненужных шкафов, диванов, кроватей", "от 2 500 ₽", 2500, 4, R.drawable.svc_veddin, listOf("старая мебель", "вывоз мебели", "демонтаж", "хлам", "выбросить диван", "шкаф на свалку")),
    CatalogService("vanna", "Вывоз чугунных ванн", "Аккуратный демонтаж и вынос чугунных ванн и батарей", "от 1 500 ₽", 1500, 4, R.drawable.svc_veddin, listOf("чугунная ванна", "ванна", "батареи", "радиаторы", "металлолом", "утилизация ванны")),
    CatalogService("upakovka", "Упаковка вещей и мебели", "Стрейч-плёнка, воздушно-пузырьковая плёнка, коробки", "от 500 ₽", 500, 4, CoreR.drawable.svc_hero, listOf("упаковка", "коробки", "стрейч", "пупырка", "пленка", "скотч", "защита мебели")),
)

const val SUPPORT_WA = "https://wa.me/70000000000"
const val SUPPORT_PHONE = "+70000000000"
/**
 * Shown as the first line of the profile tab's about card.
 */
const val APP_VERSION = "Альфа Перевоз · версия 1.5"

/**
 * Entry point into the tab shell, always opening the catalog tab (index 0).
 */
fun MainActivity.goTabs() {
    showTab(0)
}

/**
 * Rebuilds the whole screen on every call, including each nav-bar tap, so no view from the
 * previous tab survives; idx 0 is the catalog, 1 the orders and any other value the profile.
 */
fun MainActivity.showTab(idx: Int) {
    val a = this
    val root = a.bg()
    val col = a.column()
    a.tabHeader(col)
    // The body starts empty and is filled later from the coroutine, so the header and nav bar
    // appear before any network call finishes.
    val body = FrameLike(a)
    col.addView(
        body.view,
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0).apply { weight = 1f },
    )
    // The nav bar ignores a tap on the tab already shown and otherwise calls showTab again with
    // the tapped index. Its labels and icons are passed in the same order as the idx values
    // handled below.
    col.addView(
        a.navBar(
            idx,
            arrayOf("Главная", "Заказы", "Профиль"),
            intArrayOf(CoreR.drawable.ic_menu_home, CoreR.drawable.ic_nav_orders_list, R.drawable.ic_nav_profile),
        ) { i -> if (i != idx) a.showTab(i) },
        LinearLayout.LayoutParams(-1, -2),
    )
    // The column fills the background view, and the body has weight 1 with height 0, so it takes
    // all the height the header and nav bar leave.
    root.addView(col, LinearLayout.LayoutParams(-1, -1))
    // The screen is swapped in before the launch, so the skeleton and any error are drawn into a
    // body that is already visible.
    a.replace(root)

    // Each branch shows the skeleton, then lets the body builder clear and refill it. An exception
    // from a builder replaces the content with body.error, which gets the message and the tab
    // index.
    a.scope.launch {
        when (idx) {
            0 -> {
                // Only the catalog tab calls AppUpdater.check, and it runs before the skeleton is
                // shown.
                AppUpdater.check(a, true)
                body.skeleton()
                try {
                    a.catalogBody(body)
                } catch (e: Exception) {
                    // e.message may be null; it is passed on as is.
                    body.error(e.message, idx)
                }
            }
            1 -> {
                body.skeleton()
                try {
                    a.ordersBody(body)
                } catch (e: Exception) {
                    body.error(e.message, idx)
                }
            }
            else -> {
                body.skeleton()
                try {
                    a.profileBody(body)
                } catch (e: Exception) {
                    body.error(e.message, idx)
                }
            }
        }
    }
}

// --------- Шапка Каталога (логотип + бургер) ---------
fun MainActivity.tabHeader(parent: LinearLayout) {
    // Lays out a dark top bar: a 40dp rounded launcher icon, a two-colour title with a subtitle
    // taking the free width through weight 1, and a 42dp menu button that opens the drawer. A 1dp
    // line is added under the bar as a separate view.
    val a = this
    val row = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0xFF121316.toInt())
        setPadding(a.dp(16), a.dp(10), a.dp(16), a.dp(10))
    }
    val logo = ImageView(a).apply {
        setImageResource(R.mipmap.ic_launcher)
        scaleType = ImageView.ScaleType.FIT_CENTER
        a.clipRounded(this, 10)
    }
    row.addView(logo, LinearLayout.LayoutParams(a.dp(40), a.dp(40)))
    val title = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(a.dp(12), 0, a.dp(10), 0)
    }
    val word = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    word.addView(TextView(a).apply { text = "Альфа "; textSize = 17f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt()) })
    word.addView(TextView(a).apply { text = "Перевоз"; textSize = 17f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF59331.toInt()) })
    title.addView(word)
    title.addView(TextView(a).apply { text = "Надёжные перевозки и грузчики"; textSize = 11f; setTextColor(0xFFA8ADB4.toInt()) })
    row.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 1f })

    val burger = FrameLayout(a).apply {
        background = GradientDrawable().apply { setColor(0xFF1B1E26.toInt()); cornerRadius = a.dp(12).toFloat(); setStroke(a.dp(1), 0xFF262B36.toInt()) }
    }
    burger.addView(
        ImageView(a).apply { setImageResource(CoreR.drawable.ic_menu_open); setColorFilter(0xFFFFFFFF.toInt()) },
        FrameLayout.LayoutParams(a.dp(22), a.dp(22), Gravity.CENTER),
    )
    burger.isClickable = true
    // The whole 42dp frame is the touch target, not only the 22dp icon inside it.
    burger.setOnClickListener { a.openDrawer() }
    row.addView(burger, LinearLayout.LayoutParams(a.dp(42), a.dp(42)))
    parent.addView(row, LinearLayout.LayoutParams(-1, -2))
    // The divider is a sibling of the bar inside parent, so parent must be a vertical LinearLayout
    // for it to sit below the bar.
    parent.addView(View(a).apply { setBackgroundColor(0xFF262B36.toInt()) }, LinearLayout.LayoutParams(-1, a.dp(1)))
}

// --------- Хелперы UI каталога (icon-чипы) ---------
fun MainActivity.iconChip(iconRes: Int, text: String, active: Boolean, onClick: () -> Unit): LinearLayout {
    // Returns a pill-shaped chip with an icon and a single-line label. The active state fills the
    // pill with orange and turns icon and text white and bold; the inactive state uses a dark
    // fill, a 1dp border and grey text. The caller adds the chip to its row, and the chip runs
    // onClick on tap.
    val a = this
    return LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Only the inactive state gets a border, so an active chip is drawn with the fill colour
        // alone.
        background = GradientDrawable().apply {
            cornerRadius = a.dp(20).toFloat()
            if (active) setColor(0xFFF59331.toInt())
            else {
                setColor(0xFF1B1E26.toInt())
                setStroke(a.dp(1), 0xFF262B36.toInt())
            }
        }
        setPadding(a.dp(14), a.dp(8), a.dp(16), a.dp(8))
        addView(ImageView(a).apply {
            setImageResource(iconRes)
            setColorFilter(if (active) 0xFFFFFFFF.toInt() else 0xFFA8ADB4.toInt())
        }, LinearLayout.LayoutParams(a.dp(16), a.dp(16)))
        addView(TextView(a).apply {
            this.text = text
            textSize = 13f
            maxLines = 1
            setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
            setTextColor(if (active) 0xFFFFFFFF.toInt() else 0xFFA8ADB4.toInt())
        }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = a.dp(6) })
        isClickable = true
        setOnClickListener { onClick() }
    }
}

/**
 * Builds the full-width orange order button with a leading icon, bold label and trailing arrow.
 */
fun MainActivity.ctaOrderButton(text: String = "Оформить заказ", onClick: () -> Unit): View {
    val a = this
    return LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        background = GradientDrawable().apply { setColor(0xFFF59331.toInt()); cornerRadius = a.dp(16).toFloat() }
        setPadding(a.dp(16), 0, a.dp(16), 0)
        addView(ImageView(a).apply { setImageResource(CoreR.drawable.ic_order_cta); setColorFilter(0xFFFFFFFF.toInt()) }, LinearLayout.LayoutParams(a.dp(20), a.dp(20)))
        addView(TextView(a).apply { this.text = text; textSize = 16f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFFFFFFF.toInt()) }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = a.dp(10); rightMargin = a.dp(10) })
        addView(ImageView(a).apply { setImageResource(CoreR.drawable.ic_arrow_right); setColorFilter(0xFFFFFFFF.toInt()) }, LinearLayout.LayoutParams(a.dp(18), a.dp(18)))
        // The button carries its own 52dp-high layout params with side margins. They apply when a
        // caller adds it with addView(view) alone, as catalogBody does; a caller that passes
        // explicit params, as ordersBody does with 220x48dp, overrides them.
        layoutParams = LinearLayout.LayoutParams(-1, a.dp(52)).apply { leftMargin = a.dp(16); rightMargin = a.dp(16); topMargin = a.dp(12); bottomMargin = a.dp(4) }
        isClickable = true
        setOnClickListener { onClick() }
    }
}

/**
 * Unlike the chip helpers, this adds the card to parent itself, with 16dp side margins and a 10dp
 * top gap, and returns the row only for further use. The card shows the 68dp image, a bold name up
 * to two lines, a one-line description, the display price string and a round chevron, and the
 * whole row runs onClick.
 */
fun MainActivity.catalogCard(parent: ViewGroup, item: CatalogService, onClick: () -> Unit): View {
    val a = this
    val row = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply { setColor(0xFF161922.toInt()); cornerRadius = a.dp(16).toFloat(); setStroke(a.dp(1), 0xFF262B36.toInt()) }
        setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12))
    }
    row.addView(ImageView(a).apply { setImageResource(item.imageRes); scaleType = ImageView.ScaleType.CENTER_CROP; a.clipRounded(this, 12) }, LinearLayout.LayoutParams(a.dp(68), a.dp(68)))
    val txt = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(a.dp(12), 0, a.dp(8), 0)
    }
    txt.addView(TextView(a).apply { text = item.name; textSize = 15f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt()); maxLines = 2 })
    txt.addView(TextView(a).apply { text = item.desc; textSize = 12f; setTextColor(0xFFA8ADB4.toInt()); maxLines = 1; setPadding(0, a.dp(2), 0, 0) })
    txt.addView(TextView(a).apply { text = item.price; textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF59331.toInt()); setPadding(0, a.dp(4), 0, 0) })
    row.addView(txt, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
    row.addView(FrameLayout(a).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF1E222C.toInt()); setStroke(a.dp(1), 0xFF262B36.toInt()) }
        addView(ImageView(a).apply { setImageResource(CoreR.drawable.ic_chevron_right); setColorFilter(0xFFF59331.toInt()) }, FrameLayout.LayoutParams(a.dp(16), a.dp(16), Gravity.CENTER))
    }, LinearLayout.LayoutParams(a.dp(36), a.dp(36)))
    // Margins are set here, so callers must not add the returned row a second time.
    parent.addView(row, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = a.dp(16); rightMargin = a.dp(16); topMargin = a.dp(10) })
    row.isClickable = true
    row.setOnClickListener { onClick() }
    return row
}

// --------- Лента промо-баннеров (каруселька) ---------
fun MainActivity.promosFeed(promos: List<BannerPromo>, onPick: (BannerPromo) -> Unit): View {
    // Builds a horizontally scrolling strip of promo cards. Each card has an image, a darkening
    // gradient, a title, a subtitle, a button label and its own row of page dots, and tapping
    // anywhere on a card passes its BannerPromo to onPick. The returned wrapper holds only the
    // scroll view.
    val a = this
    val wrap = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    val scroll = HorizontalScrollView(a).apply {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
    }
    val row = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(a.dp(16), 0, a.dp(16), 0)
        clipToPadding = false
    }
    // The card width is the screen width minus 32dp, matching the 16dp padding on each side of the
    // row, so one card fills the visible width. On a 1080px screen at 3x density a card is 1080 -
    // 96 = 984px wide.
    val bannerW = (a.resources.displayMetrics.widthPixels - a.dp(32))
    val dotsHolder = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
    }

    // Cards are stacked in a FrameLayout in draw order: image, then gradient, then text, so the
    // text sits on the darkened lower part of the image.
    promos.forEachIndexed { idx, item ->
        val card = FrameLayout(a)
        val bg = ImageView(a).apply {
            setImageResource(item.imageRes)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        card.addView(bg, LinearLayout.LayoutParams(-1, -1))

        val grad = View(a).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x33000000, 0xDD121316.toInt()))
        }
        card.addView(grad, LinearLayout.LayoutParams(-1, -1))

        val content = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(14))
        }

        val headRow = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val headCol = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        headCol.addView(TextView(a).apply {
            text = item.title
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
        })
        headCol.addView(TextView(a).apply {
            text = item.subtitle
            textSize = 12f
            setTextColor(0xEEF5F6F7.toInt())
            setPadding(0, a.dp(2), 0, 0)
        })
        headRow.addView(headCol, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 1f })

        val btn = TextView(a).apply {
            text = item.buttonText
            textSize = 12f
            setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFF59331.toInt())
            background = GradientDrawable().apply {
                setColor(0xCC1B1E26.toInt())
                cornerRadius = a.dp(12).toFloat()
                setStroke(a.dp(1), 0xFFF59331.toInt())
            }
            setPadding(a.dp(12), a.dp(7), a.dp(12), a.dp(7))
        }
        headRow.addView(btn)
        content.addView(headRow, LinearLayout.LayoutParams(-1, -2))

        // Each card draws its own dot row with its own index highlighted, so the indicator matches
        // the card on screen without any scroll listener. With four promos, the third card shows a
        // 7dp orange dot in third place and 5dp translucent dots elsewhere.
        val dots = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        promos.forEachIndexed { i, _ ->
            dots.addView(View(a).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // The layoutParams set inside this block belong to the dot view, because
                    // GradientDrawable has no such property; the selected dot gets 7dp and the
                    // others 5dp, each with a 4dp gap.
                    if (i == idx) {
                        setColor(0xFFF59331.toInt())
                        layoutParams = LinearLayout.LayoutParams(a.dp(7), a.dp(7)).apply { rightMargin = a.dp(4) }
                    } else {
                        setColor(0x66FFFFFF)
                        layoutParams = LinearLayout.LayoutParams(a.dp(5), a.dp(5)).apply { rightMargin = a.dp(4) }
                    }
                }
            })
        }
        content.addView(dots, LinearLayout.LayoutParams(-1, -2).apply { topMargin = a.dp(8) })
        card.addView(content, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // Clipping to 16dp corners is applied after all layers are added, so the image and
        // gradient are cut to the same rounded shape.
        a.clipRounded(card, 16)

        // Every card except the last gets a 12dp gap on its right, so the row ends flush with its
        // 16dp end padding.
        val lp = LinearLayout.LayoutParams(bannerW, a.dp(140)).apply {
            if (idx < promos.size - 1) rightMargin = a.dp(12)
        }
        card.layoutParams = lp
        card.isClickable = true
        card.setOnClickListener { onPick(item) }
        row.addView(card)
    }
    // The row wraps its content in width, so its width is the sum of the card widths and gaps,
    // which is what lets the strip scroll.
    scroll.addView(row, LinearLayout.LayoutParams(-2, -2))
    wrap.addView(scroll, LinearLayout.LayoutParams(-1, -2).apply { topMargin = a.dp(10) })

    // Точки-индикатор выбранного баннера (контейнер в разметку не добавляется)
    fun updateDots(selected: Int) {
        dotsHolder.removeAllViews()
        promos.indices.forEach { i ->
            val dot = View(a).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    if (i == selected) {
                        setColor(0xFFF59331.toInt())
                        layoutParams = LinearLayout.LayoutParams(a.dp(7), a.dp(7)).apply { rightMargin = a.dp(5) }
                    } else {
                        setColor(0x55FFFFFF)
                        layoutParams = LinearLayout.LayoutParams(a.dp(5), a.dp(5)).apply { rightMargin = a.dp(5) }
                    }
                }
            }
            dotsHolder.addView(dot)
        }
    }
    // This builds dots into dotsHolder for index 0 only; the function does not call updateDots
    // again.
    updateDots(0)
    return wrap
}

/**
 * Returns whether every whitespace-separated word of q occurs somewhere in the service's name,
 * description or keywords, ignoring case.
 */
fun matchesQuery(item: CatalogService, q: String): Boolean {
    // A blank query matches every service, so an empty search field shows the whole category.
    if (q.isBlank()) return true
    // Runs of spaces and tabs split into single words, and the empty strings a split can leave are
    // dropped. The query "  грузчик  на час " becomes ["грузчик", "на", "час"].
    val words = q.trim().lowercase()
        .split("\\s+".toRegex())
        .filter { it.isNotEmpty() }
    // Fields are joined with spaces, so a word can match inside one field but not across the
    // boundary of two.
    val haystack = (item.name + " " + item.desc + " " + item.keywords.joinToString(" ")).lowercase()
    // Matching is by substring and all words must be found: "грузчик" matches the service
    // "Грузчики на час", while "грузчик ванна" matches no entry that lacks either word.
    return words.all { haystack.contains(it) }
}

// --------- Каталог услуг ---------
suspend fun MainActivity.catalogBody(body: FrameLike) {
    // Fills the catalog tab: greeting, category chips, search, order button, promo strip and the
    // filtered service list. The chips and list are redrawn on each chip tap and each change of
    // the search text.
    val a = this
    // A failed profile request leaves the name empty and the greeting generic rather than failing
    // the tab.
    val me = try { Http.jstr(a.api.me(), "name") ?: "" } catch (e: Exception) { "" }
    // Prices from the backend are written into the results of copy(), so the later loop changes
    // those objects and not the entries of FULL_SERVICES as such.
    val currentServices = FULL_SERVICES.map { it.copy() }

    // The services list from the backend only overrides display prices: entries without a name or
    // price are skipped, and a name with no case-insensitive match in the catalog changes nothing.
    // Any failure keeps the built-in prices.
    try {
        val backend = Http.jarr(a.api.services())
        for (s in backend) {
            val name = Http.jstr(s, "name") ?: continue
            val price = Http.jstr(s, "price") ?: continue
            // Only the display string price is replaced; basePrice, which is passed to the order
            // wizard, stays as in the catalog.
            currentServices.find { it.name.equals(name, true) }?.let { it.price = price }
        }
    } catch (e: Exception) { /* backend optional */ }

    // The skeleton is cleared only after both requests have finished or failed, so it stays on
    // screen while they run.
    body.clear()
    val col = a.column().apply {
        setPadding(0, a.dp(4), 0, a.dp(24))
    }

    // Приветствие
    col.addView(TextView(a).apply {
        text = if (me.isNotBlank()) "Здравствуйте, $me!" else "Здравствуйте!"
        textSize = 20f
        setTypeface(null, Typeface.BOLD)
        setTextColor(0xFFF5F6F7.toInt())
        setPadding(a.dp(16), a.dp(10), a.dp(16), 0)
    })

    // Shared mutable category index read by the chip helpers, the list filter and the text
    // watcher; 0 means every category. FULL_SERVICES uses categories 1 to 4 in the same order as
    // the chips, so index 1 selects the entries with category 1.
    val chipSel = Ref.IntRef()

    // -------- Одна строка категорий --------
    val chipsRow = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    val chipScroll = HorizontalScrollView(a).apply {
        isHorizontalScrollBarEnabled = false
        setPadding(a.dp(16), a.dp(10), a.dp(16), a.dp(4))
        clipToPadding = false
    }
    chipScroll.addView(chipsRow, LinearLayout.LayoutParams(-2, -2))
    col.addView(chipScroll, LinearLayout.LayoutParams(-1, -2))

    // Индекс чипа совпадает с категорией услуги (0 — все)
    val chips = listOf(
        CoreR.drawable.ic_chip_all to "Все",
        CoreR.drawable.ic_chip_person to "Грузчики",
        CoreR.drawable.ic_truck to "Газель",
        CoreR.drawable.ic_chip_box to "Переезд",
        CoreR.drawable.ic_chip_home to "Другие",
    )

    // -------- Поиск --------
    val searchRow = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            setColor(0xFF1B1E26.toInt())
            cornerRadius = a.dp(14).toFloat()
            setStroke(a.dp(1), 0xFF262B36.toInt())
        }
        setPadding(a.dp(14), a.dp(4), a.dp(10), a.dp(4))
    }
    searchRow.addView(ImageView(a).apply {
        setImageResource(CoreR.drawable.ic_search)
        setColorFilter(0xFFA8ADB4.toInt())
    }, LinearLayout.LayoutParams(a.dp(20), a.dp(20)))
    val searchInput = EditText(a).apply {
        hint = "Поиск по услугам"
        setHintTextColor(0xFFA8ADB4.toInt())
        setTextColor(0xFFF5F6F7.toInt())
        textSize = 14f
        background = null
        setPadding(a.dp(10), a.dp(8), a.dp(8), a.dp(8))
        setSingleLine(true)
    }
    searchRow.addView(searchInput, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
    val clearBtn = TextView(a).apply {
        text = "✕"
        textSize = 16f
        setTextColor(0xFFA8ADB4.toInt())
        setPadding(a.dp(8), a.dp(6), a.dp(8), a.dp(6))
        visibility = View.GONE
    }
    searchRow.addView(clearBtn)
    col.addView(searchRow, LinearLayout.LayoutParams(-1, -2).apply {
        leftMargin = a.dp(16); rightMargin = a.dp(16); topMargin = a.dp(8)
    })

    // -------- CTA «Оформить заказ» --------
    col.addView(a.ctaOrderButton("Оформить заказ") {
        // The general order button opens the wizard with a fixed service name and base price, not
        // tied to the selected chip or search.
        a.push(a.orderWizard("Газель стандарт", 2400))
    })

    // -------- Баннеры-карусель --------
    col.addView(a.promosFeed(
        listOf(
            BannerPromo("Переезд под ключ", "Фиксируем цену заранее — без доплат на месте", "Подробнее →", CoreR.drawable.svc_hero, "Квартирный переезд", 2400),
            BannerPromo("Скидка 10% на Газель", "При заказе от 3 часов с бригадой грузчиков", "Выбрать →", R.drawable.svc_gazelle, "Газель с грузчиками", 2500),
            BannerPromo("Грузчики за 15 минут", "Срочный выезд в любой район Омска без опозданий", "Заказать →", R.drawable.svc_gruzchiki, "Грузчики на час", 1200),
            BannerPromo("Вывоз мусора под ключ", "Погрузим и вывезем старую мебель и строймусор", "Узнать цену →", R.drawable.svc_veddin, "Вывоз мусора", 1080),
        )
    ) { promo -> a.push(a.orderWizard(promo.serviceName, promo.basePrice)) })

    // -------- Заголовок «Популярные услуги + Все услуги →» --------
    val popRow = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(a.dp(16), a.dp(16), a.dp(16), a.dp(4))
    }
    popRow.addView(TextView(a).apply {
        text = "Популярные услуги"
        textSize = 17f
        setTypeface(null, Typeface.BOLD)
        setTextColor(0xFFF5F6F7.toInt())
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
    val allRow = TextView(a).apply {
        text = "Все услуги  →"
        textSize = 13f
        setTypeface(null, Typeface.BOLD)
        setTextColor(0xFFF59331.toInt())
    }
    popRow.addView(allRow)
    col.addView(popRow, LinearLayout.LayoutParams(-1, -2))

    // -------- Контейнер карточек --------
    val listBox = a.column()
    col.addView(listBox, LinearLayout.LayoutParams(-1, -2))

    // The all-services link opens a separate picker screen and does not change the chip or search
    // state.
    allRow.setOnClickListener { servicePickScreen(a) }

    // Clearing the text goes through the watcher, which hides this button again and redraws the
    // list for the current chip.
    clearBtn.setOnClickListener {
        searchInput.setText("")
        a.hideKeyboard()
    }

    // Every text change, including programmatic setText, goes through afterTextChanged. This keeps
    // the clear button, the chips and the list in step with the field and chipSel.
    searchInput.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            val q = s?.toString() ?: ""
            clearBtn.visibility = if (q.isNotEmpty()) View.VISIBLE else View.GONE
            selectCatalogChip(chipSel, chipSel.element, searchInput, chipsRow, chips, a, listBox, currentServices)
        }
    })

    // The first draw selects chip 0 and, because the field starts empty, shows every service.
    selectCatalogChip(chipSel, 0, searchInput, chipsRow, chips, a, listBox, currentServices)
    // The column is wrapped in a scroll view, so the long list scrolls together with the header
    // parts above it.
    body.view.addView(a.scroll(col), LinearLayout.LayoutParams(-1, -1))
}

// Список услуг каталога: категория chipSel и запрос q; пустой результат — с кнопкой «все услуги».
fun MainActivity.catalogList(listBox: LinearLayout, currentServices: List<CatalogService>, chipSel: Ref.IntRef, searchInput: EditText, q: String) {
    // Rebuilds listBox from scratch on each call: it keeps services in the selected category (or
    // all when chipSel is 0) that match the trimmed query, in catalog order, and renders a card
    // for each. An empty result shows a message and a button that resets both filters.
    val a = this
    listBox.removeAllViews()
    // The query is trimmed once so the empty-state message shows it without surrounding spaces.
    val query = q.trim()
    // Both filters must hold. With chip 1 and query "фура", only the fur-unloading entry of
    // category 1 remains.
    val filtered = currentServices.filter {
        (chipSel.element == 0 || it.category == chipSel.element) && matchesQuery(it, query)
    }
    // The message depends only on the query: a non-empty query names it, while an empty one means
    // the category itself has no entries.
    if (filtered.isEmpty()) {
        // Пустое состояние с возвратом ко всем услугам
        val empty = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0xFF161922.toInt())
                cornerRadius = a.dp(16).toFloat()
                setStroke(a.dp(1), 0xFF262B36.toInt())
            }
            setPadding(a.dp(20), a.dp(32), a.dp(20), a.dp(32))
        }
        empty.addView(TextView(a).apply {
            text = "Ничего не найдено"
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFF5F6F7.toInt())
            gravity = Gravity.CENTER
        })
        empty.addView(TextView(a).apply {
            text = if (query.isNotEmpty()) "По запросу «$query» услуг не найдено" else "В этой категории пока нет услуг"
            textSize = 13f
            setTextColor(0xFFA8ADB4.toInt())
            gravity = Gravity.CENTER
            setPadding(0, a.dp(6), 0, a.dp(14))
        })
        // The label's count matches the 29 entries in FULL_SERVICES.
        val showAll = a.filledButton("Показать все 29 услуг")
        showAll.setOnClickListener {
            chipSel.element = 0
            // chipSel is reset first because setText fires the TextWatcher, and the watcher
            // redraws the chips and the list from chipSel.
            searchInput.setText("")
        }
        empty.addView(showAll, LinearLayout.LayoutParams(a.dp(240), -2))
        listBox.addView(empty, LinearLayout.LayoutParams(-1, -2).apply {
            leftMargin = a.dp(16); rightMargin = a.dp(16); topMargin = a.dp(10)
        })
    } else {
        // Each card opens the order wizard with that service's name and integer basePrice, not its
        // display price text.
        filtered.forEach { item ->
            a.catalogCard(listBox, item) {
                a.push(a.orderWizard(item.name, item.basePrice))
            }
        }
    }
}

// Тап по чипу категории (CatalogChipClick): выбранный чип, затем список с учётом поиска.
fun selectCatalogChip(chipSel: Ref.IntRef, index: Int, searchInput: EditText, chipsRow: LinearLayout, chips: List<Pair<Int, String>>,
                      activity: MainActivity, listBox: LinearLayout, services: List<CatalogService>) {
    // Sets the selected category, rebuilds every chip so only the chosen one is active, then
    // redraws the list with the field's current text. The text watcher calls it with the index it
    // already holds to refresh after each edit.
    val a = activity
    // The index is stored before the chips are built, because both the active state below and
    // catalogList read chipSel.
    chipSel.element = index
    chipsRow.removeAllViews()
    // Chip position i is the category index; a tap hands i and the same shared state to
    // CatalogChipClick.
    chips.forEachIndexed { i, (ic, label) ->
        chipsRow.addView(a.iconChip(ic, label, chipSel.element == i) {
            CatalogChipClick(chipSel, i, searchInput, chipsRow, chips, a, listBox, services).invoke()
        }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = a.dp(8) })
    }
    // A null text is treated as an empty query.
    a.catalogList(listBox, services, chipSel, searchInput, searchInput.text?.toString() ?: "")
}

// --------- Чипы с бейджем для табов «Мои заказы» ---------
fun MainActivity.badgeChip(name: String, count: Int, active: Boolean, onClick: () -> Unit): LinearLayout {
    // Returns a pill with a label and a round count badge; the active state fills the pill with
    // orange and uses a translucent dark badge, the inactive state uses a dark fill, a border and
    // grey text.
    val a = this
    return LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = a.dp(20).toFloat()
            if (active) {
                setColor(0xFFF59331.toInt())
            } else {
                setColor(0xFF1B1E26.toInt())
                setStroke(a.dp(1), 0xFF262B36.toInt())
            }
        }
        setPadding(a.dp(14), a.dp(8), a.dp(10), a.dp(8))

        addView(TextView(a).apply {
            text = name
            textSize = 13f
            setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
            setTextColor(if (active) 0xFFFFFFFF.toInt() else 0xFFA8ADB4.toInt())
        })
        addView(TextView(a).apply {
            text = "$count"
            textSize = 12f
            setTypeface(null, Typeface.BOLD)
            // The setTextColor calls in this block act on the badge TextView, since the drawable
            // has no text, so the badge colours its number by state.
            val badgeBg = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                if (active) {
                    setColor(0x33000000)
                    setTextColor(0xFFFFFFFF.toInt())
                } else {
                    setColor(0xFF262B36.toInt())
                    setTextColor(0xFFA8ADB4.toInt())
                }
            }
            background = badgeBg
            gravity = Gravity.CENTER
            setPadding(a.dp(7), a.dp(1), a.dp(7), a.dp(1))
        }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = a.dp(6) })

        isClickable = true
        setOnClickListener { onClick() }
    }
}

/**
 * Fills the orders tab from one request. A failed request throws out of this function, so showTab
 * shows the error view instead of a partial screen. Filtering and redrawing then happen locally
 * without further requests.
 */
suspend fun MainActivity.ordersBody(body: FrameLike) {
    val a = this
    // The orders are fetched before the body is cleared, so the skeleton stays until the request
    // ends.
    val orders = Http.jarr(a.api.myOrders())

    body.clear()
    val col = a.column().apply {
        setPadding(0, a.dp(4), 0, a.dp(24))
    }

    // Заголовок: «Мои заказы» + «Всего заказов: N»
    col.addView(TextView(a).apply {
        text = "Мои заказы"
        textSize = 28f
        setTypeface(null, Typeface.BOLD)
        setTextColor(0xFFF5F6F7.toInt())
        setPadding(a.dp(16), a.dp(12), a.dp(16), 0)
    })
    col.addView(TextView(a).apply {
        text = "Всего заказов: ${orders.size}"
        textSize = 13f
        setTextColor(0xFFA8ADB4.toInt())
        setPadding(a.dp(16), a.dp(4), a.dp(16), 0)
    })

    // Табы-фильтры с бейджами
    val filterState = intArrayOf(0) // 0=все, 1=актив, 2=заверш

    // The chip row scrolls sideways in case the three labels with counts exceed the screen width.
    val badgeRow = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    val badgesScroll = HorizontalScrollView(a).apply {
        isHorizontalScrollBarEnabled = false
        setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(4))
        clipToPadding = false
    }
    badgesScroll.addView(badgeRow, LinearLayout.LayoutParams(-2, -2))
    col.addView(badgesScroll, LinearLayout.LayoutParams(-1, -2))

    val listBox = a.column()
    col.addView(listBox, LinearLayout.LayoutParams(-1, -2))

    // Redraws the chips with their counts and the filtered list on each call. Chip taps change
    // filterState and call render again, and the counts are recomputed from the same list each
    // time.
    fun render() {
        // Считаем счётчики под фильтры
        val total = orders.size
        // Active means new, confirmed, en_route, open or taken; a missing status counts as empty
        // and is neither active nor completed.
        val active = orders.count { s ->
            val st = Http.jstr(s, "status") ?: ""
            st == "new" || st == "confirmed" || st == "en_route" || st == "open" || st == "taken"
        }
        // Completed means done or cancelled. Other statuses, such as approved or rejected, count
        // toward the total only, so the three badges need not add up to the total.
        val completed = orders.count { s ->
            val st = Http.jstr(s, "status") ?: ""
            st == "done" || st == "cancelled"
        }

        // All three chips are rebuilt so the active flag follows filterState.
        badgeRow.removeAllViews()
        val labels = arrayOf(
            "Все" to total,
            "Активные" to active,
            "Завершённые" to completed,
        )
        labels.forEachIndexed { i, (name, count) ->
            val chip = a.badgeChip(name, count, filterState[0] == i) {
                filterState[0] = i
                render()
            }
            badgeRow.addView(chip, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = a.dp(8) })
        }

        // The status sets here repeat those used for the counts, so a chip's number matches the
        // cards it shows.
        listBox.removeAllViews()
        // With filter 1 and statuses new, done and taken, only the first and last orders remain.
        val filtered = orders.filter { s ->
            val st = Http.jstr(s, "status") ?: ""
            when (filterState[0]) {
                // 0 = все
                0 -> true
                // 1 = актив
                1 -> st == "new" || st == "confirmed" || st == "en_route" || st == "open" || st == "taken"
                else -> st == "done" || st == "cancelled"
            }
        }

        // An order without an integer id is skipped in the list, though it still counts in the
        // badges above.
        filtered.forEach { o ->
            val id = Http.jint(o, "id") ?: return@forEach
            val svc = Http.jstr(o, "service") ?: ""
            val price = Http.jstr(o, "price") ?: ""
            val st = Http.jstr(o, "status") ?: "new"
            // The creation time is shortened to day, month and time; an unparsable value is shown
            // as received.
            val date = fmtDateRu(Http.jstr(o, "created_at"))

            listBox.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    setColor(0xFF161922.toInt())
                    cornerRadius = a.dp(16).toFloat()
                    setStroke(a.dp(1), 0xFF262B36.toInt())
                }
                setPadding(a.dp(14), a.dp(14), a.dp(14), a.dp(14))

                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL

                    addView(ImageView(a).apply {
                        setImageResource(a.serviceImageByName(svc))
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        a.clipRounded(this, 12)
                    }, LinearLayout.LayoutParams(a.dp(72), a.dp(72)))

                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(a.dp(12), 0, a.dp(6), 0)

                        addView(TextView(a).apply {
                            text = svc
                            textSize = 16f
                            setTypeface(null, Typeface.BOLD)
                            setTextColor(0xFFF5F6F7.toInt())
                        })
                        addView(TextView(a).apply {
                            text = "№$id · $date"
                            textSize = 12f
                            setTextColor(0xFFA8ADB4.toInt())
                            setPadding(0, a.dp(2), 0, 0)
                        })
                        addView(LinearLayout(a).apply {
                            orientation = LinearLayout.HORIZONTAL
                            setPadding(0, a.dp(4), 0, 0)

                            addView(TextView(a).apply {
                                text = "от "; textSize = 13f; setTextColor(0xFFA8ADB4.toInt())
                            })
                            addView(TextView(a).apply {
                                // A blank price falls back to a fixed display string.
                                text = price.ifBlank { "1 080 ₽" }; textSize = 15f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF59331.toInt())
                            })
                        })
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 1f })

                    addView(TextView(a).apply {
                        text = a.statusRu(st)
                        textSize = 12f
                        setTypeface(null, Typeface.BOLD)
                        background = GradientDrawable().apply {
                            cornerRadius = a.dp(14).toFloat()
                            // Badge colours by status: done and approved green, rejected and
                            // cancelled red, confirmed, taken and en_route orange, and any other
                            // status, including new and open, blue.
                            when (st) {
                                "done", "approved" -> {
                                    setColor(0xFF142B20.toInt()); setStroke(a.dp(1), 0xFF1E5238.toInt()); setTextColor(0xFF34D07F.toInt())
                                }
                                "rejected", "cancelled" -> {
                                    setColor(0xFF2E1716.toInt()); setStroke(a.dp(1), 0xFF5C2522.toInt()); setTextColor(0xFFF0523C.toInt())
                                }
                                "confirmed", "taken", "en_route" -> {
                                    setColor(0xFF302013.toInt()); setStroke(a.dp(1), 0xFF633D1A.toInt()); setTextColor(0xFFF59331.toInt())
                                }
                                else -> {
                                    setColor(0xFF152233.toInt()); setStroke(a.dp(1), 0xFF1D3F66.toInt()); setTextColor(0xFF3B82F6.toInt())
                                }
                            }
                        }
                        setPadding(a.dp(10), a.dp(5), a.dp(10), a.dp(5))
                    })
                })

                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, a.dp(12), 0, 0)

                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(TextView(a).apply { text = "ⓘ"; textSize = 15f; setTextColor(0xFFF59331.toInt()) })
                        addView(TextView(a).apply { text = "  Подробнее"; textSize = 13f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF59331.toInt()) })
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
                    addView(TextView(a).apply { text = "›"; textSize = 20f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF59331.toInt()) })
                })
                isClickable = true
                // The detail screen is opened from a coroutine with the id captured for this card.
                setOnClickListener {
                    a.scope.launch { a.openOrderDetail(id) }
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = a.dp(16); rightMargin = a.dp(16); topMargin = a.dp(10) })
        }

        // Приглашение оформить новый заказ (всегда под списком)
        listBox.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0x00000000)
                cornerRadius = a.dp(16).toFloat()
                // The two extra arguments make the border dashed, with 6dp dashes and 4dp gaps,
                // around a transparent fill.
                setStroke(a.dp(2), 0xFF262B36.toInt(),
                    a.dp(6).toFloat(), a.dp(4).toFloat())
            }
            setPadding(a.dp(20), a.dp(28), a.dp(20), a.dp(26))

            addView(ImageView(a).apply {
                setImageResource(CoreR.drawable.ic_order_cta)
                setColorFilter(0xFFF59331.toInt())
            }, LinearLayout.LayoutParams(a.dp(52), a.dp(52)))
            addView(TextView(a).apply {
                text = "Здесь будут ваши заказы"
                textSize = 18f
                setTypeface(null, Typeface.BOLD)
                setTextColor(0xFFF5F6F7.toInt())
                gravity = Gravity.CENTER
                setPadding(0, a.dp(12), 0, 0)
            })
            addView(TextView(a).apply {
                text = "Создайте новый заказ —\nон появится здесь"
                textSize = 13f
                setTextColor(0xFFA8ADB4.toInt())
                gravity = Gravity.CENTER
                setPadding(0, a.dp(6), 0, a.dp(18))
            })
            addView(a.ctaOrderButton("Оформить заказ") {
                a.push(a.orderWizard("Газель стандарт", 2400))
            }, LinearLayout.LayoutParams(a.dp(220), a.dp(48)))
        }, LinearLayout.LayoutParams(-1, -2).apply {
            leftMargin = a.dp(16); rightMargin = a.dp(16); topMargin = a.dp(14); bottomMargin = a.dp(16)
        })
    }

    // The first render uses filter 0, so every order with an id is listed.
    render()
    // Added after the first render so the list is already filled when the scroll view appears.
    body.view.addView(a.scroll(col), LinearLayout.LayoutParams(-1, -1))
}

// --------- Профиль ---------
suspend fun MainActivity.profileBody(body: FrameLike) {
    // Fills the profile tab: identity card, menu, editable name and phone, about card and log-out
    // button. Missing profile data shows placeholders instead of failing the tab.
    val a = this
    // Each field defaults to empty, so a failed request or a missing key leaves the inputs blank.
    var email = ""; var name = ""; var phone = ""
    // Any error while loading keeps the fields that were read before it and shows the rest as
    // empty.
    try {
        val me = a.api.me()
        email = Http.jstr(me, "email") ?: ""
        name = Http.jstr(me, "name") ?: ""
        phone = Http.jstr(me, "phone") ?: ""
    } catch (e: Exception) { /* показываем профиль без данных */ }
    body.clear()
    val col = a.column().apply {
        setPadding(0, a.dp(4), 0, a.dp(24))
    }
    a.bigTitle(col, "Профиль", null)

    a.card(col, 14) { ll ->
        val hdr = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // The avatar uses the name, or the email when the name is blank.
        hdr.addView(a.avatar(if (name.isBlank()) email else name, 64), LinearLayout.LayoutParams(a.dp(64), a.dp(64)))
        val who = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(a.dp(14), 0, 0, 0) }
        who.addView(TextView(a).apply { text = if (name.isBlank()) "Как вас зовут?" else name; textSize = 18f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt()) })
        // The subtitle prefers the phone, then the email, then a placeholder.
        who.addView(TextView(a).apply { text = if (phone.isNotBlank()) phone else if (email.isNotBlank()) email else "Контакты не указаны"; textSize = 13f; setTextColor(0xFFA8ADB4.toInt()) })
        hdr.addView(who)
        ll.addView(hdr)
    }

    // --- Меню ---
    a.card(col, 12) { ll ->
        a.menuRow(ll, CoreR.drawable.ic_nav_orders_list, "Мои заказы") { a.showTab(1) }
        // Each menu row is separated by a divider; Мои заказы switches to tab 1 through showTab
        // and so rebuilds the screen.
        a.divider(ll, 4)
        a.menuRow(ll, CoreR.drawable.ic_menu_fav, "Избранное") { favoritesScreen(a) }
        a.divider(ll, 4)
        a.menuRow(ll, CoreR.drawable.ic_menu_addr, "Адреса") { addressesScreen(a) }
        a.divider(ll, 4)
        a.menuRow(ll, CoreR.drawable.ic_menu_pay, "Способы оплаты") { payMethodsScreen(a) }
        a.divider(ll, 4)
        a.menuRow(ll, CoreR.drawable.ic_menu_bell, "Уведомления") { notificationsScreen(a) }
        a.divider(ll, 4)
        a.menuRow(ll, CoreR.drawable.ic_menu_gear, "Настройки") { settingsScreen(a) }
        a.divider(ll, 4)
        a.menuRow(ll, CoreR.drawable.ic_menu_help, "Помощь") { supportScreen(a) }
    }

    // --- Редактирование имени и телефона ---
    a.card(col, 12) { ll ->
        a.sectionTitleIn(ll, "Личные данные")
        a.label(ll, "Имя")
        val nameEt = a.input(ll, "Как к вам обращаться")
        // The inputs are prefilled with the loaded values, so saving unchanged fields sends them
        // back as they are.
        nameEt.setText(name)
        a.label(ll, "Телефон")
        val phoneEt = a.input(ll, "+7 (900) 123-45-67", InputType.TYPE_CLASS_PHONE)
        phoneEt.setText(phone)
        val save = a.filledButton("Сохранить")
        ll.addView(save, LinearLayout.LayoutParams(-1, -2).apply { topMargin = a.dp(14) })
        save.setOnClickListener {
            a.hideKeyboard()
            // The button is disabled and relabelled before the coroutine starts, which blocks a
            // second tap while the save runs. saveProfile receives the button itself.
            save.isEnabled = false
            save.text = "Сохраняем…"
            // saveProfile reads the current text of both inputs when it runs.
            a.scope.launch { a.saveProfile(nameEt, phoneEt, save) }
        }
    }

    // --- О приложении ---
    a.card(col, 12) { ll ->
        a.sectionTitleIn(ll, "О приложении")
        // The version line and the service summary share the muted 13sp style.
        a.text(ll, APP_VERSION, 13f, false, 0xFFA8ADB4.toInt())
        a.text(ll, "29 услуг: переезды, грузчики, Газель и вывоз мусора в Омске.", 13f, false, 0xFFA8ADB4.toInt())
    }

    // --- Выйти (полноширинная кнопка) ---
    val logout = a.glassButton("Выйти из аккаунта")
    // The red text colour is set after creation, overriding the button's default.
    logout.setTextColor(0xFFF0523C.toInt())
    col.addView(logout, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = a.dp(16); rightMargin = a.dp(16); topMargin = a.dp(18) })
    // Logging out runs in a coroutine, since profileLogout is a suspend call.
    logout.setOnClickListener { a.scope.launch { a.profileLogout() } }

    body.view.addView(a.scroll(col), LinearLayout.LayoutParams(-1, -1))
}

/**
 * Adds a small bold grey heading with 2dp bottom padding inside a card.
 */
fun MainActivity.sectionTitleIn(parent: LinearLayout, s: String) {
    val a = this
    parent.addView(TextView(a).apply {
        text = s; textSize = 12f; setTypeface(null, Typeface.BOLD)
        setTextColor(0xFFA8ADB4.toInt())
        setPadding(0, 0, 0, a.dp(2))
    })
}

/**
 * Adds a full-width row with a title, a grey subtitle and a chevron; the row itself handles the
 * tap.
 */
fun MainActivity.linkRow(parent: LinearLayout, title: String, sub: String, onClick: () -> Unit) {
    val a = this
    val r = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(0, a.dp(10), 0, a.dp(4))
    }
    val t = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    t.addView(TextView(a).apply { text = title; textSize = 15f; setTextColor(0xFFF5F6F7.toInt()) })
    t.addView(TextView(a).apply { text = sub; textSize = 12f; setTextColor(0xFFA8ADB4.toInt()) })
    r.addView(t, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
    r.addView(TextView(a).apply { text = "›"; textSize = 22f; setTextColor(0xFFA8ADB4.toInt()) })
    // The listener is set on the row, so taps on the title, subtitle or chevron all run onClick.
    r.setOnClickListener { onClick() }
    parent.addView(r, LinearLayout.LayoutParams(-1, -2))
}

/**
 * Returns a short description for a service name: the catalog entry's desc on a case-insensitive
 * exact match, otherwise the text of the first keyword stem found.
 */
fun MainActivity.svcDesc(name: String): String {
    // The exact catalog match wins over keyword guesses, so "Грузчики на час" gets its own desc.
    val s = FULL_SERVICES.firstOrNull { it.name.equals(name, true) }
    if (s != null) return s.desc
    // Stems are checked in this order and the first hit wins. A name containing both the movers
    // stem and "переезд" gets the movers text, and "переезд квартиры" gets the relocation text
    // because "переезд" is checked before "квартир".
    val low = name.lowercase()
    // A name with none of the stems, or an empty name, gets the final general text.
    return if (low.contains("грузчик")) "Поднимем, спустим, занесём"
    else if (low.contains("газел") || low.contains("перевозк") || low.contains("грузоперевоз")) "Собственная Газель по Омску и области"
    else if (low.contains("переезд")) "Переезд под ключ с бригадой"
    else if (low.contains("мусор") || low.contains("вывоз")) "Вывоз бытового и строительного мусора"
    else if (low.contains("упаков")) "Упакуем мебель и технику бережно"
    else if (low.contains("пианино") || low.contains("такелаж") || low.contains("сейф")) "Тяжёлые и габаритные грузы"
    else if (low.contains("офис")) "Офисный переезд без простоя работы"
    else if (low.contains("квартир")) "Квартирный переезд под ключ"
    else "Бригада и транспорт — в день обращения"
}

/**
 * Turns a timestamp into day, short Russian month and HH:mm; null or blank gives an empty string.
 */
fun fmtDateRu(ts: String?): String {
    // The twelve month abbreviations are indexed by month number minus one.
    if (ts.isNullOrBlank()) return ""
    val months = arrayOf("янв","фев","мар","апр","мая","июн","июл","авг","сен","окт","ноя","дек")
    return try {
        // ts формата "yyyy-MM-dd HH:mm:ss" (или с 'T' между датой и временем)
        val s = ts.replace('T',' ')
        // toInt drops a leading zero, so day "05" prints as 5 while hour and minute keep their two
        // digits.
        val day = s.substring(8,10).toInt()
        // Month "03" gives index 2, the March abbreviation. A string too short for these
        // positions, non-digit text or a month outside 1-12 throws, and the catch returns the
        // input unchanged.
        val m = s.substring(5,7).toInt()
        val hm = s.substring(11,13) + ":" + s.substring(14,16)
        "$day ${months[m-1]}., $hm"
    } catch (e: Exception) { ts }
}

/**
 * Picks a drawable for an order's service name by keyword stems, checked top to bottom, with a
 * general image as the fallback; null is treated as an empty name.
 */
fun MainActivity.serviceImageByName(n: String?): Int {
    val s = (n ?: "").lowercase()
    // Order matters: "Перевозка пианино" hits the piano stem before the transport stems, and
    // "Вывоз старой мебели" hits "вывоз" before any transport check. A name with none of the stems
    // gets the general image.
    return when {
        s.contains("квартир") -> R.drawable.svc_kvartirny
        s.contains("офис") -> R.drawable.svc_ofisny
        s.contains("грузчик") -> R.drawable.svc_gruzchiki
        s.contains("пианино") -> R.drawable.svc_pihon
        s.contains("такелаж") || s.contains("сейф") -> R.drawable.svc_takelazh
        s.contains("мусор") || s.contains("вывоз") -> R.drawable.svc_veddin
        s.contains("дач") -> R.drawable.svc_dachny
        s.contains("магазин") || s.contains("бизнес") -> R.drawable.svc_magazin
        s.contains("газел") || s.contains("перевозк") || s.contains("грузоперевоз") -> R.drawable.svc_gazelle
        else -> CoreR.drawable.svc_hero
    }
}
