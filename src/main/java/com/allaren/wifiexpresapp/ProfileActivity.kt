/*
 * Shows the hotspot ticket that the current device is logged in with, by querying the router's
 * REST API over Wi-Fi. On start, the router address is taken from the DHCP gateway, and then three
 * asynchronous requests run in a chain. The first finds the active session for this device's IP,
 * the second reads that user's password and profile, and the third reads the profile's session
 * timeout. Each request starts only from the success callback of the one before it. Status text
 * and views are updated on the UI thread, because the callbacks run on OkHttp's threads.
 */
package com.allaren.wifiexpresapp

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.net.wifi.WifiManager

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray

class ProfileActivity : AppCompatActivity() {
    private lateinit var txtTicketUser: TextView
    private lateinit var txtTicketPass: TextView
    private lateinit var txtStatus: TextView
    private lateinit var listDetails: ListView
    private lateinit var btnShowPass: ImageButton

    /**
     * One client serves all three chained requests.
     */
    private val okClient = OkHttpClient()

    // Valor por defecto; configurarUrls() lo reemplaza con el gateway de la Wi-Fi
    private var MIKROTIK_REST_URL =  "10.0.0.1:8080"
    /**
     * These credentials go into a Basic Authorization header on every request.
     */
    private val MK_USER = MainActivity.MK_USER
    private val MK_PASS = MainActivity.MK_PASS

    /**
     * Stays empty until the second request returns a user record, so until then the show-password
     * button does nothing.
     */
    private var realPassword = ""
    private var isPassVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        txtTicketUser = findViewById(R.id.profile_username)
        txtTicketPass = findViewById(R.id.profile_password)
        txtStatus = findViewById(R.id.profile_status_text)
        listDetails = findViewById(R.id.list_tickets_user)
        btnShowPass = findViewById(R.id.btn_show_password)
        val btnBack = findViewById<ImageButton>(R.id.btn_profile_back)

        // URL dinámica según el gateway de la Wi-Fi
        configurarUrls()
        // Must run after configurarUrls, because every request URL is built from
        // MIKROTIK_REST_URL.
        obtenerTicketDesdeMikrotik()

        btnBack.setOnClickListener { finish() }

