/*
 * Sends a favourite's addition or removal to the server, ignoring the response and any exception.
 */
package ru.ralverex.passenger

import org.json.JSONObject

// sync на сервер (best-effort, без влияния на локальный результат; без spinner'а)
internal class PushFavJob(private val del: Boolean, private val activity: MainActivity, private val fav: MainActivity.Fav) : () -> Unit {
    override fun invoke() {
        try {
            // A delete sends only the name. An add sends name, addr, lat and lon.
            if (del) Api.post(activity.base, "/api/favorites/delete", JSONObject().put("name", fav.name), activity.token)
            else Api.post(activity.base, "/api/favorites",
                JSONObject().put("name", fav.name).put("addr", fav.addr).put("lat", fav.lat).put("lon", fav.lon), activity.token)
        } catch (_: Exception) {}
    }
}
