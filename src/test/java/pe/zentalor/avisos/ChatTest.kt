package pe.zentalor.avisos

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

class ChatTest : Prueba() {

    private fun web(act: android.app.Activity) =
        shadowOf(vistas(act.window.decorView).filterIsInstance<WebView>().single())

    /** La pestaña Chat de la app ya emparejada, y su puente window.Haky. */
    private fun abrirChat(): Pair<MainActivity, MainActivity.Puente> {
        emparejar()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tocar(act, "Chat")
        assertEquals(crm.url + "/movil/chat", web(act).lastLoadedUrl)
        return act to web(act).getJavascriptInterface("Haky") as MainActivity.Puente
    }

    @Test fun llamarAbreLaPantallaDeLlamadaQueAtiendeMicrofonoYAtras() {
        val (act, puente) = abrirChat()
        puente.llamar("+51987654321")
        esperar { true }
        val llamada = Robolectric.buildActivity(LlamadaActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        val w = web(llamada)
        assertEquals(crm.url + "/movil/llamar?numero=%2B51987654321", w.lastLoadedUrl)
        assertEquals(cfg.token, w.lastAdditionalHttpHeaders["X-Agente-Token"])

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var dado: Array<String>? = null
        w.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(crm.url + "/")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(recursos: Array<String>) { dado = recursos }
            override fun deny() {}
        })
        esperar { dado != null }
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), dado)

        @Suppress("DEPRECATION") llamada.onBackPressed()
        w.lastEvaluatedJavascriptCallback.onReceiveValue("\"ocupada\"")
        esperar { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("¿Colgar la llamada?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(llamada.isFinishing)
    }

    @Test fun dictarJuntaDosVueltasYSeLasDaALaPagina() {
        val (act, puente) = abrirChat()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "voz.prueba"; name = "Reconocedor" } })
        puente.dictar()
        esperar { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        for (vuelta in listOf("hola Carlos", "mañana te llamo")) {
            val resultado = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(vuelta)) }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(resultado)
        }
        vistas(ShadowDialog.getLatestDialog().window!!.decorView).first { it is FrameLayout && it.hasOnClickListeners() }.performClick()
        esperar { web(act).lastEvaluatedJavascript != null }
        assertEquals("hkChat.dictado(\"hola Carlos mañana te llamo\")", web(act).lastEvaluatedJavascript)
    }
}
