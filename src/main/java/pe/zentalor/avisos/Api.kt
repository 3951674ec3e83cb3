package pe.zentalor.avisos

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Canal con el servidor del CRM. Todas las llamadas van con el token de este celular. */
class Api(private val cfg: Config) {

    /** El servidor respondió con un error. Lleva el código. */
    class ErrorApi(val codigo: Int, mensaje: String) : Exception(mensaje)

    private fun abrir(camino: String, metodo: String): HttpURLConnection {
        val c = URL(cfg.servidor + camino).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        c.connectTimeout = 15000
        c.readTimeout = 20000
        c.setRequestProperty("User-Agent", "AvisosHaky/${BuildConfig.VERSION_NAME}")
        c.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
        c.setRequestProperty("Accept", "application/json")
        // Before pairing there is no token, so the pairing request goes without this header.
        cfg.token?.let { c.setRequestProperty("X-Agente-Token", it) }
        return c
    }

    private fun leer(c: HttpURLConnection): JSONObject {
        val codigo = c.responseCode
        // A failed request can have no error stream, which gives an empty body here.
        val flujo = if (codigo in 200..299) c.inputStream else c.errorStream
        var cuerpo = flujo?.bufferedReader()?.use { it.readText() } ?: ""
        if (codigo !in 200..299) {
            // If the error body is JSON, its "detail" text is used; otherwise the raw body stays
            // as the message.
            try { cuerpo = JSONObject(cuerpo).optString("detail", cuerpo) } catch (_: Exception) {}
            // 401 and 404 always get these fixed messages, whatever the server sent.
            cuerpo = when (codigo) {
                401 -> "El CRM ya no acepta este celular. Vuelve a emparejarlo."
                404 -> "Tu empresa no tiene contratado ningún agente."
                else -> cuerpo.ifBlank { "Error $codigo del servidor" }
            }
            throw ErrorApi(codigo, cuerpo)
        }
        // A blank success body becomes an empty object, so a later getString on it throws
        // JSONException.
        return if (cuerpo.isBlank()) JSONObject() else JSONObject(cuerpo)
    }

    /** Empareja este celular con el CRM. Devuelve la respuesta del servidor. */
    fun emparejar(email: String, clave: String): JSONObject {
        val c = abrir("/movil/entrar", "POST")
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        val cuerpo = JSONObject().put("email", email).put("clave", clave)
            .put("dispositivo", Build.MODEL ?: "Android")
        c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        return leer(c)
    }

    /** Lista de lo próximo + el resumen, y la versión de la app. */
    fun proximos(): Respuesta {
        val j = leer(abrir("/movil/proximos", "GET"))
        val eventos = ArrayList<Evento>()
        val arr = j.optJSONArray("eventos") ?: JSONArray()
        for (i in 0 until arr.length()) eventos.add(Evento.deJson(arr.getJSONObject(i)))
        val resumen = ArrayList<String>()
        val rarr = j.optJSONArray("resumen") ?: JSONArray()
        for (i in 0 until rarr.length()) resumen.add(rarr.getString(i))
        return Respuesta(
            eventos = eventos,
            resumen = resumen,
            empresa = j.optString("empresa", cfg.empresa),
            asistente = j.optBoolean("asistente", true),
            voz = j.optBoolean("voz", false),
            vozId = j.optString("voz_id", ""),
            appUltima = j.optJSONObject("app")?.optString("version")?.trim()?.toIntOrNull() ?: 0,
            appNotas = j.optJSONObject("app")?.optString("notas").orEmpty(),
        )
    }

    data class Respuesta(
        val eventos: List<Evento>,
        val resumen: List<String>,
        val empresa: String,
        val asistente: Boolean,
        val voz: Boolean,
        val vozId: String,
        val appUltima: Int,
        val appNotas: String,
    )

    /**
     * Pide al servidor la voz del texto y la baja como MP3. Devuelve null si falla,
     * tarda más de [esperaMs] o llega vacía.
     */
    fun voz(texto: String, esperaMs: Int): ByteArray? = try {
        val c = abrir("/movil/voz", "POST")
        // These replace the defaults, so the caller's limit bounds both connect and read; a
        // timeout ends in the catch and returns null.
        c.connectTimeout = esperaMs
        c.readTimeout = esperaMs
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Accept", "audio/mpeg")
        val cuerpo = JSONObject().put("texto", texto)
        c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        // Only 200 counts; any other status, including other 2xx codes, gives null.
        if (c.responseCode != 200) { c.disconnect(); null }
        else { val bytes = c.inputStream.use { it.readBytes() }; c.disconnect(); if (bytes.isNotEmpty()) bytes else null }
    } catch (_: Exception) { null }

    /** Registra el token push del celular en el CRM. */
    fun registrarPush(token: String) {
        val c = abrir("/movil/push", "POST")
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        val cuerpo = JSONObject().put("token", token)
        c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        leer(c)
    }

    /** Empieza la subida por partes de un archivo. Devuelve el token del trabajo y el tamaño del pedazo. */
    fun importarInicio(nombre: String, tamano: Long): Pair<String, Int> {
        val c = abrir("/movil/importar/inicio", "POST")
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        val cuerpo = JSONObject().put("nombre", nombre).put("tamano", tamano)
        c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        val j = leer(c)
        // If the server omits "pedazo", chunks are 4 * 1024 * 1024 = 4,194,304 bytes.
        return Pair(j.getString("token"), j.optInt("pedazo", 4 * 1024 * 1024))
    }

    /** Manda un pedazo del archivo. Responde cuánto lleva el servidor recibido. */
    fun importarPedazo(token: String, desde: Long, datos: ByteArray, largo: Int): Long {
        val c = abrir("/movil/importar/$token/pedazo?desde=$desde", "POST")
        c.doOutput = true
        // Chunk uploads and closing the upload wait up to 60 s for a reply instead of the usual 20
        // s.
        c.readTimeout = 60000
        c.setRequestProperty("Content-Type", "application/octet-stream")
        // Exactly largo bytes must be written. Fewer or more makes the write fail, and the chunk
        // is streamed rather than buffered whole.
        c.setFixedLengthStreamingMode(largo)
        // largo must not exceed datos.size, so a reused buffer can carry a shorter last chunk.
        c.outputStream.use { it.write(datos, 0, largo) }
        return leer(c).getLong("recibido")
    }

    /** Cierra la subida. Devuelve la URL que da el servidor. */
    fun importarFin(token: String, pista: String): String {
        val c = abrir("/movil/importar/$token/fin", "POST")
        c.doOutput = true
        c.readTimeout = 60000
        c.setRequestProperty("Content-Type", "application/json")
        val cuerpo = JSONObject().put("pista", pista)
        c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        return leer(c).getString("url")
    }

    /** Marca un aviso como avisado. Falla en silencio. */
    fun confirmar(idEvento: Long) {
        try {
            val c = abrir("/movil/avisado", "POST")
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            val cuerpo = JSONObject().put("id", idEvento)
            c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            // Reading the response code makes the request go out and waits for the reply; without
            // it the POST might never be sent.
            c.responseCode
            c.disconnect()
        } catch (_: Exception) { }
    }
}
