/*
 * Builds the sign-in and registration screen as an extension on MainActivity: a header, a two-chip
 * switch, a card panel and a footer hint. Local variables hold the screen state, and every chip or
 * link changes that state and calls render() again, which clears the panel and builds it anew.
 * bindInput copies typed text into savedEmail and savedPass so it survives each rebuild. Each
 * button checks its input locally, disables itself and calls api on scope; success goes through
 * afterAuth to goTabs, and failure re-enables the button and toasts the error message.
 */
package ru.cynorel.omsk.client

import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.launch

/**
 * All state lives in local variables captured by the nested functions and listeners, so each call
 * to goAuth starts from the password login form with empty fields.
 */
fun MainActivity.goAuth() {
    // 0 is the login tab and 1 is registration, matching the indices of tabLabels.
    var mode = 0
    // Only read when mode is 0; it switches the login card between password and email-code forms.
    var codeLogin = false
    // Shared by the code-login form and the registration form, and changing mode does not touch
    // it, so after a code is sent either form opens with its code fields shown.
    var codeSent = false
    // render() discards and recreates every EditText, so typed email and password are kept here
    // and fed back through bindInput.
    var savedEmail = ""
    var savedPass = ""
    val root = column().apply { setPadding(dp(20), dp(36), dp(20), dp(24)) }

    // Шапка: логотип + название + подзаголовок.
    root.addView(ImageView(this).apply {
        setImageResource(R.mipmap.ic_launcher)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }, LinearLayout.LayoutParams(dp(88), dp(88)).apply { gravity = Gravity.CENTER_HORIZONTAL })
    root.addView(TextView(this).apply {
        text = "Мувинг Омск"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
        setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt())
        gravity = Gravity.CENTER
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
    root.addView(TextView(this).apply {
        text = "Быстрые и надёжные грузоперевозки с грузчиками"
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f); setTextColor(0xFFA8ADB4.toInt()); gravity = Gravity.CENTER
    })

    // The segment row and panel are created once; render() only empties and refills them.
    val seg = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    root.addView(seg, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20); bottomMargin = dp(4) })
    val tabLabels = arrayOf("Вход", "Регистрация")
    val panel = column()
    root.addView(panel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
    val foot = TextView(this).apply {
        textSize = 13f; setTextColor(0xFFA8ADB4.toInt()); gravity = Gravity.CENTER; setPadding(dp(8), dp(14), dp(8), 0)
    }
    root.addView(foot)

    // The initial text is set before the watcher is attached, so restoring a value does not call
    // onUpdate; an empty value leaves the field blank with its hint.
    fun bindInput(e: EditText, initial: String, onUpdate: (String) -> Unit) {
        if (initial.isNotEmpty()) e.setText(initial)
        e.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // A null Editable is passed on as an empty string, so the saved value can be cleared.
            override fun afterTextChanged(s: Editable?) { onUpdate(s?.toString() ?: "") }
        })
    }

    // Подгружает профиль (ошибка не мешает) и открывает вкладки.
    fun afterAuth() {
        // The profile request's failure is swallowed and goTabs runs either way; callers are
        // already inside a coroutine, so this launches a second one on the same scope.
        scope.launch {
            try { api.me() } catch (e: Exception) {}
            goTabs()
        }
    }

    fun render() {
        seg.removeAllViews()
        // Chip i shows as selected when mode == i; tapping it stores i and redraws both the chips
        // and the panel.
        tabLabels.forEachIndexed { i, lbl ->
            val chip = chip(lbl, mode == i) {
                mode = i
                render()
            }
            seg.addView(chip, LinearLayout.LayoutParams(0, -2).apply {
                weight = 1f
                // Both chips get weight 1 on zero width, so they split the row evenly; only the
                // first gets a right margin, giving a single gap between them.
                rightMargin = if (i == 0) dp(6) else 0
            })
        }

        panel.removeAllViews()
        // Everything for the current mode is built inside one card with padding argument 16; the
        // foot text is also set from here on each pass.
        panel.card(16) { ll ->
            if (mode == 0) {
                if (!codeLogin) {
                    ll.text("Вход в аккаунт", 17f, true)
                    ll.text("Введите email и пароль.", 13f, false, 0xFFA8ADB4.toInt())
                    ll.label("Email")
                    val emailIn = ll.input("you@example.com", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                    bindInput(emailIn, savedEmail) { savedEmail = it }
                    ll.label("Пароль")
                    val passIn = ll.input("Ваш пароль", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    bindInput(passIn, savedPass) { savedPass = it }
                    val btn = filledButton("Войти")
                    ll.addView(btn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
                    btn.setOnClickListener {
                        // The email is trimmed but the password is sent exactly as typed, spaces
                        // included.
                        val em = emailIn.text.toString().trim()
                        val pw = passIn.text.toString()
                        // The only email check is for an "@": "a@b" passes, "ab.ru" is rejected
                        // with a toast.
                        if (!em.contains("@")) { toast("Введите корректный email"); return@setOnClickListener }
                        if (pw.isEmpty()) { toast("Введите пароль"); return@setOnClickListener }
                        hideKeyboard()
                        // The button stays disabled while the request runs; it is restored only in
                        // catch, because on success afterAuth leaves this screen.
                        btn.isEnabled = false; btn.text = "Входим…"
                        scope.launch {
                            try {
                                api.loginPassword(em, pw); afterAuth()
                            } catch (e: Exception) {
                                btn.isEnabled = true; btn.text = "Войти"
                                toast(e.message)
                            }
                        }
                    }
                    ll.addView(TextView(this@goAuth).apply {
                        text = "Войти по коду из письма"; textSize = 13f; setTextColor(0xFFF59331.toInt()); gravity = Gravity.CENTER
                        setPadding(0, dp(14), 0, 0)
                        // The link flips the form and redraws; the typed email carries over
                        // through savedEmail.
                        setOnClickListener { codeLogin = true; render() }
                    })
                } else {
                    ll.text("Вход по коду", 17f, true)
                    ll.text("Пришлём код на email — пароль не нужен.", 13f, false, 0xFFA8ADB4.toInt())
                    ll.label("Email")
                    val emailIn = ll.input("you@example.com", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                    bindInput(emailIn, savedEmail) { savedEmail = it }
                    ll.label("Код из письма")
                    // The code field and login button stay hidden until a code has been sent, so
                    // the first state shows only the email and the send button.
                    val codeIn = ll.input("6-значный код", InputType.TYPE_CLASS_NUMBER).apply { visibility = if (codeSent) View.VISIBLE else View.GONE }
                    val sendBtn = filledButton(if (codeSent) "Отправить ещё раз" else "Получить код")
                    ll.addView(sendBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
                    val loginBtn = filledButton("Войти").apply { visibility = if (codeSent) View.VISIBLE else View.GONE }
                    ll.addView(loginBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                    sendBtn.setOnClickListener {
                        val em = emailIn.text.toString().trim()
                        if (!em.contains("@")) { toast("Введите корректный email"); return@setOnClickListener }
                        hideKeyboard(); sendBtn.isEnabled = false; sendBtn.text = "Отправляем…"
                        scope.launch {
                            try {
                                // render() runs after codeSent is set, so the panel is rebuilt
                                // with the code field, the login button and the "Отправить ещё
                                // раз" label; the finally block then re-enables the old sendBtn,
                                // which is no longer on screen.
                                api.sendCode(em, "login"); codeSent = true; render()
                            } catch (e: Exception) { toast(e.message) } finally { sendBtn.isEnabled = true }
                        }
                    }
                    loginBtn.setOnClickListener {
                        val em = emailIn.text.toString().trim(); val code = codeIn.text.toString().trim()
                        // Only the code length is checked: "123" is rejected and "1234" is sent.
                        // The email is read again from the field at this moment.
                        if (code.length < 4) { toast("Введите код из письма"); return@setOnClickListener }
                        hideKeyboard(); loginBtn.isEnabled = false; loginBtn.text = "Входим…"
                        scope.launch {
                            try {
                                api.loginCode(em, code); afterAuth()
                            } catch (e: Exception) {
                                loginBtn.isEnabled = true; loginBtn.text = "Войти"; toast(e.message)
                            }
                        }
                    }
                    ll.addView(TextView(this@goAuth).apply {
                        text = "Войти по паролю"; textSize = 13f; setTextColor(0xFFF59331.toInt()); gravity = Gravity.CENTER
                        setPadding(0, dp(14), 0, 0)
                        setOnClickListener { codeLogin = false; render() }
                    })
                }
                // The footer tells the user how to reach the other tab and is rewritten on every
                // render for the current mode.
                foot.text = "Нет аккаунта? Нажмите «Регистрация» сверху"
            } else {
                ll.text("Создание аккаунта", 17f, true)
                ll.text("Пришлём код на email и зададим пароль.", 13f, false, 0xFFA8ADB4.toInt())
                ll.label("Email")
                val emailIn = ll.input("you@example.com", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                bindInput(emailIn, savedEmail) { savedEmail = it }
                ll.label("Код из письма")
                // Registration keeps both the code and the password hidden until a code has been
                // sent, so the account is created in two steps.
                val codeIn = ll.input("6-значный код", InputType.TYPE_CLASS_NUMBER).apply { visibility = if (codeSent) View.VISIBLE else View.GONE }
                ll.label("Пароль")
                val passIn = ll.input("Придумайте пароль", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                bindInput(passIn, savedPass) { savedPass = it }
                // Visibility is set after bindInput, so a saved password is restored even while
                // the field is hidden.
                passIn.visibility = if (codeSent) View.VISIBLE else View.GONE
                val sendBtn = filledButton(if (codeSent) "Код отправлен · повторить" else "Получить код на email")
                ll.addView(sendBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
                val goBtn = filledButton("Создать аккаунт").apply { visibility = if (codeSent) View.VISIBLE else View.GONE }
                ll.addView(goBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                sendBtn.setOnClickListener {
                    val em = emailIn.text.toString().trim()
                    if (!em.contains("@")) { toast("Введите корректный email"); return@setOnClickListener }
                    hideKeyboard(); sendBtn.isEnabled = false; sendBtn.text = "Отправляем…"
                    scope.launch {
                        try {
                            // The toast is shown after the rebuild, so it appears over the form
                            // that now shows the code and password fields.
                            api.sendCode(em, "register"); codeSent = true; render(); toast("Код отправлен на $em")
                        } catch (e: Exception) { toast(e.message) } finally { sendBtn.isEnabled = true }
                    }
                }
                goBtn.setOnClickListener {
                    val em = emailIn.text.toString().trim(); val code = codeIn.text.toString().trim(); val pw = passIn.text.toString()
                    if (code.length < 4) { toast("Введите код из письма"); return@setOnClickListener }
                    // The password must be at least 6 characters: "abc12" (5) is rejected and
                    // "abc123" passes. The code check runs first, so a short code is reported
                    // before a short password.
                    if (pw.length < 6) { toast("Пароль от 6 символов"); return@setOnClickListener }
                    hideKeyboard(); goBtn.isEnabled = false; goBtn.text = "Создаём…"
                    scope.launch {
                        try {
                            api.register(em, code, pw); afterAuth()
                        } catch (e: Exception) {
                            // The button is re-enabled and its label restored, so the user can
                            // correct the code or password and retry without asking for a new
                            // code.
                            goBtn.isEnabled = true; goBtn.text = "Создать аккаунт"; toast(e.message)
                        }
                    }
                }
                foot.text = "Уже есть аккаунт? Нажмите «Вход» сверху"
            }
        }
    }

    // The first render fills the panel before the screen is shown.
    render()

    val wrap = bg()
    // root is placed in a scroll view inside the bg container at full width and height, and
    // replace swaps it in as the visible content.
    wrap.addView(scroll(root), LinearLayout.LayoutParams(-1, -1))
    replace(wrap)
}
