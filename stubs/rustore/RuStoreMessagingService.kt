/*
 * Stand-in for the RuStore push SDK's messaging types (not served by any registry here): the
 * service the app extends, the message it receives and the error it is told of.
 */
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

abstract class RuStoreMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onDeletedMessages() {}
    open fun onError(errors: List<RuStorePushClientException>) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
