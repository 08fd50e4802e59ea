// The start command: starts the stubs/ server, launches one screen in Robolectric with its
// extras, prints the texts on screen and saves a PNG of it (see README).
package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenRun {
    @Test fun run() {
        val server = StubServer.start()
        println("stub server ${server.origin} · VLESS proxy ${server.proxyEndpoint}")
        // Without the screen property the subscriptions screen is shown; the name is resolved in
        // the app package, so a wrong name fails in Class.forName.
        val name = System.getProperty("screen").orEmpty().ifBlank { "VlessSubscriptionsActivity" }
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName("ru.branono.quiclab.$name") as Class<Activity>
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
        // Extras as key=value;key=value: whole numbers become ints, true/false booleans.
        System.getProperty("extras").orEmpty().split(';').filter { '=' in it }.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2)
            when {
                // At most nine digits with an optional minus, so every match fits in an Int and
                // toInt cannot overflow; 1234567890 stays a string.
                value.matches(Regex("-?[0-9]{1,9}")) -> intent.putExtra(key, value.toInt())
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // Twenty rounds of 100 ms advance the paused main looper and also give background threads
        // real time, about two seconds in all, before the texts are read.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        val root = activity.window.decorView
        println("---- $name")
        texts(root).forEach(::println)
        // The view is measured and laid out at exactly 1080x1920, the bitmap size, before it is
        // drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val file = File("target/screen-$name.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- saved ${file.absolutePath}")
        server.stop()
    }

    /**
     * Collects the non-blank texts of visible views depth-first in child order; a hidden group
     * hides its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
