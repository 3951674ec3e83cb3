package pe.zentalor.avisos

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream

/**
 * Recibe un chat exportado de WhatsApp por el "Compartir" de Android.
 *
 * Así le llega un chat al ARM:
 *   1. WhatsApp → en el chat: ⋮ → Más → Exportar chat.
 *   2. Ahí salen las apps donde lo puede mandar.
 *   3. Elige el ARM: Android le pasa el archivo a ESTA pantalla.
 *
 * El archivo lo sube en pedazos al servidor, con reintentos si se corta la
 * conexión, y al final muestra la página del ARM con el chat.
 */
class CompartirActivity : Activity() {

    private lateinit var cfg: Config
    private lateinit var texto: TextView
    private lateinit var barra: ProgressBar
    private lateinit var botones: LinearLayout
    private var web: WebView? = null
    // Se prende al cancelar o cerrar la pantalla: el hilo de subida lo ve y
    // para, así no sigue subiendo un archivo para nadie.
    @Volatile private var cancelado = false

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        cfg = Config(this)
        armarPantalla()

        // Sin llave del ARM no se puede subir nada.
        if (cfg.token == null) {
            mostrarError("Primero vincula esta app con el ARM: ábrela y entra con tu correo y contraseña.", alApp = true)
            return
        }

