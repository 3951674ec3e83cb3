package pe.zentalor.avisos

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * La pantalla de inicio. Sin emparejar: el formulario para entrar al CRM. Ya
 * emparejada: el contenido de la pestaña elegida sobre la barra de cuatro
 * pestañas (Avisos, Chat, Resumen, Ajustes).
 */
class MainActivity : Activity() {

    private lateinit var cfg: Config
    private lateinit var contenido: FrameLayout
    private lateinit var barra: LinearLayout
    private var pestana = 0
    private var web: WebView? = null

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        cfg = Config(this)
        if (cfg.emparejada()) mostrarInicio() else mostrarFormulario()
    }

    override fun onResume() {
        super.onResume()
        if (cfg.emparejada()) bajar()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun columna() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(24), dp(20), dp(20))
    }

    private fun letrero(texto: String, tamano: Float = 16f, color: Int = GRIS) = TextView(this).apply {
        text = texto
        textSize = tamano
        setTextColor(color)
        if (tamano > 16f) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun boton(etiqueta: String, alClic: () -> Unit) = Button(this).apply {
        text = etiqueta
        isAllCaps = false
        textSize = 16f
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply { cornerRadius = dp(30).toFloat(); setColor(VERDE) }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(10) }
        setOnClickListener { alClic() }
    }

    private fun campo(pista: String, valor: String) = EditText(this).apply {
        hint = pista
        setText(valor)
        setSingleLine()
        textSize = 16f
    }

    // ─── Emparejar ────────────────────────────────────────────────────────

    private fun mostrarFormulario() {
        val raiz = columna()
        raiz.addView(letrero("Avisos Haky", 24f, TITULO))
        raiz.addView(letrero("Entra con tu cuenta del CRM para recibir tus avisos."))
        val servidor = campo("Servidor del CRM", cfg.servidor)
        val correo = campo("Correo", "").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val clave = campo("Contraseña", "").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        listOf(servidor, correo, clave).forEach { raiz.addView(it) }
        val aviso = letrero("", color = ROJO)
        lateinit var entrar: Button
        entrar = boton("Entrar") {
            cfg.servidor = servidor.text.toString().trim()
            entrar.isEnabled = false
            aviso.text = "Entrando…"
            val (c, k) = correo.text.toString().trim() to clave.text.toString()
            Thread { emparejar(c, k, aviso, entrar) }.start()
        }
        raiz.addView(entrar)
        raiz.addView(aviso)
        setContentView(ScrollView(this).apply { setBackgroundColor(FONDO); addView(raiz) })
    }

    /** Corre en un hilo: pide la llave al CRM y, si la da, abre el inicio. */
    private fun emparejar(correo: String, clave: String, aviso: TextView, entrar: Button) {
        val error = try {
            val r = Api(cfg).emparejar(correo, clave)
            cfg.token = r.getString("token")
            cfg.usuario = r.optString("usuario")
            cfg.empresa = r.optString("empresa")
            null
        } catch (e: Api.ErrorApi) {
            e.message ?: "El CRM no aceptó los datos."
        } catch (e: Exception) {
            "No pude llegar al CRM. Revisa el servidor y que el celular tenga internet."
        }
        runOnUiThread {
            if (error == null) {
                mostrarInicio()
                FirebaseMessaging.getInstance().token.addOnSuccessListener { Push.registrar(this, it) }
                bajar()
            } else { aviso.text = error; entrar.isEnabled = true }
        }
    }

    // ─── Inicio con pestañas ──────────────────────────────────────────────

    private fun mostrarInicio() {
        contenido = FrameLayout(this)
        barra = LinearLayout(this).apply { setBackgroundColor(Color.WHITE) }
        PESTANAS.forEachIndexed { i, (nombre, icono) ->
            barra.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(0, dp(8), 0, dp(8))
                addView(ImageView(this@MainActivity).apply { setImageResource(icono) },
                    LinearLayout.LayoutParams(dp(26), dp(26)))
                addView(TextView(this@MainActivity).apply { text = nombre; textSize = 12f })
                setOnClickListener { mostrarPestana(i) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(FONDO)
        }
        raiz.addView(contenido, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        raiz.addView(barra)
        setContentView(raiz)
        mostrarPestana(pestana)
    }

    private fun mostrarPestana(i: Int) {
        pestana = i
        for (j in 0 until barra.childCount) {
            val p = barra.getChildAt(j) as LinearLayout
            p.getChildAt(0).alpha = if (j == i) 1f else 0.45f
            (p.getChildAt(1) as TextView).setTextColor(if (j == i) VERDE else GRIS)
        }
        contenido.removeAllViews()
        web?.destroy()
        web = null
        contenido.addView(when (i) {
            0 -> avisos()
            1 -> chat()
            2 -> resumen()
            else -> ajustes()
        })
    }

    private fun desplazable(raiz: View) = ScrollView(this).apply { addView(raiz) }

    /** Baja los avisos en un hilo y, al terminar, vuelve a pintar la pestaña Avisos. */
    private fun bajar() = Thread {
        Sincronizador.sincronizar(this)
        runOnUiThread { if (cfg.emparejada() && pestana == 0 && !isFinishing) mostrarPestana(0) }
    }.start()

    private fun avisos(): View {
        val raiz = columna()
        raiz.addView(letrero(cfg.empresa, 20f, TITULO))
        raiz.addView(letrero(cfg.usuario))
        val error = cfg.ultimoError
        raiz.addView(when {
            error != null -> letrero(error, color = ROJO)
            cfg.ultimaSync > 0 -> letrero("Avisos bajados el ${FECHA.format(Date(cfg.ultimaSync))}")
            else -> letrero("Todavía no bajé tus avisos.")
        })
        if (Actualizador.hayNueva(cfg)) {
            raiz.addView(letrero("Hay una versión nueva de la app", 18f, TITULO))
            raiz.addView(letrero(cfg.appNotas))
            raiz.addView(boton("Actualizar") { Actualizador.actualizar(this, cfg) })
        }
        raiz.addView(letrero("Próximos avisos", 18f, TITULO))
        val ahora = System.currentTimeMillis()
        val futuros = Almacen(this).eventos().filter { it.cuando > ahora }.sortedBy { it.cuando }
        if (futuros.isEmpty()) raiz.addView(letrero("No tienes avisos próximos."))
        futuros.forEach { raiz.addView(letrero("${FECHA.format(Date(it.cuando))}  ${it.frase()}", color = TITULO)) }
        raiz.addView(boton("Bajar avisos ahora") { bajar() })
        return desplazable(raiz)
    }

    private fun resumen(): View {
        val raiz = columna()
        raiz.addView(letrero("Resumen del día", 20f, TITULO))
        val lineas = Almacen(this).resumen()
        if (lineas.isEmpty()) raiz.addView(letrero("Todavía no hay resumen. Baja tus avisos."))
        lineas.forEach { raiz.addView(letrero(it, color = TITULO)) }
        lateinit var pausa: Button
        pausa = boton(if (EstadoVoz.pausado) "Seguir" else "Pausar") {
            EstadoVoz.pausado = !EstadoVoz.pausado
            pausa.text = if (EstadoVoz.pausado) "Seguir" else "Pausar"
        }
        pausa.visibility = if (EstadoVoz.activo) View.VISIBLE else View.GONE
        raiz.addView(boton("Escuchar") {
            startForegroundService(Intent(this, VozService::class.java))
            pausa.visibility = View.VISIBLE
        })
        raiz.addView(pausa)
        return desplazable(raiz)
    }

    private fun interruptor(etiqueta: String, valor: Boolean, alCambiar: (Boolean) -> Unit) = Switch(this).apply {
        text = etiqueta
        textSize = 16f
        isChecked = valor
        setPadding(0, dp(10), 0, dp(10))
        setOnCheckedChangeListener { _, v -> alCambiar(v) }
    }

    private fun abrir(intent: Intent) {
        try { startActivity(intent) } catch (e: Exception) {
            Toast.makeText(this, "Este celular no tiene esa pantalla.", Toast.LENGTH_LONG).show()
        }
    }

    private fun ajustes(): View {
        val raiz = columna()
        raiz.addView(letrero("Ajustes", 20f, TITULO))
        Marcas.advertencia()?.let { raiz.addView(letrero(it, color = ROJO)) }
        Marcas.pasos(this).forEach { paso ->
            raiz.addView(letrero(paso.titulo, 17f, TITULO))
            raiz.addView(letrero(paso.detalle))
            paso.intent?.let { raiz.addView(boton("Abrir") { abrir(it) }) }
        }
        raiz.addView(boton("Permisos de la app") { abrir(Marcas.ajustesDeLaApp(this)) })
        raiz.addView(interruptor("Leer los avisos en voz alta", cfg.vozActiva) { cfg.vozActiva = it })
        val veces = letrero("")
        val pintar = { veces.text = "Leer cada aviso: ${cfg.repeticiones} " + if (cfg.repeticiones == 1) "vez" else "veces" }
        pintar()
        raiz.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(veces, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(boton("−") { cfg.repeticiones -= 1; pintar() }, LinearLayout.LayoutParams(dp(56), dp(48)))
            addView(boton("+") { cfg.repeticiones += 1; pintar() },
                LinearLayout.LayoutParams(dp(56), dp(48)).apply { leftMargin = dp(8) })
        })
        raiz.addView(interruptor("Resumen diario en voz alta", cfg.resumenActivo) {
            cfg.resumenActivo = it
            Programador.programar(this)
        })
        lateinit var hora: Button
        val textoHora = { "Hora del resumen: %02d:%02d".format(cfg.horaResumen / 60, cfg.horaResumen % 60) }
        hora = boton(textoHora()) {
            TimePickerDialog(this, { _, h, m ->
                cfg.horaResumen = h * 60 + m
                Programador.programar(this)
                hora.text = textoHora()
            }, cfg.horaResumen / 60, cfg.horaResumen % 60, true).show()
        }
        raiz.addView(hora)
        raiz.addView(letrero("Diagnóstico", 17f, TITULO))
        raiz.addView(letrero(Diagnostico.texto(this)).apply { textSize = 12f })
        raiz.addView(boton("Desvincular") { cfg.olvidar(); pestana = 0; mostrarFormulario() })
        return desplazable(raiz)
    }

    /** La página de chat del CRM, con el puente window.Haky. */
    private fun chat(): View {
        val w = WebView(this)
        web = w
        w.setBackgroundColor(FONDO)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.settings.userAgentString = w.settings.userAgentString + " AvisosHaky/${BuildConfig.VERSION_NAME}"
        w.addJavascriptInterface(Puente(), "Haky")
        w.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // Las páginas del chat se quedan adentro; lo demás se abre en el navegador.
                if (r.url.toString().startsWith(cfg.servidor + "/movil/chat")) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, r.url)) } catch (e: Exception) {}
                return true
            }
        }
        w.loadUrl(cfg.servidor + "/movil/chat", mapOf(
            "X-Agente-Token" to (cfg.token ?: ""),
            "X-App-Version" to BuildConfig.VERSION_NAME,
        ))
        return w
    }

    private fun dictar() = Dictado(this, VERDE) { texto ->
        web?.evaluateJavascript("hkChat.dictado(${JSONObject.quote(texto)})", null)
    }.empezar()

    override fun onRequestPermissionsResult(codigo: Int, permisos: Array<out String>, resultados: IntArray) {
        super.onRequestPermissionsResult(codigo, permisos, resultados)
        if (codigo == PEDIDO_MICROFONO && resultados.firstOrNull() == PackageManager.PERMISSION_GRANTED) dictar()
    }

    override fun onDestroy() {
        web?.destroy()
        super.onDestroy()
    }

    /** Lo que la página del chat puede pedirle a Android (window.Haky). */
    inner class Puente {
        @JavascriptInterface fun token(): String = cfg.token ?: ""
        @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME
        @JavascriptInterface fun dictar() = runOnUiThread {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) this@MainActivity.dictar()
            else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PEDIDO_MICROFONO)
        }
        @JavascriptInterface fun llamar(numero: String) = runOnUiThread { LlamadaActivity.abrir(this@MainActivity, numero) }
        @JavascriptInterface fun estadoVoz(): String = EstadoVoz.aJson().toString()
    }

    companion object {
        private const val PEDIDO_MICROFONO = 42
        private val VERDE = Color.parseColor("#04764E")
        private val FONDO = Color.parseColor("#FFFAF6")
        private val TITULO = Color.parseColor("#1B1B1B")
        private val GRIS = Color.parseColor("#6B6B6B")
        private val ROJO = Color.parseColor("#B42318")
        private val FECHA = SimpleDateFormat("dd/MM HH:mm", Locale("es", "PE"))
        private val PESTANAS = listOf(
            "Avisos" to R.drawable.ic_campana,
            "Chat" to R.drawable.ic_chat,
            "Resumen" to R.drawable.ic_resumen,
            "Ajustes" to R.drawable.ic_ajustes,
        )
    }
}
