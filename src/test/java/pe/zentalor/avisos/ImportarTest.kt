/*
 * Sends CompartirActivity a text/plain ACTION_SEND with the file as EXTRA_STREAM, as a WhatsApp
 * chat export does, and checks the import against the test CRM. A chat goes up in several pieces
 * and its page opens in a WebView with the pairing token as a header, a file that is not a chat
 * leaves only Cerrar, and an unpaired phone is sent to MainActivity with nothing uploaded.
 */
package pe.zentalor.avisos

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class ImportarTest : Prueba() {

    /** Lo que manda WhatsApp con "Exportar chat": el archivo y el asunto. */
    private fun compartir(nombre: String, texto: String): Pair<CompartirActivity, File> {
        val archivo = File(app.filesDir, nombre).apply { writeText(texto) }
        val envio = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(archivo))
            .putExtra(Intent.EXTRA_SUBJECT, "Carlos, depa Miraflores")
        return Robolectric.buildActivity(CompartirActivity::class.java, envio).setup().get() to archivo
    }

    @Test fun subeElChatEnPedazosYAbreLaPaginaDelCrm() {
        emparejar()
        // The 60 lines below are about 63 bytes each in UTF-8, near 3.7 KB in all, so a 1024-byte
        // piece forces at least four pieces.
        crm.pedazo = 1024
        val chat = (0 until 60).joinToString("\n") { "16/12/26, 08:%02d - Carlos Ramos: ¿Sigue libre el departamento?".format(it) }
        val (act, archivo) = compartir("Chat de WhatsApp con Carlos Ramos.txt", chat)
        esperar { vistas(act.window.decorView).any { it is WebView } }
        val subida = crm.subidas.values.single()
        assertArrayEquals(archivo.readBytes(), subida.datos)
        assertTrue(subida.pedazos > 1)
        assertEquals(60, subida.mensajes)
        val web = shadowOf(vistas(act.window.decorView).filterIsInstance<WebView>().single())
        // The last part of the path is the upload token that the CRM handed out when the upload
        // started.
        assertEquals(crm.url + "/movil/importar/" + crm.subidas.keys.single(), web.lastLoadedUrl)
        assertEquals(cfg.token, web.lastAdditionalHttpHeaders["X-Agente-Token"])
    }

    @Test fun unArchivoQueNoEsChatMuestraElDetalleYSoloCerrar() {
        emparejar()
        // No line starts with a date and time, so the CRM counts zero messages and answers 422
        // with this detail.
        val (act, _) = compartir("notas.txt", "Comprar leche")
        esperar { "El archivo no es un chat de WhatsApp." in textos(act) }
        assertTrue("Cerrar" in textos(act))
        assertFalse(textos(act).any { it == "Reintentar" || it == "Abrir la app" || it == "Cancelar" })
    }

    @Test fun sinEmparejarPideAbrirLaApp() {
        val (act, _) = compartir("Chat de WhatsApp con Carlos Ramos.txt", "16/12/26, 08:15 - Carlos: Hola")
        tocar(act, "Abrir la app")
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(crm.subidas.isEmpty())
    }
}
