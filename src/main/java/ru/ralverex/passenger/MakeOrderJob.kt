/*
 * Submits a ride order built from pickup and destination text and coordinates, then reports the
 * result on the UI thread through activity.ui. The request body carries the idempotency key. A
 * retry from the failure dialog passes that same key back into makeOrder, so a resend reuses it.
 * invoke sleeps and does its UI work only inside activity.ui.post, so it is run on a worker
 * thread.
 */
package ru.ralverex.passenger

import android.app.AlertDialog
import org.json.JSONObject

internal class MakeOrderJob(
    private val fAddr: String, private val tAddr: String,
    private val activity: MainActivity,
    private val fLa: Double, private val fLo: Double,
    private val tLa: Double, private val tLo: Double,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        // An address that looksCoords accepts is replaced by reverseAddr's result for the same
        // endpoint's coordinates. Any other text is sent as typed, after cleanAddr.
        val fa = if (activity.looksCoords(fAddr)) activity.reverseAddr(fLa, fLo, fAddr) else fAddr
        val ta = if (activity.looksCoords(tAddr)) activity.reverseAddr(tLa, tLo, tAddr) else tAddr
        val o = JSONObject().put("from_addr", activity.cleanAddr(fa)).put("to_addr", activity.cleanAddr(ta))
            .put("from_lat", fLa).put("from_lon", fLo).put("to_lat", tLa).put("to_lon", tLo)
            .put("payment", activity.payMethod)
            // ключ идемпотентности: повторная отправка идёт с тем же ключом
            .put("idempotency_key", key)
        // Пожелание пассажира уходит в comment (пустая строка, если поле недоступно)
        val cmt = try { activity.eComment.text.toString() } catch (_: Exception) { "" }
        o.put("comment", cmt)
        // scheduled_at is left out entirely when schedTs is zero or negative.
        if (activity.schedTs > 0) o.put("scheduled_at", activity.schedTs.toDouble())
        var res = Api.post(activity.base, "/api/orders", o, activity.token)
        // After an auth error the job calls silentAuth, waits 1.5 s and posts the same body once
        // more with whatever activity.token now holds. A second failure is not retried.
        if (!res.optBoolean("ok") && res.optString("error") == "auth") {
            activity.silentAuth(true); Thread.sleep(1500)
            res = Api.post(activity.base, "/api/orders", o, activity.token)
        }
        activity.ui.post {
            // orderSending is cleared on every outcome, so another order can be started after
            // success or failure.
            activity.hideSpin(); activity.orderSending = false
            if (res.optBoolean("ok")) {
                // заказ создан → ключ больше не нужен
                try { activity.prefs.edit().remove("pending_order_key").apply() } catch (_: Exception) {}
                // A missing price becomes 0.0 and gives the plain toast. A price of 350.0 gives
                // "Заказ создан ≈ 350.0₽".
                val pr = res.optDouble("price", 0.0)
                activity.toast(if (pr > 0) "Заказ создан ≈ ${pr}₽" else "Заказ создан")
                activity.closeSheet(); activity.toSet = false
                // очистка поля назначения после успеха, чтобы повторный заказ не ушёл по старому адресу
                try { activity.routeTo.setText("") } catch (_: Exception) {}
                activity.refresh()
            }
            else {
                val err = res.optString("error")
                // Сеть или HTTP-ошибка — заказ мог создаться на сервере: предлагаем повторить
                // с тем же ключом или сверить список заказов.
                if (err == "network" || (err.startsWith("http_"))) {
                    AlertDialog.Builder(activity)
                        .setTitle("Нет ответа сервера")
                        .setMessage("Заказ мог создаться. Повторить отправку безопасно?")
                        .setPositiveButton("Повторить") { _, _ ->
                            activity.makeOrder(fAddr, fLa, fLo, tAddr, tLa, tLo, key)
                        }
                        .setNegativeButton("Проверить список") { _, _ ->
                            // возможно, заказ уже есть — обновляем данные, не пересоздаём
                            activity.refresh()
                        }
                        .show()
                } else {
                    activity.toast(activity.authErrorText(err, "Не удалось создать заказ"))
                }
            }
        } }
}
