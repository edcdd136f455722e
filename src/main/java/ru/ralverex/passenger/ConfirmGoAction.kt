/*
 * Resolves an order's route before confirmation. A prebooked ride needs a pickup time, the
 * destination comes from a chosen point or from geocoding the typed text, and a pickup point must
 * be set before both ends go to confirmOrder on the UI thread. Every exit posts hideSpin, so the
 * spinner clears on each path.
 */
package ru.ralverex.passenger

class ConfirmGoAction(
    private val isPrebook: Boolean,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // A schedTs of zero or less means no time was chosen; immediate orders skip this check.
        if (isPrebook && activity.schedTs <= 0L) {
            activity.ui.post { activity.hideSpin(); activity.toast("Выберите время подачи: нажмите «🕐 время подачи»") }
            return
        }
        // Куда едем
        var toLa = 0.0
        var toLo = 0.0
        var toAddr = ""
        // With a chosen point, the typed text only labels it; an empty label later becomes the
        // map-point fallback.
        if (activity.toSet) {
            toLa = activity.toLat; toLo = activity.toLon
            try {
                toAddr = activity.routeTo.text.toString().trim()
            } catch (_: Exception) {
            }
        } else {
            var typed = ""
            try {
                typed = activity.routeTo.text.toString().trim()
            } catch (_: Exception) {
            }
            if (typed.isNotEmpty()) {
                // A successful geocode sets toSet on the activity, so a later run reuses these
                // coordinates without geocoding again.
                val gp = activity.geocodeFirst(typed)
                if (gp != null) {
                    activity.toLat = gp.first; activity.toLon = gp.second; activity.toSet = true
                }
                if (!activity.toSet) {
                    activity.ui.post {
                        activity.hideSpin(); activity.toast("Укажите куда едем: выберите из списка, введите или поставьте точку")
                    }; return
                }
                toLa = activity.toLat; toLo = activity.toLon; toAddr = typed
            } else {
                activity.ui.post {
                    activity.hideSpin(); activity.toast("Укажите куда едем: выберите из списка, введите или поставьте точку")
                }; return
            }
        }
        // Откуда
        if (!activity.fromSet) {
            activity.ui.post {
                activity.hideSpin(); activity.toast("Двигайте карту или нажмите ◎")
            }; return
        }
        val fLa = activity.fromLat
        val fLo = activity.fromLon
        val name = activity.cleanAddr(activity.pickupAddrTxt).ifEmpty { "Моя позиция" }
        activity.ui.post {
            activity.hideSpin(); activity.confirmOrder(
                name,
                fLa,
                fLo,
                toAddr.ifEmpty { "Точка на карте" },
                toLa,
                toLo,
                isPrebook)
        }
    }
}
