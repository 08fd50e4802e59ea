package ru.branono.quiclab

import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.SCrypt
import org.bouncycastle.crypto.params.HKDFParameters
import org.json.JSONObject

object ConfigurationTransfer {
    private const val AGE = "age-encryption.org/v1"

    fun snapshot(c: Context, includeSecrets: Boolean): JSONObject = synchronized(MdmConfiguration.lock) {
        MdmConfigurationStore.document(MdmConfigurationStore(c).runtime()!!, includeSecrets)
    }

    /** A plain JSON bundle, or an age file with one scrypt passphrase recipient. */
    fun decode(bytes: ByteArray, password: String): String {
        if (!String(bytes.take(AGE.length).toByteArray(), Charsets.US_ASCII).startsWith(AGE)) {
            val text = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
            JSONObject(text)
            return text
        }
        val end = indexOf(bytes, "\n---".toByteArray()) + 1
        require(end > 0) { "Неверный заголовок age" }
        val macEnd = bytes.indexOfFirst(end) { it == '\n'.code.toByte() }
        val header = String(bytes, 0, end + 3, Charsets.US_ASCII)
        val lines = header.split('\n')
        val stanza = lines[1].split(' ')
        require(lines[0] == AGE && stanza.size == 4 && stanza[0] == "->" && stanza[1] == "scrypt" && lines.size == 4) { "Нужен age-файл с паролем" }
        val salt = b64(stanza[2]); val log = stanza[3].toInt()
        require(salt.size == 16 && log in 1..22) { "Неверные параметры scrypt" }
        val key = SCrypt.generate(password.toByteArray(), "$AGE/scrypt".toByteArray() + salt, 1 shl log, 8, 1, 32)
        val fileKey = try { chacha(key, ByteArray(12), b64(lines[2])) } catch (e: AEADBadTagException) { throw IllegalArgumentException("Неверный пароль или повреждённый файл") }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(hkdf(fileKey, ByteArray(0), "header"), "HmacSHA256")) }.doFinal(header.toByteArray(Charsets.US_ASCII))
        require(mac.contentEquals(b64(String(bytes, end + 4, macEnd - end - 4, Charsets.US_ASCII)))) { "Неверный пароль или повреждённый файл" }
        val payload = bytes.copyOfRange(macEnd + 1, bytes.size)
        val streamKey = hkdf(fileKey, payload.copyOfRange(0, 16), "payload")
        val out = ByteArrayOutputStream()
        var offset = 16; var counter = 0L
        while (true) {
            val size = minOf(65536 + 16, payload.size - offset)
            val last = offset + size == payload.size
            val nonce = ByteArray(12).also { n -> for (i in 0 until 8) n[10 - i] = (counter shr (8 * i)).toByte(); if (last) n[11] = 1 }
            out.write(chacha(streamKey, nonce, payload.copyOfRange(offset, offset + size)))
            offset += size; counter++
            if (last) break
        }
        return out.toString(Charsets.UTF_8.name())
    }

    private fun b64(text: String): ByteArray = Base64.getDecoder().decode(text.trim().padEnd((text.trim().length + 3) / 4 * 4, '='))
    private fun chacha(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("ChaCha20-Poly1305").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce)) }.doFinal(data)
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray =
        ByteArray(32).also { HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(ikm, salt, info.toByteArray())) }.generateBytes(it, 0, 32) }
    private fun indexOf(bytes: ByteArray, part: ByteArray): Int =
        (0..bytes.size - part.size).firstOrNull { i -> part.indices.all { bytes[i + it] == part[it] } } ?: -1
    private fun ByteArray.indexOfFirst(from: Int, match: (Byte) -> Boolean): Int = (from until size).first { match(this[it]) }
}
