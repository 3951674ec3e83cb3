package pe.zentalor.avisos

import android.content.Context
import android.content.SharedPreferences

/** Guarda qué servidor es y con quién quedó emparejada la app. */
class Config(ctx: Context) {
    /**
     * All settings live in the private "avisos" file. Renaming a key loses the value already
     * stored under it.
     */
    private val p = ctx.getSharedPreferences("avisos", Context.MODE_PRIVATE)

    var servidor: String
        get() = p.getString("servidor", "https://crm.ejemplo.example") ?: "https://crm.ejemplo.example"
        set(v) { p.edit().putString("servidor", v.trimEnd('/')).apply() }

    /**
     * Setting null removes the key, which leaves the app unpaired.
     */
    var token: String?
        get() = p.getString("token", null)
        set(v) { p.edit().putString("token", v).apply() }

    var usuario: String
        get() = p.getString("usuario", "") ?: ""
        set(v) { p.edit().putString("usuario", v).apply() }

    var empresa: String
        get() = p.getString("empresa", "") ?: ""
        set(v) { p.edit().putString("empresa", v).apply() }

    /** Por defecto, encendido. */
    var asistente: Boolean
        get() = p.getBoolean("asistente", true)
        set(v) { p.edit().putBoolean("asistente", v).apply() }

    /** Si los avisos los lee una voz propia. Por defecto, apagado. */
    var vozPropia: Boolean
        get() = p.getBoolean("voz_propia", false)
        set(v) { p.edit().putBoolean("voz_propia", v).apply() }

    /** El id de la voz elegida. */
    var vozId: String
        get() = p.getString("voz_id", "") ?: ""
        set(v) { p.edit().putString("voz_id", v).apply() }

    // --- Lo que el servidor dice sobre la versión de la propia app ------------

    /** El número de versión más nuevo que anuncia el servidor (versionCode). */
    var appUltima: Int
        get() = p.getInt("app_ultima", 0)
        set(v) { p.edit().putInt("app_ultima", v).apply() }

    var appNotas: String
        get() = p.getString("app_notas", "") ?: ""
        set(v) { p.edit().putString("app_notas", v).apply() }

    // --- Resumen diario: hora del día (en minutos) + si está encendido ---------
    var horaResumen: Int
        get() = p.getInt("hora_resumen", 8 * 60)
        set(v) { p.edit().putInt("hora_resumen", v).apply() }

    var resumenActivo: Boolean
        get() = p.getBoolean("resumen_activo", true)
        set(v) { p.edit().putBoolean("resumen_activo", v).apply() }

    /** Si la voz está activa. Por defecto, sí. */
    var vozActiva: Boolean
        get() = p.getBoolean("voz_activa", true)
        set(v) { p.edit().putBoolean("voz_activa", v).apply() }

    /** Cuántas veces lee un aviso (1 a 5). */
    var repeticiones: Int
        get() = p.getInt("repeticiones", 2)
        set(v) { p.edit().putInt("repeticiones", v.coerceIn(1, 5)).apply() }

    // --- Señales del estado de la sincronización ------------------------------
    var ultimaSync: Long                  // cuándo bajó avisos por última vez
        get() = p.getLong("ultima_sync", 0)
        set(v) { p.edit().putLong("ultima_sync", v).apply() }
    /**
     * Null clears the message, meaning no pending error.
     */
    var ultimoError: String?              // explicación llana de por qué no bajó
        get() = p.getString("ultimo_error", null)
        set(v) { p.edit().putString("ultimo_error", v).apply() }

    /**
     * A blank token counts as not paired, the same as null.
     */
    fun emparejada(): Boolean = !token.isNullOrBlank()

    fun olvidar() {
        // Only pairing and voice choice are cleared. Server, summary, repetitions, sync state and
        // version info stay.
        p.edit().remove("token").remove("usuario").remove("empresa").remove("asistente").remove("voz_propia").remove("voz_id").apply()
    }
}
