/*
 * Handles Firebase Cloud Messaging. A refreshed token goes to PushReg.register under "fcm", and
 * each incoming message becomes a high-importance notification on the "orders" channel that opens
 * MainActivity carrying the order id.
 */
package ru.ralverex.passenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FortunaFcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) { PushReg.register(this, "fcm", token) }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        // The notification payload wins over data fields, and a fixed app name is the last
        // fallback.
        val title = msg.notification?.title ?: d["title"] ?: "Фортуна Такси"
        val body = msg.notification?.body ?: d["body"] ?: ""
        // A missing or non-numeric order_id becomes 0.
        val orderId = d["order_id"]?.toIntOrNull() ?: 0
        // For example, order 42 with event "accepted" gives "order:42:accepted". Its hashCode
        // serves as both the PendingIntent request code and the notification id.
        val tag = "order:${orderId}:${d["event"] ?: "push"}"

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating an existing channel again is a no-op, so this can run on every message.
        nm.createNotificationChannel(NotificationChannel("orders", "Заказы", NotificationManager.IMPORTANCE_HIGH))
        // Distinct request codes keep the intents of different orders apart, and
        // FLAG_UPDATE_CURRENT refreshes the extras on a reused one.
        val open = PendingIntent.getActivity(this, tag.hashCode(),
            Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("order_id", orderId)
            }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, "orders")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title).setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(open).build()
        // одно уведомление на заказ и событие: повторный push того же события заменяет предыдущий
        nm.notify(tag.hashCode(), n)
    }
}
