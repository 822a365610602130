// Stand-in for the BDV card gateway behind the portal's POST /api/mikrotikPasarela (a billing service): it checks
// the order and answers with the URL of the gateway's payment page. No order is ever paid here: only the gateway's
// page reports a payment, through the app's bridge AndroidApp.pagoExitosoDetectado(user), which tests call themselves.
package stubs

import org.json.JSONObject

object BdvGateway {
    private var orders = 0

    fun order(body: JSONObject): JSONObject {
        val refusal = when {
            (body.optString("amount").toDoubleOrNull() ?: 0.0) <= 0.0 -> "Monto inválido"
            !body.optString("cellphone").matches(Regex("\\d+")) -> "Teléfono inválido"
            !body.optString("identificationNumber").matches(Regex("\\d+")) -> "Cédula inválida"
            "@" !in body.optString("email") -> "Correo inválido"
            else -> null
        }
        val response = if (refusal != null) JSONObject().put("success", false).put("responseMessage", refusal)
        else JSONObject().put("success", true).put("urlPayment", "https://portal.example/pasarela/bdv/orden/${++orders}")
        return JSONObject().put("response", response)
    }
}
