/*
 * Geocodes a favourite's address in the background and sets it as the destination on the UI
 * thread.
 */
package ru.ralverex.passenger

// адресные избранные — геокодим адрес, чтобы проложить маршрут
internal class RenderRouteJob(private val activity: MainActivity, private val fav: MainActivity.Fav) : () -> Unit {
    override fun invoke() {
            val p = activity.geocodeFirst(fav.addr)
            activity.ui.post {
                // When geocodeFirst finds nothing, the destination is left unchanged.
                if (p != null) activity.applyDest(p.first, p.second, "fav", fav.addr, false)
                else activity.toast("Нет координат — введите точнее")
            }
        } }
