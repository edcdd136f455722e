/*
 * Carries a confirmed route's endpoints and label into the dialog click, forwarding them with the
 * dialog and button index to onConfirmClick.
 */
package ru.ralverex.passenger

import android.content.DialogInterface

class ConfirmClickListener(
    val activity: MainActivity,
    val fromAddr: String,
    val fromLat: Double,
    val fromLon: Double,
    val toAddr: String,
    val toLat: Double,
    val toLon: Double,
    val label: String,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, w: Int) {
        activity.onConfirmClick(d, w, fromAddr, fromLat, fromLon, toAddr, toLat, toLon, label)
    }
}
