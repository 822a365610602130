/*
 * Drives a hotspot portal from one activity. It reads the Wi-Fi gateway and asks the router's REST
 * API for its identity and active session, then loads plans from a backend keyed by that identity
 * and the access point MAC. Picking a plan stores its profile and price. Both payment flows first
 * create a hotspot user with a random five-digit password, then either open a web payment page
 * that reports back through AndroidApp, or send an SMS code, confirm it and poll for status.
 * Network replies arrive on background threads, so UI changes go through runOnUiThread or the
 * main-looper handler.
 */
package com.allaren.wifiexpresapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import java.io.IOException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.asKotlinRandom
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Basic-auth credentials sent in the Authorization header of every router REST call in this
     * class.
     */
    companion object {
        const val MK_USER = "<MIKROTIK_USER>"
        const val MK_PASS = "<MIKROTIK_PASSWORD>"
    }

    private lateinit var prefs: SharedPreferences
    private lateinit var screenPlans: LinearLayout
    private lateinit var scrollPlans: View
    private lateinit var screenTicket: LinearLayout
    private lateinit var screenPayment: LinearLayout
    private lateinit var screenWeb: LinearLayout

    private lateinit var screenFormBdv: View
    private lateinit var screenFormSypago: View
    private lateinit var statusBar: TextView
    private lateinit var listPlans: LinearLayout
    private lateinit var webView: WebView

    private lateinit var btnGlobalBack: ImageButton
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var btnGoProfile: ImageButton
    private lateinit var globalLoadingSpinner: ProgressBar
    private lateinit var headerLogoText: TextView

    private lateinit var cardActiveSession: View
    private lateinit var txtActiveUser: TextView
    private lateinit var txtActiveTime: TextView

    private lateinit var bdvPhone: EditText
    private lateinit var bdvId: EditText
    private lateinit var bdvNac: Spinner
    private lateinit var bdvEmail: EditText
    private lateinit var btnConfirmBdv: Button

    private lateinit var syBank: Spinner
    private lateinit var syId: EditText
    private lateinit var syNac: Spinner
    private lateinit var syPhone: EditText
    private lateinit var syEmail: EditText
    private lateinit var syOtp: EditText

    lateinit var containerSyStep1: View
    lateinit var containerSyOtp: View
    private lateinit var syTimerText: TextView
    lateinit var btnSyRequestSms: Button
    private lateinit var btnSyConfirm: Button
    private lateinit var btnSyRetry: Button

    // Control del estado de navegación
    private var currentScreenState = "plans"

    /**
     * Backend endpoints: the base for the plan lookup, the web gateway session, and the SMS
     * request and OTP confirmation of the second flow. Status polling builds its own URL under the
     * same host.
     */
    private val API_BASE_V1 = "https://portal.example/api/v1"
    private val API_PASARELA_BDV = "https://portal.example/api/mikrotikPasarela"
    private val API_SYPAGO_SMS = "https://portal.example/api/sypagoRequestSms"
    private val API_SYPAGO_CONFIRM = "https://portal.example/api/sypago-confirm"

    /**
     * Router REST host and port. detectAndInit replaces both this and the login IP with the DHCP
     * gateway, so these defaults stay only when the gateway reads as 0. It is not private, like
     * containerSyStep1, btnSyRequestSms, selectedProfile, generatedPassword and okClient, and the
     * activity itself is passed to SmsRequestCallback, ActivarPerfilCallback and
     * FallbackUserCallback.
     */
    var MIKROTIK_REST_URL = "10.0.0.1:8080"
    private var MIKROTIK_LOGIN_IP = "10.0.0.1"

    /**
     * Access point BSSID and this device's IPv4 address, both filled by detectAndInit.
     * routerIdentity stays empty until fetchRouterIdentity succeeds, and initPortalData sends it
     * to the backend.
     */
    private var routerMac = "00:00:00:00:00:00"
    private var deviceIp = "0.0.0.0"
    private var routerIdentity = ""

    /**
     * Set by a plan click in renderPlans and read by both payment flows. generatedPassword is
     * replaced by each payment attempt before the router user is created.
     */
    var selectedProfile = ""
    private var selectedPlanPrice = "0"
    var generatedPassword = ""
    /**
     * Payment page URL from the last successful gateway reply. pagoExitosoDetectado accepts calls
     * only while the WebView shows a page on this URL's host.
     */
    private var urlPasarela = ""

    val okClient = OkHttpClient()
    /**
     * Only one OTP countdown runs at a time, because startSmsTimer cancels the previous one before
     * starting another.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Main-thread handler used to post UI work from OkHttp threads and to schedule the 4 s status
     * polls, the 5 s plan retries and the 1 s stop of the refresh indicator.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created lazily on first use in initPortalData, after the activity exists as a Context.
     */
    private val queue by lazy { Volley.newRequestQueue(this) }

    /**
     * Binds every view before setupSpinners and setupWebView touch them, wires the buttons, and
     * only then starts detection. Detection waits for location permission, which Android ties to
     * reading the BSSID in detectAndInit. Without it, the first load waits for
     * onRequestPermissionsResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences("AllaRenPrefs", MODE_PRIVATE)

        screenPlans = findViewById(R.id.screen_plans)
        scrollPlans = findViewById(R.id.scroll_plans)
        screenTicket = findViewById(R.id.screen_ticket_form)
        screenPayment = findViewById(R.id.screen_payment_method)
        screenWeb = findViewById(R.id.screen_webview_container)
        screenFormBdv = findViewById(R.id.screen_form_bdv)
        screenFormSypago = findViewById(R.id.screen_form_sypago)

        statusBar = findViewById(R.id.status_bar)
        listPlans = findViewById(R.id.list_plans)
        webView = findViewById(R.id.webview_pasarela)

        btnGlobalBack = findViewById(R.id.btn_global_back)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        btnGoProfile = findViewById(R.id.btn_go_profile)
        globalLoadingSpinner = findViewById(R.id.global_loading_spinner)
        headerLogoText = findViewById(R.id.header_logo_text)

        cardActiveSession = findViewById(R.id.card_active_session)
        txtActiveUser = findViewById(R.id.txt_active_user)
        txtActiveTime = findViewById(R.id.txt_active_time)

        // Mapeado de datos BDV y quemado hard code correo
        bdvPhone = findViewById(R.id.bdv_phone)
        bdvId = findViewById(R.id.bdv_id)
        bdvNac = findViewById(R.id.bdv_nac)
        bdvEmail = findViewById(R.id.bdv_email)
        btnConfirmBdv = findViewById(R.id.btn_confirm_bdv)

        bdvEmail.setText("cliente@correo.example")

        syBank = findViewById(R.id.sy_bank)
        syId = findViewById(R.id.sy_id)
        syNac = findViewById(R.id.sy_nac)
        syPhone = findViewById(R.id.sy_phone)
        syEmail = findViewById(R.id.sy_email)
        syOtp = findViewById(R.id.sy_otp)

        containerSyStep1 = findViewById(R.id.container_sypago_step1)
        containerSyOtp = findViewById(R.id.container_sypago_otp)
        syTimerText = findViewById(R.id.sy_timer_text)
        btnSyRequestSms = findViewById(R.id.btn_sy_request_sms)
        btnSyConfirm = findViewById(R.id.btn_sy_confirm)
        btnSyRetry = findViewById(R.id.btn_sy_retry)

        // Mapeado de datos SyPago y quemado hard code correo
        syEmail.setText("cliente@correo.example")

        setupSpinners()
        setupWebView()

        // Opens ProfileActivity with the router MAC stripped of colons as the username, so
        // AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF. It also passes the router identity, which is
        // still empty if fetchRouterIdentity has not succeeded.
        btnGoProfile.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            val baseUser = routerMac.replace(":", "")
            intent.putExtra("username", baseUser)
            intent.putExtra("identity", routerIdentity)
            startActivity(intent)
        }

        // LISTENERS DE NAVEGACION DE VISTAS
        findViewById<TextView>(R.id.btn_open_ticket_screen).setOnClickListener {
            showScreen("ticket")
        }

        // Ticket login needs only a non-blank user; an empty password is passed on as is.
        findViewById<Button>(R.id.btn_activate_ticket).setOnClickListener {
            val u = findViewById<EditText>(R.id.input_ticket_user).text.toString().trim()
            val p = findViewById<EditText>(R.id.input_ticket_password).text.toString().trim()
            if (u.isNotEmpty()) {
                procederAlLoginHotspot(u, p)
            }
        }

        findViewById<View>(R.id.btn_pay_sypago).setOnClickListener {
            showScreen("form_sypago")
        }

        findViewById<View>(R.id.btn_pay_biopago).setOnClickListener {
            showScreen("form_bdv")
        }

        // EJECUTORES DE ACCION
        btnConfirmBdv.setOnClickListener {
            ejecutarFlujoBDV()
        }

        btnSyRequestSms.setOnClickListener {
            solicitarSmsSyPago()
        }

        btnSyRetry.setOnClickListener {
            solicitarSmsSyPago()
        }

        btnSyConfirm.setOnClickListener {
            confirmarPagoSyPago()
        }

        // Returns from the OTP step to the bank form. Any running countdown keeps going and keeps
        // updating the hidden timer text.
        findViewById<Button>(R.id.btn_sy_back).setOnClickListener {
            containerSyOtp.visibility = View.GONE
            containerSyStep1.visibility = View.VISIBLE
        }

        // FLECHA DE RETROCESO LOGICA INTELIGENTE
        btnGlobalBack.setOnClickListener {
            handleBackNavigation()
        }

        // SWIPE HACIA EL HOME / RESET DE TODA LA DATA
        swipeRefresh.setOnRefreshListener {
            resetToHome()
        }

        // Request code 100 must match the check in onRequestPermissionsResult. If permission is
        // already granted, detection starts now.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 100)
        } else {
            detectAndInit()
        }
    }

    /**
     * Starts detection only for request 100 with the first result granted. On denial nothing loads
     * until a swipe refresh calls detectAndInit through resetToHome.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) detectAndInit()
    }

    /**
     * Callable from network threads because the visibility change is posted to the UI thread.
     * There is no counter, so when calls overlap the last one wins.
     */
    fun showLoading(show: Boolean) {
        runOnUiThread {
            globalLoadingSpinner.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * The first entry is a placeholder that solicitarSmsSyPago rejects by its text. The others
     * begin with a bank code that both SMS steps split off at the first space.
     */
    private fun setupSpinners() {
        val banks = arrayOf("Seleccione banco...", "0102 - BDV", "0105 - Mercantil", "0108 - Provincial", "0134 - Banesco", "0172 - Bancamiga", "0191 - BNC")
        val bankAdapter = BankSpinnerAdapter(this, banks)
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        syBank.adapter = bankAdapter
    }

    private fun setupWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(this, "AndroidApp")
        webView.webViewClient = PasarelaWebViewClient()
    }

    /**
     * Invoked by page JavaScript on the WebView's bridge thread, so the checks run on the UI
     * thread, where the WebView URL can be read. It activates the plan only if three things hold:
     * a gateway URL was stored, the current page host equals that URL's host, and the reported
     * user equals the trimmed phone from the card form, which is also the hotspot user name.
     */
    @JavascriptInterface
    fun pagoExitosoDetectado(user: String) {
        runOnUiThread {
            // Solo la página de la pasarela abierta para este pago, y solo para su usuario
            if (urlPasarela.isNotEmpty() && Uri.parse(webView.url ?: "").host == Uri.parse(urlPasarela).host &&
                user == bdvPhone.text.toString().trim()) activarPerfilHotspot(user)
        }
    }

    // FLUJO TARJETA BDV
    private fun ejecutarFlujoBDV() {
        // Runs the card flow. All three fields must be filled, then the button is locked against
        // repeat taps until a step fails or resetToHome re-enables it.
        val phone = bdvPhone.text.toString().trim()
        val idNum = bdvId.text.toString().trim()
        val email = bdvEmail.text.toString().trim()
        val idNac = bdvNac.selectedItem.toString()

        if (phone.isEmpty() || idNum.isEmpty() || email.isEmpty()) {
            Toast.makeText(this, "Complete todos los campos", Toast.LENGTH_SHORT).show()
            return
        }

        btnConfirmBdv.isEnabled = false
        btnConfirmBdv.text = "PROCESANDO..."

        // SecureRandom-backed five-digit password, 10000 to 99999 inclusive, kept in
        // generatedPassword for later steps.
        generatedPassword = (10000..99999).random(SecureRandom().asKotlinRandom()).toString()
        updateStatus("⏳ Preparando usuario en MikroTik...")

        // The user is created or updated with the neutro profile before any payment. Only on
        // success does the gateway call start, posted to the UI thread because the callback may
        // run on an OkHttp thread.
        crearOActualizarUsuarioMikrotik(phone, generatedPassword, "neutro") { success ->
            if (success) {
                runOnUiThread {
                    updateStatus("💳 Conectando con Pasarela BDV...")
                    llamarPasarelaBDV(phone, idNum, email, idNac)
                }
            } else {
                runOnUiThread {
                    btnConfirmBdv.isEnabled = true
                    btnConfirmBdv.text = "CONTINUAR"
                }
            }
        }
    }

    /**
     * Opens a gateway payment session for the chosen plan. On success it loads the returned
     * urlPayment into the WebView and switches to the web screen. Every failure path re-enables
     * the card button and writes a status line.
     */
    private fun llamarPasarelaBDV(phone: String, idNum: String, email: String, nac: String) {
        showLoading(true)

        // planPasarela is sent as a JSON string nested inside the outer object, not as an object,
        // because its toString() is what gets put.
        val planPasarelaObj = JSONObject().apply {
            put("plan", selectedProfile)
            put("costo", selectedPlanPrice)
            put("email_cliente", email)
            put("hotspot_user", phone)
        }

        val json = JSONObject().apply {
            put("planPasarela", planPasarelaObj.toString())
            put("amount", selectedPlanPrice)
            put("cellphone", phone)
            put("identificationNac", nac)
            put("identificationNumber", idNum)
            put("email", email)
            put("currency", 1)
            put("title", "Pago Wifi - $routerIdentity")
            put("description", "Plan $selectedProfile")
            put("reference", "WIFI")
            put("identity", routerIdentity)
        }

        val requestBody = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(API_PASARELA_BDV).post(requestBody).build()

        okClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showLoading(false)
                    btnConfirmBdv.isEnabled = true
                    btnConfirmBdv.text = "CONTINUAR"
                    updateStatus("❌ Error de Red Pasarela")
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The spinner is hidden first, whatever the outcome.
                runOnUiThread { showLoading(false) }
                try {
                    val resData = response.body?.string() ?: "{}"
                    val jsonRes = JSONObject(resData)
                    val subRes = jsonRes.optJSONObject("response")
                    // Success needs a response object with success set to true. A missing body
                    // parses as {} and fails this check, and a missing urlPayment throws into the
                    // catch below.
                    if (subRes != null && subRes.optBoolean("success")) {
                        val urlPayment = subRes.getString("urlPayment")
                        // urlPasarela is set on the main thread before the page loads, so
                        // pagoExitosoDetectado sees it when the page reports back.
                        handler.post {
                            urlPasarela = urlPayment
                            webView.loadUrl(urlPayment)
                            showScreen("web")
                        }
                    } else {
                        runOnUiThread {
                            btnConfirmBdv.isEnabled = true
                            btnConfirmBdv.text = "CONTINUAR"
                            val msg = subRes?.optString("responseMessage")
                            updateStatus("❌ BDV: $msg")
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        btnConfirmBdv.isEnabled = true
                        btnConfirmBdv.text = "CONTINUAR"
                        updateStatus("❌ Error Respuesta BDV")
                    }
                }
            }
        })
    }

    // FLUJO TARJETA SYPAGO
    private fun solicitarSmsSyPago() {
        // First step of the SMS flow. It silently returns unless a bank, phone and ID are given,
        // prepares the router user, then asks the backend to send the code. A bank entry beginning
        // "0134 " yields bank code "0134".
        val phone = syPhone.text.toString().trim()
        val idNum = syId.text.toString().trim()
        val bankString = syBank.selectedItem.toString()

        if (bankString.contains("Seleccione") || phone.isEmpty() || idNum.isEmpty()) return
        val bankCode = bankString.split(" ")[0]

        // The request button stays disabled here; this method re-enables it only when the router
        // step fails. The retry button is hidden for the new attempt.
        btnSyRequestSms.isEnabled = false
        btnSyRetry.visibility = View.GONE

        generatedPassword = (10000..99999).random(SecureRandom().asKotlinRandom()).toString()
        updateStatus("⏳ Preparando usuario en MikroTik...")

        crearOActualizarUsuarioMikrotik(phone, generatedPassword, "neutro") { success ->
            if (success) {
                // This branch can run on a network thread, so only the loading toggle is posted
                // while the request is built and sent in place. The reply goes to
                // SmsRequestCallback together with this activity.
                runOnUiThread { showLoading(true) }
                val json = JSONObject().apply {
                    put("bank_code", bankCode)
                    put("id_number", idNum)
                    put("phone_number", phone)
                    put("amount", selectedPlanPrice)
                    put("username", phone)
                    put("plan", selectedProfile)
                }

                val requestBody = json.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder().url(API_SYPAGO_SMS).post(requestBody).build()

                okClient.newCall(request).enqueue(SmsRequestCallback(this))
            } else {
                runOnUiThread { btnSyRequestSms.isEnabled = true }
            }
        }
    }

    /**
     * Shows the confirm button and gives the code 60 seconds, ticking every second. With 59500 ms
     * left the text shows 59 s, because the division truncates. On finish, confirm is hidden and
     * retry is shown, and retry calls solicitarSmsSyPago again.
     */
    fun startSmsTimer() {
        countDownTimer?.cancel()
        btnSyConfirm.visibility = View.VISIBLE
        btnSyRetry.visibility = View.GONE

        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                syTimerText.text = "Expira en: ${seconds}s"
            }

            override fun onFinish() {
                syTimerText.text = "El código ha expirado"
                btnSyConfirm.visibility = View.GONE
                btnSyRetry.visibility = View.VISIBLE
            }
        }.start()
    }

    /**
     * Sends the OTP with the same phone, ID and bank code that the SMS request used, read again
     * from the form. The button shows VALIDANDO until a failure restores it.
     */
    private fun confirmarPagoSyPago() {
        val otp = syOtp.text.toString().trim()
        val phone = syPhone.text.toString().trim()
        val idNum = syId.text.toString().trim()
        val bankCode = syBank.selectedItem.toString().split(" ")[0]

        btnSyConfirm.isEnabled = false
        btnSyConfirm.text = "VALIDANDO..."
        showLoading(true)
        updateStatus("🔐 Validando OTP...")

        val json = JSONObject().apply {
            put("otp", otp)
            put("amount", selectedPlanPrice)
            put("id_number", idNum)
            put("phone_number", phone)
            put("bank_code", bankCode)
            put("username", phone)
        }

        val requestBody = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(API_SYPAGO_CONFIRM).post(requestBody).build()

        okClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showLoading(false)
                    btnSyConfirm.isEnabled = true
                    btnSyConfirm.text = "VALIDAR Y FINALIZAR"
                    updateStatus("❌ Error de Red OTP")
                }
            }
            // An unreadable body becomes an empty object, so success is false and the status line
            // shows an empty message. On success the transaction_id starts polling and the confirm
            // button stays disabled.
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread { showLoading(false) }
                val bodyStr = response.body?.string() ?: "{}"
                val resJson = try { JSONObject(bodyStr) } catch (e: Exception) { JSONObject() }
                val success = resJson.optBoolean("success")
                if (success) {
                    val txId = resJson.optString("transaction_id")
                    iniciarPollingSyPago(txId, phone)
                } else {
                    runOnUiThread {
                        btnSyConfirm.isEnabled = true
                        btnSyConfirm.text = "VALIDAR Y FINALIZAR"
                        updateStatus("❌ OTP: ${resJson.optString("message")}")
                    }
                }
            }
        })
    }

    /**
     * Entry point of status polling; ejecutarCheckStatus then reschedules itself.
     */
    private fun iniciarPollingSyPago(txId: String, user: String) {
        updateStatus("🔄 Verificando pago...")
        ejecutarCheckStatus(txId, user)
    }

    /**
     * Polls the transaction state every 4 seconds. ACCP activates the plan, PEND and PROC schedule
     * another check, and any other value ends with a failure status. Network failures also
     * reschedule, so polling ends only on a final state or an unparsable body.
     */
    private fun ejecutarCheckStatus(txId: String, user: String) {
        val request = Request.Builder().url("https://portal.example/api/sypago-status/$txId").get().build()
        okClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    val data = response.body?.string() ?: "{}"
                    val jsonRes = JSONObject(data)
                    val state = jsonRes.optString("status")

                    when (state) {
                        "ACCP" -> runOnUiThread { activarPerfilHotspot(user) }
                        "PEND", "PROC" -> handler.postDelayed({ ejecutarCheckStatus(txId, user) }, 4000)
                        else -> updateStatus("❌ Pago fallido")
                    }
                } catch (e: Exception) { updateStatus("❌ Error status") }
            }
            override fun onFailure(call: Call, e: IOException) { handler.postDelayed({ ejecutarCheckStatus(txId, user) }, 4000) }
        })
    }

    /**
     * Fetches the router's hotspot user list with basic auth. It hands the reply to
     * ActivarPerfilCallback along with the paying user, this activity and the auth header.
     */
    private fun activarPerfilHotspot(user: String) {
        updateStatus("🚀 Activando Plan...")
        val authString = Credentials.basic(MK_USER, MK_PASS)
        val activeUrl = "http://$MIKROTIK_REST_URL/rest/ip/hotspot/user"

        val requestGet = Request.Builder().url(activeUrl).header("Authorization", authString).get().build()
        okClient.newCall(requestGet).enqueue(ActivarPerfilCallback(user, this, authString))
    }

    /**
     * Creates a hotspot user through the router's add endpoint and reports through callback. A 2xx
     * reply gives true, and a network failure gives false after a status line. Any other reply
     * starts a lookup of the user by name, and the original code, body, list URL, auth, password,
     * profile and callback go to FallbackUserCallback.
     */
    private fun crearOActualizarUsuarioMikrotik(user: String, pass: String, profile: String, callback: (Boolean) -> Unit) {
        showLoading(true)
        val authStr = Credentials.basic(MK_USER, MK_PASS)
        val urlAdd = "http://$MIKROTIK_REST_URL/rest/ip/hotspot/user/add"
        val urlList = "http://$MIKROTIK_REST_URL/rest/ip/hotspot/user"

        val jsonBody = JSONObject().apply {
            put("name", user)
            put("password", pass)
            put("profile", profile)
        }

        val requestBody = jsonBody.toString().toRequestBody("application/json".toMediaType())
        val requestCreate = Request.Builder().url(urlAdd).header("Authorization", authStr).post(requestBody).build()

        okClient.newCall(requestCreate).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showLoading(false)
                    updateStatus("❌ MikroTik: Sin respuesta")
                }
                callback(false)
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read before the branch so it can be passed on to the fallback
                // lookup.
                val mkBodyStr = response.body?.string() ?: ""
                val code = response.code

                if (response.isSuccessful) {
                    runOnUiThread {
                        showLoading(false)
                        updateStatus("✅ Usuario preparado")
                    }
                    callback(true)
                } else {
                    // The name is URL-encoded for the filter, so a space in a user name is sent as
                    // %20.
                    val getRequest = Request.Builder().url("$urlList?name=${Uri.encode(user)}").header("Authorization", authStr).get().build()
                    okClient.newCall(getRequest).enqueue(FallbackUserCallback(this@MainActivity, callback, code, mkBodyStr, urlList, authStr, pass, profile))
                }
            }
        })
    }

    /**
     * Opens the router login page in an external browser with the credentials in the query string.
     * They are encoded so characters such as & or spaces keep their place in the URL. Then the
     * portal resets to home.
     */
    fun procederAlLoginHotspot(u: String, p: String) {
        runOnUiThread {
            val loginUrl = "http://$MIKROTIK_LOGIN_IP/login?username=${Uri.encode(u)}&password=${Uri.encode(p)}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(loginUrl))
            startActivity(intent)
            resetToHome()
        }
    }

    /**
     * Looks up the hotspot sessions bound to this device's IP and deletes each one by its .id. The
     * deletes run synchronously, one after another, on the OkHttp callback thread, and each
     * response is closed. An unparsable list counts as empty, and a failed lookup is ignored.
     */
    fun eliminarSesionActivaActual() {
        val authString = Credentials.basic(MK_USER, MK_PASS)
        val activeUrl = "http://$MIKROTIK_REST_URL/rest/ip/hotspot/active?address=$deviceIp"
        val req = Request.Builder().url(activeUrl).header("Authorization", authString).get().build()

        okClient.newCall(req).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val resData = response.body?.string() ?: "[]"
                val array = try { JSONArray(resData) } catch (e: Exception) { JSONArray() }
                for (i in 0 until array.length()) {
                    val itemId = array.getJSONObject(i).getString(".id")
                    val removeUrl = "http://$MIKROTIK_REST_URL/rest/ip/hotspot/active/$itemId"
                    okClient.newCall(Request.Builder().url(removeUrl).header("Authorization", authString).delete().build()).execute().close()
                }
            }
            override fun onFailure(call: Call, e: IOException) {}
        })
    }

    private fun detectAndInit() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wifiManager.dhcpInfo
        // A zero gateway leaves the previous login and REST hosts unchanged.
        if (dhcp.gateway != 0) {
            val gw = String.format("%d.%d.%d.%d",
                dhcp.gateway and 0xff, dhcp.gateway shr 8 and 0xff,
                dhcp.gateway shr 16 and 0xff, dhcp.gateway shr 24 and 0xff)
            MIKROTIK_LOGIN_IP = gw
            MIKROTIK_REST_URL = "$gw:8080"
        }
        // A null BSSID falls back to the default MAC. The value is uppercased with the root
        // locale, so the backend and the profile extras always see uppercase hex.
        routerMac = (wifiManager.connectionInfo.bssid ?: "00:00:00:00:00:00").uppercase(Locale.ROOT)
        deviceIp = String.format("%d.%d.%d.%d",
            wifiManager.connectionInfo.ipAddress and 0xff,
            wifiManager.connectionInfo.ipAddress shr 8 and 0xff,
            wifiManager.connectionInfo.ipAddress shr 16 and 0xff,
            wifiManager.connectionInfo.ipAddress shr 24 and 0xff)

        fetchRouterIdentity()
        fetchActiveSession()
    }

    /**
     * Asks the router for active sessions at this device's IP. If any exist, the first one's user
     * and remaining time replace the plan list; otherwise the list is shown. Failures are ignored
     * and leave the views as they were.
     */
    private fun fetchActiveSession() {
        val auth = Credentials.basic(MK_USER, MK_PASS)
        val url = "http://$MIKROTIK_REST_URL/rest/ip/hotspot/active?address=$deviceIp"
        val req = Request.Builder().url(url).header("Authorization", auth).get().build()

        okClient.newCall(req).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string() ?: "[]"
                val active = try { JSONArray(bodyStr) } catch (e: Exception) { JSONArray() }
                runOnUiThread {
                    if (active.length() > 0) {
                        val session = active.getJSONObject(0)
                        val uLabel = session.getString("user")
                        // Sessions without a session-time-left field show Ilimitado.
                        val tLeft = session.optString("session-time-left", "Ilimitado")

                        cardActiveSession.visibility = View.VISIBLE
                        scrollPlans.visibility = View.GONE

                        txtActiveUser.text = "Usuario: $uLabel"
                        txtActiveTime.text = "Tiempo restante: $tLeft"
                    } else {
                        cardActiveSession.visibility = View.GONE
                        scrollPlans.visibility = View.VISIBLE
                    }
                }
            }
            override fun onFailure(call: Call, e: IOException) {}
        })
    }

    /**
     * Loads the router identity, which the backend lookup needs. Only a 2xx non-empty body with a
     * name continues to initPortalData, leaving the spinner on until plans arrive. Any other
     * result hides the spinner and reports that the router does not respond.
     */
    private fun fetchRouterIdentity() {
        showLoading(true)
        val auth = Credentials.basic(MK_USER, MK_PASS)
        val req = Request.Builder().url("http://$MIKROTIK_REST_URL/rest/system/identity").header("Authorization", auth).get().build()
        okClient.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showLoading(false)
                    updateStatus("❌ Error: Fuera de rango WiFi")
                }
            }
            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string() ?: ""
                runOnUiThread {
                    if (response.isSuccessful && bodyStr.isNotEmpty()) {
                        try {
                            val idJson = JSONObject(bodyStr)
                            routerIdentity = idJson.getString("name")
                            initPortalData()
                        } catch (e: Exception) {
                            showLoading(false)
                            updateStatus("❌ Error: Router no responde")
                        }
                    } else {
                        showLoading(false)
                        updateStatus("❌ Error: Router no responde")
                    }
                }
            }
        })
    }

    /**
     * Requests plans and router data from the backend by identity and MAC; Volley delivers both
     * listeners on the main thread. On error it retries every 5 seconds with no limit, and the
     * plans already on screen stay.
     */
    private fun initPortalData() {
        val apiUrl = "$API_BASE_V1/get-infoRouter?identity=${Uri.encode(routerIdentity)}&mac=$routerMac"
        val req = JsonObjectRequest(com.android.volley.Request.Method.GET, apiUrl, null,
            { res -> showLoading(false); renderPlans(res) },
            { _ -> showLoading(false); updateStatus("Reintentando conexión..."); handler.postDelayed({ initPortalData() }, 5000) }
        )
        queue.add(req)
    }

    /**
     * Rebuilds the plan list from scratch, so repeated loads don't duplicate rows. A name such as
     * "Diario - 24h" shows as "Diario", and a missing name falls back to the profile. Plans whose
     * name or profile contains cortesia or gratis in any case are skipped. Tapping a row stores
     * its profile and price and opens the payment screen.
     */
    private fun renderPlans(res: JSONObject) {
        val routerObj = res.optJSONObject("router")
        // The merchant name falls back to the default title when the router object or its
        // comercio_nombre field is missing.
        headerLogoText.text = routerObj?.optString("comercio_nombre", "WIFI EXPRES™") ?: "WIFI EXPRES™"

        val plansArray = res.optJSONArray("plans") ?: JSONArray()
        listPlans.removeAllViews()
        for (i in 0 until plansArray.length()) {
            val p = plansArray.getJSONObject(i)
            val prof = p.getString("mikrotik_profile")
            val rawName = p.optString("name", prof)
            val cleanName = rawName.split("-")[0].trim()

            if (cleanName.lowercase().contains("cortesia") || cleanName.lowercase().contains("gratis") ||
                prof.lowercase().contains("cortesia") || prof.lowercase().contains("gratis")) continue

            val v = LayoutInflater.from(this).inflate(R.layout.item_plan, listPlans, false)
            val price = p.optString("price", "0")
            v.findViewById<TextView>(R.id.plan_name_price).text = "Plan: $cleanName - Bs. $price"
            v.setOnClickListener {
                selectedProfile = prof
                selectedPlanPrice = price
                showScreen("payment")
            }
            listPlans.addView(v)
        }
    }

    /**
     * Prefixes the message with the local HH:mm:ss time, such as [14:03:27]. The update is posted
     * to the UI thread, so background callbacks can call this method.
     */
    fun updateStatus(msg: String) {
        runOnUiThread {
            val timeStr = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
            statusBar.text = "[$timeStr] $msg"
        }
    }

    /**
     * The state is stored at once on the calling thread, so handleBackNavigation sees it before
     * the views change. Exactly one screen is visible for a known name and none for an unknown
     * name, and the back arrow is hidden only on plans.
     */
    private fun showScreen(screen: String) {
        currentScreenState = screen
        runOnUiThread {
            screenPlans.visibility = if (screen == "plans") View.VISIBLE else View.GONE
            screenTicket.visibility = if (screen == "ticket") View.VISIBLE else View.GONE
            screenPayment.visibility = if (screen == "payment") View.VISIBLE else View.GONE
            screenFormBdv.visibility = if (screen == "form_bdv") View.VISIBLE else View.GONE
            screenFormSypago.visibility = if (screen == "form_sypago") View.VISIBLE else View.GONE
            screenWeb.visibility = if (screen == "web") View.VISIBLE else View.GONE

            btnGlobalBack.visibility = if (screen == "plans") View.GONE else View.VISIBLE
        }
    }

    /**
     * Maps each screen to its parent. Web goes back to the card form because only that flow loads
     * the WebView, and ticket or any other state returns to plans.
     */
    private fun handleBackNavigation() {
        when (currentScreenState) {
            "payment" -> showScreen("plans")
            "form_bdv" -> showScreen("payment")
            "form_sypago" -> showScreen("payment")
            "web" -> showScreen("form_bdv")
            else -> showScreen("plans")
        }
    }

    /**
     * Returns to plans and restarts detection. It then clears the phone, ID and OTP fields, but
     * not the emails, and restores the button states. The refresh indicator is cleared a second
     * later.
     */
    private fun resetToHome() {
        showScreen("plans")
        detectAndInit()

        // Purgar campos instantaneamente
        bdvPhone.text.clear()
        bdvId.text.clear()
        syId.text.clear()
        syPhone.text.clear()
        syOtp.text.clear()

        btnConfirmBdv.isEnabled = true
        btnConfirmBdv.text = "CONTINUAR"
        btnSyRequestSms.isEnabled = true
        btnSyConfirm.isEnabled = true
        btnSyConfirm.text = "VALIDAR Y FINALIZAR"

        handler.postDelayed({ swipeRefresh.isRefreshing = false }, 1000)
    }
}
