/* Stand-in for the RuStore push SDK's error (not served by any registry here). */
package ru.rustore.sdk.pushclient.messaging.exception

class RuStorePushClientException(message: String) : Exception(message)
