/*
 * Queries the SMS verification status for the current verification id and device. It logs the user
 * in as soon as the response carries a token.
 */
package ru.ralverex.passenger

import org.json.JSONObject

// проверка статуса SMS-верификации
internal class SmsStatusCheck(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val resp = Api.post(activity.base, "/api/auth/sms/status", JSONObject().put("verification_id", activity.smsVerificationId).put("device_id", activity.deviceId()))
        activity.ui.post {
            if (resp.optString("token", "").isNotEmpty()) { activity.handleSmsLogin(resp) }
            else if (resp.optBoolean("ok")) {
                val st = resp.optInt("status", 0)
                // Statuses 2 and 16 end verification with an error shown to the user. Any other
                // status, or a response without ok, changes nothing.
                if (st == 2 || st == 16) {
                    activity.authErr.text = "Не удалось подтвердить номер. Запросите код заново."
                    activity.stopSmsPolling()
                }
            }
        }
    }
}
