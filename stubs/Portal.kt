// Small working replacement of the portal server at https://portal.example (HTTPS on 127.0.0.1:443, with the key
// store that build-res.sh makes; the tests' hosts file maps portal.example here). It answers get-infoRouter from the
// data file routers.json, keyed by the router's identity, and hands the payment paths to BdvGateway and SyPago.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object Portal {
    // identity -> get-infoRouter answer; plain strings, since org.json is another class inside Robolectric's sandbox
    val routers = JSONObject(File("stubs/routers.json").readText()).let { all ->
        all.keys().asSequence().associateWith { all.getJSONObject(it).toString() }.toMutableMap()
    }

    // tests may put a failing answer in front of one path (createContext) and take it away again
    lateinit var server: HttpsServer

    fun start() {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        tls.createSSLEngine()
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/api/") { synchronized(this@Portal) { handle(it) } }
            start()
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.reader().readText()) else JSONObject()
        when {
            path == "/api/v1/get-infoRouter" -> {
                val data = routers[ex.query()["identity"]]
                if (data == null) ex.reply(404, JSONObject().put("message", "Router no registrado")) else ex.reply(200, data)
            }
            path == "/api/mikrotikPasarela" -> ex.reply(200, BdvGateway.order(body))
            path == "/api/sypagoRequestSms" -> ex.reply(200, SyPago.requestSms(body))
            path == "/api/sypago-confirm" -> ex.reply(200, SyPago.confirm(body))
            path.startsWith("/api/sypago-status/") -> ex.reply(200, SyPago.status(path.substringAfterLast("/")))
            else -> ex.reply(404, JSONObject().put("message", "Not Found"))
        }
    }
}
