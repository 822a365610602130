// Starts the stand-ins of this folder once per test JVM, from the test runner, before Robolectric's first test
// (the portal's TLS must start before Robolectric installs Conscrypt), and keeps them out of Robolectric's sandbox so
// that tests and app see the same state. Also the JSON reply that the stand-ins share.
package stubs

import com.sun.net.httpserver.HttpExchange
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class StubRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        init {
            Router.start()
            Portal.start()
        }
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubs").build()
}

fun HttpExchange.reply(code: Int, json: Any) {
    val bytes = json.toString().toByteArray()
    responseHeaders.set("Content-Type", "application/json")
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

fun HttpExchange.query(): Map<String, String> = (requestURI.query ?: "").split("&").filter { "=" in it }
    .associate { it.substringBefore("=") to it.substringAfter("=") }
