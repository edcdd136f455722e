/* Stand-in for the RuStore push SDK's message (not served by any registry here). */
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage(val messageId: String?, val data: Map<String, String>)
