package pe.zentalor.avisos

import android.content.Context

/** Baja del CRM los avisos próximos y el resumen, y guarda lo que dice de la empresa y la app. */
object Sincronizador {

    /**
     * Bloquea: se llama desde un hilo. Después prepara los audios y pone las alarmas. Si falla,
     * los avisos guardados se quedan.
     */
    @Synchronized
    fun sincronizar(ctx: Context) {
        val cfg = Config(ctx)
        val almacen = Almacen(ctx)
        try {
            val r = Api(cfg).proximos()
            almacen.guardarEventos(r.eventos)
            almacen.guardarResumen(r.resumen)
            cfg.empresa = r.empresa
            cfg.asistente = r.asistente
            cfg.vozPropia = r.voz
            cfg.vozId = r.vozId
            cfg.appUltima = r.appUltima
            cfg.appNotas = r.appNotas
            cfg.ultimaSync = System.currentTimeMillis()
            cfg.ultimoError = null
            Diagnostico.anotar(ctx, "Bajó ${r.eventos.size} avisos")
        } catch (e: Exception) {
            cfg.ultimoError = if (e is Api.ErrorApi) e.message
                else "No pude conectar con el CRM. Revisa que el celular tenga internet."
            Diagnostico.anotar(ctx, "No bajó avisos: ${cfg.ultimoError}")
            return
        }
        AudiosGuardados.preparar(ctx, cfg, almacen.eventos(), almacen)
        Programador.programar(ctx)
    }
}
