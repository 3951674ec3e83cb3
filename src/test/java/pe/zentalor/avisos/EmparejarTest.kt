/*
 * Logs in through MainActivity's form against the test CRM and checks three outcomes: the right
 * password stores the key and shows the four tabs, a wrong one shows the CRM's own message and
 * stores no key, and a stopped server gives a could-not-reach error.
 */
package pe.zentalor.avisos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EmparejarTest : Prueba() {

    @Test fun conCorreoYClaveGuardaLaLlaveYMuestraLasPestanas() {
        val act = entrar()
        esperar { "Ajustes" in textos(act) }
        assertTrue(cfg.emparejada())
        assertEquals("Ana Quispe", cfg.usuario)
        assertTrue(textos(act).containsAll(listOf("Avisos", "Chat", "Resumen", "Ajustes")))
    }

    @Test fun conClaveMalaMuestraElDetalleDelCrmYNoGuardaLlave() {
        val act = entrar("otra")
        esperar { "El correo o la contraseña no son correctos." in textos(act) }
        assertNull(cfg.token)
    }

    @Test fun sinCrmMuestraQueNoPudoLlegar() {
        crm.detener()
        val act = entrar()
        esperar { textos(act).any { it.startsWith("No pude llegar al CRM") } }
    }
}
