/*
 * Sends the order's complaint text as JSON to the complaint endpoint with the session token, then
 * hides the spinner and, on the UI thread, confirms or tells why the server did not take it.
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
        val res = Api.post(activity.base, "/api/complaint", body, activity.token)
        activity.ui.post {
            activity.hideSpin()
            if (res.optBoolean("ok")) activity.toast("Жалоба отправлена диспетчеру")
            else activity.toast(activity.authErrorText(res.optString("error"), "Не удалось отправить жалобу"))
        }
    }
}
