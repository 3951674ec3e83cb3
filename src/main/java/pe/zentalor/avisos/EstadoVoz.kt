/*
 * Holds the state of the read-aloud playback in one process-wide object. Each field is @Volatile,
 * so other threads see its latest write. empezar resets the state for a new text with no current
 * sentence yet, and limpiar marks it inactive but keeps titulo and esResumen. aJson copies the
 * fields into a JSON object.
 */
package pe.zentalor.avisos

import org.json.JSONArray
import org.json.JSONObject

/** Estado compartido de la lectura en voz alta, exportable como JSON. */
object EstadoVoz {
    @Volatile var activo: Boolean = false
    @Volatile var esResumen: Boolean = false
    @Volatile var pausado: Boolean = false
    @Volatile var titulo: String = ""
    @Volatile var frases: List<String> = emptyList()
    /**
     * Index into frases. The value -1 means no sentence has started.
     */
    @Volatile var actual: Int = -1

    fun empezar(titulo: String, frases: List<String>, esResumen: Boolean) {
        this.titulo = titulo
        this.frases = frases
        this.esResumen = esResumen
        this.actual = -1
        this.pausado = false
        this.activo = true
    }

    fun limpiar() {
        activo = false
        pausado = false
        actual = -1
        frases = emptyList()
    }

    fun aJson(): JSONObject {
        val arr = JSONArray()
        frases.forEach { arr.put(it) }
        return JSONObject()
            .put("activo", activo)
            .put("pausado", pausado)
            .put("resumen", esResumen)
            .put("titulo", titulo)
            .put("actual", actual)
            .put("frases", arr)
    }
}
