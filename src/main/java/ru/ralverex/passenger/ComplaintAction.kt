/*
 * Sends the order's complaint text as JSON to the complaint endpoint with the session token, then
 * hides the spinner and confirms on the UI thread.
 */
package ru.ralverex.passenger

import org.json.JSONObject

class ComplaintAction(
    private val activity: MainActivity,
    private val orderId: Int,
    private val text: String,
) : () -> Unit {
    override fun invoke() {
        val body =
            JSONObject().put("order_id", orderId).put("text", text)
        Api.post(activity.base, "/api/complaint", body, activity.token)
        activity.ui.post {
            activity.hideSpin(); activity.toast("Жалоба отправлена диспетчеру")
        }
    }
}
