package pe.zentalor.avisos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class EmparejarTest : Prueba() {

    @Test fun conCorreoYClaveGuardaLaLlaveYMuestraLasPestanas() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        escribir(act, "Correo", CORREO)
        escribir(act, "Contraseña", CLAVE)
        tocar(act, "Entrar")
        esperar { "Ajustes" in textos(act) }
        assertTrue(cfg.emparejada())
        assertEquals("Ana Quispe", cfg.usuario)
        assertTrue(textos(act).containsAll(listOf("Avisos", "Chat", "Resumen", "Ajustes")))
    }

    @Test fun conClaveMalaMuestraElDetalleDelCrmYNoGuardaLlave() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        escribir(act, "Correo", CORREO)
        escribir(act, "Contraseña", "otra")
        tocar(act, "Entrar")
        esperar { "El correo o la contraseña no son correctos." in textos(act) }
        assertNull(cfg.token)
    }

    @Test fun sinCrmMuestraQueNoPudoLlegar() {
        crm.detener()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        escribir(act, "Correo", CORREO)
        tocar(act, "Entrar")
        esperar { textos(act).any { it.startsWith("No pude llegar al CRM") } }
    }
}