        // The button switches between the mask and the real password, and its icon flips with it.
        btnShowPass.setOnClickListener {
            if (realPassword.isNotEmpty()) {
                if (isPassVisible) {
                    txtTicketPass.text = "****"
                    btnShowPass.setImageResource(android.R.drawable.ic_menu_view)
                } else {
                    txtTicketPass.text = realPassword
                    btnShowPass.setImageResource(android.R.drawable.ic_partial_secure)
                }
                isPassVisible = !isPassVisible
            }
        }
    }

    private fun configurarUrls() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // En MikroTik, el Gateway casi siempre funciona como la IP de la API
        val ipGateway = wifiManager.dhcpInfo.gateway

        // The int holds the address in little-endian byte order, so the lowest byte is printed
        // first; for example, 0x0100A8C0 becomes 192.168.0.1.
        val formattedIp = String.format(
            "%d.%d.%d.%d",
            ipGateway and 0xff,
            ipGateway shr 8 and 0xff,
            ipGateway shr 16 and 0xff,
            ipGateway shr 24 and 0xff
        )
        MIKROTIK_REST_URL = "$formattedIp:8080"
    }

    private fun obtenerTicketDesdeMikrotik() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ipAddress = wifiManager.connectionInfo.ipAddress
        // The same byte order applies here, and the result filters the active-session list down to
        // this device.
        val clientIp = String.format(
            "%d.%d.%d.%d",
            ipAddress and 0xff,
            ipAddress shr 8 and 0xff,
            ipAddress shr 16 and 0xff,
            ipAddress shr 24 and 0xff
        )

        actualizarStatus("Detectando sesión...")
        val url = "http://$MIKROTIK_REST_URL/rest/ip/hotspot/active?address=$clientIp"
        val auth = Credentials.basic(MK_USER, MK_PASS)

        val request = Request.Builder().url(url).header("Authorization", auth).get().build()

        okClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // An empty body makes JSONArray throw, and the catch below then reports a
                // processing error.
                val res = response.body?.string() ?: ""
                try {
                    val jsonArray = JSONArray(res)
                    if (jsonArray.length() > 0) {
                        // Only the first matching session is used, and a missing "user" key throws
                        // into the catch.
                        val ticketUser = jsonArray.getJSONObject(0).getString("user")
                        runOnUiThread { txtTicketUser.text = ticketUser }
                        // Step two of the chain is started from this background callback.
                        obtenerDatosDelTicket(ticketUser)
                    } else {
                        actualizarStatus("ℹ️ Sin sesión activa")
                    }
                } catch (e: Exception) { actualizarStatus("❌ Error procesando sesión") }
            }
            override fun onFailure(call: Call, e: IOException) { actualizarStatus("❌ Error: Router inaccesible") }
        })
    }

    private fun obtenerDatosDelTicket(ticketName: String) {
        // The name is URL-encoded, because ticket names can contain characters that are not safe
        // in a query string.
        val url = "http://$MIKROTIK_REST_URL/rest/ip/hotspot/user?name=${Uri.encode(ticketName)}"
        val auth = Credentials.basic(MK_USER, MK_PASS)
        val request = Request.Builder().url(url).header("Authorization", auth).get().build()

        okClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val res = response.body?.string() ?: ""
                try {
                    val jsonArray = JSONArray(res)
                    if (jsonArray.length() > 0) {
                        val userObj = jsonArray.getJSONObject(0)
                        // The password is kept in memory and only masked on screen; if the field
                        // is missing, the placeholder text becomes what the toggle reveals.
                        realPassword = userObj.optString("password", "(Sin clave)")
                        val profile = userObj.optString("profile", "default")
                        runOnUiThread { txtTicketPass.text = "****" }
                        obtenerTimeoutDelPerfil(profile)
                    } else {
                        // If no user record is found, the status still says synced, but the
                        // password stays empty and the plan list stays blank.
                        actualizarStatus("✅ Sincronizado")
                    }
                } catch (e: Exception) { actualizarStatus("❌ Error procesando sesión") }
            }
            override fun onFailure(call: Call, e: IOException) { actualizarStatus("❌ Error: Router inaccesible") }
        })
    }

    private fun obtenerTimeoutDelPerfil(profileName: String) {
        val url = "http://$MIKROTIK_REST_URL/rest/ip/hotspot/user/profile?name=${Uri.encode(profileName)}"
        val auth = Credentials.basic(MK_USER, MK_PASS)
        val request = Request.Builder().url(url).header("Authorization", auth).get().build()

        okClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val res = response.body?.string() ?: ""
                try {
                    val jsonArray = JSONArray(res)
                    if (jsonArray.length() > 0) {
                        // If the profile has no timeout field, the text "Ilimitado" is shown.
                        val duration = jsonArray.getJSONObject(0).optString("session-timeout", "Ilimitado")
                        runOnUiThread {
                            actualizarStatus("✅ Información completa")
                            val items = arrayOf("Plan: $profileName", "Duración del Plan: $duration")
                            listDetails.adapter = ArrayAdapter(this@ProfileActivity, android.R.layout.simple_list_item_1, items)
                        }
                    } else {
                        actualizarStatus("✅ Sincronizado (Perfil no hallado)")
                    }
                } catch (e: Exception) { actualizarStatus("✅ Sincronizado") }
            }
            // A network failure here is reported the same way as a missing profile.
            override fun onFailure(call: Call, e: IOException) { actualizarStatus("✅ Sincronizado (Perfil no hallado)") }
        })
    }

    /**
     * Callers run on OkHttp threads, so the view write is posted to the UI thread.
     */
    private fun actualizarStatus(msg: String) { runOnUiThread { txtStatus.text = msg } }
}
