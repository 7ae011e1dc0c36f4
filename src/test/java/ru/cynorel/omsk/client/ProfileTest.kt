/*
 * Tests the profile's sub-screens: saved addresses, payment method, settings switches and the help
 * contacts. Each test opens the Profile tab first, and reopen checks persistence by leaving a
 * sub-screen and entering it again, so that its content is built again from stored state.
 */
package ru.cynorel.omsk.client

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cynorel.omsk.core.Http

class ProfileTest : AppTestBase() {
    @Before fun profile() {
        signUp()
        launch()
        tap("Профиль")
    }

    private fun reopen(item: String) {
        act.onBackPressed()
        tap(item)
    }

    @Test fun addressesAreAddedKeptAndRemoved() {
        tap("Адреса")
        tap("Добавить адрес")
        // An empty address is refused with a toast and nothing is saved.
        assertEquals("Введите адрес", toast())
        type("Улица, дом, квартира", "Ленина, 10")
        tap("Добавить адрес")
        type("Улица, дом, квартира", "Мира проспект, 19")
        tap("Добавить адрес")
        reopen("Адреса")
        assertTrue(shows("Ленина, 10") && shows("Мира проспект, 19"))
        // The second child of an address's row is its delete control.
        tap(((view("Ленина, 10").parent) as ViewGroup).getChildAt(1))
        assertFalse(shows("Ленина, 10"))
        reopen("Адреса")
        assertTrue(!shows("Ленина, 10") && shows("Мира проспект, 19"))
    }

    @Test fun pickedPayMethodIsKeptAndSentWithOrder() {
        tap("Способы оплаты")
        // A method counts as picked when the second child of its row, the mark, is visible;
        // Наличные is picked by default.
        fun marked(m: String) = (view(m).parent as ViewGroup).getChildAt(1).visibility == View.VISIBLE
        assertTrue(marked("Наличные"))
        tap("Перевод по СБП")
        reopen("Способы оплаты")
        assertTrue(marked("Перевод по СБП") && !marked("Наличные"))
        // Pushes the wizard directly, so the stored method must reach it without going through the
        // catalog.
        act.push(act.orderWizard("Газель", 2000))
        type("+7 (___) ___-__-__", "+79001234567")
        tap("Оформить заказ")
        waitFor("Заказ оформлен!")
        val order = runBlocking { Http.jarr(api().myOrders()) }.single()
        assertTrue(Http.jstr(order, "details")!!.endsWith("Способ оплаты: Перевод по СБП"))
    }

    @Test fun switchesKeepTheirState() {
        tap("Настройки")
        fun switch(t: String) = views().first { it is Switch && it.text == t } as Switch
        assertTrue(switch("Уведомления о заказах").isChecked && switch("Звук уведомлений").isChecked)
        // Only the sound switch is flipped; the check after reopening shows that the other switch
        // keeps its own state.
        tap(switch("Звук уведомлений"))
        reopen("Настройки")
        assertTrue(switch("Уведомления о заказах").isChecked)
        assertFalse(switch("Звук уведомлений").isChecked)
    }

    @Test fun helpOpensWhatsAppAndDialer() {
        tap("Помощь")
        tap("Написать в WhatsApp")
        val wa = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, wa.action)
        // Both contact actions go out as intents built from the app's SUPPORT_WA and SUPPORT_PHONE
        // constants.
        assertEquals(SUPPORT_WA, wa.dataString)
        tap("Позвонить")
        val dial = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:$SUPPORT_PHONE", dial.dataString)
    }
}
