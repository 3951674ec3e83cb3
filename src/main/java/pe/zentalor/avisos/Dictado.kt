/*
 * Runs a dictation panel that keeps the microphone open across several recognizer sessions, or
 * rounds, and gathers their text into one result. empezar shows a bottom dialog, turns on
 * escuchando, starts the first round and schedules the automatic stop. When a round ends with a
 * result or with an error other than a permission error, cerrarVuelta commits its text and
 * arrancar starts a new round while escuchando is still true. terminar, cancelar and the
 * permission or start failures turn escuchando off. entregar and cancelar both finish through
 * soltar, and the terminado flag means alTerminar runs at most once for each instance.
 */
package pe.zentalor.avisos

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Dictado sin prisa: el micrófono queda escuchando con pausas largas y no cierra
 * solo antes de MAXIMO_MS. Se termina con el botón verde; "Cancelar" o el botón
 * atrás lo descartan. Entre intento e intento no se cae el texto: se va juntando.
 *
 * Los errores del reconocedor que no son de permiso se ignoran y se vuelve a escuchar.
 */
class Dictado(
    private val actividad: Activity,
    private val verde: Int,
    private val alTerminar: (String) -> Unit
) {
    /**
     * The recognizer for the current round. arrancar replaces it each round, and soltar sets it to
     * null.
     */
    private var reconocedor: SpeechRecognizer? = null
    private var dialogo: Dialog? = null
    private var vista: TextView? = null
    private var estado: TextView? = null

    /**
     * Text from finished rounds, joined with single spaces. parcial holds the current round's
     * latest partial, which is shown but not yet committed.
     */
    private val juntado = StringBuilder()
    private var parcial = ""
    /**
     * Every delayed task runs on this main-thread handler: the time cap, the restart after an
     * error and the final wait. soltar drops all of them at once.
     */
    private val principal = Handler(Looper.getMainLooper())
    /**
     * escuchando says whether new rounds should start. terminado turns true once the text is
     * delivered or the panel is cancelled.
     */
    private var escuchando = false
    private var terminado = false

    companion object {
        /**
         * MAXIMO_MS is 180000 ms, a cap of 3 minutes per dictation. ESPERA_FINAL_MS gives the
         * recognizer 2.5 s after stopListening to return the last sentence.
         */
        private const val MAXIMO_MS = 180_000L
        private const val ESPERA_FINAL_MS = 2500L
    }

    fun empezar() {
        // Without speech recognition, only a toast is shown and no panel or recognizer is created.
        if (!SpeechRecognizer.isRecognitionAvailable(actividad)) {
            Toast.makeText(actividad, "Este celular no tiene reconocimiento de voz.", Toast.LENGTH_LONG).show()
            return
        }
        mostrarPanel()
        escuchando = true
        arrancar()
        // Stops the dictation as if the green button were tapped. If the dictation was cancelled
        // or delivered first, soltar has already removed this task.
        principal.postDelayed({ if (escuchando) terminar() }, MAXIMO_MS)
    }

    /**
     * Asks for free-form Spanish (es-PE) with partial results. It also requests 6000 ms of silence
     * before a segment ends and a minimum of 15000 ms of input.
     */
    private fun intencion(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-PE")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, actividad.packageName)
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 6000L)
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 6000L)
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 15000L)
    }

    /**
     * Returns at once when listening has stopped, so the delayed restart from onError does nothing
     * after terminar or cancelar. The previous recognizer is destroyed first, so only one
     * recognizer is live.
     */
    private fun arrancar() {
        if (!escuchando) return
        try { reconocedor?.destroy() } catch (_: Exception) {}
        val r = SpeechRecognizer.createSpeechRecognizer(actividad).also { reconocedor = it }
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(p: Bundle?) { pintarEstado() }
            override fun onPartialResults(b: Bundle?) {
                // Keeps only the top alternative. A blank partial is ignored so that it can't wipe
                // out the partial already on screen.
                val t = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (!t.isNullOrBlank()) { parcial = t; pintarTexto() }
            }
            override fun onResults(results: Bundle?) {
                val t = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                // A blank final result falls back to the last partial, so text the user saw is
                // kept. After terminar this result delivers at once, and soltar drops the pending
                // final wait.
                cerrarVuelta(if (t.isNullOrBlank()) parcial else t)
                if (escuchando) arrancar() else entregar()
            }
            override fun onError(error: Int) {
                // A missing microphone permission ends the dictation but still delivers what was
                // gathered before.
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    Toast.makeText(actividad, "Falta el permiso del micrófono.", Toast.LENGTH_LONG).show()
                    escuchando = false
                    entregar()
                    return
                }
                // Cualquier otro error: nos quedamos con lo ya dictado y, si seguimos
                // en el panel, volvemos a escuchar en silencio.
                cerrarVuelta(parcial)
                // After 250 ms a new round starts. arrancar checks escuchando again, in case the
                // user finished in the meantime.
                if (escuchando) principal.postDelayed({ arrancar() }, 250) else entregar()
            }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // If the recognizer can't start, the dictation ends and the text gathered so far is
        // delivered.
        try { r.startListening(intencion()) } catch (e: Exception) { escuchando = false; entregar() }
    }

    /**
     * Adds a space only between non-empty pieces. For example, "hola" plus " qué tal " gives "hola
     * qué tal". Blank input only clears parcial.
     */
    private fun cerrarVuelta(t: String) {
        val limpio = t.trim()
        if (limpio.isNotEmpty()) {
            if (juntado.isNotEmpty()) juntado.append(' ')
            juntado.append(limpio)
        }
        parcial = ""
        pintarTexto()
    }

    private fun terminar() {
        // Repeated taps or the time cap after the first stop do nothing here. terminado stays
        // false so that entregar can still run.
        if (!escuchando) return
        escuchando = false
        estado?.text = "Terminando…"
        // Le damos un momento para que cierre la última frase y después juntamos todo.
        try { reconocedor?.stopListening() } catch (_: Exception) {}
        // Used only if neither onResults nor onError delivers within 2.5 s. It commits the
        // remaining partial and delivers.
        principal.postDelayed({ cerrarVuelta(parcial); entregar() }, ESPERA_FINAL_MS)
    }

    private fun cancelar() {
        // Setting terminado before soltar blocks any later entregar, so a cancel sends nothing and
        // shows no toast.
        escuchando = false
        terminado = true
        soltar()
    }

    private fun entregar() {
        if (terminado) return
        terminado = true
        // The text is read before soltar runs. Blank text shows a toast instead of calling
        // alTerminar.
        val texto = juntado.toString().trim()
        soltar()
        if (texto.isNotEmpty()) alTerminar(texto)
        else Toast.makeText(actividad, "No entendí nada. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show()
    }

    private fun soltar() {
        // Clears all pending tasks, including the time cap and the final wait. It leaves juntado
        // and the view fields as they are.
        principal.removeCallbacksAndMessages(null)
        try { reconocedor?.cancel(); reconocedor?.destroy() } catch (_: Exception) {}
        reconocedor = null
        try { dialogo?.dismiss() } catch (_: Exception) {}
        dialogo = null
    }

    /**
     * Truncates to whole pixels. At density 2.75, dp(22) is 60.5, which becomes 60.
     */
    private fun dp(v: Int) = (v * actividad.resources.displayMetrics.density).toInt()

    private fun pintarTexto() {
        val t = vista ?: return
        // Shows the committed text followed by the live partial. When both are empty, the grey
        // prompt appears instead.
        val mostrar = (juntado.toString() + " " + parcial).trim()
        t.text = if (mostrar.isEmpty()) "Habla cuando quieras. Puedes hacer pausas." else mostrar
        t.setTextColor(if (mostrar.isEmpty()) Color.parseColor("#7E7E7E") else Color.parseColor("#1B1B1B"))
    }

    private fun pintarEstado() {
        val t = estado ?: return
        // Only writes while listening, so a late onReadyForSpeech can't overwrite "Terminando…".
        if (escuchando) t.text = "Te escucho… toca el botón cuando termines"
    }

    private fun mostrarPanel() {
        val d = Dialog(actividad)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The dialog doesn't close on an outside touch or by itself on back. The key listener
        // below turns back into cancelar.
        d.setCancelable(false)

        val raiz = LinearLayout(actividad).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(20), dp(22), dp(18))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(22).toFloat()
            }
        }

        estado = TextView(actividad).apply {
            text = "Preparando el micrófono…"
            textSize = 14f
            setTextColor(verde)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        raiz.addView(estado)

        vista = TextView(actividad).apply {
            textSize = 17f
            setPadding(0, dp(12), 0, dp(12))
        }
        val scroll = ScrollView(actividad).apply {
            // A fixed height of 150 dp makes long dictations scroll instead of stretching the
            // dialog.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150))
            addView(vista)
        }
        raiz.addView(scroll)
        pintarTexto()

        // El botón grande. El ícono blanco sobre círculo verde.
        val boton = FrameLayout(actividad).apply {
            val tam = dp(72)
            layoutParams = LinearLayout.LayoutParams(tam, tam).apply { topMargin = dp(4) }
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(verde)
            }
        }
        boton.addView(ImageView(actividad).apply {
            setImageResource(R.drawable.ic_mic)
            setColorFilter(Color.WHITE)
            layoutParams = FrameLayout.LayoutParams(dp(32), dp(32)).apply { gravity = Gravity.CENTER }
        })
        // Finishes and sends; terminar ignores any tap after the first.
        boton.setOnClickListener { terminar() }
        raiz.addView(boton)

        raiz.addView(TextView(actividad).apply {
            text = "Toca para terminar y enviar"
            textSize = 12f
            setTextColor(Color.parseColor("#7E7E7E"))
            gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, dp(6))
        })

        raiz.addView(TextView(actividad).apply {
            text = "Cancelar"
            textSize = 14f
            setTextColor(Color.parseColor("#F75A5B"))
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(8), dp(16), dp(4))
            setOnClickListener { cancelar() }
        })

        d.setContentView(raiz)
        d.window?.apply {
            // A transparent window lets the rounded white background show. The decorView padding
            // keeps the panel off the screen edges, with a gap at the bottom.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            decorView.setPadding(dp(12), 0, dp(12), dp(24))
        }
        // Botón atrás: cancela sin mandar nada.
        d.setOnKeyListener { _, key, e ->
            if (key == KeyEvent.KEYCODE_BACK && e.action == KeyEvent.ACTION_UP) { cancelar(); true } else false
        }
        d.show()
        dialogo = d
    }
}
