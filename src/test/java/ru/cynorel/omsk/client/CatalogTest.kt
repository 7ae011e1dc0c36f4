/*
 * Robolectric tests of the catalog screen; each one signs up through AppTestBase helpers, launches
 * the activity and drives it with tap, type and waitFor, then reads the screen back as a flat list
 * of texts. They cover the greeting and the prices the backend sends, chip and search filters
 * combined over FULL_SERVICES, the update dialog that follows server.latestVersion, and the
 * favourite star in the all-services list.
 */
package ru.cynorel.omsk.client

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class CatalogTest : AppTestBase() {
    /** Service cards' names (after the catalog's chips, where it has them). */
    private fun cards() = texts().let { it.drop(it.indexOf("Популярные услуги") + 1) }.filter { t -> FULL_SERVICES.any { it.name == t } }

    @Test fun greetsByNameWithBackendPrices() {
        signUp()
        runBlocking { api().updateProfile("Анна", null) }
        launch()
        waitFor("Здравствуйте, Анна!")
        val t = texts()
        // The price sits two texts after the service name; these strings are the ones StubServer's
        // /api/services sends, not the prices kept in FULL_SERVICES.
        assertEquals("от 2 200 ₽", t[t.indexOf("Квартирный переезд") + 2])
        assertEquals("от 2 800 ₽", t[t.indexOf("Дачный переезд") + 2])
    }

    @Test fun chipAndSearchCombineAndEmptyStateRestores() {
        signUp()
        launch()
        tap("Газель")
        assertEquals(6, cards().size)
        // The query filters within the chip's 6 cards, so only one Gazelle card is left.
        type("Поиск по услугам", "фермер")
        assertEquals(listOf("Газель Фермер (5 мест + кузов)"), cards())
        type("Поиск по услугам", "вертолёт")
        assertTrue(shows("По запросу «вертолёт» услуг не найдено"))
        // Clearing from the empty state drops both the chip and the query, which the count of 29
        // confirms.
        tap("Показать все 29 услуг")
        assertEquals(29, cards().size)
    }

    @Test fun newerVersionOffersUpdate() {
        // With the default "1.5", sameVersionOffersNothing gets no dialog, so raising it here is
        // what makes the check offer an update.
        server.latestVersion = "1.6"
        signUp()
        launch()
        until("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Доступно обновление", shadowOf(dialog).title)
        tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE))
        val started = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(server.downloadUrl, started.dataString)
    }

    @Test fun sameVersionOffersNothing() {
        signUp()
        launch()
        waitFor("Популярные услуги")
        // Gives the version check 20 rounds to finish, so a late dialog would show up before the
        // null check.
        repeat(20) { until { true } }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun starInAllServicesAddsToFavourites() {
        signUp()
        launch()
        tap("Все услуги  →")
        waitFor("Другие")
        // The star is the third child of the name's grandparent row, so this breaks if that row's
        // layout changes.
        fun star(name: String) = ((view(name).parent as ViewGroup).parent as ViewGroup).getChildAt(2) as TextView
        tap(star("Перевозка пианино и роялей"))
        assertEquals("★", star("Перевозка пианино и роялей").text)
        // Leaves the all-services list, so the favourites list is built again from stored state.
        act.onBackPressed()
        tap("Профиль")
        tap("Избранное")
        waitFor("Перевозка пианино и роялей")
        assertEquals(listOf("Перевозка пианино и роялей"), cards())
        // A second tap removes the service again, which leaves the favourites list empty.
        tap(star("Перевозка пианино и роялей"))
        waitFor("В избранном пока пусто")
    }
}
