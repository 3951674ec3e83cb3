package pe.zentalor.avisos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Lee en voz alta un aviso (extra EVENTO) o, sin él, el resumen del día. Con la voz propia de
 * la empresa toca su audio; si no la hay, o no llega el audio, habla el TextToSpeech de Android.
 */
class VozService : Service() {

    private var tts: TextToSpeech? = null
    private val ttsListo = CountDownLatch(1)
    @Volatile private var ttsBien = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, idInicio: Int): Int {
        primerPlano()
        Thread {
            // Una lectura a la vez: si suenan dos alarmas juntas, la segunda espera.
            synchronized(VozService::class.java) {
                try { leer(intent) } catch (_: Exception) { } finally { EstadoVoz.limpiar() }
            }
            stopSelf(idInicio)
        }.start()
        return START_NOT_STICKY
    }

    private fun primerPlano() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CANAL, "Lectura de avisos", NotificationManager.IMPORTANCE_LOW))
        val aviso = Notification.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_campana)
            .setContentTitle("Avisos Haky")
            .setContentText("Leyendo tus avisos")
            .build()
        startForeground(1, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }

    private fun leer(intent: Intent?) {
        val cfg = Config(this)
        if (!cfg.asistente || !cfg.vozActiva) return
        val almacen = Almacen(this)
        val id = intent?.takeIf { it.hasExtra(AlarmaReceiver.EVENTO) }?.getLongExtra(AlarmaReceiver.EVENTO, 0)
        if (id == null) EstadoVoz.empezar("Resumen del día", almacen.resumen(), true)
        else {
            val e = almacen.evento(id) ?: return
            if (almacen.yaHablado(id)) return
            EstadoVoz.empezar(e.titulo, List(cfg.repeticiones) { e.frase() }, false)
        }
        EstadoVoz.frases.forEachIndexed { i, frase ->
            EstadoVoz.actual = i
            while (EstadoVoz.pausado) Thread.sleep(200)
            val audio = if (cfg.vozPropia) audioDe(cfg, frase, id == null) else null
            if (audio == null || !tocar(audio)) hablar(frase)
        }
        if (id != null) {
            almacen.marcarHablado(id)
            Api(cfg).confirmar(id)
        }
    }

    /** El audio guardado de la frase o, si falta, el que da el CRM (el del resumen no se guarda). */
    private fun audioDe(cfg: Config, frase: String, esResumen: Boolean): File? {
        if (!esResumen) AudiosGuardados.de(this, cfg.vozId, frase)?.let { return it }
        val audio = Api(cfg).voz(frase, 8000) ?: return null
        return if (esResumen) AudiosGuardados.temporal(this, audio)
            else AudiosGuardados.guardar(this, cfg.vozId, frase, audio)
    }

    /** Toca el audio y espera a que termine. Falso si no se pudo tocar. */
    private fun tocar(archivo: File): Boolean = try {
        val fin = CountDownLatch(1)
        val reproductor = MediaPlayer()
        reproductor.setDataSource(archivo.path)
        reproductor.setOnCompletionListener { fin.countDown() }
        reproductor.setOnErrorListener { _, _, _ -> fin.countDown(); true }
        reproductor.prepare()
        reproductor.start()
        fin.await(reproductor.duration + 5000L, TimeUnit.MILLISECONDS)
        reproductor.release()
        true
    } catch (_: Exception) { false }

    /** Dice la frase con el TextToSpeech de Android, en español de Perú, y espera a que termine. */
    private fun hablar(frase: String) {
        val voz = tts ?: TextToSpeech(this) { estado ->
            ttsBien = estado == TextToSpeech.SUCCESS
            ttsListo.countDown()
        }.also { tts = it }
        if (!ttsListo.await(15, TimeUnit.SECONDS) || !ttsBien) return
        voz.language = Locale("es", "PE")
        val fin = CountDownLatch(1)
        voz.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(u: String?) {}
            override fun onDone(u: String?) { fin.countDown() }
            @Deprecated("Solo la pide la clase madre") override fun onError(u: String?) { fin.countDown() }
        })
        voz.speak(frase, TextToSpeech.QUEUE_FLUSH, null, "frase")
        fin.await(60, TimeUnit.SECONDS)
    }

    override fun onDestroy() {
        tts?.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val CANAL = "lectura"
    }
}
