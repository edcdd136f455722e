/*
 * Sends a push provider token to the backend on a background thread. It uses the base URL and
 * session token stored in the fortuna shared preferences, and any failure is dropped silently.
 */
package ru.ralverex.passenger

import android.content.Context
import android.provider.Settings
import org.json.JSONObject

object PushReg {
    // регистрация push-токена провайдера на бэке; фоново, тихо
    fun register(ctx: Context, provider: String, token: String) {
        val sp = ctx.getSharedPreferences("fortuna", Context.MODE_PRIVATE)
        val base = sp.getString("base_url", MainActivity.DEFAULT_BASE)!!
        val t = sp.getString("token", "") ?: ""
        if (t.isEmpty()) return  // регистрируемся только для авторизованного пассажира
        Thread {
            try {
                // Falls back to nodev when the Android ID is null or cannot be read, so the
                // request is still sent.
                val did = try { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "nodev" } catch (e: Exception) { "nodev" }
                // The session token read above authorizes the call, which ties the push token to
                // the signed-in passenger.
                Api.post(base, "/api/push/register", JSONObject().put("token", token).put("provider", provider).put("device_id", did), t)
            } catch (e: Exception) {}
        }.start()
    }
}
