/*
 * Builds every screen of this client in code inside one activity, and provides the shared widget
 * and formatting helpers those screens use. Screens are swapped inside a single FrameLayout
 * container. push, pop, replace and replaceCurrent keep a list of earlier screens, and both back
 * handlers unwind that list. Startup shows a timed splash, then chooses the auth or tabs flow from
 * Http's login state. The coroutine scope and the Http instance are shared by all screens and must
 * be ready before any screen is built.
 */
package ru.cynorel.omsk.client

import android.app.Activity
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import ru.cynorel.omsk.core.C
import ru.cynorel.omsk.core.Http

/**
 * The helpers below inflate nothing from XML; sizes passed as plain ints are dp and go through
 * dp() unless noted.
 */
class MainActivity : Activity() {

    lateinit var container: FrameLayout
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     * Main.immediate runs UI updates without re-posting when the caller is already on the main
     * thread. onDestroy cancels the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + CoroutineName("main"))
    /**
     * Set in onCreate from the App instance, so any access earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var http: Http
    /**
     * Created on first access, so it must not be touched before onCreate has set http.
     */
    val api: Api by lazy { Api(http) }
    /**
     * Holds earlier screens, with the most recent last. The visible screen is never in this list;
     * it is only the container's child.
     */
    internal val stack = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the manifest application class to be App; any other class throws
        // ClassCastException here.
        http = (applicationContext as App).http
        container = FrameLayout(this)
        setContentView(container)
        if (Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) {
                // On API 33+ this callback unwinds the screen stack before leaving, by the same
                // rule as onBackPressed below.
                // An open side menu is closed first.
                if (closeDrawer()) return@registerOnBackInvokedCallback
                if (stack.isNotEmpty()) pop() else finish()
            }
        }
        // The splash is added directly, not pushed, and is removed before next runs, so it never
        // lands in the back stack.
        splash {
            if (!http.isAuthed) goAuth() else goTabs()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Pops a saved screen if there is one. Only with an empty stack does back fall through to
        // the default, which closes the activity.
        // An open side menu is closed first.
        if (closeDrawer()) return
        if (stack.isNotEmpty()) pop() else super.onBackPressed()
    }

    /**
     * Cancelling after super stops any coroutine still running for a screen of this activity.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    /**
     * Stacks the background image, a translucent overlay and a centered column of logo and titles.
     * After 750 ms it clears the container and runs next.
     */
    fun splash(next: () -> Unit) {
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF121316.toInt()) }
        root.addView(ImageView(this).apply {
            setImageResource(ru.cynorel.omsk.core.R.drawable.svc_hero); scaleType = ImageView.ScaleType.CENTER_CROP
        }, LinearLayout.LayoutParams(-1, -1))
        root.addView(View(this).apply { setBackgroundColor(0xE6121316.toInt()) },
                     LinearLayout.LayoutParams(-1, -1))
        val mid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        mid.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher); scaleType = ImageView.ScaleType.FIT_CENTER
        }, LinearLayout.LayoutParams(dp(112), dp(112)))
        mid.addView(TextView(this).apply {
            text = "Северный Переезд"; textSize = 26f; setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFF5F6F7.toInt()); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(20) })
        mid.addView(TextView(this).apply {
            text = "Грузоперевозки и грузчики"; textSize = 14f; setTextColor(0xFFA8ADB4.toInt()); gravity = Gravity.CENTER
        })
        mid.addView(TextView(this).apply {
            text = "· · ·"; textSize = 18f; setTextColor(0xFFF59331.toInt()); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(28) })
        root.addView(mid, LinearLayout.LayoutParams(-1, -1))
        container.addView(root, LinearLayout.LayoutParams(-1, -1))
        // The check skips next when the activity finished or was destroyed during the delay, so no
        // screen is built on a dead activity.
        container.postDelayed({ if (!isFinishing && !isDestroyed) { container.removeAllViews(); next() } }, 750)
    }

    /**
     * Saves only the child at index 0, which relies on the container holding one screen at a time.
     * Trace: A shown, push(B) gives stack [A], push(C) gives [A, B], pop shows B and leaves [A].
     */
    fun push(v: View) {
        if (container.childCount > 0) stack.add(container.getChildAt(0))
        container.removeAllViews(); container.addView(v)
    }
    /**
     * The view being replaced is dropped and not kept anywhere. An empty stack is a no-op, so
     * extra back taps do nothing here.
     */
    fun pop() {
        if (stack.isEmpty()) return
        val prev = stack.removeAt(stack.size - 1)
        container.removeAllViews(); container.addView(prev)
    }
    /**
     * Clearing the stack makes v a root screen, so back then falls through to closing the
     * activity.
     */
    fun replace(v: View) { container.removeAllViews(); stack.clear(); container.addView(v) }
    /** Replace the visible screen WITHOUT clearing the back stack. */
    fun replaceCurrent(v: View) { container.removeAllViews(); container.addView(v) }

    // ---------------- dp helpers ----------------
    fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    fun bg(): FrameLayout = FrameLayout(this).apply {
        // fitsSystemWindows makes the frame pad itself for the status and navigation bars.
        setBackgroundColor(0xFF121316.toInt()); fitsSystemWindows = true
    }

    fun scroll(content: LinearLayout): ScrollView = ScrollView(this).apply {
        // The content is full width and wraps its height. isFillViewport stretches short content
        // to the screen height.
        isFillViewport = true; addView(content, ViewGroup.LayoutParams(-1, -2))
    }

    fun column(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    // ---------------- header with optional back ----------------
    fun header(title: String, back: Boolean): LinearLayout {
        val bar = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF121316.toInt()) }
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(10), dp(14), dp(6))
        }
        // The arrow calls pop, so it does the same thing as the system back minus the drawer
        // check.
        if (back) {
            row.addView(TextView(this).apply {
                text = "←"; textSize = 24f; setTextColor(0xFFF5F6F7.toInt())
                setPadding(dp(10), 0, dp(6), 0)
                setOnClickListener { pop() }
            }, LinearLayout.LayoutParams(-2, -2))
        }
        row.addView(TextView(this).apply {
            text = title; textSize = 18f; setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFF5F6F7.toInt()); setPadding(dp(4), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
        bar.addView(row, LinearLayout.LayoutParams(-1, -2))
        return bar
    }

    fun bigTitle(parent: ViewGroup, title: String, sub: String? = null) {
        parent.addView(TextView(this).apply {
            text = title; textSize = 24f; setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFF5F6F7.toInt()); setPadding(dp(16), dp(10), dp(16), 0)
        })
        // The subtitle view is added only when sub is non-null; an empty string still adds an
        // empty view.
        if (sub != null) parent.addView(TextView(this).apply {
            text = sub; textSize = 14f; setTextColor(0xFFA8ADB4.toInt()); setPadding(dp(16), dp(4), dp(16), 0)
        })
    }

    fun sectionTitle(parent: ViewGroup, text: String) {
        parent.addView(TextView(this).apply {
            this.text = text; textSize = 15f; setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFF5F6F7.toInt())
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(18); leftMargin = dp(16); bottomMargin = dp(8) })
    }

    // ---------------- controls ----------------
    fun filledButton(text: String): Button = Button(this).apply {
        this.text = text; isAllCaps = false; setTextColor(0xFFFFFFFF.toInt())
        textSize = 15f; setTypeface(null, Typeface.BOLD)
        background = GradientDrawable().apply { setColor(0xFFF59331.toInt()); cornerRadius = dp(16).toFloat() }
        stateListAnimator = null
        setPadding(dp(16), dp(13), dp(16), dp(13))
    }

    fun glassButton(text: String): Button = Button(this).apply {
        this.text = text; isAllCaps = false; textSize = 15f
        setTextColor(0xFFF5F6F7.toInt())
        background = GradientDrawable().apply {
            setColor(0xFF1B1E26.toInt()); cornerRadius = dp(16).toFloat()
            setStroke(dp(1), 0xFF262B36.toInt())
        }
        stateListAnimator = null
        setPadding(dp(16), dp(12), dp(16), dp(12))
    }

    /**
     * Combines type with MULTI_LINE when multiline is set, otherwise with CAP_SENTENCES.
     * setSingleLine then follows the same flag. The field is added to parent with an 8 dp top gap
     * and also returned.
     */
    fun input(parent: ViewGroup, hint: String, type: Int = InputType.TYPE_CLASS_TEXT,
              multiline: Boolean = false): EditText {
        val e = EditText(this).apply {
            this.hint = hint; inputType = type or if (multiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                            else InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setSingleLine(!multiline)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); setTextColor(0xFFF5F6F7.toInt()); setHintTextColor(0xFFA8ADB4.toInt())
            setPadding(dp(14), dp(12), dp(14), dp(12))
            // Width 1 and colour 0 select the filled background with the default stroke; see
            // bordered.
            background = bordered(0, 14, 1)
        }
        parent.addView(e, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        return e
    }

    fun label(parent: ViewGroup, text: String): TextView = TextView(this).apply {
        this.text = text; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFA8ADB4.toInt())
        setPadding(dp(4), dp(12), 0, 0)
    }.also { parent.addView(it) }

    fun text(parent: ViewGroup, s: String, size: Float = 14f, bold: Boolean = false,
             color: Int = 0xFFF5F6F7.toInt()): TextView = TextView(this).apply {
        text = s; textSize = size; setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)
        setTextColor(color); setPadding(0, dp(3), 0, dp(3))
    }.also { parent.addView(it) }

    /**
     * The card is attached to parent before init runs, so init fills a view that is already in the
     * hierarchy. topMargin is in dp.
     */
    fun card(parent: ViewGroup, topMargin: Int = 10, init: (LinearLayout) -> Unit): LinearLayout {
        val c = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(0xFF161922.toInt()); cornerRadius = dp(16).toFloat()
                setStroke(dp(1), 0xFF262B36.toInt())
            }
            setPadding(dp(16), dp(14), dp(16), dp(14)); elevation = dp(1).toFloat()
        }
        parent.addView(c, LinearLayout.LayoutParams(-1, -2).apply {
            leftMargin = dp(16); rightMargin = dp(16); this.topMargin = dp(topMargin)
        })
        init(c); return c
    }

    // Те же хелперы с родителем-получателем: panel.card(16) { ll -> ll.text(…); ll.label(…); ll.input(…) }.
    @JvmName("cardIn") fun ViewGroup.card(topMargin: Int = 10, init: (LinearLayout) -> Unit) = card(this, topMargin, init)
    /**
     * Like card and label, this extension would compile to the same JVM signature as its member
     * twin, with the receiver as first parameter. The distinct JvmName keeps the two apart.
     */
    @JvmName("textIn") fun ViewGroup.text(s: String, size: Float = 14f, bold: Boolean = false, color: Int = 0xFFF5F6F7.toInt()) = text(this, s, size, bold, color)
    @JvmName("labelIn") fun ViewGroup.label(text: String) = label(this, text)
    /**
     * Unlike the member, this form has no multiline argument, so fields made through it are always
     * single-line.
     */
    @JvmName("inputIn") fun ViewGroup.input(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) = input(this, hint, type)

    /**
     * Two-colour fill running from the top-left to the bottom-right corner; radius is in dp.
     */
    fun gradient(c1: Int, c2: Int, radius: Int) = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(c1, c2)).apply {
        cornerRadius = dp(radius).toFloat()
    }

    /**
     * With width above 0, it uses the fixed card fill and a stroke of color, or the default stroke
     * value when color is 0. With width 0 or less, color becomes the fill and there is no stroke.
     * Example: bordered(0, 14, 1) gives the card fill, a 1 dp default stroke and 14 dp corners.
     */
    fun bordered(color: Int, radius: Int, width: Int) = GradientDrawable().apply {
        if (width > 0) { setColor(0xFF161922.toInt()); setStroke(dp(width), if (color == 0) 0xFF262B36.toInt() else color) }
        else setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    /**
     * Active chips get the accent fill and bold white text. Inactive ones get a darker fill with a
     * stroke and secondary text. No listener is set when onClick is null.
     */
    fun chip(text: String, active: Boolean, onClick: (() -> Unit)? = null): TextView = TextView(this).apply {
        this.text = text; textSize = 13f; maxLines = 1
        setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
        setTextColor(if (active) 0xFFFFFFFF.toInt() else 0xFFA8ADB4.toInt())
        background = GradientDrawable().apply {
            setColor(if (active) 0xFFF59331.toInt() else 0xFF1B1E26.toInt())
            cornerRadius = dp(20).toFloat()
            if (!active) setStroke(dp(1), 0xFF262B36.toInt())
        }
        setPadding(dp(14), dp(8), dp(14), dp(8))
        if (onClick != null) setOnClickListener { onClick() }
    }

    fun badge(text: String, color: Int): TextView = TextView(this).apply {
        this.text = text; textSize = 11f; setTypeface(null, Typeface.BOLD); setTextColor(color)
        background = GradientDrawable().apply {
            // The fill is derived from the same color as the text, through C.tint with 30.
            setColor(C.tint(color, 30)); cornerRadius = dp(20).toFloat()
        }
        setPadding(dp(10), dp(4), dp(10), dp(4))
    }

    fun divider(parent: ViewGroup, top: Int = 8) {
        parent.addView(View(this).apply { setBackgroundColor(0xFF262B36.toInt()) },
            LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(top) })
    }

    /** Bottom tab bar. */
    fun navBar(current: Int, labels: Array<String>, icons: IntArray, onPick: (Int) -> Unit): View {
        val bar = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF0E1015.toInt()) }
        bar.addView(View(this).apply { setBackgroundColor(0xFF262B36.toInt()) }, LinearLayout.LayoutParams(-1, dp(1)))
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(dp(4), dp(9), dp(4), dp(11))
        }
        labels.forEachIndexed { i, t ->
            val active = i == current
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                addView(ImageView(this@MainActivity).apply {
                    setImageResource(icons[i])
                    setColorFilter(if (active) 0xFFF59331.toInt() else 0xFFA8ADB4.toInt())
                }, LinearLayout.LayoutParams(dp(24), dp(24)))
                addView(TextView(this@MainActivity).apply {
                    text = t; textSize = 11f; setTextColor(if (active) 0xFFF59331.toInt() else 0xFFA8ADB4.toInt())
                    setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4) })
                // The index is passed back to onPick; the bar does not change its own highlight,
                // so the caller must rebuild it.
                isClickable = true; setOnClickListener { onPick(i) }
            }
            row.addView(cell, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
        }
        bar.addView(row, LinearLayout.LayoutParams(-1, -2))
        return bar
    }

    /** Hero image banner with overlay text. */
    fun hero(imageRes: Int, title: String, sub: String): View {
        // The image, a translucent overlay and the bottom-aligned text are stacked in the frame in
        // that order, so the text draws over both.
        val h = FrameLayout(this)
        h.addView(ImageView(this).apply { setImageResource(imageRes); scaleType = ImageView.ScaleType.CENTER_CROP },
            LinearLayout.LayoutParams(-1, -1))
        h.addView(View(this).apply { setBackgroundColor(0x8C0B1220.toInt()) }, LinearLayout.LayoutParams(-1, -1))
        h.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(20), dp(14))
            addView(TextView(this@MainActivity).apply { text = title; textSize = 19f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFFFFFFF.toInt()) })
            addView(TextView(this@MainActivity).apply { text = sub; textSize = 13f; setTextColor(0xCCFFFFFF.toInt()) })
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        clipRounded(h, 18)
        // Layout params are set on the view itself, so callers can add it to a LinearLayout
        // without passing params; params given at add time replace these.
        h.layoutParams = LinearLayout.LayoutParams(-1, dp(150)).apply {
            leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(14)
        }
        return h
    }

    /**
     * The outline reads the view's size whenever it is asked for, so the rounding follows later
     * resizes. r is in dp.
     */
    fun clipRounded(v: View, r: Int) {
        v.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, dp(r).toFloat())
            }
        }
        v.clipToOutline = true
    }

    /** Round avatar with initials. */
    fun avatar(name: String, size: Int = 64): TextView = TextView(this).apply {
        text = initials(name); textSize = size / 2.6f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFFFFFFF.toInt())
        gravity = Gravity.CENTER
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFFF59331.toInt(), 0xFFF59331.toInt()))
            .apply { shape = GradientDrawable.OVAL }
    }

    // ---------------- status helpers ----------------
    fun statusRu(s: String?): String = when (s) {
        "new" -> "Новая"; "open" -> "Открыт"; "taken" -> "В работе"
        "en_route" -> "В пути"; "done" -> "Завершена"; "cancelled" -> "Отменена"
        "pending" -> "На проверке"; "approved" -> "Одобрен"; "rejected" -> "Отклонён"
        "confirmed" -> "Подтверждена"; else -> s.orEmpty()
    }

    /**
     * Codes that share a meaning share a colour: done/approved and cancelled/rejected. null or
     * unknown codes fall back to the secondary text value.
     */
    fun statusColor(s: String?): Int = when (s) {
        "open" -> 0xFF3B82F6.toInt(); "new" -> 0xFF3B82F6.toInt()
        "taken" -> 0xFFF59331.toInt(); "en_route" -> 0xFFF5C518.toInt()
        "done", "approved" -> 0xFF34D07F.toInt()
        "confirmed" -> 0xFFF59331.toInt()
        "cancelled", "rejected" -> 0xFFF0523C.toInt()
        else -> 0xFFA8ADB4.toInt()
    }

    /**
     * Replaces every 'T' with a space and keeps at most the first 16 characters. Null or blank
     * input gives an empty string.
     */
    fun fmt(ts: String?): String = if (ts.isNullOrBlank()) "" else try {
        ts.replace('T', ' ').take(16)
    } catch (_: Exception) { ts }

    /**
     * Splits on any run of whitespace and takes the uppercased first letters of the first two
     * words. "ab cd ef" gives "AC". Null, empty or blank names give "?".
     */
    fun initials(name: String?): String =
        (name ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            .take(2).map { it.first().uppercaseChar() }.joinToString("").ifEmpty { "?" }

    /**
     * A null message shows the fixed fallback text instead.
     */
    fun toast(msg: String?) = Toast.makeText(this, msg ?: "Ошибка", Toast.LENGTH_LONG).show()

    fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Does nothing when no view has focus, because there is then no window token to pass.
        currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }
}
