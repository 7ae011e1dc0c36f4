/*
 * Persists payment choice, favorites, saved addresses and notification toggles in one private
 * SharedPreferences file, reading it afresh on every call.
 */
package ru.cynorel.omsk.client

import android.content.Context
import org.json.JSONArray

// ===================== LOCAL STATE =====================
object Store {
    private fun prefs(act: MainActivity) =
        act.getSharedPreferences("mover_client", Context.MODE_PRIVATE)

    fun payMethod(act: MainActivity) = prefs(act).getString("pay_method", "Наличные") ?: "Наличные"
    fun setPayMethod(act: MainActivity, v: String) { prefs(act).edit().putString("pay_method", v).apply() }
    /**
     * Returns a mutable copy, so callers edit it and write it back through setFavorites.
     */
    fun favorites(act: MainActivity): MutableSet<String> =
        (prefs(act).getStringSet("fav", emptySet<String>()) ?: emptySet()).toMutableSet()
    fun setFavorites(act: MainActivity, s: Set<String>) {
        prefs(act).edit().putStringSet("fav", HashSet(s)).apply()
    }
    /**
     * Addresses are stored as one JSON array string; a missing or unparsable value yields an empty
     * array.
     */
    fun addresses(act: MainActivity): JSONArray {
        val s = prefs(act).getString("addresses", "[]") ?: "[]"
        return try { JSONArray(s) } catch (e: Exception) { JSONArray() }
    }
    fun saveAddresses(act: MainActivity, arr: JSONArray) {
        prefs(act).edit().putString("addresses", arr.toString()).apply()
    }
    /**
     * Both toggles default to on until set.
     */
    fun notifOn(act: MainActivity) = prefs(act).getBoolean("notif_on", true)
    fun setNotifOn(act: MainActivity, v: Boolean) { prefs(act).edit().putBoolean("notif_on", v).apply() }
    fun soundOn(act: MainActivity) = prefs(act).getBoolean("sound_on", true)
    fun setSoundOn(act: MainActivity, v: Boolean) { prefs(act).edit().putBoolean("sound_on", v).apply() }
}
