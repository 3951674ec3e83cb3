package pe.zentalor.avisos

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Anota lo que la app va haciendo, con fecha y hora, y guarda solo las
 * últimas líneas.
 */
object Diagnostico {

    private const val MAXIMO = 12     // cuántas líneas se guardan
    private val formato = SimpleDateFormat("dd/MM HH:mm:ss", Locale("es", "PE"))

    fun anotar(ctx: Context, que: String) {
        try {
            val p = ctx.getSharedPreferences("diagnostico", Context.MODE_PRIVATE)
            val lineas = leer(ctx).toMutableList()
            // A newline inside que turns into separate lines when read back.
            lineas.add("${formato.format(Date())}  $que")
            // Keeps the 12 newest. With 12 stored, adding one drops the oldest.
            p.edit().putString("lineas", lineas.takeLast(MAXIMO).joinToString("\n")).apply()
        } catch (_: Exception) { }
    }

    fun leer(ctx: Context): List<String> = try {
        ctx.getSharedPreferences("diagnostico", Context.MODE_PRIVATE)
            .getString("lineas", "")?.split("\n")?.filter { it.isNotBlank() } ?: emptyList()
    } catch (_: Exception) { emptyList() }

    /**
     * Newest line first.
     */
    fun texto(ctx: Context): String = leer(ctx).reversed().joinToString("\n")
}
