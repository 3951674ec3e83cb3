package pe.zentalor.avisos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Suena la alarma de un aviso (con EVENTO) o la del resumen (sin él): arranca la lectura. */
class AlarmaReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // El resumen es diario: queda puesta la alarma de mañana.
        if (!intent.hasExtra(EVENTO)) Programador.programar(ctx)
        ctx.startForegroundService(Intent(ctx, VozService::class.java).putExtras(intent))
    }

    companion object {
        const val EVENTO = "evento"
    }
}
