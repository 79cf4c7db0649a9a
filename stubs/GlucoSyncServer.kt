// Stand-in for the GlucoSync server (another program): a small HTTP server on 127.0.0.1.
// Email sign-in is plain (no mail is sent: an address with "@" gets a new token); readings and
// the bridge status are kept in memory; the cabinet page at /app lists the readings received.
// Answers as ReadingSyncApi reads them: success carries the key "" set to true, failure an
// "error" object with a "message". Start alone: mvn -q test-compile exec:java
//   -Dexec.classpathScope=test -Dexec.mainClass=stubs.GlucoSyncServerKt -Dexec.args=8080
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class GlucoSyncServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = mutableMapOf<String, String>()
    /** Readings received, each kept once by its id (the key ""). */
    val readings = linkedMapOf<String, JSONObject>()
    /** The latest bridge status, with the email of its account under "email". */
    @Volatile var lastStatus: JSONObject? = null

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, error(e.message ?: e.javaClass.simpleName))
            }
        }
    }

    fun start(): GlucoSyncServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    private fun ok() = JSONObject().put("", true)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val route = "${ex.requestMethod} $path"
        if (route == "GET /app") return replyPage(ex)
        val body = ex.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }.ifBlank { "{}" }
        val json = JSONObject(body)
        if (route == "POST /api/mobile/auth/email") {
            val email = json.optString("email").trim()
            if (!email.contains("@")) return reply(ex, 400, error("email_invalid: $email"))
            val token = UUID.randomUUID().toString()
            tokens[token] = email
            return reply(ex, 200, ok().put("token", token).put("message", "Bridge подключён к GlucoSync: $email"))
        }
        if (route != "POST /api/mobile/readings/batch" && route != "POST /api/mobile/bridge/status") {
            return reply(ex, 404, error("not_found: $route"))
        }
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val email = tokens[auth] ?: return reply(ex, 401, error("unauthorized"))
        if (path.endsWith("/status")) {
            lastStatus = json.put("email", email)
            return reply(ex, 200, ok())
        }
        val items = json.optJSONArray("items") ?: JSONArray()
        var accepted = 0
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val id = item.optString("")
            if (id.isBlank()) return reply(ex, 400, error("reading_id_missing"))
            if (readings.putIfAbsent(id, item.put("email", email)) == null) accepted++
        }
        reply(ex, 200, ok().put("accepted", accepted))
    }

    private fun replyPage(ex: HttpExchange) {
        val rows = readings.values.joinToString("") {
            "<li>${it.optDouble("value_mmol")} ммоль/л, ${it.optString("reading_time")}, ${it.optString("sensor_family")}</li>"
        }
        send(ex, 200, "text/html", "<html><body><h1>GlucoSync</h1><ul>$rows</ul></body></html>")
    }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) = send(ex, code, "application/json", json.toString())

    private fun send(ex: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = GlucoSyncServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("GlucoSync stand-in at ${server.baseUrl}")
}