        val uri = archivoCompartido()
        if (uri == null) {
            mostrarError("Esto no es un chat de WhatsApp. En el chat, toca ⋮ → Más → Exportar chat y elige esta app.")
            return
        }
        subir(uri)
    }

    /**
     * Truncates: at density 2.75, dp(10) = 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Pantalla de avance: título, letrero con el estado y barrita. */
    private fun armarPantalla() {
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(FONDO)
            setPadding(dp(20), dp(36), dp(20), dp(20))
        }
        raiz.addView(TextView(this).apply {
            text = "Incluir chat en el ARM"
            textSize = 22f
            setTextColor(TITULO)
            setTypeface(typeface, Typeface.BOLD)
        })
        texto = TextView(this).apply {
            textSize = 16f
            setTextColor(GRIS)
            setPadding(0, dp(16), 0, dp(12))
            text = "Preparando el archivo…"
        }
        raiz.addView(texto)
        barra = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = true
            progressTintList = ColorStateList.valueOf(VERDE)
            indeterminateTintList = ColorStateList.valueOf(VERDE)
        }
        raiz.addView(barra, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(10)))
        botones = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(24), 0, 0)
        }
        raiz.addView(botones)
        botones.addView(boton("Cancelar", principal = false) { cancelado = true; finish() })
        setContentView(raiz)
    }

    private fun boton(etiqueta: String, principal: Boolean, alClic: () -> Unit): Button =
        Button(this).apply {
            text = etiqueta
            isAllCaps = false
            textSize = 16f
            background = GradientDrawable().apply {
                cornerRadius = dp(30).toFloat()
                if (principal) { setColor(VERDE); setTextColor(Color.WHITE) }
                else { setColor(Color.TRANSPARENT); setStroke(dp(2), VERDE); setTextColor(VERDE) }
            }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(10) }
            setOnClickListener { alClic() }
        }

    /** El archivo que mandó WhatsApp, como sea que Android lo pasó adentro. */
    private fun archivoCompartido(): Uri? {
        // Only a single-file ACTION_SEND is accepted. Anything else returns null and shows the
        // "not a WhatsApp chat" message.
        if (intent?.action != Intent.ACTION_SEND) return null
        // From API 33 the typed overload is used; older versions need the deprecated call plus a
        // cast.
        return if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else
            @Suppress("DEPRECATION") intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
    }

    /** Solo para ponerle nombre al archivo que va al servidor. */
    private fun nombreDe(uri: Uri): String {
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0)?.takeIf { n -> n.isNotBlank() }?.let { n -> return n } }
        } catch (e: Exception) {}
        // If the provider gives no usable display name, or the query throws, the last path segment
        // is used, then "chat.zip".
        return uri.lastPathSegment ?: "chat.zip"
    }

    private fun mostrar(mensaje: String, porcentaje: Int? = null) {
        // Called from the upload thread, so views are only touched on the UI thread.
        runOnUiThread {
            texto.text = mensaje
            if (porcentaje == null) barra.isIndeterminate = true
            else { barra.isIndeterminate = false; barra.progress = porcentaje }
        }
    }

    private fun mostrarError(mensaje: String, alApp: Boolean = false, alReintentar: (() -> Unit)? = null) {
        runOnUiThread {
            texto.text = mensaje
            texto.setTextColor(0xFFB42318.toInt())
            barra.visibility = View.GONE
            botones.removeAllViews()
            // Reintentar vuelve a la pantalla de avance con solo "Cancelar".
            if (alReintentar != null) botones.addView(boton("Reintentar", principal = true) {
                texto.setTextColor(GRIS); barra.visibility = View.VISIBLE
                botones.removeAllViews()
                botones.addView(boton("Cancelar", false) { cancelado = true; finish() })
                alReintentar()
            })
            if (alApp) botones.addView(boton("Abrir la app", principal = true) {
                startActivity(Intent(this, MainActivity::class.java)); finish()
            })
            // "Cerrar" is drawn filled only when it is the sole action on screen.
            botones.addView(boton("Cerrar", alReintentar == null && !alApp) { finish() })
        }
    }

    /** Copia el archivo al caché y lo sube en pedazos. */
    private fun subir(uri: Uri) {
        val nombre = nombreDe(uri)
        // El asunto con que llegó el envío va al ARM junto con el chat.
        val asunto = intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: ""
        Thread {
            // Fixed name: each new share overwrites the previous copy.
            val copia = File(cacheDir, "chat-compartido.bin")
            try {
                mostrar("Leyendo el chat…")
                // Tiene que quedar en el celular antes de subir nada: desde el
                // caché lee el pedazo que toca, para no cargarse el archivo
                // entero a la memoria.
                contentResolver.openInputStream(uri)?.use { entrada ->
                    FileOutputStream(copia).use { salida -> entrada.copyTo(salida, 1 shl 20) }
                } ?: throw Exception("No pude leer el archivo que mandó WhatsApp.")
                enviar(copia, nombre, asunto)
            } catch (e: Exception) {
                copia.delete()
                mostrarError(e.message ?: "No pude leer el archivo.")
            }
        }.start()
    }

    /** Sube el archivo en pedazos y, al final, revisa que sea un chat real. */
    private fun enviar(copia: File, nombre: String, asunto: String) {
        try {
            val api = Api(cfg)
            val tamano = copia.length()
            // Uses the default locale, so the decimal separator may be a comma. For example, 5 242
            // 880 bytes shows as 5.0 or 5,0.
            val mb = String.format("%.1f", tamano / 1048576.0)
            mostrar("Enviando al ARM ($mb MB)…", 0)
            val (idSubida, pedazo) = api.importarInicio(nombre, tamano)
            // One buffer, sized by the chunk length the server chose, is reused for every chunk.
            val bufer = ByteArray(pedazo)
            copia.inputStream().use { entrada ->
                var pos = 0L
                while (pos < tamano) {
                    // Si tocaron Cancelar o cerraron la pantalla, dejamos de subir.
                    if (cancelado) return
                    // Reading resumes at whatever offset the server returned, not at pos + leidos.
                    // If the server kept only part of a chunk, the rest is read again from the
                    // cached copy.
                    entrada.channel.position(pos)
                    var leidos = 0
                    // A single read can return fewer bytes than asked, so this fills the buffer
                    // until it holds pedazo bytes or the file ends. The last chunk is usually
                    // shorter, which is why leidos, not pedazo, goes to the server.
                    while (leidos < pedazo) {
                        val n = entrada.read(bufer, leidos, pedazo - leidos)
                        if (n <= 0) break
                        leidos += n
                    }
                    // Un corte de conexión se reintenta unas veces antes de
                    // dar el envío por perdido.
                    for (intento in 1..REINTENTOS) {
                        try { pos = api.importarPedazo(idSubida, pos, bufer, leidos); break }
                        catch (e: Api.ErrorApi) { throw e }
                        catch (e: Exception) {
                            if (intento == REINTENTOS) throw e
                            // Long arithmetic, multiplied before dividing. For example, pos = 3 MB
                            // of tamano = 12 MB gives 25. An empty file never enters the loop, so
                            // tamano is never 0 here.
                            mostrar("Se cortó la conexión, reintentando…", (100 * pos / tamano).toInt())
                            Thread.sleep(2000L * intento)
                        }
                    }
                    mostrar("Enviando al ARM ($mb MB)…", (100 * pos / tamano).toInt())
                }
            }
            mostrar("Revisando el chat…")
            val camino = api.importarFin(idSubida, asunto)
            // Deleted only once importarFin has answered. Before that, a failure may still need
            // the copy for a retry.
            copia.delete()   // ya no hace falta del lado del celular
            runOnUiThread { abrirPagina(camino) }
        } catch (e: Exception) {
            if (cancelado) return
            val deApi = e is Api.ErrorApi
            val msj = if (deApi) (e.message ?: "El ARM no aceptó el archivo.")
                      else "No pude enviarlo. Revisa que el celular tenga internet."
            // Un error del ARM no se arregla reintentando; uno de la conexión sí.
            val reintentar = if (deApi) null else ({ Thread { enviar(copia, nombre, asunto) }.start() })
            mostrarError(msj, alReintentar = reintentar)
            if (deApi) copia.delete()
        }
    }

    /** Muestra la ventana del ARM con el chat ya incluido. */
    private fun abrirPagina(camino: String) {
        val browser = WebView(this)
        web = browser
        browser.setBackgroundColor(FONDO)
        browser.settings.javaScriptEnabled = true
        browser.settings.domStorageEnabled = true
        browser.settings.userAgentString =
            browser.settings.userAgentString + " AvisosHaky/${BuildConfig.VERSION_NAME}"
        browser.addJavascriptInterface(Puente(), "Haky")
        browser.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val url = r.url.toString()
                // Las páginas de importar se quedan adentro; lo demás se abre
                // en el navegador.
                return if (url.startsWith(cfg.servidor + "/movil/importar")) false
                else {
                    try { startActivity(Intent(Intent.ACTION_VIEW, r.url)) } catch (e: Exception) {}
                    true
                }
            }
        }
        setContentView(browser)
        browser.loadUrl(cfg.servidor + camino, mapOf(
            "X-Agente-Token" to (cfg.token ?: ""),
            "X-App-Version" to BuildConfig.VERSION_NAME,
        ))
    }

    /**
     * Setting cancelado lets the upload thread stop at its next chunk after the screen is gone.
     */
    override fun onDestroy() { cancelado = true; web?.destroy(); super.onDestroy() }

    /**
     * La ventana no puede tocar lo de Android, así que se lo entregamos
     * aquí. Nombre de interfaz y funciones = lo que espera la página web
     * (window.Haky).
     */
    inner class Puente {
        @JavascriptInterface fun token(): String = cfg.token ?: ""
        @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME
        @JavascriptInterface fun cerrar() { runOnUiThread { finish() } }
    }

    companion object {
        private const val REINTENTOS = 4
        private val VERDE = Color.parseColor("#04764E")
        private val FONDO = Color.parseColor("#FFFAF6")
        private val TITULO = Color.parseColor("#1B1B1B")
        private val GRIS = Color.parseColor("#6B6B6B")
    }
}
