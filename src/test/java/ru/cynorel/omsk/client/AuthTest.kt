package ru.cynorel.omsk.client

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.cynorel.omsk.core.Http

class AuthTest : AppTestBase() {
    @Test fun launchWithoutSessionShowsSignInAndWithSessionTheTabs() {
        launch()
        waitFor("Вход в аккаунт")
        signUp()
        launch()
        waitFor("Здравствуйте")
        assertFalse(shows("Вход в аккаунт"))
    }

    @Test fun passwordSignInReachesTabs() {
        signUp("olga@example.com", "parol123", signedIn = false)
        launch()
        type("you@example.com", "Olga@Example.com ")
        type("Ваш пароль", "parol123")
        tap("Войти")
        waitFor("Популярные услуги")
        assertTrue(act.http.isAuthed)
    }

    @Test fun refusedSignInShowsServerMessage() {
        signUp("olga@example.com", "parol123", signedIn = false)
        launch()
        type("you@example.com", "olga@example.com")
        type("Ваш пароль", "wrong-one")
        tap("Войти")
        until("toast") { toast() == "Неверный email или пароль" }
        assertTrue(view("Войти").isEnabled)
    }

    @Test fun registrationSendsCodeAndRefusesShortPassword() {
        launch()
        tap("Регистрация")
        type("you@example.com", "new@example.com")
        tap("Получить код на email")
        waitFor("Создать аккаунт")
        type("6-значный код", code("new@example.com"))
        type("Придумайте пароль", "12345")
        tap("Создать аккаунт")
        assertEquals("Пароль от 6 символов", toast())
        type("Придумайте пароль", "123456")
        tap("Создать аккаунт")
        waitFor("Популярные услуги")
        assertEquals("new@example.com", runBlocking { Http.jstr(api().me(), "email") })
    }

    @Test fun signInByMailedCode() {
        signUp("olga@example.com", signedIn = false)
        launch()
        tap("Войти по коду из письма")
        type("you@example.com", "olga@example.com")
        tap("Получить код")
        waitFor("Отправить ещё раз")
        type("6-значный код", if (code("olga@example.com") == "000000") "111111" else "000000")
        tap("Войти")
        until("toast") { toast() == "Неверный или просроченный код" }
        type("6-значный код", code("olga@example.com"))
        tap("Войти")
        waitFor("Популярные услуги")
    }

    @Test fun profileSaveAndLogout() {
        signUp()
        launch()
        tap("Профиль")
        type("Как к вам обращаться", "Иван Петров")
        type("+7 (900) 123-45-67", "+79001112233")
        tap("Сохранить")
        until("saved") { toast() == "Сохранено" }
        val me = runBlocking { api().me() }
        assertEquals("Иван Петров", Http.jstr(me, "name"))
        assertEquals("+79001112233", Http.jstr(me, "phone"))
        tap("Выйти из аккаунта")
        waitFor("Вход в аккаунт")
        assertFalse(act.http.isAuthed)
    }

    @Test fun tabErrorRetriesSameTab() {
        signUp()
        launch()
        System.setProperty("api.base", "http://127.0.0.1:1")
        tap("Заказы")
        waitFor("Не удалось загрузить")
        System.setProperty("api.base", server.url)
        tap("Обновить")
        waitFor("Всего заказов: 0")
    }
}
