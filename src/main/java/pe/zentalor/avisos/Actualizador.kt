package pe.zentalor.avisos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Avisos de versión nueva. La descarga la baja el navegador. */
object Actualizador {

    /**
     * Only a version number above BuildConfig.VERSION_CODE counts as newer.
     */
    fun hayNueva(cfg: Config): Boolean = cfg.appUltima > BuildConfig.VERSION_CODE

    fun actualizar(act: Activity, cfg: Config) {
        // A trailing slash on servidor is dropped so the path joins with one slash.
        val url = cfg.servidor.trimEnd('/') + "/descargar/AvisosHaky.apk"
        try {
            act.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Toast.makeText(act, "Cuando termine de bajar, ábrela para instalarla.",
                Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(act, "No pude abrir el navegador. Bájala desde $url",
                Toast.LENGTH_LONG).show()
        }
    }
}
