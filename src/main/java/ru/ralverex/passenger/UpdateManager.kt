/*
 * Checks the server for a newer build of this app, offers it to the user, downloads the package
 * into private storage and passes it to the system installer. checkUpdate queries the server on a
 * background thread and returns to the UI thread to show the offer dialog. Accepting the offer
 * calls download, whose worker thread runs tryFetch and then verifyApk before install. verifyApk
 * checks the expected size, the SHA-256 hex digest, the package name, the version code and the
 * signer set. install repeats that check with the hash and size that download stored in lastSha
 * and lastSize, so download must run before install.
 */
package ru.ralverex.passenger

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Bound to one activity, which supplies the preferences, the package manager, the UI thread and
 * the context for dialogs, toasts and the installer intent.
 */
class UpdateManager(private val act: Activity) {
    private val app = "passenger"
    private val prefs = act.getSharedPreferences("fortuna", Context.MODE_PRIVATE)
    /**
     * Version code already offered by this instance; starting at -1 makes any real code differ,
     * and a later check returning the same code, e.g. 12 after 12 was offered, opens no second
     * dialog.
     */
    private var shownFor = -1
    // Проверка обновления (userInitiated = нажатие вручную → ответ «нет обновлений»/«нет связи» показываем тостом)
    fun checkUpdate(userInitiated: Boolean = false) {
        Thread {
            try {
                // The server address comes from preferences, falling back to the default when the
                // key was never stored.
                val base = prefs.getString("base_url", MainActivity.DEFAULT_BASE)!!
                val j = Api.get(base, "/api/update/$app")
                if (!j.optBoolean("ok")) return@Thread
                val vc = j.getInt("versionCode"); val vn = j.getString("versionName")
                val notes = j.optString("notes", ""); val url = j.getString("apkUrl")
                val sha = j.optString("sha256", ""); val size = j.optLong("size", 0)
                // The offer needs the server code to be strictly greater than the installed one,
                // e.g. server 12 against installed 11; equal codes do not qualify.
                val cur = act.packageManager.getPackageInfo(act.packageName, 0).versionCode
                if (vc > cur && vc != shownFor) {
                    shownFor = vc
                    // The response's apkUrl is appended to the base address, so it is used as a
                    // path on the same server.
                    act.runOnUiThread { showDialog(vn, notes, base + url, sha, size) }
                } else if (userInitiated) act.runOnUiThread { Toast.makeText(act, "У вас последняя версия", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) { if (userInitiated) act.runOnUiThread { Toast.makeText(act, "Нет связи с сервером", Toast.LENGTH_SHORT).show() } }
        }.start()
    }
    /**
     * Returns true only when an active network exists and has the Wi-Fi transport; no network or
     * unknown capabilities count as not Wi-Fi.
     */
    private fun isWifi(): Boolean { val cm = act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager; val n = cm.activeNetwork ?: return false; return cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
    private fun showDialog(vn: String, notes: String, url: String, sha: String, size: Long) {
        val layout = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0) }
        val msg = TextView(act).apply { text = "Доступна версия $vn.\n$notes\n\nОбновить приложение «Фортуна»?"; setTextColor(Color.BLACK) }
        // Pre-checked from the stored wifi_only flag; the choice is saved only when the user
        // presses install.
        val wifiCb = CheckBox(act).apply { text = "Скачивать только по Wi-Fi"; isChecked = prefs.getBoolean("wifi_only", false); setTextColor(Color.BLACK) }
        layout.addView(msg); layout.addView(wifiCb)
        AlertDialog.Builder(act).setTitle("Обновление Фортуны").setView(layout)
            .setPositiveButton("Установить") { _, _ -> prefs.edit().putBoolean("wifi_only", wifiCb.isChecked).apply()
                // With Wi-Fi-only set and no Wi-Fi, the dialog closes with a toast and nothing is
                // downloaded or scheduled.
                if (wifiCb.isChecked && !isWifi()) { Toast.makeText(act, "Нет Wi-Fi — обновление подождёт", Toast.LENGTH_LONG).show(); return@setPositiveButton }
                download(url, sha, size) }
            .setNegativeButton("Позже", null).show()
    }
    private fun download(url: String, sha: String, size: Long) {
        // Stored so that install rechecks the file against the same expected hash and size.
        lastSha = sha; lastSize = size
        // Starts indeterminate and switches to a percentage only once the server reports a content
        // length.
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; isIndeterminate = true }
        val dlg = AlertDialog.Builder(act).setTitle("Скачивание обновления…").setView(bar).setCancelable(false).show()
        Thread {
            val out = File(act.filesDir, "update.apk")
            try { if (out.exists()) out.delete() } catch (_: Exception) {}
            var ok = tryFetch(url, out, bar)
            // Verification runs only after a complete fetch; a failed fetch and a failed check
            // both delete the file and show the same rejection toast.
            if (ok) ok = verifyApk(out, sha, size)
            act.runOnUiThread {
                if (ok) { dlg.dismiss(); install(out) }
                else { try { if (out.exists()) out.delete() } catch (_: Exception) {}; dlg.dismiss(); Toast.makeText(act, "Файл обновления не прошёл проверку — установка отменена", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }
    private fun tryFetch(url: String, out: File, bar: ProgressBar): Boolean {
        return try {
            // Connect timeout is 20 s and read timeout 120 s; Tls.apply runs on the connection
            // before contentLength triggers the request.
            val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 20000; readTimeout = 120000; Tls.apply(this) }
            val total = c.contentLength
            c.inputStream.use { inp -> out.outputStream().use { o ->
                val buf = ByteArray(65536); var sent = 0L; var n: Int
                while (inp.read(buf).also { n = it } >= 0) { o.write(buf, 0, n); sent += n
                    // Percentage of bytes received, e.g. 5242880 of 20971520 bytes gives 25; it is
                    // skipped when the length is unknown (-1), which also avoids dividing by zero.
                    if (total > 0) { val p = (100 * sent / total).toInt(); act.runOnUiThread { bar.isIndeterminate = false; bar.progress = p } } }
            } }
            true
        } catch (e: Exception) { false }
    }
    private fun verifyApk(apk: File, sha: String, size: Long): Boolean {
        try {
            if (!apk.exists()) return false
            // A size of 0 or less skips the length check and an empty hash skips the digest, but
            // the signature comparison below always runs.
            if (size > 0 && apk.length() != size) return false
            if (sha.isNotEmpty()) {
                val md = MessageDigest.getInstance("SHA-256")
                apk.inputStream().use { i -> val b = ByteArray(131072); var n: Int
                    while (i.read(b).also { n = it } >= 0) md.update(b, 0, n) }
                // The digest becomes 64 lowercase hex characters and is compared ignoring case, so
                // an uppercase server hash also matches.
                val hex = md.digest().joinToString("") { "%02x".format(it) }
                if (!hex.equals(sha, ignoreCase = true)) return false
            }
        } catch (e: Exception) { return false }
        // Подпись файла обновления должна совпадать с подписью текущей установки
        try {
            val pm = act.packageManager
            val cur = pm.getPackageInfo(act.packageName, PackageManager.GET_SIGNATURES)
            val curCode = cur.versionCode
            val a = archiveSigs(pm, apk.absolutePath) ?: return false
            if (a.pkg != act.packageName) return false
            if (a.code < curCode) return false  // защита от отката версии
            // Signers must be equal as sets of certificate char strings, so an archive with an
            // extra or a missing signer is rejected.
            val curSigs = (cur.signatures ?: return false).map { it.toCharsString() }.toSet()
            return a.sigs == curSigs
        } catch (e: Exception) { return false }
    }
    /**
     * Package name, version code and signer set read from an archive file.
     */
    private class Arch(val pkg: String, val code: Int, val sigs: Set<String>)

    @Suppress("DEPRECATION")
    private fun archiveSigs(pm: PackageManager, path: String): Arch? {
        return try {
            // Reads signers through the signing-certificate API first; if that gives none, reads
            // the archive again with the older signatures flag.
            var p = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)
            var sigs = p?.signingInfo?.apkContentsSigners
            if (sigs == null) {
                p = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES)
                sigs = p?.signatures
            }
            if (p == null || sigs == null) return null
            // A missing package name or any exception returns null, which verifyApk treats as a
            // failed check.
            Arch(p.packageName ?: return null, p.versionCode, sigs.map { it.toCharsString() }.toSet())
        } catch (e: Exception) { null }
    }
    private fun install(apk: File) {
        // Последняя линия защиты: перепроверка файла перед установкой
        if (!verifyApk(apk, lastSha, lastSize)) {
            try { if (apk.exists()) apk.delete() } catch (_: Exception) {}
            Toast.makeText(act, "Файл обновления не прошёл проверку — установка отменена", Toast.LENGTH_LONG).show(); return
        }
        try {
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for the app; the granted read permission lets the installer open a file in
            // private storage.
            val uri = FileProvider.getUriForFile(act, "${act.packageName}.provider", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "application/vnd.android.package-archive"); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            act.startActivity(intent)
        } catch (e: Exception) { Toast.makeText(act, "Разрешите «Установку из неизвестных источников» для этого приложения", Toast.LENGTH_LONG).show() }
    }
    /**
     * Set by download before the fetch starts and read by install for its recheck.
     */
    private var lastSha = ""; private var lastSize = 0L
}
