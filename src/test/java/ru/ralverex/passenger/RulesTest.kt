/*
 * Drives the passenger app through its rules against the in-memory server that AppTest provides.
 * Each test launches the activity, types and clicks, and waits with idleUntil for a toast, dialog
 * or visible box. Server state such as orders, verifications and accounts is then read directly to
 * confirm what the app sent. To simulate no answer, several tests point the "base_url" preference
 * at a dead port, then restore server.base.
 */
package ru.ralverex.passenger

import android.widget.NumberPicker
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : AppTest() {
    /**
     * Binds a free ephemeral port, reads its number and closes the socket, so this URL names a
     * port with nothing listening and connections to it fail.
     */
    private val dead get() = "https://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @Test fun apiTurnsErrorRepliesIntoJson() {
        // The server answers an unknown path with a plain-text 404, not JSON, so Api has to build
        // the "http_404" error itself.
        val notJson = Api.get(server.base, "/no/such/path")
        assertEquals("http_404", notJson.getString("error"))
        // An unknown X-Token makes the server throw Fail("auth"), which it answers with 401.
        val refused = Api.get(server.base, "/api/me", "unknown")
        assertEquals("auth", refused.getString("error")); assertEquals(401, refused.getInt("httpCode"))
    }

    @Test fun smsStatusesTwoAndSixteenEndTheVerification() {
        for (expire in listOf(false, true)) {
            // A TTL of 0 makes the server report status 16 (expired). Otherwise three wrong codes
            // push the wrong count to 3 and the status to 2. The app must show the same message
            // for both.
            server.smsTtlMs = if (expire) 0 else 300_000
            val act = launch(); act.type(R.id.phone, "79990000001"); act.click(R.id.sendSms)
            idleUntil { act.shown(R.id.codeBox) }
            // verifications is a LinkedHashMap, so its last key is the verification just
            // requested.
            val id = server.verifications.keys.last()
            if (!expire) repeat(3) { Api.post(server.base, "/api/auth/sms/verify", JSONObject().put("verification_id", id).put("code", "bad")) }
            idleUntil { act.authErr.text.toString() == "Не удалось подтвердить номер. Запросите код заново." }
        }
    }

    @Test fun confirmGoRefusesWithoutTimeDestinationOrPickup() {
        signIn(); val act = launch(); act.click(R.id.openSheet)
        act.click(R.id.prebook); act.click(R.id.go)
        idleUntil { toast() == "Выберите время подачи: нажмите «🕐 время подачи»" }
        act.click(R.id.prebook); act.click(R.id.go)
        idleUntil { toast() == "Укажите куда едем: выберите из списка, введите или поставьте точку" }
        act.type(R.id.routeTo, "Советская 1"); act.click(R.id.go)
        idleUntil { toast() == "Двигайте карту или нажмите ◎" }
    }

    @Test fun makeOrderReauthsOnceAndRetriesWithTheSameKey() {
        signIn(); val act = launch(); settle()
        // A stale token makes the first order get refused with auth. Exactly one stored order
        // shows the app refreshed once and did not send twice.
        act.token = "stale"
        act.orderUpToConfirm().ok()
        idleUntil { server.orders.size == 1 && !act.orderSending }
        val base = server.base
        val confirm = act.orderUpToConfirm("Горького 40")
        // With the server unreachable, the send fails and the key stays in pending_order_key. The
        // server stores orders by phone plus key, so the retry must reuse it.
        prefs.edit().putString("base_url", dead).commit(); confirm.ok()
        val retry = waitDialog("Нет ответа сервера")
        val key = prefs.getString("pending_order_key", "")
        prefs.edit().putString("base_url", base).commit(); retry.ok()
        idleUntil { server.orders.size == 2 && prefs.getString("pending_order_key", null) == null }
        assertEquals(key, server.orders[1].body.getString("idempotency_key"))
    }

    @Test fun accountDeletionNamesEachRefusal() {
        placeOrder(signIn()); val act = launch()
        // The server checks the password (the phone), then the word, then any order still "new".
        // placeOrder leaves one, which gives the third refusal.
        for ((pass, word, text) in listOf(Triple("123", "УДАЛИТЬ", "Неверный пароль"), Triple(phone, "да", "Подтверждение не принято"),
                Triple(phone, "УДАЛИТЬ", "Сначала завершите активный заказ"))) {
            AccountDeletionJob(act, pass, word)(); idleUntil { toast() == text }
        }
        assertTrue(server.accounts.containsKey(phone))
    }

    @Test fun addressWatcherKeepsItsFloorAndCooldown() {
        signIn(); val act = launch()
        act.type(R.id.routeTo, "Тв"); settle()
        // Two letters are below the suggestion floor, so no suggestions appear.
        assertEquals(0, act.count(R.id.routeTo))
        // Asked too often, the server answers 429 and the app cools down for a few seconds
        repeat(6) { act.fetchSuggestions("Тверь") {} }
        idleUntil { act.sugCooldownUntil > 0 }
        // After 1.1 s the server's window is clear, but the app is still cooling down, so typing
        // still yields no suggestions.
        Thread.sleep(1100); settle()
        act.type(R.id.routeTo, "Советская"); settle()
        assertEquals(0, act.count(R.id.routeTo))
    }

    @Test fun dayPickerClampsToTheLeapFebruary() {
        fun np(v: Int) = NumberPicker(app).apply { minValue = 0; maxValue = 3000; value = v }
        val day = np(31)
        // 2028 is a leap year and month value 1 is February, so day 31 is clamped to 29.
        ClampDayAction(np(2028), np(1), day)()
        assertEquals(29, day.maxValue); assertEquals(29, day.value)
    }

    @Test fun updateRefusesAnotherHashPackageOrSigner() {
        for (case in 0..2) {
            ShadowToast.reset()
            // Case 0 alters the file hash, case 1 the package and case 2 the signer. Each must be
            // refused with no activity started.
            if (case == 0) offerUpdate(tamper = true) else if (case == 1) offerUpdate(pkg = "ru.other") else offerUpdate(signer = "0bad")
            idleUntil { toast() == "Файл обновления не прошёл проверку — установка отменена" }
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test fun silentAuthSendsToSignInOnlyWhenRefused() {
        signIn(); val act = launch(); idleUntil { act.shown(R.id.mainBox) }
        val base = server.base
        prefs.edit().putString("base_url", dead).commit()
        // No answer is not a refusal, so the main screen stays.
        SilentAuthAction(true, act)(); settle()
        assertTrue(act.shown(R.id.mainBox))
        // The server rejects an unknown refresh token with 401, which must send the user to
        // sign-in.
        prefs.edit().putString("base_url", base).putString("refresh_token", "bogus").commit()
        SilentAuthAction(true, act)(); idleUntil { act.shown(R.id.authBox) }
    }
}
