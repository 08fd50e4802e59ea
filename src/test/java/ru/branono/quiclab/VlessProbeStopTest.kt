/*
 * Checks that the stop button cancels a VLESS probe that is still running. A local server socket
 * accepts connections on a background thread and never answers, so the probe of the profile
 * pointing at it stays in progress until Стоп is pressed and Отменено appears.
 */
package ru.branono.quiclab

import java.net.ServerSocket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Its own class, so that its JVM holds no probe state of another test. */
@RunWith(RobolectricTestRunner::class)
class VlessProbeStopTest {
    @Test fun stopCancelsARunningProbe() {
        Lab.wifi(); Lab.bind()
        ServerSocket(0).use { silent ->
            Thread { runCatching { while (true) silent.accept() } }.start()
            Lab.profiles("vless://11111111-2222-4333-8444-777777777777@127.0.0.1:${silent.localPort}?type=tcp&security=tls&sni=localhost#Молчит")
            val screen = Robolectric.buildActivity(VlessProbeActivity::class.java).setup().get().window.decorView
            Lab.click(screen, "Проверить все")
            Lab.await("running") { Lab.texts(screen).contains("VLESS: проверяется") }
            Lab.click(screen, "Стоп")
            Lab.await("canceled") { Lab.texts(screen).contains("Отменено") }
        }
    }
}
