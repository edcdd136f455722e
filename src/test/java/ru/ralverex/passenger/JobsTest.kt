package ru.ralverex.passenger

import android.app.NotificationManager
import android.os.Bundle
import android.widget.RatingBar
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import taxiserver.TaxiServer

/** One test a job, each started from MainActivity as the app joins it. */
class JobsTest : AppTest() {
    @Test fun signInBySms() {
        val act = launch()
        act.type(R.id.phone, "+7 999 000-00-01"); act.type(R.id.name, "Анна"); act.click(R.id.sendSms)
        idleUntil { act.shown(R.id.codeBox) }
        act.type(R.id.code, server.verifications.values.last().code); act.click(R.id.verify)
        idleUntil { act.shown(R.id.mainBox) }
        assertEquals("Анна", server.accounts.getValue(phone).name)
        assertTrue(Api.get(server.base, "/api/me", prefs.getString("token", "")).optBoolean("ok"))
    }

    @Test fun staleSessionIsRefreshedAtStart() {
        signIn(); prefs.edit().putString("token", "stale").commit()
        val act = launch()
        idleUntil { act.token != "stale" }
        assertTrue(Api.get(server.base, "/api/me", prefs.getString("token", "")).optBoolean("ok"))
        assertTrue(act.shown(R.id.mainBox))
    }

    @Test fun suggestionsWhileTyping() {
        signIn(); val act = launch()
        act.routeTo.requestFocus(); act.type(R.id.routeTo, "Советская")
        idleUntil { act.count(R.id.routeTo) == 3 }
    }

    @Test fun pickupFromSuggestionOrLocation() {
        signIn(); val act = launch()
        act.type(R.id.routeFrom, "Привокзальная"); idleUntil { act.count(R.id.routeFrom) == 1 }
        act.findViewById<android.widget.AutoCompleteTextView>(R.id.routeFrom).onItemClickListener.onItemClick(null, null, 0, 0)
        idleUntil { act.fromSet }
        assertEquals(56.8366, act.fromLat, 1e-9)
        act.fromSet = false; act.pickup()
        assertEquals("Тверь, Привокзальная площадь, 1", act.pickupAddrTxt)
        assertEquals(56.8367, act.fromLat, 1e-9)
    }

    @Test fun destinationFromSuggestion() {
        signIn(); val act = launch()
        act.type(R.id.routeTo, "Трёхсвятская 28"); idleUntil { act.count(R.id.routeTo) == 1 }
        act.routeTo.onItemClickListener.onItemClick(null, null, 0, 0)
        idleUntil { act.toSet }
        assertEquals(56.8627, act.toLat, 1e-9)
        assertEquals("Тверь, Трёхсвятская улица, 28", act.routeTo.text.toString())
        assertTrue(act.shown(R.id.sheet))
    }

    @Test fun favouritesAddShowRouteDelete() {
        signIn(); val act = launch()
        act.click(R.id.addFav)
        waitDialog("Избранное место").apply { edits()[0].setText(" Горького  140 "); edits()[1].setText("Дача"); ok() }
        idleUntil { act.count(R.id.favsList) == 1 }
        assertEquals(1, act.count(R.id.sheetFavs))
        idleUntil { server.accounts.getValue(phone).favorites["Дача"]?.optString("addr") == "Горького 140" }
        val fav = act.findViewById<android.view.ViewGroup>(R.id.favsList).getChildAt(0)
        fav.performClick(); idleUntil { act.toSet }
        assertEquals(56.8775, act.toLat, 1e-9)
        fav.performLongClick()
        assertEquals(0, act.count(R.id.favsList))
        idleUntil { server.accounts.getValue(phone).favorites.isEmpty() }
    }

    @Test fun orderNow() {
        signIn(); val act = launch()
        act.type(R.id.eComment, "Детское кресло"); act.click(R.id.payCard)
        act.orderUpToConfirm().ok()
        idleUntil { act.count(R.id.ordersList) > 0 }
        val o = server.orders.single().body
        assertEquals("Детское кресло", o.getString("comment"))
        assertEquals("card", o.getString("payment"))
        assertEquals(56.8562, o.getDouble("to_lat"), 1e-9)
        assertEquals("Тверь, Привокзальная площадь, 1", o.getString("from_addr"))
        assertTrue(o.getString("idempotency_key").isNotEmpty())
        assertFalse(o.has("scheduled_at"))
        assertFalse(act.shown(R.id.sheet))
    }

