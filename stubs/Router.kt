// Stand-in for the MikroTik router (a device): the RouterOS 7 REST paths that the app calls, over HTTP on
// 127.0.0.1:8080 behind the Basic login that MainActivity names. It holds its identity, hotspot users, user
// profiles and active sessions in memory; reset() brings back the starting state.
package stubs

import com.allaren.wifiexpresapp.MainActivity
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object Router {
    private val login = "Basic " + Base64.getEncoder().encodeToString("${MainActivity.MK_USER}:${MainActivity.MK_PASS}".toByteArray())
    var identity: String? = null
    val users = mutableListOf<MutableMap<String, String>>()
    val profiles = mutableListOf<MutableMap<String, String>>()
    val active = mutableListOf<MutableMap<String, String>>()
    val requests = mutableListOf<String>()
    private var nextId = 1

    // tests may put a failing answer in front of one path (createContext) and take it away again
    lateinit var server: HttpServer

    fun start() {
        reset()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0).apply {
            createContext("/rest/") { synchronized(this@Router) { handle(it) } }
            start()
        }
    }

    @Synchronized
    fun reset() {
        identity = "HotspotCentro"
        listOf(users, active, requests).forEach { it.clear() }
        profiles.clear()
        profiles += mutableMapOf(".id" to "*1", "name" to "neutro", "session-timeout" to "1m")
        profiles += mutableMapOf(".id" to "*2", "name" to "1hora", "session-timeout" to "1h")
        profiles += mutableMapOf(".id" to "*3", "name" to "1dia", "session-timeout" to "1d")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/rest")
        requests += "${ex.requestMethod} $path"
        if (ex.requestHeaders.getFirst("Authorization") != login) {
            return ex.reply(401, JSONObject().put("error", 401).put("message", "Unauthorized"))
        }
        // Only these three tables and /system/identity answer here. A GET of one item by its id,
        // or a PUT that creates an item, gets 404, while the RouterOS REST API serves both.
        val tables = mapOf("/ip/hotspot/active" to active, "/ip/hotspot/user" to users, "/ip/hotspot/user/profile" to profiles)
        val parent = path.substringBeforeLast("/")
        val item = tables[parent]?.find { it[".id"] == path.substringAfterLast("/") }
        when {
            ex.requestMethod == "GET" && path == "/system/identity" -> ex.reply(200, JSONObject().put("name", identity))
            ex.requestMethod == "GET" && path in tables -> {
                val filter = ex.query()
                ex.reply(200, JSONArray(tables.getValue(path).filter { row -> filter.all { row[it.key] == it.value } }.map { JSONObject(it as Map<*, *>) }))
            }
            // DELETE removes only active sessions here. A DELETE on a hotspot user or profile
            // falls through to 404, whereas RouterOS removes that item.
            ex.requestMethod == "DELETE" && parent == "/ip/hotspot/active" && item != null -> {
                active.remove(item)
                ex.reply(204, "")
            }
            ex.requestMethod == "POST" && path == "/ip/hotspot/user/add" -> {
                val body = JSONObject(ex.requestBody.reader().readText())
                if (users.any { it["name"] == body.optString("name") }) {
                    ex.reply(400, JSONObject().put("error", 400).put("message", "Bad Request")
                        .put("detail", "failure: already have user with this name"))
                } else {
                    val id = "*${nextId++}"
                    users += body.keys().asSequence().associateWith { body.getString(it) }.toMutableMap().apply { put(".id", id) }
                    ex.reply(200, JSONObject().put("ret", id))
                }
            }
            ex.requestMethod == "PATCH" && parent == "/ip/hotspot/user" && item != null -> {
                val body = JSONObject(ex.requestBody.reader().readText())
                body.keys().forEach { item[it] = body.getString(it) }
                ex.reply(200, JSONObject(item as Map<*, *>))
            }
            else -> ex.reply(404, JSONObject().put("error", 404).put("message", "Not Found"))
        }
    }
}
