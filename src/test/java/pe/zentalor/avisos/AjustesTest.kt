package pe.zentalor.avisos

import android.app.AlarmManager
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class AjustesTest : Prueba() {

    private fun abrirAjustes() = Robolectric.buildActivity(MainActivity::class.java).also {
        emparejar()
        it.setup()
        tocar(it.get(), "Ajustes")
    }.get()

    @Test fun enUnSamsungMuestraSuAvisoYElPasoQueAbreSuPantallaDeBateria() {
        ShadowBuild.setManufacturer("samsung")
        val bateria = ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(bateria)
        val act = abrirAjustes()
        val t = textos(act)
        assertTrue(t.any { it.startsWith("Samsung puede poner la app") })
        assertTrue("Sacarla de «Aplicaciones en suspensión»" in t)
        assertFalse(t.any { "Xiaomi" in it || "Huawei" in it })
        assertEquals(1, t.count { it == "Abrir" })
        tocar(act, "Abrir")
        assertEquals(bateria, shadowOf(act).nextStartedActivity.component)
    }

    @Test fun guardaLosAjustesYDesvincularVuelveAlFormulario() {
        val act = abrirAjustes()
        val alarmas = shadowOf(app.getSystemService(AlarmManager::class.java))
        esperar { alarmas.scheduledAlarms.size == 3 }
        tocar(act, "+")
        tocar(act, "+")
        tocar(act, "Leer los avisos en voz alta")
        tocar(act, "Resumen diario en voz alta")
        assertEquals(4, cfg.repeticiones)
        assertFalse(cfg.vozActiva)
        assertEquals(2, alarmas.scheduledAlarms.size)
        tocar(act, "Desvincular")
        assertNull(cfg.token)
        assertTrue("Entrar" in textos(act))
    }
}
