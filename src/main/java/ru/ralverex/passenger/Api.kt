/*
 * Sends JSON HTTP GET and POST requests to a base URL plus path, adding an X-Token header when a
 * token is given. Both methods build an HttpURLConnection, pass it to Tls.apply, then share read
 * to turn the response into a JSONObject. Any exception along the way comes back as
 * {"ok":false,"error":"network"} rather than being thrown.
 */
package ru.ralverex.passenger

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
    /** GET. При сетевой ошибке — {"ok":false,"error":"network"}. */
    fun get(base: String, path: String, token: String? = null): JSONObject = try {
        val c = URL(base + path).openConnection() as HttpURLConnection
        // Timeouts are in milliseconds: 5 s to connect, 20 s to wait for data.
        c.connectTimeout = 5000; c.readTimeout = 20000
        c.setRequestProperty("Accept", "application/json")
        if (token != null) c.setRequestProperty("X-Token", token)
        Tls.apply(c)
        read(c)
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", "network")
    }

    fun post(base: String, path: String, body: JSONObject, token: String? = null): JSONObject = try {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.connectTimeout = 5000; c.readTimeout = 20000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Accept", "application/json")
        if (token != null) c.setRequestProperty("X-Token", token)
        Tls.apply(c)
        // The body must be written before read asks for the response code, which sends the
        // request.
        c.outputStream.use { it.write(bytes) }
        read(c)
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", "network")
    }

    private fun read(c: HttpURLConnection): JSONObject {
        val code = c.responseCode
        val body = try {
            // Non-2xx replies carry their body on errorStream, which may be null, so it falls back
            // to an empty string.
            val s = if (code in 200..299) c.inputStream else c.errorStream
            s?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (e: Exception) { "" }
        return try {
            // httpCode is added to whatever JSON the server sent, so a 404 with a JSON body still
            // parses. An empty or HTML body fails here and becomes, for example, error "http_404".
            JSONObject(body).put("httpCode", code)
        } catch (e: Exception) {
            // не-JSON ответ — отдаём как ошибку без падения
            JSONObject().put("ok", false).put("error", "http_$code").put("httpCode", code)
        }
    }
}
