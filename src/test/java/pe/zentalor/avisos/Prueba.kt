package pe.zentalor.avisos

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import crm.ServidorCrm
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Base de las pruebas: el CRM de prueba en un puerto libre y el servidor de la app apuntando a él. */
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    lateinit var crm: ServidorCrm
    val app: Application get() = RuntimeEnvironment.getApplication()
    val cfg: Config get() = Config(app)

    @Before fun arrancarCrm() {
        crm = ServidorCrm().iniciar()
        cfg.servidor = crm.url
    }

    @After fun pararCrm() = crm.detener()

    /** Empareja como lo hace el formulario, sin pasar por la pantalla. */
    fun emparejar() {
        cfg.token = Api(cfg).emparejar(CORREO, CLAVE).getString("token")
    }

    /** Llena el formulario de MainActivity y toca "Entrar", como la persona. */
    fun entrar(clave: String = CLAVE): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        escribir(it, "Correo", CORREO)
        escribir(it, "Contraseña", clave)
        tocar(it, "Entrar")
    }

    /** Deja correr los hilos y el hilo principal hasta que se cumpla la condición. */
    fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condicion()) return
            check(System.currentTimeMillis() < fin) { "No se cumplió a tiempo" }
            Thread.sleep(20)
        }
    }

    fun textos(act: Activity) = textos(act.window.decorView)

    /** Toca la vista que muestra ese texto (o la que la contiene y atiende el toque). */
    fun tocar(act: Activity, texto: String) {
        var v: View = vistas(act.window.decorView).first { (it as? TextView)?.text?.toString() == texto }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun escribir(act: Activity, pista: String, valor: String) =
        vistas(act.window.decorView).filterIsInstance<EditText>().first { it.hint == pista }.setText(valor)

    companion object {
        const val CORREO = "ana@solhogar.pe"
        const val CLAVE = "sol2026"
    }
}

fun vistas(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

/** Los textos visibles en pantalla, en orden. */
fun textos(v: View): List<String> = vistas(v).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }
