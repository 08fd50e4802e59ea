/*
 * Runs the VLESS probe screen over three profiles and checks the result for each node and the LTE
 * handling. good comes from Lab.node; stranger keeps the part of good after @ but swaps the UUID
 * and adds an spx value; closed points at a port whose socket is already closed before the probe.
 * After source index 1 is picked and the probe runs, one working and two failing nodes are
 * expected and LTE is reported skipped, and the second network tab says probing is forbidden by
 * settings.
 */
package ru.branono.quiclab

import android.widget.Spinner
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VlessProbeTest {
    @Test fun probeMapsWorkingAndFailingNodesOnWifiAndSkipsLte() {
        Lab.wifi(); Lab.bind()
        val good = Lab.node("Рабочий")
        val stranger = good.replaceBefore('@', "vless://11111111-2222-4333-8444-555555555555").replace("#Рабочий", "&spx=%2Fx#Чужой")
        val closed = ServerSocket(0).use { "vless://11111111-2222-4333-8444-666666666666@127.0.0.1:${it.localPort}?type=tcp&security=tls&sni=localhost#Закрытый" }
        Lab.profiles(good, stranger, closed)
        val activity = Robolectric.buildActivity(VlessProbeActivity::class.java).setup().get()
        val screen = activity.window.decorView
        val (sources, networks) = Lab.views(screen).filterIsInstance<Spinner>().take(2)
        sources.setSelection(1)
        Lab.click(screen, "Проверить все")
        Lab.await("finished") { Lab.texts(screen).contains("завершено 3/3") }
        val text = Lab.texts(screen)
        assertTrue(text, Regex("Рабочий\\nVLESS: работает\\nHA: не настроен\\nRTT \\d+ мс").containsMatchIn(text))
        assertTrue(text, text.contains("Чужой\nVLESS: ошибка") && text.contains("Закрытый\nVLESS: ошибка"))
        assertTrue(text, text.contains("LTE: Пропущено"))
        networks.setSelection(1)
        Lab.await("LTE tab") { Lab.texts(screen).contains("Проверка запрещена настройками") }
    }
}
