package pe.zentalor.avisos

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AvisosTest : Prueba() {

    private val llamar = "Recordatorio: Llamar para cerrar la venta, con Carlos Ramos."
    private val visita = "Recordatorio: Visita al departamento de Miraflores."

    @Test fun alAbrirBajaLosAvisosYAvisaDeLaVersionNueva() {
        emparejar()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        esperar { textos(act).any { it.endsWith(visita) } }
        val t = textos(act)
        assertTrue(t.any { it.endsWith(llamar) })
        assertFalse(t.any { it.contains("Enviar la cotización") })
        assertEquals("Inmobiliaria Sol Hogar", cfg.empresa)
        assertTrue("Los avisos ahora suenan con la voz de tu empresa." in t)
        tocar(act, "Actualizar")
        val abierto = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals(crm.url + "/descargar/AvisosHaky.apk", abierto.dataString)
    }

    @Test fun sinConexionLoDiceYGuardaLosAvisosQueTenia() {
        emparejar()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        esperar { textos(act).any { it.endsWith(visita) } }
        crm.detener()
        tocar(act, "Bajar avisos ahora")
        esperar { "No pude conectar con el CRM. Revisa que el celular tenga internet." in textos(act) }
        assertTrue(textos(act).any { it.endsWith(visita) })
    }
}
