/*
 * Resolves the chosen suggestion's full address into a coordinate pair. On the UI handler it then
 * either applies the pair as a manual pickup or asks for a more precise address.
 */
package ru.ralverex.passenger

// авто-геокодим выбранный адрес чтобы получить координаты
internal class PickupGeocodeAction(private val activity: MainActivity, private val sug: MainActivity.Sug) : () -> Unit {
    override fun invoke() {
        val ll = activity.geocodeFirst(sug.full)
        activity.ui.post {
            if (ll != null) activity.applyFromManual(ll.first, ll.second, sug.full)
            else activity.toast("Нет координат — введите точнее")
        }
    }
}
