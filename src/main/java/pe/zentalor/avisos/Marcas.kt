/*
 * Builds, for the phone's manufacturer, a list of setup steps; each pairs a title and explanation
 * with an intent to a vendor settings screen that is kept only if it resolves on this device.
 * Manufacturer checks lowercase Build.MANUFACTURER and match substrings. Each step tries its
 * candidate components in order and keeps the first one that exists. A step is still added with a
 * null intent when no candidate resolves, so callers must handle that case; ajustesDeLaApp gives
 * the generic app-details screen instead. advertencia picks a header text from the same checks.
 */
package pe.zentalor.avisos

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Pasos por marca para que el sistema no apague la app en segundo plano.
 * Las pantallas de ajustes de cada marca NO tienen estandar ninguno, asi que
 * esto se arma a base de cazar componentes que existen en el celular.
 */
object Marcas {

    /**
     * A null manufacturer becomes an empty string, so every check below is false and pasos returns
     * an empty list.
     */
    private fun fabricante() = (Build.MANUFACTURER ?: "").lowercase()

    /**
     * These are substring matches, so more than one check can be true for the same manufacturer
     * string. pasos then adds the steps of every check that matches.
     */
    fun esXiaomi() = fabricante().let { "xiaomi" in it || "redmi" in it || "poco" in it }
    private fun esHuawei()  = fabricante().let { "huawei" in it || "honor" in it }
    private fun esOppo()    = fabricante().let { "oppo" in it || "realme" in it }
    private fun esVivo()    = "vivo" in fabricante()
    private fun esSamsung() = "samsung" in fabricante()
    private fun esOnePlus() = "oneplus" in fabricante()

    /**
     * The component is explicit, so an empty query result means this screen does not exist on the
     * phone. Returning null then avoids an intent whose start would fail. NEW_TASK lets the caller
     * start it from a non-Activity context.
     */
    private fun siExiste(ctx: Context, paquete: String, clase: String): Intent? {
        val i = Intent().setComponent(ComponentName(paquete, clase))
        val res = ctx.packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
        return if (res.isNotEmpty()) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) else null
    }

    /** El primer intent que exista de la lista (cada Android tiene su invento). */
    private fun primero(ctx: Context, vararg candidatos: Pair<String, String>): Intent? =
        candidatos.firstNotNullOfOrNull { (p, c) -> siExiste(ctx, p, c) }

    /** Pasos que le tocan A ESTE celular. Sin marca conocida, la lista queda vacia. */
    fun pasos(ctx: Context): List<Paso> {
        // Steps are appended in the order of the checks below, so that order is the order the user
        // sees them.
        val lista = mutableListOf<Paso>()

        // This brand gets two separate steps, each probing its own screen. That is why the
        // matching warning text talks of two steps.
        if (esXiaomi()) lista += Paso(
            "Activar el inicio automático",
            "Xiaomi apaga las apps que no se abren hace rato, y entonces el aviso no suena. Busca «Avisos Haky» en la lista y enciéndelo.",
            primero(ctx, "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity")
        )
        if (esXiaomi()) lista += Paso(
            "Batería: poner «Sin restricciones»",
            "Entra a «Avisos Haky» y elige «Sin restricciones». La opción de ahorro que trae por defecto corta la app mientras la pantalla está apagada, que es justo cuando tiene que hablar.",
            primero(ctx, "com.miui.powerkeeper" to "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
        )
        // Candidates are tried left to right, and the second is only a fallback. If neither
        // resolves, the Paso keeps a null intent.
        if (esHuawei()) lista += Paso(
            "Gestión manual de la app",
            "En «Inicio de aplicaciones», busca «Avisos Haky», quítalo de automático y activa las tres: inicio automático, inicio secundario y ejecución en segundo plano.",
            primero(ctx, "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity")
        )
        if (esOppo()) lista += Paso(
            "Permitir el inicio automático",
            "Busca «Avisos Haky» en la lista y enciéndelo. Si además tienes «Ahorro de energía inteligente», sácala de ahí también.",
            primero(ctx, "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                        "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
                        "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity")
        )
        if (esVivo()) lista += Paso(
            "Permitir que se inicie en segundo plano",
            "Activa «Avisos Haky» en la lista. En vivo esta opción a veces se llama «Consumo de batería en segundo plano».",
            primero(ctx, "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
        )
        if (esOnePlus()) lista += Paso(
            "Quitar la optimización de batería avanzada",
            "Busca «Avisos Haky» y desactiva la optimización avanzada, o la app se duerme de madrugada.",
            primero(ctx, "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
        )
        if (esSamsung()) lista += Paso(
            "Sacarla de «Aplicaciones en suspensión»",
            "En Batería → Límites de uso en segundo plano, comprueba que «Avisos Haky» NO esté en «Aplicaciones inactivas» ni en «Aplicaciones en suspensión profunda».",
            primero(ctx, "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
                        "com.samsung.android.sm" to "com.samsung.android.sm.ui.battery.BatteryActivity")
        )
        // The list can hold steps from several checks when the manufacturer string matches words
        // from more than one brand.
        return lista
    }

    /**
     * Opens the system details page for this package, built from the URI "package:" plus
     * packageName. No component probing is done here.
     */
    fun ajustesDeLaApp(ctx: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Texto corto para el encabezado de Ajustes. Nulo si la marca no es conocida. */
    fun advertencia(): String? = when {
        // when takes the first true branch, so this order decides the text if several checks
        // match. The Oppo/Vivo branch shares one text for both checks.
        esXiaomi()  -> "Tu Xiaomi es de los que más apaga apps en segundo plano. Sin los dos pasos de abajo, los avisos van a fallar tarde o temprano."
        esHuawei()  -> "Huawei apaga las apps en segundo plano por su cuenta. Sin el paso de abajo, los avisos pueden no sonar."
        esOppo() || esVivo() -> "Tu marca apaga las apps en segundo plano por su cuenta. Sin el paso de abajo, los avisos pueden no sonar."
        esOnePlus() -> "OnePlus duerme las apps de madrugada. Revisa el paso de abajo."
        esSamsung() -> "Samsung puede poner la app «en suspensión» si pasas días sin abrirla. Revisa el paso de abajo."
        else -> null
    }

    /**
     * intent is null when none of the candidate components resolved on this phone.
     */
    data class Paso(val titulo: String, val detalle: String, val intent: Intent?)
}
