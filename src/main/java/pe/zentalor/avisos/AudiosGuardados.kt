package pe.zentalor.avisos

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Guarda en el celular los audios (MP3) de los avisos para que se escuchen
 * al instante, sin tener que pedirlos de nuevo cada vez.
 *
 * Cada audio se nombra por su huella: voz + texto. Misma voz y misma frase →
 * mismo archivo, así no se genera lo mismo dos veces.
 *
 * También existe la versión "al momento" (archivo temporal) para el resumen.
 */
object AudiosGuardados {

    /** Audio al momento: archivo temporal que se reusa a cada llamada. */
    fun temporal(ctx: Context, audio: ByteArray): File? = try {
        // Fixed name: each call overwrites the previous summary audio. If the write fails, the
        // result is null.
        File(ctx.cacheDir, "resumen.mp3").also { it.writeBytes(audio) }
    } catch (_: Exception) { null }

    private fun carpeta(ctx: Context): File =
        File(ctx.filesDir, "voz").apply { mkdirs() }

    /** Huella estable (SHA-256 en hexadecimal) de una frase con una voz. */
    fun huella(voz: String, texto: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$voz|$texto".toByteArray())
        // Each byte becomes two lowercase hex digits, so the name is always 64 characters (byte 10
        // becomes "0a").
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun archivo(ctx: Context, voz: String, texto: String): File =
        File(carpeta(ctx), huella(voz, texto) + ".mp3")

    /** Si ya tengo el audio de esta frase, lo devuelvo sin pedírselo a nadie. */
    fun de(ctx: Context, voz: String, texto: String): File? {
        val f = archivo(ctx, voz, texto)
        // An empty file counts as missing, so that phrase gets fetched again.
        return if (f.isFile && f.length() > 0) f else null
    }

    /** Guarda el audio recién generado. Falla en silencio. */
    fun guardar(ctx: Context, voz: String, texto: String, audio: ByteArray): File? = try {
        val destino = archivo(ctx, voz, texto)
        // Primero a un temporal y recién después al nombre definitivo: así nunca
        // queda un archivo a medio escribir.
        val tmp = File(destino.parentFile, destino.name + ".tmp")
        tmp.writeBytes(audio)
        tmp.renameTo(destino)
        destino
    } catch (_: Exception) { null }

    /**
     * Prepara el audio de los avisos futuros que todavía no se dijeron, solo
     * si está activa la voz propia.
     *
     * Además recorta la carpeta: todo audio que ya no corresponde a un aviso
     * vivo se borra.
     */
    fun preparar(ctx: Context, cfg: Config, eventos: List<Evento>, almacen: Almacen) {
        val ahora = System.currentTimeMillis()
        // Only future events not yet spoken. Without own voice this is empty, so the cleanup below
        // deletes every file.
        val vivos = if (cfg.vozPropia) eventos.filter { it.cuando > ahora && !almacen.yaHablado(it.id) } else emptyList()
        val voz = cfg.vozId
        // Must match the names archivo() builds, or the cleanup deletes good audio. Changing vozId
        // leaves every old file unused.
        val utiles = vivos.map { huella(voz, it.frase()) + ".mp3" }.toSet()

        // Se borra lo que no sirve; sin voz propia la carpeta queda vacía.
        try {
            // Leftover .tmp files are never in utiles, so they are removed here too.
            carpeta(ctx).listFiles()?.forEach { if (it.name !in utiles) it.delete() }
        } catch (_: Exception) { }

        if (vivos.isEmpty()) return
        val api = Api(cfg)
        for (e in vivos) {
            val frase = e.frase()
            if (de(ctx, voz, frase) != null) continue     // ya lo tengo: cero consultas
            // A null audio just skips this event. The next call tries it again.
            val audio = api.voz(frase, 20000) ?: continue
            guardar(ctx, voz, frase, audio)
        }
    }
}
