/*
 * Starts the RuStore push client and requests its current token. When the token arrives, it is
 * registered with the backend through PushReg.
 */
package ru.ralverex.passenger

import android.app.Application
import android.content.Context
import android.util.Log
import ru.rustore.sdk.pushclient.RuStorePushClient

object RuStoreBridge {
    private const val PROJECT_ID = "YOUR_RUSTORE_PROJECT_ID"

    fun init(ctx: Context) {
        Log.i("RuStorePush", "init start")
        try {
            // The cast assumes the application context is an Application. A failure here or inside
            // init is caught and logged below.
            RuStorePushClient.init(ctx.applicationContext as Application, PROJECT_ID)
            Log.i("RuStorePush", "getToken start")
            // The token arrives asynchronously and only its length is logged. A failure is logged
            // too, and no retry happens here.
            RuStorePushClient.getToken()
                .addOnSuccessListener { token ->
                    Log.i("RuStorePush", "token len=" + token.length)
                    PushReg.register(ctx, "rustore", token)
                }
                .addOnFailureListener { e -> Log.e("RuStorePush", "getToken failed", e) }
        } catch (e: Exception) {
            Log.e("RuStorePush", "init failed", e)
        }
    }
}
