package pe.zentalor.avisos

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Los mensajes push del CRM: cada uno hace bajar los avisos. */
class Push : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        if (Config(this).emparejada()) registrar(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Diagnostico.anotar(this, "Llegó un push ${message.data}")
        Thread { Sincronizador.sincronizar(this) }.start()
    }

    companion object {
        /** Registra en el CRM el token push de este celular, en un hilo. */
        fun registrar(ctx: Context, token: String) = Thread {
            try {
                Api(Config(ctx)).registrarPush(token)
                Diagnostico.anotar(ctx, "Token push registrado")
            } catch (e: Exception) {
                Diagnostico.anotar(ctx, "No se registró el token push: ${e.message}")
            }
        }.start()
    }
}
