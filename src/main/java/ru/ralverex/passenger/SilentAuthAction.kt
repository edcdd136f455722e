/*
 * Checks the stored session against /api/me. It falls back to a token refresh only when force is
 * set, the token is empty, or the server rejects the session with an auth error. UI work goes
 * through activity.ui.
 */
package ru.ralverex.passenger

// тихая авторизация в фоне (не блокируем UI); при отсутствии сессии авто-обновляем токен
internal class SilentAuthAction(private val force: Boolean, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (!force && activity.token.isNotEmpty()) {
            try {
                val me = Api.get(activity.base, "/api/me", activity.token)
                if (me.optBoolean("ok")) { activity.ui.post { activity.refresh() }; return }
                // Any error other than auth, or an exception thrown by the call, leaves the
                // current session untouched instead of forcing a re-login.
                if (me.optString("error", "") != "auth") return
            } catch (e: Exception) { return }
        }
        // реальный отказ сессии -> пробуем обновить токен
        activity.refreshNetworkError = false
        val ok = activity.refreshToken()
        // A network failure during the refresh does not send the user to the auth screen. If a
        // token is still present, the refresh below runs anyway.
        if (!ok && !activity.refreshNetworkError) { activity.ui.post { activity.showAuth() }; return }
        if (activity.token.isNotEmpty()) activity.ui.post { activity.refresh() }
    }
}
