/*
 * Drives MainActivity under Robolectric against local router and portal servers from the stubs
 * package. Each test sets the router's tables through Router, lays out the phone's Wi-Fi with
 * connectWifi, then clicks, types and swipes through the screens. Network answers come back on
 * other threads and post to the paused main looper, so tests poll with waitUntil or move the clock
 * with later instead of asserting right after a networked click. Router.reset runs before each
 * test and settle drains the looper after it; failing puts a custom handler in front of one server
 * path for the length of a block.
 */
package com.allaren.wifiexpresapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.NetworkDispatcher
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Portal
import stubs.Router
import stubs.StubRunner
import stubs.SyPago
import stubs.reply

@RunWith(StubRunner::class)
class MainActivityTest {
    /**
     * The number is also the hotspot user name the app creates, as the assertions on user(phone)
     * show.
     */
    private val phone = "04141234567"

    @Before
    fun resetRouter() = Router.reset()

    @After
    fun settle() {
        // lets the answers still on their way reach this test's activity, not the next test
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
        // Takes out the entry that routerAndPortalErrorsAndSwipeReload adds to the shared
        // Portal.routers map, which would otherwise stay for later tests.
        Portal.routers.remove("HotspotNuevo")
    }

    /**
     * setup() carries the activity through create, start, resume and visible before returning it.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Plan rows are the TextView children of list_plans in display order, for example "Plan: 1
     * Hora - Bs. 50".
     */
    private fun MainActivity.plans(): List<String> {
        val list = findViewById<LinearLayout>(R.id.list_plans)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Matches with endsWith, so only the tail of the status bar text has to equal msg.
     */
    private fun MainActivity.waitStatus(msg: String) = waitUntil("\"$msg\"") { text(R.id.status_bar).endsWith(msg) }
    /**
     * idleFor moves the main looper's clock forward and runs the delayed tasks due in that span,
     * such as timers and retries, with no real waiting.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * single fails the test when no user or more than one user has the name, so it also catches a
     * duplicate creation.
     */
    private fun user(name: String) = Router.users.single { it["name"] == name }

    private fun startAtPlans(): MainActivity {
        connectWifi()
        return start().also { a -> waitUntil("the plans") { a.plans().isNotEmpty() } }
    }

    /**
     * Calls onRefresh through SwipeRefreshLayout's private mListener by reflection, the same
     * listener a pull gesture would reach. Renaming that field in the library breaks this helper.
     */
    private fun MainActivity.swipe() {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(findViewById(R.id.swipe_refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    // an answer that the stand-in would not give, in front of one of its paths while the block runs
    private fun <T> failing(server: HttpServer, path: String, answer: (HttpExchange) -> Unit, block: () -> T): T {
        // HttpServer picks the context with the longest matching path, so this one wins over the
        // server's /rest/ or /api/ context.
        server.createContext(path, answer)
        // finally removes the context even when the block fails, so later tests get the normal
        // answers.
        try { return block() } finally { server.removeContext(path) }
    }

    private fun MainActivity.pickPlan() = findViewById<LinearLayout>(R.id.list_plans).getChildAt(0).performClick()

    /**
     * Each call picks the first plan and opens the BDV form before filling it. The default email
     * contains "@", which BdvGateway requires.
     */
    private fun MainActivity.payBdv(phone: String, email: String = "cliente@correo.example") {
        pickPlan()
        click(R.id.btn_pay_biopago)
        type(R.id.bdv_phone, phone)
        type(R.id.bdv_id, "12345678")
        type(R.id.bdv_email, email)
        click(R.id.btn_confirm_bdv)
    }

    /**
     * Selection 1 is the first real bank, because entry 0 is the "Seleccione banco..." prompt.
     */
    private fun MainActivity.askSmsCode(phone: String) {
        pickPlan()
        click(R.id.btn_pay_sypago)
        findViewById<Spinner>(R.id.sy_bank).setSelection(1)
        type(R.id.sy_id, "12345678")
        type(R.id.sy_phone, phone)
        click(R.id.btn_sy_request_sms)
    }

    @Test
    fun outOfWifiRangeWhenNoRouterAnswers() {
        connectWifi(gateway = "127.0.0.2")
        start().waitStatus("❌ Error: Fuera de rango WiFi")
    }

    @Test
    fun startWaitsForLocationThenListsPlansWithoutCourtesy() {
        connectWifi(location = false)
        val activity = start()
        later(1)
        // Router.requests logs every method and path it receives, so an empty list proves that no
        // call was made while the permission was missing.
        assertEquals(listOf<String>(), Router.requests)
        assertFalse(activity.shown(R.id.global_loading_spinner))
        assertEquals("Conectando...", activity.text(R.id.status_bar))

        val request = shadowOf(activity).lastRequestedPermission
        // The activity asked for location with request code 100. The grant is then fed back by
        // hand through onRequestPermissionsResult, which starts the load.
        assertEquals(100, request.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(100, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil("the plans") { activity.plans().isNotEmpty() }
        assertEquals("Cyber Centro", activity.text(R.id.header_logo_text))
        assertEquals(listOf("Plan: 1 Hora - Bs. 50", "Plan: 1 Día - Bs. 200"), activity.plans())
    }

    @Test
    fun routerAndPortalErrorsAndSwipeReload() {
        // Counts live Volley NetworkDispatcher threads, so the end of the test can compare with
        // the count taken here.
        val volleyThreads = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val threadsBefore = volleyThreads()
        // JSONObject.put with null drops the key, so the identity answer becomes an empty object,
        // which the test expects to end in "Router no responde".
        Router.identity = null
        connectWifi()
        val activity = start()
        activity.waitStatus("❌ Error: Router no responde")

        activity.click(R.id.btn_open_ticket_screen)
        activity.type(R.id.sy_phone, phone)
        Router.identity = "HotspotNuevo"
        activity.swipe()
        assertTrue(activity.shown(R.id.screen_plans))
        assertFalse(activity.shown(R.id.screen_ticket_form))
        // The swipe is expected to return to the plans screen and clear the SyPago phone field
        // before it retries.
        assertEquals("", activity.text(R.id.sy_phone))
        activity.waitStatus("Reintentando conexión...")

        // Until now a lookup for HotspotNuevo gets the portal's 404. Copying HotspotCentro's entry
        // lets a retry after later(5) list its two plans.
        Portal.routers["HotspotNuevo"] = Portal.routers.getValue("HotspotCentro")
        later(5)
        waitUntil("the plans after the retry") { activity.plans().size == 2 }
        assertEquals("one request queue for every load", 4, volleyThreads() - threadsBefore)
    }

    @Test
    fun activeSessionShowsCardInsteadOfPlans() {
        // The address equals PHONE_IP, the phone's own Wi-Fi address from connectWifi, so this
        // session belongs to this phone.
        Router.active += mutableMapOf(".id" to "*A1", "user" to phone, "address" to PHONE_IP, "session-time-left" to "45m")
        connectWifi()
        val activity = start()
        waitUntil("the session card") { activity.shown(R.id.card_active_session) }
        assertEquals("Usuario: $phone", activity.text(R.id.txt_active_user))
        assertEquals("Tiempo restante: 45m", activity.text(R.id.txt_active_time))
        assertFalse(activity.shown(R.id.scroll_plans))

        // an error object in place of the list leaves the plans, without a crash
        val crashes = mutableListOf<Throwable>()
        // Exceptions thrown on background threads are collected here so that a callback crashing
        // on the error object fails the test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // The 500 body is a JSON object where the active-session list is expected.
        failing(Router.server, "/rest/ip/hotspot/active", { it.reply(500, """{"error":500,"message":"Internal Server Error"}""") }) {
            start().also { again -> waitUntil("the plans") { again.plans().isNotEmpty() } }
        }
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun ticketOpensHotspotLoginOnlyWithUser() {
        val activity = startAtPlans()
        activity.click(R.id.btn_open_ticket_screen)
        assertTrue(activity.shown(R.id.screen_ticket_form))
        activity.click(R.id.btn_activate_ticket)
        // With no ticket user, the button starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.type(R.id.input_ticket_user, "ticket7")
        activity.type(R.id.input_ticket_password, "clave 1")
        activity.click(R.id.btn_activate_ticket)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://127.0.0.1/login?username=ticket7&password=clave%201",
            shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.shown(R.id.screen_plans))
    }

    @Test
    fun screensFollowBackNavigation() {
        val activity = startAtPlans()
        assertFalse(activity.shown(R.id.btn_global_back))
        activity.pickPlan()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shown(R.id.screen_payment_method))
        assertTrue(activity.shown(R.id.btn_global_back))
        for ((button, form) in listOf(R.id.btn_pay_sypago to R.id.screen_form_sypago, R.id.btn_pay_biopago to R.id.screen_form_bdv)) {
            activity.click(button)
            assertTrue(activity.shown(form))
            assertFalse(activity.shown(R.id.screen_payment_method))
            activity.click(R.id.btn_global_back)
            assertTrue(activity.shown(R.id.screen_payment_method))
        }
        activity.click(R.id.btn_global_back)
        assertTrue(activity.shown(R.id.screen_plans))
        assertFalse(activity.shown(R.id.btn_global_back))
    }

    @Test
    fun bdvCreatesUserOpensGatewayAndPaymentActivatesPlan() {
        val activity = startAtPlans()
        Router.requests.clear()
        // An empty phone is refused locally with a toast, and the log is still empty a second
        // later, so no request went out.
        activity.payBdv("")
        assertEquals("Complete todos los campos", ShadowToast.getTextOfLatestToast())
        later(1)
        assertEquals(listOf<String>(), Router.requests)

        activity.type(R.id.bdv_phone, phone)
        activity.click(R.id.btn_confirm_bdv)
        waitUntil("the gateway") { activity.shown(R.id.screen_webview_container) }
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.webview_pasarela)).lastLoadedUrl.startsWith("https://portal.example/"))
        // Before any payment the user already exists with the neutro profile and a five-digit
        // password that matches generatedPassword.
        assertEquals("neutro", user(phone)["profile"])
        assertTrue(activity.generatedPassword.matches(Regex("\\d{5}")))
        assertEquals(activity.generatedPassword, user(phone)["password"])

        // Only the gateway's page, and only for this payment's user, reports the payment through the JavaScript bridge
        val web = activity.findViewById<WebView>(R.id.webview_pasarela)
        val gateway = web.url
        web.loadUrl("https://otra.example/")
        activity.pagoExitosoDetectado(phone)
        web.loadUrl(gateway)
        activity.pagoExitosoDetectado("04249999999")
        assertFalse(activity.text(R.id.status_bar).endsWith("Activando Plan..."))
        // A trial session at the phone's address is the one the app should end after activation,
        // which the final wait checks by seeing it deleted.
        Router.active += mutableMapOf(".id" to "*A1", "user" to "trial", "address" to PHONE_IP)
        activity.pagoExitosoDetectado(phone)
        waitUntil("the hotspot login") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("http://127.0.0.1/login?username=$phone&password=${activity.generatedPassword}",
            shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("1hora", user(phone)["profile"])
        waitUntil("the old session to end") { Router.active.isEmpty() }
    }

    @Test
    fun bdvUpdatesExistingUserAndShowsGatewayRefusal() {
        // A user with this name already exists, so /add gets the 400 "already have user" answer.
        // The app then patches the existing user's password and profile.
        Router.users += mutableMapOf(".id" to "*9", "name" to phone, "password" to "11111", "profile" to "1dia")
        val activity = startAtPlans()
        activity.payBdv(phone)
        waitUntil("the gateway") { activity.shown(R.id.screen_webview_container) }
        assertEquals(activity.generatedPassword, user(phone)["password"])
        assertEquals("neutro", user(phone)["profile"])
        activity.click(R.id.btn_global_back)
        assertTrue(activity.shown(R.id.screen_form_bdv))

        activity.swipe()
        // After the swipe the same flow with an email lacking "@" is refused by BdvGateway, and
        // the confirm button must be usable again.
        activity.payBdv(phone, email = "sin-correo")
        activity.waitStatus("❌ BDV: Correo inválido")
        assertTrue(activity.findViewById<View>(R.id.btn_confirm_bdv).isEnabled)
    }

    @Test
    fun syPagoSmsCodeTimerAndRefusal() {
        val activity = startAtPlans()
        // A seven-digit phone is refused by the portal's SMS request, and the test expects the
        // request button to be enabled again.
        activity.askSmsCode("0414123")
        assertEquals("Seleccione banco...", activity.findViewById<Spinner>(R.id.sy_bank).adapter.getItem(0))
        activity.waitStatus("❌ SMS: Número de teléfono inválido")
        assertTrue(activity.findViewById<View>(R.id.btn_sy_request_sms).isEnabled)

        activity.type(R.id.sy_phone, phone)
        activity.click(R.id.btn_sy_request_sms)
        waitUntil("the code step") { activity.shown(R.id.container_sypago_otp) }
        assertFalse(activity.shown(R.id.container_sypago_step1))
        assertEquals("neutro", user(phone)["profile"])

        // Sixty-one seconds of looper time run the SMS timer past expiry, after which retry
        // replaces confirm.
        later(61)
        assertEquals("El código ha expirado", activity.text(R.id.sy_timer_text))
        assertTrue(activity.shown(R.id.btn_sy_retry))
        assertFalse(activity.shown(R.id.btn_sy_confirm))
        activity.click(R.id.btn_sy_retry)
        waitUntil("a new code") { activity.shown(R.id.btn_sy_confirm) }
        // A 502 HTML page on confirm cannot be parsed as JSON, and the confirm button must still
        // come back enabled.
        failing(Portal.server, "/api/sypago-confirm", { it.reply(502, "<html><body>502 Bad Gateway</body></html>") }) {
            activity.type(R.id.sy_otp, "123456")
            activity.click(R.id.btn_sy_confirm)
            waitUntil("the button back after an error page") { activity.findViewById<View>(R.id.btn_sy_confirm).isEnabled }
        }

        activity.click(R.id.btn_sy_back)
        assertTrue(activity.shown(R.id.container_sypago_step1))
        assertFalse(activity.shown(R.id.container_sypago_otp))
    }

    private fun MainActivity.confirmSyPagoCode(): String {
        // The transaction this confirmation created is taken as the last key of
        // SyPago.transactions once its size grows past the count taken here.
        val before = SyPago.transactions.size
        askSmsCode(phone)
        waitStatus("📩 SMS enviado, ingrese el código")
        type(R.id.sy_otp, "123456")
        click(R.id.btn_sy_confirm)
        waitUntil("a transaction") { SyPago.transactions.size > before }
        return SyPago.transactions.keys.last()
    }

    @Test
    fun syPagoActivatesPlanOnlyWhenAccepted() {
        val activity = startAtPlans()
        val refused = activity.confirmSyPagoCode()
        // Two 4-second steps let the status polling run while the transaction is still pending.
        // The profile staying neutro shows that nothing activates early.
        later(4)
        later(4)
        assertEquals("neutro", user(phone)["profile"])
        // Marking the transaction RJCT must lead the polling to "❌ Pago fallido". Each check below
        // advances 4 s so that another poll runs.
        SyPago.transactions[refused] = "RJCT"
        waitUntil("❌ Pago fallido") { later(4); activity.text(R.id.status_bar).endsWith("❌ Pago fallido") }

        activity.swipe()
        // a network error while asking the status: the polling goes on
        val dropped = AtomicInteger()
        // Closing the exchange without a reply makes the status request fail at the network level.
        // The test waits for at least one drop and sleeps briefly before the normal handler
        // returns, so polling has to go on after the error.
        val paid = failing(Portal.server, "/api/sypago-status/", { dropped.incrementAndGet(); it.close() }) {
            activity.confirmSyPagoCode().also { waitUntil("a status error") { dropped.get() > 0 }; Thread.sleep(300) }
        }
        SyPago.transactions[paid] = "ACCP"
        // Once the transaction is ACCP, the polling has to move the user to the 1hora profile.
        waitUntil("the plan") { later(4); user(phone)["profile"] == "1hora" }
    }
}
