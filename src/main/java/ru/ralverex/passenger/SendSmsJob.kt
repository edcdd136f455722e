/*
 * Requests an SMS code for a passenger phone number without a token. On success it stores the
 * verification state for the code-entry step.
 */
package ru.ralverex.passenger

import org.json.JSONObject

internal class SendSmsJob(
    private val phoneDigits: String, private val activity: MainActivity, private val name: String,
) : () -> Unit {
    override fun invoke() {
            // phoneDigits must hold digits only. The "+" is added here and again when saved as
            // smsPhone.
            val b = JSONObject().put("phone", "+$phoneDigits").put("role", "passenger").put("device_id", activity.deviceId())
            // An empty name is not sent at all.
            if (name.isNotEmpty()) b.put("name", name)
            val res = Api.post(activity.base, "/api/auth/sms/send", b)
            activity.ui.post {
                activity.hideSpin()
                if (res.optBoolean("ok")) {
                    // verification_id, phone and name are stored before showSmsStep, which can
                    // then rely on them.
                    activity.smsVerificationId = res.optString("verification_id")
                    activity.smsPhone = "+$phoneDigits"; activity.smsName = name
                    activity.showSmsStep()
                } else activity.authErr.text = activity.smsErrorText(res.optString("error", ""))
            }
        } }
