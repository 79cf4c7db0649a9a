// Stand-in for the sensor app's local web server (another program) on 127.0.0.1:17580: serves the
// entries it was started with, newest first by "date", as many as "count" asks, at the paths that
// JugglucoLocalApi tries (all three unless fewer are given). Start alone:
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.SensorLocalServerKt
//   -Dexec.args="126 7.4"  (values in mg/dL or mmol/L, newest first, one minute apart)
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class SensorLocalServer(
    entries: List<JSONObject>,
    paths: List<String> = listOf("/sgv.json", "/api/v1/entries.json", "/api/v1/entries/sgv.json"),
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 17580), 0)
    private val newestFirst = entries.sortedByDescending { it.optLong("date") }

    init {
        for (path in paths) {
            server.createContext(path) { ex ->
                val count = Regex("(?:^|&)count=(\\d+)").find(ex.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)?.toInt() ?: 10
                val bytes = JSONArray(newestFirst.take(count)).toString().toByteArray(Charsets.UTF_8)
                ex.responseHeaders.set("Content-Type", "application/json")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
    }

    fun start(): SensorLocalServer = apply { server.start() }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val now = System.currentTimeMillis()
    val entries = args.mapIndexed { i, v -> JSONObject().put("sgv", v.toDouble()).put("date", now - i * 60_000L).put("direction", "Flat") }
    SensorLocalServer(entries).start()
    println("Sensor app stand-in at http://127.0.0.1:17580 with ${entries.size} entries")
}
