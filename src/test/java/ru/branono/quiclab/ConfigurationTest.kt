package ru.branono.quiclab

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.SCrypt
import org.bouncycastle.crypto.params.HKDFParameters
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
        val first = VlessSubscriptions.prepare(c, "One", "https://a.example/s", parsed)
        val second = VlessSubscriptions.prepare(c, "Two", "https://b.example/s", parsed)
        LocalConfigurationApply.apply(c, first)
        assertThrows(IllegalStateException::class.java) { LocalConfigurationApply.apply(c, second) }
        assertEquals(listOf("One"), VlessSubscriptions.list(c).let { s -> s.keys().asSequence().map { s.getJSONObject(it).getString("name") }.toList() })
    }

    @Test fun decodesAgeFilesWithTheirPasswordOnly() {
        val bundle = """{"payload":{"profiles":[]}}"""
        val file = age(bundle.toByteArray(), "пароль")
        assertEquals(bundle, ConfigurationTransfer.decode(file, "пароль"))
        assertThrows(IllegalArgumentException::class.java) { ConfigurationTransfer.decode(file, "другой") }
        assertEquals(bundle, ConfigurationTransfer.decode(bundle.toByteArray(), ""))
    }

    /** Writes an age file with one scrypt recipient, as the age tool does. */
    private fun age(plain: ByteArray, password: String): ByteArray {
        val random = SecureRandom(); val b64 = Base64.getEncoder().withoutPadding()
        val salt = ByteArray(16).also(random::nextBytes); val fileKey = ByteArray(16).also(random::nextBytes)
        val key = SCrypt.generate(password.toByteArray(), "age-encryption.org/v1/scrypt".toByteArray() + salt, 1 shl 10, 8, 1, 32)
        val header = "age-encryption.org/v1\n-> scrypt ${b64.encodeToString(salt)} 10\n${b64.encodeToString(seal(key, ByteArray(12), fileKey))}\n---"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(hkdf(fileKey, ByteArray(0), "header"), "HmacSHA256")) }.doFinal(header.toByteArray())
        val nonce = ByteArray(16).also(random::nextBytes)
        return ByteArrayOutputStream().apply {
            write("$header ${b64.encodeToString(mac)}\n".toByteArray()); write(nonce)
            write(seal(hkdf(fileKey, nonce, "payload"), ByteArray(12).also { it[11] = 1 }, plain))
        }.toByteArray()
    }

    private fun seal(key: ByteArray, nonce: ByteArray, data: ByteArray) =
        Cipher.getInstance("ChaCha20-Poly1305").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce)) }.doFinal(data)
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String) =
        ByteArray(32).also { HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(ikm, salt, info.toByteArray())) }.generateBytes(it, 0, 32) }
}
