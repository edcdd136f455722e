/*
 * Stand-in for the taxi company's server, which can't be had here. It follows the app's API over
 * HTTPS on 127.0.0.1, with the certificate whose public part the app pins (res/raw/fortuna), and
 * keeps real state in memory: accounts, SMS verifications, tokens, orders, favourites and push
 * registrations. It "sends" each SMS by printing it, geocodes over addresses.tsv beside it, and
 * publishes one build of the app for the update check. One line is printed per request.
 * Run: mvn -B test-compile exec:java -Dexec.args="PORT [APK VERSION_CODE VERSION_NAME NOTES]"
 */
package taxiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    val apk = args.getOrNull(1)?.let(::File)
    val s = TaxiServer(args.getOrNull(0)?.toInt() ?: 8443, apk, args.getOrNull(2)?.toInt() ?: 1,
        args.getOrNull(3) ?: "1.0", args.getOrNull(4) ?: "")
    println("taxi server stand-in on ${s.base}")
}

class TaxiServer(
    port: Int = 0, val apk: File? = null, val versionCode: Int = 1, val versionName: String = "1.0", val notes: String = "",
    keystore: File = File("stubs/server/server.p12"),
) {
    class Account(val phone: String, val role: String, var name: String) {
        val favorites = LinkedHashMap<String, JSONObject>()
        val push = HashMap<String, String>()
    }
    class Verification(val phone: String, val code: String, val expires: Long) {
        var wrong = 0
        var tokens: JSONObject? = null
    }
    class Order(val id: Int, val owner: Account, val body: JSONObject, val price: Double) {
        var status = "new"
        var rating: JSONObject? = null
        val complaints = ArrayList<String>()
    }
    class Fail(val error: String) : Exception(error)

    /** How long an SMS code lives. */
    var smsTtlMs = 300_000L
    val accounts = HashMap<String, Account>()
    val orders = ArrayList<Order>()
    val verifications = LinkedHashMap<String, Verification>()
    private val tokens = HashMap<String, Account>()
    private val refreshTokens = HashMap<String, Account>()
    private val keys = HashMap<String, Order>()
    private val suggestTimes = ArrayDeque<Long>()
    private val random = SecureRandom()
    private val places = File("stubs/server/addresses.tsv").readLines().filter { it.isNotBlank() }
        .map { it.split('\t') }.map { Triple(it[0], it[1].toDouble(), it[2].toDouble()) }
    private val http: HttpsServer
    val base: String

    init {
        val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "fortuna".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "fortuna".toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        http = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.httpsConfigurator = HttpsConfigurator(ssl)
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        base = "https://127.0.0.1:${http.address.port}"
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        var code = 200
        try {
            if (ex.requestMethod == "GET" && path == "/update/passenger.apk" && apk != null) {
                ex.sendResponseHeaders(200, apk.length()); ex.responseBody.use { o -> apk.inputStream().use { it.copyTo(o) } }
                return
            }
            val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else JSONObject()
            val out = synchronized(this) { route(ex.requestMethod, path, query, body, ex.requestHeaders.getFirst("X-Token")) }
            if (out == null) {
                code = 404; send(ex, code, "no such path\n".toByteArray(), "text/plain")
            } else send(ex, code, out.put("ok", true).toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            val err = (e as? Fail)?.error ?: "bad_request"
            code = when (err) { "auth" -> 401; "rate_limited" -> 429; else -> 400 }
            send(ex, code, JSONObject().put("ok", false).put("error", err).toString().toByteArray(), "application/json")
        } finally {
            println("${ex.requestMethod} $path -> $code")
        }
    }

    private fun send(ex: HttpExchange, code: Int, b: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, b.size.toLong()); ex.responseBody.use { it.write(b) }
    }

    private fun newToken() = UUID.randomUUID().toString()

    private fun issue(a: Account): JSONObject {
        val t = newToken(); val r = newToken()
        tokens[t] = a; refreshTokens[r] = a
        return JSONObject().put("token", t).put("refresh_token", r)
    }

    private fun route(m: String, path: String, q: Map<String, String>, b: JSONObject, token: String?): JSONObject? {
        val me by lazy { tokens[token ?: ""] ?: throw Fail("auth") }
        val p = path.trimEnd('/').split('/').drop(1)
        return when {
            m == "GET" && path == "/api/health" -> JSONObject()
            m == "POST" && path == "/api/auth/sms/send" -> {
                val phone = b.optString("phone")
                if (!Regex("""\+\d{11}""").matches(phone)) throw Fail("bad_phone")
                val a = accounts.getOrPut(phone) { Account(phone, b.optString("role", "passenger"), "") }
                if (b.optString("name").isNotEmpty()) a.name = b.optString("name")
                val v = Verification(phone, "%04d".format(random.nextInt(10000)), System.currentTimeMillis() + smsTtlMs)
                val id = newToken(); verifications[id] = v
                println("SMS to $phone: код ${v.code}")
                JSONObject().put("verification_id", id)
            }
            m == "POST" && path == "/api/auth/sms/verify" -> {
                val v = verifications[b.optString("verification_id")] ?: throw Fail("not_found")
                if (v.wrong >= 3) throw Fail("too_many")
                if (System.currentTimeMillis() > v.expires) throw Fail("expired")
                if (b.optString("code") != v.code) { v.wrong++; throw Fail("bad_code") }
                val t = issue(accounts.getValue(v.phone)); v.tokens = t
                JSONObject(t.toString())
            }
            m == "POST" && path == "/api/auth/sms/status" -> {
                val v = verifications[b.optString("verification_id")] ?: throw Fail("not_found")
                v.tokens?.let { JSONObject(it.toString()) } ?: JSONObject().put("status", when {
                    v.wrong >= 3 -> 2
                    System.currentTimeMillis() > v.expires -> 16
                    else -> 1
                })
            }
            m == "POST" && path == "/api/auth/refresh" -> {
                val a = refreshTokens.remove(b.optString("refresh_token")) ?: throw Fail("auth")
                tokens.values.removeAll { it === a }
                issue(a)
            }
            m == "GET" && path == "/api/me" -> JSONObject().put("phone", me.phone).put("name", me.name)
            m == "POST" && path == "/api/orders" -> {
                val key = me.phone + "|" + b.optString("idempotency_key")
                val o = keys.getOrPut(key) {
                    val km = km(b.getDouble("from_lat"), b.getDouble("from_lon"), b.getDouble("to_lat"), b.getDouble("to_lon"))
                    Order(orders.size + 1, me, b, (150 + 25 * km).roundToInt().toDouble()).also { orders.add(it) }
                }
                JSONObject().put("id", o.id).put("price", o.price)
            }
            m == "GET" && path == "/api/orders" -> JSONObject().put("orders", JSONArray(orders.filter { it.owner === me }.map {
                JSONObject().put("id", it.id).put("from_addr", it.body.getString("from_addr")).put("to_addr", it.body.getString("to_addr"))
                    .put("status", it.status).put("price", it.price).putOpt("scheduled_at", it.body.opt("scheduled_at"))
            }))
            m == "POST" && p.size == 4 && p[1] == "orders" && p[3] == "rate" -> {
                order(p[2], me).rating = JSONObject(b.toString()); JSONObject()
            }
            m == "POST" && path == "/api/complaint" -> { order(b.optString("order_id"), me).complaints.add(b.optString("text")); JSONObject() }
            m == "POST" && path == "/dispatch/orders/${p.getOrNull(2)}/done" -> { order(p[2], null).status = "done"; JSONObject() }
            m == "POST" && path == "/api/favorites" -> { me.favorites[b.getString("name")] = b; JSONObject() }
            m == "POST" && path == "/api/favorites/delete" -> { me.favorites.remove(b.optString("name")); JSONObject() }
            m == "POST" && path == "/api/push/register" -> { me.push[b.getString("provider")] = b.getString("token"); JSONObject() }
            m == "POST" && path == "/api/account/delete" -> {
                val a = me
                when {
                    a.role == "driver" -> throw Fail("driver_contact_support")
                    b.optString("password") != a.phone -> throw Fail("bad_password")
                    b.optString("confirm") != "УДАЛИТЬ" -> throw Fail("confirm_required")
                    orders.any { it.owner === a && it.status == "new" } -> throw Fail("active_order")
                }
                accounts.remove(a.phone); tokens.values.removeAll { it === a }; refreshTokens.values.removeAll { it === a }
                JSONObject()
            }
            m == "GET" && path == "/api/geo/suggest" -> {
                val now = System.currentTimeMillis()
                while (suggestTimes.isNotEmpty() && now - suggestTimes.first() > 1000) suggestTimes.removeFirst()
                if (suggestTimes.size >= 5) throw Fail("rate_limited")
                suggestTimes.addLast(now)
                JSONObject().put("items", JSONArray(matches(q["q"] ?: "").take(10).map { JSONObject().put("full", it.first) }))
            }
            m == "GET" && path == "/api/geo/geocode" -> {
                val e = matches(q["q"] ?: "").firstOrNull() ?: throw Fail("not_found")
                JSONObject().put("lat", e.second).put("lon", e.third)
            }
            m == "GET" && path == "/api/geo/reverse" -> {
                val lat = q["lat"]?.toDoubleOrNull() ?: throw Fail("bad_request"); val lon = q["lon"]?.toDoubleOrNull() ?: throw Fail("bad_request")
                JSONObject().put("addr", places.minBy { km(lat, lon, it.second, it.third) }.first)
            }
            m == "GET" && path == "/api/update/passenger" -> JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("notes", notes).put("apkUrl", "/update/passenger.apk").put("size", apk?.length() ?: 0)
                .put("sha256", apk?.readBytes()?.let { MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { "%02x".format(it) } } ?: "")
            else -> null
        }
    }

    private fun order(id: String, owner: Account?) =
        orders.firstOrNull { it.id.toString() == id && (owner == null || it.owner === owner) } ?: throw Fail("not_found")

    /** Entries that hold every word of the query, case-insensitive. */
    private fun matches(q: String): List<Triple<String, Double, Double>> {
        val words = q.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return places.filter { e -> val t = e.first.lowercase(); words.all { it in t } }
    }

    /** Straight-line distance on a small patch of the Earth. */
    private fun km(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val dy = (la2 - la1) * 111.2; val dx = (lo2 - lo1) * 111.2 * cos(Math.toRadians((la1 + la2) / 2))
        return sqrt(dx * dx + dy * dy)
    }
}
