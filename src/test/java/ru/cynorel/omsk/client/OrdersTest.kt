/*
 * Tests the orders tab, an order's detail, cancelling and rating it, and the notifications list.
 * The setup creates two orders through the API before any launch, and the tests then set their
 * status on the server and check both the screen and what the server stores.
 */
package ru.cynorel.omsk.client

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import ru.cynorel.omsk.core.Http

class OrdersTest : AppTestBase() {
    /**
     * StubServer gives these ids 1 and 2 in the order they are created, and the tests below rely
     * on those ids.
     */
    @Before fun twoOrders() {
        signUp()
        runBlocking {
            api().createOrder("Квартирный переезд", "Откуда: Ленина, 10", "4 800 ₽")
            api().createOrder("Вывоз мусора", "Куда: полигон", "3 500 ₽")
        }
    }

    /**
     * Returns the whole order object with this id, not just its status field.
     */
    private fun status(id: Int) = runBlocking { Http.jarr(api().myOrders()) }.first { Http.jint(it, "id") == id }

    @Test fun ordersTabCountsAndOpensDetail() {
        // Order 1 is done before launch, and order 2 stays "new", which counts as active, so each
        // filter counts one.
        server.setStatus(1, "done", "Заказ выполнен")
        launch()
        tap("Заказы")
        waitFor("Всего заказов: 2")
        val t = texts()
        // Each filter label is followed by its count.
        assertEquals(listOf("Все", "2", "Активные", "1", "Завершённые", "1"), t.subList(t.indexOf("Все"), t.indexOf("Все") + 6))
        tap("Активные")
        assertTrue(shows("Вывоз мусора") && !shows("Квартирный переезд"))
        tap("Завершённые")
        tap("Квартирный переезд")
        waitFor("Заказ №1")
        // The detail shows the order's history: the event from its creation and the one from
        // setStatus.
        assertTrue(shows("Заказ принят, ждёт подтверждения") && shows("Заказ выполнен") && shows("Откуда: Ленина, 10"))
        act.onBackPressed()
        waitFor("Всего заказов: 2")
    }

    @Test fun cancelActiveOrder() {
        launch()
        tap("Заказы")
        tap("Вывоз мусора")
        tap("Отменить заказ")
        waitFor("Заказ отменён клиентом")
        assertTrue(shows("Отменена"))
        assertEquals("cancelled", Http.jstr(status(2), "status"))
        // Once the order is cancelled, the cancel button is no longer offered.
        assertTrue(views().none { it.text.toString() == "Отменить заказ" })
        act.onBackPressed()
        waitFor("Всего заказов: 2")
    }

    @Test fun rateDoneOrder() {
        // StubServer accepts a rating only for a "done" order that has not been rated yet.
        server.setStatus(2, "done")
        launch()
        tap("Заказы")
        tap("Вывоз мусора")
        tap("Отправить оценку")
        // The missing star is caught in the app with a toast before any request is sent.
        assertEquals("Поставьте оценку от 1 до 5 звёзд", toast())
        // The fourth empty star (index 3) stands for a rating of 4.
        tap(views().filter { it.text.toString() == "☆" }[3])
        type("Комментарий (необязательно)", "Быстро и аккуратно")
        tap("Отправить оценку")
        waitFor("Спасибо за оценку!")
        assertEquals(4, Http.jint(status(2), "stars"))
        assertEquals("Быстро и аккуратно", Http.jstr(status(2), "comment"))
    }

    @Test fun notificationsListOrdersNewestFirst() {
        launch()
        tap("Профиль")
        tap("Уведомления")
        waitFor("Заказ №2: новая")
        val t = texts()
        // StubServer returns a user's orders newest first, so order 2 is listed above order 1.
        assertTrue(t.indexOf("Заказ №2: новая") < t.indexOf("Заказ №1: новая"))
        tap("Заказ №1: новая")
        waitFor("Отменить заказ")
        assertTrue(shows("Откуда: Ленина, 10"))
    }
}
