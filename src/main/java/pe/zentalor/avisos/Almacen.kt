package pe.zentalor.avisos

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class Almacen(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("agenda", Context.MODE_PRIVATE)

    // --- eventos ---
    fun guardarEventos(lista: List<Evento>) {
        val arr = JSONArray()
        lista.forEach { arr.put(it.aJson()) }
        p.edit().putString("eventos", arr.toString()).apply()
    }
    fun eventos(): List<Evento> {
        val s = p.getString("eventos", null) ?: return emptyList()
        return try {
            // One unreadable entry makes the whole list come back empty, as does a missing key.
            val arr = JSONArray(s); (0 until arr.length()).map { Evento.deJson(arr.getJSONObject(it)) }
        } catch (e: Exception) { emptyList() }
    }
    /**
     * Parses every stored event on each call.
     */
    fun evento(id: Long): Evento? = eventos().find { it.id == id }

    // --- resumen hablado ---
    fun guardarResumen(lineas: List<String>) {
        val arr = JSONArray(); lineas.forEach { arr.put(it) }
        p.edit().putString("resumen", arr.toString()).apply()
    }
    fun resumen(): List<String> {
        val s = p.getString("resumen", null) ?: return emptyList()
        return try { val a = JSONArray(s); (0 until a.length()).map { a.getString(it) } }
        catch (e: Exception) { emptyList() }
    }

    // --- qué ya se habló (se guardan a lo sumo 300) ---
    fun marcarHablado(id: Long) {
        val s = LinkedHashSet(hablados()); s.add(id.toString())
        // Ids are kept as strings in the order they were spoken, a repeated id adds nothing,
        // and the newest 300 are kept.
        p.edit().putString("hablados", JSONArray(s.toList().takeLast(300)).toString()).apply()
    }
    fun hablados(): Set<String> = try {
        val a = JSONArray(p.getString("hablados", null) ?: "[]"); (0 until a.length()).mapTo(LinkedHashSet()) { a.getString(it) }
    } catch (e: ClassCastException) { p.getStringSet("hablados", emptySet()) ?: emptySet() } // a set, as earlier versions kept it
    fun yaHablado(id: Long) = hablados().contains(id.toString())
}
