/*
 * Covers refusal of a stale configuration apply and decoding of age-encrypted transfer files.
 */
package ru.branono.quiclab

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    private val uri = "vless://0b6c1f7e-3d5a-4c1e-9f0a-2b3c4d5e6f70@192.0.2.1:443?type=tcp&security=tls&sni=a.example#One"

    @Test fun applyIsRefusedAfterTheConfigurationChanged() {
        val c = Lab.app
        val parsed = VlessSubscriptions.parse(uri.toByteArray())
        // Both plans are prepared from the same stored configuration, so once the first is applied
        // the second is stale; its apply throws and only "One" is stored.
        val first = VlessSubscriptions.prepare(c, "One", "https://a.example/s", parsed)
        val second = VlessSubscriptions.prepare(c, "Two", "https://b.example/s", parsed)
        LocalConfigurationApply.apply(c, first)
        assertThrows(IllegalStateException::class.java) { LocalConfigurationApply.apply(c, second) }
        assertEquals(listOf("One"), VlessSubscriptions.list(c).let { s -> s.keys().asSequence().map { s.getJSONObject(it).getString("name") }.toList() })
    }

    @Test fun decodesAgeFilesWithTheirPasswordOnly() {
        val bundle = """{"payload":{"profiles":[]}}"""
        val file = Lab.age(bundle.toByteArray(), "пароль")
        assertEquals(bundle, ConfigurationTransfer.decode(file, "пароль"))
        assertThrows(IllegalArgumentException::class.java) { ConfigurationTransfer.decode(file, "другой") }
        // Bytes that are not an age file come back unchanged when the password is empty.
        assertEquals(bundle, ConfigurationTransfer.decode(bundle.toByteArray(), ""))
    }
}
