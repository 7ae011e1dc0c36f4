package ru.cynorel.omsk.client

import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private fun total(trash: Boolean, small: Boolean, vehicle: String?, hours: Int, crew: Int) = orderWizardCalcTotal(
        trash, Ref.IntRef().apply { element = hours }, Ref.IntRef().apply { element = crew }, small,
        Ref.ObjectRef<String?>().apply { element = vehicle })

    @Test fun pricingFallbacks() {
        // Junk removal without a vehicle bills the extra hours at 1200.
        assertEquals(3500 + 2 * 1200 + 2 * 600 * 3, total(true, false, "none", 3, 2))
        // Plain hourly: nothing to bill still costs 1200; an unknown vehicle is the standard Gazelle.
        assertEquals(1200, total(false, false, "none", 2, 0))
        assertEquals(1200 * 2, total(false, false, "unknown", 2, 0))
        // "На час" never goes below 1100.
        assertEquals(1100, total(false, true, "none", 1, 0))
    }

    @Test fun searchMatchesEveryWordAcrossFields() {
        val loaders = FULL_SERVICES.first { it.id == "gruzchiki_hour" }
        assertTrue(matchesQuery(loaders, "  "))
        assertTrue(matchesQuery(loaders, "ГРУЗЧИК срочно"))
        assertFalse(matchesQuery(loaders, "грузчик пианино"))
    }

    @Test fun orderDatesInRussian() {
        assertEquals("5 мар., 14:07", fmtDateRu("2026-03-05T14:07:31"))
        assertEquals("", fmtDateRu(null))
        assertEquals("вчера", fmtDateRu("вчера"))
    }
}
