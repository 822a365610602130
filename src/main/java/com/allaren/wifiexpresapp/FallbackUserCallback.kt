/*
 * Handles the router's answer to a lookup of a user whose /add was refused: it takes the first
 * returned record and PATCHes its password and profile at urlList/<.id>, then calls
 * callback(true). An empty list, a failed PATCH or any exception falls through to the refusal
 * status, followed by callback(false). The loading indicator is hidden before either outcome.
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

// El MikroTik rechazó /add (el usuario ya existe): se busca por nombre y se le actualizan clave y perfil
class FallbackUserCallback(
    private val activity: MainActivity,
    private val callback: (Boolean) -> Unit,
    private val code: Int,
    private val body: String,
    private val urlList: String,
    private val auth: String,
    private val pass: String,
    private val profile: String
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.showLoading(false)
        activity.updateStatus("❌ MikroTik: Sin respuesta")
        callback(false)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.showLoading(false)
        try {
            val users = JSONArray(response.body?.string() ?: "[]")
            // Only the first record is patched and any further entries are ignored.
            if (users.length() > 0) {
                val json = JSONObject().apply {
                    put("password", pass)
                    put("profile", profile)
                }
                val userId = users.getJSONObject(0).getString(".id")
                val requestBody = json.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder().url("$urlList/$userId").header("Authorization", auth).patch(requestBody).build()
                if (activity.okClient.newCall(request).execute().use { it.isSuccessful }) {
                    activity.updateStatus("✅ Usuario preparado")
                    callback(true)
                    return
                }
            }
        } catch (e: Exception) {}
        // code and body come from the constructor, not from this response, so the message shows
        // the earlier refusal.
        activity.updateStatus("❌ MikroTik ($code): $body")
        callback(false)
    }
}
