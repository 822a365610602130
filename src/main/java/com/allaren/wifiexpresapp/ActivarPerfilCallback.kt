/*
 * Handles the router's list of hotspot users once a payment is confirmed: it picks the entry whose
 * name equals user and PATCHes that record's .id with the activity's selectedProfile, reusing the
 * auth header. Only a 2xx answer leads on to ending the current session and then the hotspot login
 * with generatedPassword. Every other outcome stops at a status message.
 */
package com.allaren.wifiexpresapp

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

// Pago confirmado: asigna el plan elegido al usuario hotspot, cierra la sesión actual del equipo e inicia sesión
class ActivarPerfilCallback(
    private val user: String,
    private val activity: MainActivity,
    private val auth: String
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.updateStatus("❌ MikroTik: Sin respuesta")
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // A missing body is read as an empty list, so the lookup below finds nothing and the
            // user is reported as absent.
            val users = JSONArray(response.body?.string() ?: "[]")
            val userObj = (0 until users.length()).map { users.getJSONObject(it) }.firstOrNull { it.optString("name") == user }
            if (userObj == null) {
                activity.updateStatus("❌ Usuario $user no existe en MikroTik")
                return
            }
            val json = JSONObject().put("profile", activity.selectedProfile)
            val url = "http://${activity.MIKROTIK_REST_URL}/rest/ip/hotspot/user/${userObj.getString(".id")}"
            val request = Request.Builder().url(url).header("Authorization", auth)
                .patch(json.toString().toRequestBody("application/json".toMediaType())).build()
            // The PATCH runs synchronously on the thread delivering this callback, and use closes
            // the response once its code is read.
            val code = activity.okClient.newCall(request).execute().use { it.code }
            if (code !in 200..299) {
                activity.updateStatus("❌ MikroTik ($code): Plan no activado")
                return
            }
            activity.updateStatus("✅ Plan activado")
            activity.eliminarSesionActivaActual()
            activity.procederAlLoginHotspot(user, activity.generatedPassword)
        } catch (e: Exception) {
            activity.updateStatus("❌ Error activando plan")
        }
    }
}