    @Test fun prebookCarriesScheduledAt() {
        signIn(); val act = launch()
        act.click(R.id.openSheet); act.click(R.id.prebook); act.click(R.id.pickTime)
        waitDialog("Время подачи").ok(); idleUntil { act.schedTs > 0 }
        act.orderUpToConfirm().ok()
        idleUntil { server.orders.isNotEmpty() }
        assertEquals(act.schedTs, server.orders.single().body.getLong("scheduled_at"))
    }

    private fun ordered(): MainActivity {
        placeOrder(signIn())
        Api.post(server.base, "/dispatch/orders/1/done", JSONObject())
        val act = launch(); idleUntil { act.count(R.id.ordersList) == 2 }
        return act
    }

    private fun MainActivity.orderButton(i: Int) = findViewById<android.view.ViewGroup>(R.id.ordersList).let { (it.getChildAt(1) as android.view.ViewGroup).getChildAt(i) }

    @Test fun myOrders() {
        val act = ordered()
        val row = (act.findViewById<android.view.ViewGroup>(R.id.ordersList).getChildAt(0) as TextView).text.toString()
        assertTrue(row, row.startsWith("№1: А → Б\ndone"))
    }

    @Test fun rateOrder() {
        val act = ordered(); act.orderButton(0).performClick()
        waitDialog("Оценка заказа №1").apply { all(window!!.decorView, RatingBar::class.java)[0].rating = 4f; edits()[0].setText("Быстро"); ok() }
        idleUntil { server.orders[0].rating != null }
        assertEquals(4, server.orders[0].rating!!.getInt("rating"))
        assertEquals("Быстро", server.orders[0].rating!!.getString("comment"))
        idleUntil { toast() == "Спасибо за оценку!" }
        ShadowToast.reset(); server.stop(); act.orderButton(0).performClick(); waitDialog("Оценка заказа №1").ok()
        idleUntil { toast() == "Нет связи с сервером" }
        assertFalse(ShadowToast.showedToast("Спасибо за оценку!"))
    }

    @Test fun complain() {
        val act = ordered(); act.orderButton(1).performClick()
        waitDialog("Жалоба на заказ №1").apply { edits()[0].setText("Грубый водитель"); ok() }
        idleUntil { server.orders[0].complaints == listOf("Грубый водитель") && toast() == "Жалоба отправлена диспетчеру" }
        act.token = "stale"; act.orderButton(1).performClick()
        waitDialog("Жалоба на заказ №1").apply { edits()[0].setText("Снова"); ok() }
        idleUntil { toast() == "Сессия истекла — войдите заново" }
    }

    @Test fun deleteAccount() {
        signIn(); val act = launch(); act.click(R.id.deleteAccount)
        waitDialog("Удалить аккаунт").apply { edits()[0].setText(phone); edits()[1].setText("УДАЛИТЬ"); ok() }
        idleUntil { act.shown(R.id.authBox) }
        assertFalse(server.accounts.containsKey(phone))
        assertFalse(prefs.contains("token"))
    }

    @Test fun offlineDialogAfterAMinute() {
        server.stop()
        val act = launch(); act.lastServerOkMs -= 61_000
        waitDialog("Нет связи с сервером")
        assertTrue(act.offlineShown)
    }

    @Test fun selfUpdate() {
        offerUpdate()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }

    @Test fun pushTokensAndMessage() {
        signIn(); launch()
        idleUntil { server.accounts.getValue(phone).push["rustore"] != null }
        val fcm = Robolectric.buildService(FortunaFcmService::class.java).get()
        fcm.onNewToken("fcm-1")
        idleUntil { server.accounts.getValue(phone).push["fcm"] == "fcm-1" }
        fcm.onMessageReceived(RemoteMessage(Bundle().apply { putString("order_id", "7"); putString("title", "Машина в пути") }))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(7, shadowOf(n.contentIntent).savedIntent.getIntExtra("order_id", 0))
    }

    @Test fun tlsTrustsThePinnedCertificateOnly() {
        assertTrue(Api.get(server.base, "/api/health").optBoolean("ok"))
        val ks = File(app.cacheDir, "other.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "x", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.path, "-storepass", "fortuna")
            .inheritIO().start().waitFor()
        val other = TaxiServer(keystore = ks)
        try { assertEquals("network", Api.get(other.base, "/api/health").optString("error")) } finally { other.stop() }
    }
}
