/*
 * Stand-in for the RuStore push SDK (not served by any registry here): only the members the app
 * calls. It plays the phone's push service: init gives this install a token of its own, kept in
 * the app's preferences, and getToken hands it back asynchronously on the main thread.
 */
package ru.rustore.sdk.pushclient

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException

object RuStorePushClient {
    @Volatile private var app: Application? = null

    fun init(application: Application, projectId: String) { app = application }

    fun getToken(): Task<String> {
        val t = Task<String>()
        val a = app ?: return t.finish(null, RuStorePushClientException("RuStorePushClient.init() first"))
        val sp = a.getSharedPreferences("rustore_push", Context.MODE_PRIVATE)
        val token = sp.getString("token", null) ?: UUID.randomUUID().toString().also { sp.edit().putString("token", it).apply() }
        return t.finish(token, null)
    }
}

/** The asynchronous answer: listeners added right after the call are called on the main thread. */
class Task<T> internal constructor() {
    private val ok = ArrayList<(T) -> Unit>()
    private val fail = ArrayList<(Throwable) -> Unit>()

    fun addOnSuccessListener(l: (T) -> Unit): Task<T> = apply { ok.add(l) }
    fun addOnFailureListener(l: (Throwable) -> Unit): Task<T> = apply { fail.add(l) }

    internal fun finish(v: T?, e: Throwable?): Task<T> = apply {
        Handler(Looper.getMainLooper()).post { if (e == null) ok.forEach { it(v as T) } else fail.forEach { it(e) } }
    }
}
