/*
 * Checks spoken reminders end to end: opening the paired app downloads the notices and sets the
 * alarms, and firing one starts VozService, whose speech engine the test answers by hand. The
 * cases cover reading a notice the set number of times and reporting it to the CRM, playing the
 * company's own voice files instead of speech synthesis, the morning summary and its tab, and the
 * voice switched off.
 */
package pe.zentalor.avisos

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Calendar

class VozTest : Prueba() {

    private val alarmas get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val llamar = "Recordatorio: Llamar para cerrar la venta, con Carlos Ramos."

    /** Empareja y abre la app, que baja los avisos y pone las alarmas. */
    private fun abrirLaApp() = Robolectric.buildActivity(MainActivity::class.java).also {
        emparejar()
        it.setup()
        // Three alarms: one for each of the two future notices and one for the summary, as the
        // tests below check.
        esperar { alarmas.size == 3 }
    }.get()

    private fun alarmaDe(id: Long?): ScheduledAlarm = alarmas.first {
        // Alarms are told apart by the data URI of their PendingIntent: avisos:resumen when id is
        // null, avisos:evento/<id> for a notice.
        shadowOf(it.operation).savedIntent.dataString == if (id == null) "avisos:resumen" else "avisos:evento/$id"
    }

    /** Suena la alarma como en Android y corre el servicio que arranca; el motor de voz responde. */
    private fun disparar(alarma: ScheduledAlarm) {
        alarma.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric only records the service start that the alarm leads to, so the service is
        // built from that recorded intent and run here.
        val servicio = Robolectric.buildService(VozService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        var iniciado: TextToSpeech? = null
        esperar {
            // Each new TextToSpeech the service creates is answered once with SUCCESS; iniciado
            // keeps the last one answered so it is not answered twice, and the wait ends when the
            // service stops itself.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== iniciado }?.let {
                iniciado = it
                shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            shadowOf(servicio).isStoppedBySelf
        }
    }

    private fun dichas() =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()

    @Test fun laAlarmaDeUnAvisoLoLeeLasVecesPuestasYLoMarcaAvisado() {
        cfg.repeticiones = 3
        abrirLaApp()
        val futuros = Almacen(app).eventos().filter { it.cuando > System.currentTimeMillis() }
        assertEquals(2, futuros.size)
        futuros.forEach { e -> assertEquals(e.cuando, alarmaDe(e.id).triggerAtTime) }
        disparar(alarmaDe(101))
        assertEquals(List(3) { llamar }, dichas())
        assertTrue(Almacen(app).yaHablado(101))
        assertTrue(101L in crm.avisados)
    }

    @Test fun conVozPropiaPreparaUnAudioPorAvisoYLoToca() {
        crm.datos.getJSONObject("empresa").put("voz", true)
        // Each media file reports a length of 30 ms and no preparation delay, so playback ends
        // soon.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30, 0) }
        val tocados = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, sombra -> tocados.add(sombra) }
        abrirLaApp()
        // Two files in voz, one for each future notice, prepared when the app opened.
        assertEquals(2, File(app.filesDir, "voz").listFiles()!!.size)
        disparar(alarmaDe(101))
        val audio = AudiosGuardados.de(app, "lucia", llamar)!!
        assertEquals(List(2) { DataSource.toDataSource(audio.path) }, tocados.map { it.dataSource })
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test fun laAlarmaDelResumenLeeSusLineasYLaPestanaLoOfrece() {
        val act = abrirLaApp()
        val hora = Calendar.getInstance().apply { timeInMillis = alarmaDe(null).triggerAtTime }
        // The summary alarm is set for 8 in the morning, local time.
        assertEquals(8, hora.get(Calendar.HOUR_OF_DAY))
        disparar(alarmaDe(null))
        assertEquals(Almacen(app).resumen(), dichas())
        assertTrue(EstadoVoz.esResumen)

        tocar(act, "Resumen")
        assertTrue(textos(act).containsAll(Almacen(app).resumen()))
        tocar(act, "Escuchar")
        val pedido = shadowOf(app).nextStartedService
        assertEquals(VozService::class.java.name, pedido.component!!.className)
        assertFalse(pedido.hasExtra(AlarmaReceiver.EVENTO))
        assertTrue("Pausar" in textos(act))
    }

    @Test fun conLaVozApagadaNoLeeNada() {
        cfg.vozActiva = false
        abrirLaApp()
        disparar(alarmaDe(101))
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertFalse(Almacen(app).yaHablado(101))
    }
}
