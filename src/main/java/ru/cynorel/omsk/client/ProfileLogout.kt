package ru.cynorel.omsk.client

/**
 * Выход: сброс сессии на сервере и локально, затем переход на экран входа.
 */
suspend fun MainActivity.profileLogout() {
  // Server errors are ignored so the local session is still cleared.
  try { api.logout() } catch (_: Exception) {}
  http.clearSession()
  goAuth()
}
