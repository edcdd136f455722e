/*
 * Asks the server to delete the account using the password and confirmation word. On the UI thread
 * it then either logs out or maps the error code to a message.
 */
package ru.ralverex.passenger

import org.json.JSONObject

// токены чистим локально только после подтверждённого сервером ok
internal class AccountDeletionJob(
    private val activity: MainActivity, private val pass: String, private val word: String,
) : () -> Unit {
    override fun invoke() {
            val res = Api.post(activity.base, "/api/account/delete",
                JSONObject().put("password", pass).put("confirm", word), activity.token)
            activity.ui.post {
                activity.hideSpin()
                if (res.optBoolean("ok")) {
                    // The in-memory token and both stored tokens are cleared before showAuth, so
                    // nothing left behind can act for the deleted account.
                    activity.token = ""
                    activity.prefs.edit().remove("token").remove("refresh_token").apply()
                    activity.showAuth()
                    activity.toast("Аккаунт удалён")
                } else activity.toast(when (res.optString("error")) {
                    "bad_password" -> "Неверный пароль"
                    "confirm_required" -> "Подтверждение не принято"
                    "active_order" -> "Сначала завершите активный заказ"
                    "driver_contact_support" -> "Водительский аккаунт удаляет диспетчер"
                    else -> "Не удалось удалить аккаунт"
                })
            }
        } }
