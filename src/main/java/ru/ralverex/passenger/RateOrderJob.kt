/*
 * Posts a star rating and optional comment for order id, then hides the spinner, thanks the user
 * or tells why the server did not take it, and refreshes.
 */
package ru.ralverex.passenger

import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class RateOrderJob(
    private val chosen: Ref.IntRef, private val editText: EditText,
    private val activity: MainActivity, private val id: Int,
) : () -> Unit {
    override fun invoke() {
            // chosen is a shared IntRef, so the rating sent is its value when invoke runs, not
            // when the job was created.
            val body = JSONObject().put("rating", chosen.element)
            // Необязательный отзыв к оценке
            val cmt = try { editText.text.toString().trim() } catch (_: Exception) { "" }
            // A blank or unreadable comment is left out rather than sent empty.
            if (cmt.isNotEmpty()) body.put("comment", cmt)
            val res = Api.post(activity.base, "/api/orders/$id/rate", body, activity.token)
            activity.ui.post {
                activity.hideSpin()
                if (res.optBoolean("ok")) activity.toast("Спасибо за оценку!")
                else activity.toast(activity.authErrorText(res.optString("error"), "Не удалось отправить оценку"))
                activity.refresh()
            }
        } }
