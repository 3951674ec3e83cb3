package pe.zentalor.avisos

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Abre la app como lo hace el lanzador de Android: MAIN/LAUNCHER a MainActivity. Imprime los
 * textos de la pantalla y la dibuja en target/pantalla.png. La prueba normal no lo corre
 * (su nombre no termina en Test); ver README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Lanzador {
    @Test fun lanzar() {
        val inicio = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val act = Robolectric.buildActivity(MainActivity::class.java, inicio).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val pantalla = act.window.decorView
        textos(pantalla).filter { it.isNotBlank() }.forEach { println("  | $it") }
        val dibujo = Bitmap.createBitmap(pantalla.width, pantalla.height, Bitmap.Config.ARGB_8888)
        pantalla.draw(Canvas(dibujo))
        File("target/pantalla.png").outputStream().use { dibujo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla en target/pantalla.png")
    }
}
