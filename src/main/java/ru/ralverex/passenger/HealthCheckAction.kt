/*
 * Queries the health endpoint and clears healthBusy on the UI thread. On success it records the
 * time and dismisses the offline dialog; otherwise it shows that dialog once 60 seconds have
 * passed without a success.
 */
package ru.ralverex.passenger

class HealthCheckAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val ok = Api.get(activity.base, "/api/health").optBoolean("ok")
        activity.ui.post {
            activity.healthBusy = false
            if (ok) {
                activity.lastServerOkMs = System.currentTimeMillis()
                activity.offlineDialog?.takeIf { it.isShowing }?.dismiss()
                activity.offlineShown = false
            } else if (!activity.offlineShown && !activity.isFinishing && !activity.isDestroyed &&
                System.currentTimeMillis() - activity.lastServerOkMs >= 60_000L
            ) {
                activity.showOfflineDialog()
            }
        }
    }
}
