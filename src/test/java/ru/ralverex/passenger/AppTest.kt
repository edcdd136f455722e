package ru.ralverex.passenger

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import taxiserver.TaxiServer

/** Each test gets its own server stand-in on a free loopback port, and the app's base_url points at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: TaxiServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("fortuna", Context.MODE_PRIVATE)
    val phone = "+79990000001"

    @Before fun startServer() {
        Tls.ensure(app); use(TaxiServer())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    @After fun stopServer() { runCatching { server.stop() } }

    fun use(s: TaxiServer) { server = s; prefs.edit().putString("base_url", s.base).commit() }

    /** Runs the main looper, moving its clock on, until cond holds while the workers answer. */
    fun idleUntil(cond: () -> Boolean) {
        repeat(400) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    /** A second of the looper's time, with real time for the workers to answer. */
    fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }

    fun signIn(): String {
        val id = Api.post(server.base, "/api/auth/sms/send", JSONObject().put("phone", phone).put("role", "passenger"))
            .getString("verification_id")
        val t = Api.post(server.base, "/api/auth/sms/verify", JSONObject().put("verification_id", id).put("code", server.verifications.getValue(id).code))
        prefs.edit().putString("token", t.getString("token")).putString("refresh_token", t.getString("refresh_token")).commit()
        return t.getString("token")
    }

    /** An order from А to Б placed straight through the API, as another device of the account would. */
    fun placeOrder(token: String) = Api.post(server.base, "/api/orders", JSONObject().put("from_addr", "А").put("to_addr", "Б").put("from_lat", 56.85)
        .put("from_lon", 35.9).put("to_lat", 56.86).put("to_lon", 35.91).put("payment", "cash").put("idempotency_key", "k"), token)

    fun launch(i: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()

    fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    fun MainActivity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun MainActivity.count(id: Int) = (findViewById<View>(id) as? AutoCompleteTextView)?.adapter?.count ?: findViewById<ViewGroup>(id).childCount

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    fun waitDialog(title: String): AlertDialog { idleUntil { shadowOf(dialog() ?: return@idleUntil false).title == title }; return dialog()!! }
    fun AlertDialog.edits() = all(window!!.decorView, EditText::class.java)
    fun AlertDialog.ok() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    fun <T : View> all(v: View, c: Class<T>): List<T> =
        (if (c.isInstance(v)) listOf(c.cast(v)) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), c) } } ?: emptyList())
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The pickup through ◎: the device knows where it is, near the railway station. */
    fun MainActivity.pickup() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 56.8367; longitude = 35.8950 })
        click(R.id.locate); idleUntil { fromSet }
    }

    /** Pickup, a typed destination and the order sheet's button: the confirm dialog is up. */
    fun MainActivity.orderUpToConfirm(dest: String = "Советская 30"): AlertDialog {
        pickup(); type(R.id.routeTo, dest); click(R.id.openSheet); click(R.id.go)
        return waitDialog("Подтвердите заказ")
    }

    /** Publishes a build of version 2 and answers the offer: the host's part is set as a device would. */
    fun offerUpdate(pkg: String? = null, signer: String = "c0ffee", tamper: Boolean = false): MainActivity {
        val apk = File(app.cacheDir, "new.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        server.stop(); use(TaxiServer(apk = apk, versionCode = 2, versionName = "1.1", notes = "Быстрее"))
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("c0ffee"))
        pm.setPackageArchiveInfo(File(app.filesDir, "update.apk").absolutePath, PackageInfo().apply {
            packageName = pkg ?: app.packageName; versionCode = 2; signatures = arrayOf(Signature(signer)) })
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val act = launch()
        val d = waitDialog("Обновление Фортуны")
        if (tamper) apk.writeBytes(ByteArray(3000))
        d.ok()
        return act
    }
}
