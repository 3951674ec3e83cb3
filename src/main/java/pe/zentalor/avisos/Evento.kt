/*
 * Describes a reminder and turns it into JSON and back. aJson stores an absent cliente as
 * JSONObject.NULL, and deJson reads that back as null.
 */
package pe.zentalor.avisos

import org.json.JSONObject

/** Un recordatorio, con cliente opcional. */
data class Evento(
    val id: Long,
    val titulo: String,
    val cuando: Long,
    val tipo: String,
    val cliente: String?
) {
    /** Arma la frase del recordatorio. */
    fun frase(): String {
        // With titulo "Pago" and cliente "Norte", the result is "Recordatorio: Pago, con Norte.".
        // A blank cliente leaves out the ", con" part.
        val con = if (cliente.isNullOrBlank()) "" else ", con $cliente"
        return "Recordatorio: $titulo$con."
    }

    fun aJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("titulo", titulo)
        .put("cuando", cuando)
        .put("tipo", tipo)
        .put("cliente", cliente ?: JSONObject.NULL)

    companion object {
        // Missing keys become 0 or "". isNull is also true for a missing "cliente", which then
        // gives null.
        fun deJson(o: JSONObject) = Evento(
            id = o.optLong("id"),
            titulo = o.optString("titulo"),
            cuando = o.optLong("cuando"),
            tipo = o.optString("tipo"),
            cliente = if (o.isNull("cliente")) null else o.optString("cliente")
        )
    }
}
