// Stand-in for the device licensing API (POST /activate, POST /sync). It is a licence server that
// always refuses: every request is answered `allowed: false` with a renewal message, so no device
// is ever activated through it. Requests are recorded for tests.
package stubs

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class LicensingStub {
    /** One request as the stand-in saw it. */
    data class Call(val method: String, val path: String, val authorization: String?, val body: JsonObject?)

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val calls: MutableList<Call> = CopyOnWriteArrayList()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v1"

    fun start(): LicensingStub {
        server.executor = Executors.newFixedThreadPool(2)
        server.createContext("/api/v1/") { ex ->
            val raw = ex.requestBody.readBytes().decodeToString()
            val body = runCatching { Json.parseToJsonElement(raw) as JsonObject }.getOrNull()
            val path = ex.requestURI.path.removePrefix("/api/v1")
            calls += Call(ex.requestMethod, path, ex.requestHeaders.getFirst("Authorization"), body)
            val known = ex.requestMethod == "POST" && (path == "/activate" || path == "/sync")
            val answer = if (known) refusal() else buildJsonObject {
                put("error", "not_found")
                put("message", "Unknown endpoint")
            }
            val bytes = answer.toString().encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(if (known) 200 else 404, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun refusal() = buildJsonObject {
        put("allowed", false)
        putJsonObject("subscription") { put("renewalMessage", REFUSAL_MESSAGE) }
    }

    companion object {
        const val REFUSAL_MESSAGE = "This device is not licensed."

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = LicensingStub().start()
            println("Licensing stand-in at ${stub.baseUrl}")
        }
    }
}
