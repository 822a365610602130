/*
 * Reads the portal's answer to an SMS request. success true swaps the first SyPago step for the
 * code step and starts the SMS timer. A false or absent success, an unreadable body or a network
 * failure re-enables the request button and shows the reason; the loading indicator is hidden in
 * both cases.
 */
package com.allaren.wifiexpresapp

import android.view.View
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

// Respuesta del portal a sypagoRequestSms: paso del código SMS o motivo del rechazo
class SmsRequestCallback(private val activity: MainActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        rechazar("❌ Error de Red SMS")
    }

    override fun onResponse(call: Call, response: Response) {
        // A body that is not JSON becomes an empty object, whose optBoolean gives false, so it is
        // refused with an empty message.
        val resJson = try { JSONObject(response.body?.string() ?: "{}") } catch (e: Exception) { JSONObject() }
        if (!resJson.optBoolean("success")) {
            rechazar("❌ SMS: ${resJson.optString("message")}")
            return
        }
        activity.runOnUiThread {
            activity.showLoading(false)
            activity.containerSyStep1.visibility = View.GONE
            activity.containerSyOtp.visibility = View.VISIBLE
            activity.startSmsTimer()
            activity.updateStatus("📩 SMS enviado, ingrese el código")
        }
    }

    private fun rechazar(msg: String) {
        activity.runOnUiThread {
            activity.showLoading(false)
            activity.btnSyRequestSms.isEnabled = true
            activity.updateStatus(msg)
        }
    }
}
