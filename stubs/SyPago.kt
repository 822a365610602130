// Stand-in for SyPago behind the portal (a billing service): sypagoRequestSms "sends" a code to a known bank's
// mobile number, sypago-confirm opens a transaction for a phone that asked for a code, and sypago-status answers
// PEND for it. Nothing here marks a payment as done: only a test's own write to transactions (ACCP or RJCT) does.
package stubs

import org.json.JSONObject

object SyPago {
    private val banks = setOf("0102", "0105", "0108", "0134", "0172", "0191")
    private val smsSent = mutableSetOf<String>()
    val transactions = LinkedHashMap<String, String>()

    fun requestSms(body: JSONObject): JSONObject {
        val phone = body.optString("phone_number")
        val refusal = when {
            body.optString("bank_code") !in banks -> "Banco no afiliado"
            !phone.matches(Regex("04\\d{9}")) -> "Número de teléfono inválido"
            else -> null
        }
        if (refusal != null) return JSONObject().put("success", false).put("message", refusal)
        smsSent += phone
        return JSONObject().put("success", true).put("message", "SMS enviado")
    }

    fun confirm(body: JSONObject): JSONObject {
        if (body.optString("phone_number") !in smsSent || body.optString("otp").isEmpty()) {
            return JSONObject().put("success", false).put("message", "Código inválido")
        }
        val id = "TX${transactions.size + 1}"
        transactions[id] = "PEND"
        return JSONObject().put("success", true).put("transaction_id", id)
    }

    fun status(id: String): JSONObject = JSONObject().put("status", transactions[id] ?: "NOTFOUND")
}
