/*
 * Geocodes the full text of a chosen suggestion in the background and applies it as the search
 * destination on the UI thread.
 */
package ru.ralverex.passenger

internal class SetupAcJob(private val activity: MainActivity, private val sug: MainActivity.Sug) : () -> Unit {
    override fun invoke() {
            // геокодим полный адрес выбранной подсказки
            val p = activity.geocodeFirst(sug.full)
            activity.ui.post {
                // Coordinates come only from geocodeFirst, never from the suggestion itself.
                if (p != null) activity.applyDest(p.first, p.second, "search", sug.full)
                else activity.toast("Нет координат — выберите точку на карте")
            }
        } }
