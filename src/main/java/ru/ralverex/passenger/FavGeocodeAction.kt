/*
 * Geocodes the cleaned address. On the UI thread it then either warns, or saves a Fav named by nm
 * (or by the address when nm is empty) and refreshes both favourite lists.
 */
package ru.ralverex.passenger

class FavGeocodeAction(
    private val activity: MainActivity,
    private val ad: String,
    private val nm: String,
) : () -> Unit {
    override fun invoke() {
        val gp = activity.geocodeFirst(activity.cleanAddr(ad))
        activity.ui.post {
            if (gp == null) {
                activity.toast("Адрес не найден — уточните"); return@post
            }
            val f = MainActivity.Fav(
                activity.cleanAddr(if (nm.isEmpty()) ad else nm),
                activity.cleanAddr(ad),
                gp.first,
                gp.second
            )
            // Reloads, appends to and rewrites the whole list, so saving the same place twice
            // stores two entries.
            val favs = activity.loadFavs(); favs.add(f); activity.saveFavs(favs)
            activity.renderFavs(); activity.renderSheetFavs()
            activity.pushFav(f, false)
            activity.toast("Место сохранено")
        }
    }
}
