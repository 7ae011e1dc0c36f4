/*
 * Tests that the side menu opens over both the tabs and the order wizard, that its items navigate,
 * and that signing out ends the session on the server as well as in the app.
 */
package ru.cynorel.omsk.client

import android.content.Context
import android.view.ViewGroup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class DrawerTest : AppTestBase() {
    /** The menu button: last view of the screen's top bar (the tabs' header row, or the wizard's). */
    private fun menuButton() = (((act.container.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup)
        .let { it.getChildAt(it.childCount - 1) }

    @Test fun menuOpensOverTabsAndWizardAndSignsOut() {
        signUp()
        launch()
        waitFor("Популярные услуги")
        tap(menuButton())
        // The menu is an extra child laid over the current screen; picking an item removes it, so
        // the count goes back to 1.
        assertEquals(2, act.container.childCount)
        tap("Мои заказы")
        waitFor("Всего заказов: 0")
        assertEquals(1, act.container.childCount)

        tap("Оформить заказ")
        waitFor("Итого")
        tap(menuButton())
        assertTrue(shows("Способы оплаты") && shows("Итого"))
        // Back closes only the menu, and the wizard under it stays.
        act.onBackPressed()
        assertFalse(shows("Способы оплаты"))
        tap(menuButton())
        // The session is read before signing out so that it can be written back afterwards.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mover_http", Context.MODE_PRIVATE)
        val session = prefs.getString("session", null)
        tap("Выйти")
        waitFor("Вход в аккаунт")
        assertFalse(act.http.isAuthed)
        // Putting the old session back proves the server ended it: StubServer drops the token on
        // logout, so /api/me answers 401 with this message.
        prefs.edit().putString("session", session).commit()
        val refused = runCatching { runBlocking { api().me() } }.exceptionOrNull()
        assertEquals("Войдите в аккаунт", refused?.message)
    }
}
