/*
 * Posts a star rating and optional comment for order id, then hides the spinner, thanks the user
 * and refreshes.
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
            Api.post(activity.base, "/api/orders/$id/rate", body, activity.token)
            activity.ui.post { activity.hideSpin(); activity.toast("Спасибо за оценку!"); activity.refresh() }
        } }
