package pe.zentalor.avisos

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

/**
 * Pantalla de llamada, pegada a un WebView.
 *
 * Lo que es nativo:
 *   - microfono   -> onPermissionRequest
 *   - puente      -> addJavascriptInterface ("HakyLlamada")
 *   - altavoz     -> setCommunicationDevice desde Android 12,
 *                    setSpeakerphoneOn en los anteriores.
 *   - apagar      -> proximity wake lock mientras dura la llamada.
 *   - empezar     -> carga /movil/llamar con el token en cabecera.
 */
class LlamadaActivity : Activity() {

    private var web: WebView? = null
    private lateinit var cfg: Config

    private var proximidad: PowerManager.WakeLock? = null
    private var pedidoPendiente: PermissionRequest? = null
    private var enLlamada = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cfg = Config(this)
        if (cfg.token == null) {
            Toast.makeText(this, "Primero vincula esta app con el ARM.", Toast.LENGTH_LONG).show()
            finish(); return
        }

        // La pantalla queda encendida mientras esta abierta.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Sin esto sube y baja el volumen del ringtone en vez del de la llamada.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        val w = WebView(this).apply {
            setBackgroundColor(FONDO)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Sin esto getUserMedia no arranca ni con el permiso nativo dado.
                mediaPlaybackRequiresUserGesture = false
                // Avisamos quien es para que el servidor nos reconozca.
                userAgentString = "$userAgentString AvisosHaky/${BuildConfig.VERSION_NAME}"
            }
            addJavascriptInterface(Puente(), "HakyLlamada")
            webViewClient = object : WebViewClient() {
                // Si la pagina principal no carga, se muestra un aviso propio
                // que dice que paso y que hacer.
                override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                    if (!req.isForMainFrame) return
                    v.loadDataWithBaseURL(
                        null,
                        "<html><body style='font-family:sans-serif;padding:28px;color:#6B7280;background:#F7F7F9'>" +
                        "<h3 style='color:#1F2937'>No pude abrir la pantalla de llamar</h3>" +
                        "<p>Revisa que el celular tenga internet y vuelve a intentar.</p>" +
                        "</body></html>",
                        "text/html", "utf-8", null
                    )
                }
                // Adentro de la app se queda solo /movil/llamar del servidor.
                // El resto abre el navegador.
                override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                    val url = req.url.toString()
                    if (url.startsWith(cfg.servidor + "/movil/llamar")) return false
                    return try {
                        startActivity(Intent(Intent.ACTION_VIEW, req.url)); true
                    } catch (e: Exception) { true }
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    runOnUiThread { atenderPermiso(request) }
                }
            }
        }
        web = w
        setContentView(w)

        // Pedimos el micro ya, al abrir la pantalla.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PEDIDO_MICROFONO)

        cargar(intent.getStringExtra("numero"))
    }

    private fun cargar(numero: String?) {
        // Va con el token en cabecera.
        var url = "${cfg.servidor}/movil/llamar"
        if (!numero.isNullOrBlank()) url += "?numero=" + Uri.encode(numero)
        web?.loadUrl(url, mapOf(
            "X-Agente-Token" to (cfg.token ?: ""),
            "X-App-Version" to BuildConfig.VERSION_NAME
        ))
    }

    /** Origen de la pagina == nuestro servidor. Si llegara otro, se niega. */
    private fun atenderPermiso(request: PermissionRequest) {
        val mismoOrigen = request.origin.toString().trimEnd('/')
            .equals(cfg.servidor.trimEnd('/'), ignoreCase = true)
        val pideAudio = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        if (!mismoOrigen || !pideAudio) { request.deny(); return }

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        } else {
            // Todavia no hay micro: se lo damos cuando lo acepte.
            pedidoPendiente = request
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PEDIDO_MICROFONO)
        }
    }

    override fun onRequestPermissionsResult(
        codigo: Int, permisos: Array<out String>, resultados: IntArray
    ) {
        super.onRequestPermissionsResult(codigo, permisos, resultados)
        if (codigo != PEDIDO_MICROFONO) return
        val pedido = pedidoPendiente ?: return
        pedidoPendiente = null
        if (resultados.isNotEmpty() && resultados[0] == PackageManager.PERMISSION_GRANTED)
            pedido.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        else pedido.deny()
    }

    // ─── Ruta solida, sensor, modo de audio ──────────────────────────────

    private fun audio(): AudioManager =
        getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** La llamada arranco: ruta de llamada, pantalla atenta, sensor vivo. */
    private fun empezarLlamada() {
        if (enLlamada) return
        enLlamada = true
        audio().mode = AudioManager.MODE_IN_COMMUNICATION
        ponerAltavoz(false) // la llamada arranca por el auricular

        // El wake lock apaga la pantalla cuando el sensor dice "en la oreja".
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximidad = pm.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "AvisosHaky:llamada"
            )
            proximidad?.acquire(4 * 60 * 60 * 1000L) // no lo tomamos para siempre
        }
    }

    private fun terminarLlamada() {
        if (!enLlamada) return
        enLlamada = false
        try { proximidad?.let { if (it.isHeld) it.release() } } catch (e: Exception) {}
        proximidad = null
        ponerAltavoz(false)
        audio().mode = AudioManager.MODE_NORMAL
    }

    private fun ponerAltavoz(prendido: Boolean) {
        val am = audio()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (prendido) {
                am.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { am.setCommunicationDevice(it) }
            } else {
                am.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = prendido
        }
    }

    /** Lo que JS le cuenta a Android. Corre en un hilo del WebView, no en el
     *  de la UI, por eso cada llamada va dentro de runOnUiThread. */
    inner class Puente {
        @JavascriptInterface fun enLlamada(valor: Boolean) =
            runOnUiThread { if (valor) empezarLlamada() else terminarLlamada() }

        @JavascriptInterface fun altavoz(prendido: Boolean) =
            runOnUiThread { ponerAltavoz(prendido) }

        @JavascriptInterface fun cerrar() = runOnUiThread { finish() }
    }

    /** Pregunta si la llamada sigue en pie antes de salir; si no hay llamada
     *  viva, vuelve sin preguntar. */
    @Deprecated("Activity simple: sin AndroidX no hay OnBackPressedDispatcher")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val w = web
        if (w == null) { super.onBackPressed(); return }
        w.evaluateJavascript(
            "window.hkLlamada ? (hkLlamada.ocupada() ? 'ocupada' : (hkLlamada.atras() ? 'si' : 'no')) : 'no'"
        ) { r ->
            when (r?.trim('"')) {
                "ocupada" -> AlertDialog.Builder(this)
                    .setMessage("¿Colgar la llamada?")
                    .setPositiveButton("Colgar") { _, _ ->
                        w.evaluateJavascript("hkLlamada.atras()", null)
                    }
                    .setNegativeButton("Seguir hablando", null)
                    .show()
                "" -> {}
                else -> finish() // no habia llamada: afuera, sin preguntar
            }
        }
    }

    override fun onDestroy() {
        // Al cerrar, que la llamada no quede abierta y que el celular no quede
        // en modo llamada.
        try {
            web?.evaluateJavascript(
                "window.hkLlamada && hkLlamada.ocupada() && hkLlamada.atras()", null)
        } catch (e: Exception) {}
        terminarLlamada()
        web?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        web = null
        super.onDestroy()
    }

    companion object {
        private const val PEDIDO_MICROFONO = 41
        private val FONDO = Color.parseColor("#F7F7F9")

        fun abrir(ctx: Context, numero: String?) {
            ctx.startActivity(
                Intent(ctx, LlamadaActivity::class.java).apply {
                    if (!numero.isNullOrBlank()) putExtra("numero", numero)
                }
            )
        }
    }
}
