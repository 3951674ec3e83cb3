/*
 * Stand-in for the CRM server, which can't be had here: a small working copy of the /movil
 * endpoints that Api.kt calls, on the JDK's com.sun.net.httpserver, with its data from
 * stubs/crm/datos.json. Tests start it in-process on 127.0.0.1 and port 0; the README starts it
 * on a given port.
 */
package crm

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

class ServidorCrm(puerto: Int = 0, archivo: File = File("stubs/crm/datos.json")) {
    /** Los datos de datos.json; una prueba puede cambiarlos mientras corre. */
    val datos = JSONObject(archivo.readText())
    private val inicio = System.currentTimeMillis()
    /** Los avisos ya marcados como avisados: no vuelven en /movil/proximos. */
    val avisados: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /** El token push de cada usuario, por correo. */
    val pushes = ConcurrentHashMap<String, String>()
    /** Tamaño del pedazo de las subidas; una prueba lo achica para que un archivo vaya en varios. */
    @Volatile var pedazo = 256 * 1024

    class Subida(val nombre: String, val datos: ByteArray) {
        var recibido = 0L
        var pedazos = 0
        var pista = ""
        var mensajes = 0
    }
    val subidas = ConcurrentHashMap<String, Subida>()
    private val sesiones = ConcurrentHashMap<String, JSONObject>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            try { atender(ex) }
            catch (e: Exception) { responder(ex, 500, detalle(e.toString())) }
            finally { ex.close() }
        }
    }

    fun iniciar() = apply { http.start() }
    fun detener() = http.stop(0)

    private fun empresa() = datos.getJSONObject("empresa")
    private fun detalle(texto: String) = JSONObject().put("detail", texto)
    private fun lista(nombre: String) = datos.getJSONArray(nombre).let { a -> (0 until a.length()).map { a.get(it) } }

    private fun atender(ex: HttpExchange) {
        val camino = ex.requestURI.path
        val cuerpo = ex.requestBody.readBytes()
        if (camino == "/movil/entrar") return entrar(ex, JSONObject(String(cuerpo)))
        if (camino == "/descargar/AvisosHaky.apk") return enviar(ex, 200, "application/vnd.android.package-archive",
            "Avisos Haky ${datos.getJSONObject("app").get("version")}".toByteArray())
        val usuario = sesiones[ex.requestHeaders.getFirst("X-Agente-Token") ?: ""]
            ?: return responder(ex, 401, detalle("Este celular no está emparejado."))
        when (camino) {
            "/movil/proximos" -> proximos(ex)
            "/movil/chat" -> pagina(ex, CHAT.replace("CLIENTES", lista("clientes").joinToString("") {
                val c = it as JSONObject
                "<li>${html(c.getString("nombre"))} <button onclick=\"Haky.llamar('${c.getString("telefono")}')\">Llamar</button></li>"
            }))
            "/movil/llamar" -> pagina(ex, LLAMAR)
            "/movil/voz" -> enviar(ex, 200, "audio/wav", wav(JSONObject(String(cuerpo)).getString("texto")))
            "/movil/push" -> {
                pushes[usuario.getString("correo")] = JSONObject(String(cuerpo)).getString("token")
                responder(ex, 200, JSONObject().put("ok", true))
            }
            "/movil/avisado" -> {
                avisados.add(JSONObject(String(cuerpo)).getLong("id"))
                responder(ex, 200, JSONObject().put("ok", true))
            }
            else -> if (camino.startsWith("/movil/importar/"))
                importar(ex, camino.removePrefix("/movil/importar/").split("/"), cuerpo)
                else responder(ex, 404, detalle("No existe $camino"))
        }
    }

    private fun entrar(ex: HttpExchange, pedido: JSONObject) {
        val correo = pedido.optString("email").trim()
        if (correo.isEmpty()) return responder(ex, 400, detalle("Escribe tu correo."))
        val usuario = lista("usuarios").map { it as JSONObject }.firstOrNull {
            it.getString("correo").equals(correo, ignoreCase = true) && it.getString("clave") == pedido.optString("clave")
        } ?: return responder(ex, 403, detalle("El correo o la contraseña no son correctos."))
        val token = UUID.randomUUID().toString()
        sesiones[token] = usuario
        responder(ex, 200, JSONObject().put("token", token).put("usuario", usuario.getString("nombre"))
            .put("empresa", empresa().getString("nombre")))
    }

    private fun proximos(ex: HttpExchange) {
        val e = empresa()
        if (!e.optBoolean("agente", true)) return responder(ex, 404, detalle("La empresa no tiene agente."))
        val eventos = JSONArray()
        lista("avisos").map { it as JSONObject }.filter { it.getLong("id") !in avisados }.forEach {
            eventos.put(JSONObject().put("id", it.getLong("id")).put("titulo", it.getString("titulo"))
                .put("cuando", inicio + it.getLong("minutos") * 60000).put("tipo", it.getString("tipo"))
                .put("cliente", it.opt("cliente")))
        }
        responder(ex, 200, JSONObject().put("eventos", eventos).put("resumen", datos.getJSONArray("resumen"))
            .put("empresa", e.getString("nombre")).put("asistente", e.getBoolean("asistente"))
            .put("voz", e.getBoolean("voz")).put("voz_id", e.getString("voz_id")).put("app", datos.getJSONObject("app")))
    }

    private fun importar(ex: HttpExchange, partes: List<String>, cuerpo: ByteArray) {
        if (partes == listOf("inicio")) {
            val j = JSONObject(String(cuerpo))
            val token = UUID.randomUUID().toString()
            subidas[token] = Subida(j.getString("nombre"), ByteArray(j.getLong("tamano").toInt()))
            return responder(ex, 200, JSONObject().put("token", token).put("pedazo", pedazo))
        }
        val s = subidas[partes[0]] ?: return responder(ex, 404, detalle("No existe esa subida."))
        when (partes.getOrNull(1)) {
            "pedazo" -> {
                val desde = Regex("desde=(\\d+)").find(ex.requestURI.query ?: "")?.groupValues?.get(1)?.toInt() ?: 0
                if (desde + cuerpo.size > s.datos.size) return responder(ex, 400, detalle("El pedazo se pasa del archivo."))
                cuerpo.copyInto(s.datos, desde)
                s.recibido = desde + cuerpo.size.toLong()
                s.pedazos++
                responder(ex, 200, JSONObject().put("recibido", s.recibido))
            }
            "fin" -> {
                if (s.recibido != s.datos.size.toLong()) return responder(ex, 400, detalle("Faltan partes del archivo."))
                s.mensajes = MENSAJE.findAll(textoDelChat(s.datos)).count()
                if (s.mensajes == 0) return responder(ex, 422, detalle("El archivo no es un chat de WhatsApp."))
                s.pista = JSONObject(String(cuerpo)).optString("pista")
                responder(ex, 200, JSONObject().put("url", "/movil/importar/${partes[0]}"))
            }
            else -> pagina(ex, "<h2>Chat con ${html(s.nombre.substringBeforeLast('.').removePrefix("Chat de WhatsApp con "))}</h2>" +
                "<p>${html(s.pista)}</p><p>${s.mensajes} mensajes incluidos en el CRM.</p>" +
                "<button onclick='Haky.cerrar()'>Listo</button>")
        }
    }

    /** El texto del chat: el archivo mismo, o el .txt que lleva adentro si es un .zip. */
    private fun textoDelChat(datos: ByteArray): String {
        if (datos.size < 2 || datos[0] != 'P'.code.toByte() || datos[1] != 'K'.code.toByte()) return String(datos)
        ZipInputStream(datos.inputStream()).use { zip ->
            while (true) {
                val entrada = zip.nextEntry ?: return ""
                if (entrada.name.endsWith(".txt")) return String(zip.readBytes())
            }
        }
    }

    private fun html(texto: String) = texto.replace("&", "&amp;").replace("<", "&lt;")

    private fun pagina(ex: HttpExchange, cuerpo: String) = enviar(ex, 200, "text/html; charset=utf-8",
        "<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'></head><body style='font-family:sans-serif'>$cuerpo</body></html>".toByteArray())

    /** Un WAV de 8 kHz que dura según el texto: cada letra, 25 ms de un tono que sale de ella. */
    private fun wav(texto: String): ByteArray {
        val n = texto.length * 200
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(n)
        for (i in 0 until n) b.put(if (i / (2 + texto[i / 200].code % 16) % 2 == 0) 0x60 else 0xA0.toByte())
        return b.array()
    }

    private fun responder(ex: HttpExchange, codigo: Int, json: JSONObject) =
        enviar(ex, codigo, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun enviar(ex: HttpExchange, codigo: Int, tipo: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

/** Arranca el CRM de prueba en el puerto que da -Dpuerto (8080 si falta). */
/** Una línea de mensaje de un chat exportado de WhatsApp: "16/12/26, 08:15 - ..." o "[16/12/26, 08:15:03] ...". */
private val MENSAJE = Regex("^\\[?\\d{1,2}/\\d{1,2}/\\d{2,4},? \\d{1,2}:\\d{2}", RegexOption.MULTILINE)

/** La página del chat del agente: dicta con Haky.dictar, llama con Haky.llamar y muestra la lectura. */
private const val CHAT = """<h2>Chat</h2><textarea id="caja" rows="4" style="width:100%"></textarea>
<button onclick="Haky.dictar()">Dictar</button><ul>CLIENTES</ul><p id="voz"></p>
<script>
var hkChat = { dictado: function (t) { var c = document.getElementById('caja'); c.value = (c.value + ' ' + t).trim(); } };
setInterval(function () { var e = JSON.parse(Haky.estadoVoz());
  document.getElementById('voz').textContent = e.activo ? (e.pausado ? 'En pausa: ' : 'Leyendo: ') + e.titulo : ''; }, 1000);
</script>"""

/** La página de llamar: marca el número y le cuenta a HakyLlamada cuándo empieza y termina la llamada. */
private const val LLAMAR = """<h2 id="numero"></h2><button onclick="hkLlamada.empezar()">Llamar</button>
<button onclick="hkLlamada.atras()">Colgar</button>
<script>
var numero = new URLSearchParams(location.search).get('numero') || '';
document.getElementById('numero').textContent = numero;
var hkLlamada = { viva: false,
  empezar: function () { this.viva = true; HakyLlamada.enLlamada(true); },
  ocupada: function () { return this.viva; },
  atras: function () { if (this.viva) { this.viva = false; HakyLlamada.enLlamada(false); } return true; } };
</script>"""

fun main() {
    val crm = ServidorCrm(System.getProperty("puerto", "8080").toInt()).iniciar()
    println("CRM de prueba en ${crm.url} (Ctrl+C para pararlo)")
}
