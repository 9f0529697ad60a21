// Stand-in for the SDK's server (not the real service), for tests and the example: an HTTP server
// on 127.0.0.1 that answers what RestApiClient asks from the files in the folder it is given:
// lotinfo*.json and formula*.json (the newest "version" of each kind is served) and
// firmware-<device code>-<version>.zip (the highest version for a device code is offered).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject

class SdkServer(
    private val folder: File,
    /** Apps older than this version are told to update themselves along with the firmware. */
    private val requiredAppVersion: Int = 0,
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/"
    val accessPointUrl: String get() = "http://127.0.0.1:${server.address.port}/config/access_point.json"
    /** Paths and queries of every request, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.query ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        requests.add(exchange.requestURI.toString())
        when (path) {
            "/config/access_point.json" -> send(exchange, 200, JSONObject().put("production", baseUrl).toString().toByteArray())
            "/api/lotinfo" -> newest("lotinfo")?.let { send(exchange, 200, it.readBytes()) } ?: send(exchange, 404, "no lot file".toByteArray())
            "/api/formulainfo" -> newest("formula")?.let { send(exchange, 200, it.readBytes()) } ?: send(exchange, 404, "no formula file".toByteArray())
            "/api/firmwareversion" -> {
                val firmware = firmware(query["device_code"] ?: "").maxByOrNull { it.first }
                if (firmware == null) {
                    send(exchange, 404, "no firmware".toByteArray())
                } else {
                    val updateApp = (query["app_version"]?.toIntOrNull() ?: 0) < requiredAppVersion
                    val body = JSONObject().put("firmwareVersion", firmware.first.toString()).put("updateApp", updateApp)
                        .put("downloadUrl", "http://127.0.0.1:${server.address.port}/files/${firmware.second.name}")
                    send(exchange, 200, body.toString().toByteArray())
                }
            }
            else -> {
                val file = File(folder, path.removePrefix("/files/"))
                if (path.startsWith("/files/") && file.isFile && file.parentFile == folder) send(exchange, 200, file.readBytes())
                else send(exchange, 404, "not found".toByteArray())
            }
        }
    }

    private fun newest(kind: String): File? = folder.listFiles { file -> file.name.startsWith(kind) && file.name.endsWith(".json") }
        ?.maxByOrNull { JSONObject(it.readText()).optInt("version") }

    private fun firmware(deviceCode: String): List<Pair<Int, File>> =
        folder.listFiles()?.mapNotNull { file ->
            Regex("firmware-${Regex.escape(deviceCode)}-(\\d+)\\.zip").matchEntire(file.name)?.let { it.groupValues[1].toInt() to file }
        } ?: listOf()

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
