/*
 * Checks push both ways: logging in registers the Firebase token with the test CRM under the
 * user's email, and a message with tipo avisos makes Push fetch the notices into Almacen.
 */
package pe.zentalor.avisos

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class PushTest : Prueba() {

    @Test fun alEmparejarRegistraElTokenPushEnElCrm() {
        entrar()
        esperar { crm.pushes[CORREO] != null }
        var token = ""
        // The stub Task runs the listener at once, so token is filled before the comparison.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        assertEquals(token, crm.pushes[CORREO])
    }

    @Test fun unPushBajaLosAvisos() {
        emparejar()
        val push = Robolectric.buildService(Push::class.java).create().get()
        push.onMessageReceived(RemoteMessage(mapOf("tipo" to "avisos")))
        esperar { Almacen(app).eventos().map { it.id } == listOf(101L, 102L, 103L) }
    }
}
