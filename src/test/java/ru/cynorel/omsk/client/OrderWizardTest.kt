/*
 * Tests the order wizard: price totals as the hours, crew and vehicle change, the crew's lower
 * limit, address hints, and submitting. Each test starts signed in on the catalog, reads the total
 * as the text after "Итого" and checks the result on the server through api().
 */
package ru.cynorel.omsk.client

import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import ru.cynorel.omsk.core.Http

class OrderWizardTest : AppTestBase() {
    /**
     * Waiting for the catalog's header makes sure the launch has finished before any test pushes a
     * screen.
     */
    @Before fun signedIn() {
        signUp()
        launch()
        waitFor("Популярные услуги")
    }

    /** Opens the wizard as the catalog's cards do. */
    private fun wizard(name: String) {
        val s = FULL_SERVICES.first { it.name == name }
        act.push(act.orderWizard(s.name, s.basePrice))
        waitFor("Итого")
    }

    private fun total() = texts().let { it[it.indexOf("Итого") + 1] }
    /**
     * The hours and crew steppers share the "+" and "–" labels, so the hours stepper is the first
     * match and the crew stepper the second; swapping their order on screen would swap these
     * helpers.
     */
    private fun tapNth(text: String, n: Int) = tap(views().filter { it.text.toString() == text }[n])
    private fun hours(sign: String) = tapNth(sign, 0)
    private fun crew(sign: String) = tapNth(sign, 1)

    @Test fun junkRemovalTotal() {
        wizard("Вывоз мусора")
        assertEquals("3 500 ₽", total())
        hours("+"); crew("+")
        assertEquals("6 250 ₽", total())
        tap("3-тонник")
        // The 3-тонник option raises the total by 2 300 over the default vehicle at the same hours
        // and crew.
        assertEquals("8 550 ₽", total())
    }

    @Test fun perHourTotal() {
        wizard("Грузчики на час")
        assertEquals("2 450 ₽", total())
        tap("Без машины")
        // Without a vehicle the "на час" total is held at its floor of 1 100 (see RulesTest), so
        // one more hour lifts it only to 1 200.
        assertEquals("1 100 ₽", total())
        hours("+")
        assertEquals("1 200 ₽", total())
    }

    @Test fun plainHourlyTotal() {
        wizard("Газель")
        assertEquals("2 400 ₽", total())
        crew("+"); hours("+")
        assertEquals("5 400 ₽", total())
        // Two steps down from 5 400 take 1 800 off the total, ending at 3 600.
        hours("–"); hours("–")
        assertEquals("3 600 ₽", total())
    }

    /**
     * Without a vehicle the crew can't go below one loader; with a vehicle it can reach zero.
     */
    @Test fun crewKeepsOneLoaderWithoutVehicle() {
        wizard("Грузчики на час")
        tap("Без машины")
        crew("–")
        assertTrue(shows("1 чел."))
        tap("Газель стандарт")
        crew("–")
        assertTrue(shows("0 чел."))
    }

    @Test fun addressHintsFromServiceFirstThenLocal() {
        wizard("Газель")
        type("Откуда (улица, дом)", "Мира 9б")
        waitFor("г. Омск")
        // Each hint's title is the text just before its "г. Омск" line.
        val hints = texts().let { t -> t.indices.filter { t[it] == "г. Омск" }.map { t[it - 1] } }
        assertEquals(listOf("Мира проспект, 9б/1", "Мира проспект, 9б", "проспект Мира, 9б", "ТК Терминал (проспект Мира 9б), 9б"), hints)
        tap("проспект Мира, 9б")
        // Lets the pick settle, so that the hint list has closed before the check.
        repeat(10) { until { true } }
        assertFalse(shows("г. Омск"))
        assertEquals("проспект Мира, 9б", (views().first { it is EditText && it.hint == "Откуда (улица, дом)" }).text.toString())
    }

    @Test fun submitNeedsPhone() {
        wizard("Газель")
        tap("Оформить заказ")
        // The phone check runs before any request is sent, so the server holds no order.
        assertEquals("Укажите номер телефона", toast())
        assertTrue(runBlocking { Http.jarr(api().myOrders()) }.isEmpty())
    }

    @Test fun fullSubmitCreatesOrderAndShowsCompletion() {
        // Opens the wizard through the real catalog card instead of the helper.
        tap("Квартирный переезд")
        waitFor("Итого")
        type("Откуда (улица, дом)", "Ленина, 10")
        type("Куда (улица, дом)", "Мира проспект, 19")
        type("+7 (___) ___-__-__", "+79001234567")
        tap("Оформить заказ")
        waitFor("Заказ оформлен!")
        // StubServer numbers orders from the count already stored, so the first order gets №1.
        assertTrue(shows("Номер заказа №1"))
        assertTrue(shows("Итого: от 4 800 ₽"))
        val order = runBlocking { Http.jarr(api().myOrders()) }.single()
        assertEquals("4 800 ₽", Http.jstr(order, "price"))
        val details = Http.jstr(order, "details")!!
        assertTrue(details, details.startsWith("Откуда: Ленина, 10\nКуда: Мира проспект, 19\n"))
        // No payment method was picked, so the details end with the default, Наличные.
        assertTrue(details, details.endsWith("Тел: +79001234567\nСпособ оплаты: Наличные"))
        tap("Отследить заказ")
        waitFor("Заказ принят, ждёт подтверждения")
        act.onBackPressed()
        tap("Мои заказы")
        waitFor("Всего заказов: 1")
        val t = texts()
        // The orders list shows the price split into the "от " prefix and the amount.
        assertEquals(listOf("от ", "4 800 ₽"), t.subList(t.indexOf("4 800 ₽") - 1, t.indexOf("4 800 ₽") + 1))
    }
}
