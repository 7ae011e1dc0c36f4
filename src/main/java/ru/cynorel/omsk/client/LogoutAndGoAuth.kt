package ru.cynorel.omsk.client

// The local session is cleared even when the server-side logout fails
suspend fun MainActivity.logoutAndGoAuth() {
    // Any exception is swallowed, so clearSession and goAuth always run.
    try { api.logout() } catch (e: Exception) {}
    http.clearSession()
    goAuth()
}
