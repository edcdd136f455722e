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
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.onConfirmClick(dialog, which, fromAddr, fromLat, fromLon, toAddr, toLat, toLon, label)
    }
}
