/*
 * Handles RuStore push callbacks. A new token is registered again with the backend through
 * PushReg, while messages, deletions and errors are only logged.
 */
package ru.ralverex.passenger

import android.util.Log
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

class RuStorePushService : RuStoreMessagingService() {

    override fun onNewToken(token: String) {
        Log.i("RuStorePush", "onNewToken len=" + token.length)
        // PushReg skips this registration when no passenger session token is stored.
        PushReg.register(this, "rustore", token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i("RuStorePush", "onMessageReceived id=" + message.messageId + " data=" + message.data)
    }

    override fun onDeletedMessages() {
        Log.w("RuStorePush", "onDeletedMessages")
    }

    override fun onError(errors: List<RuStorePushClientException>) {
        // Only each exception's class name is logged, not its message.
        for (e in errors) Log.w("RuStorePush", "onError: " + e.javaClass.simpleName)
    }
}
