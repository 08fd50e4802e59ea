/*
 * Shared helpers for the Robolectric tests: one lazily started stub server for the JVM, HTTP calls
 * to its admin endpoints, seeding of VLESS profiles and MDM bindings, a looper-driven wait,
 * view-tree walking and clicks, and an age file writer. A test usually seeds state through node,
 * profiles, bind or enrol, opens a screen, and then polls it with await and texts.
 */
package ru.branono.quiclab

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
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
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.StubServer

/** Test helpers: one stub server for the whole run, and ways to drive screens built in code. */
object Lab {
    /**
     * Started on first access and shared by every test in the JVM; this object never resets it
     * between tests.
     */
    val server: StubServer by lazy { StubServer.start() }
    /**
     * Read on every access, so it always returns the application of the current test's Robolectric
     * environment.
     */
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /**
     * Sends the body as JSON text and parses the reply as a JSON object, so a reply that is not a
     * JSON object throws.
     */
    fun admin(path: String, body: JSONObject = JSONObject(), method: String = "POST"): JSONObject = send(path, body.toString().toByteArray(), method).let(::JSONObject)

    /**
     * Writes the body whatever the method, and fails with IllegalStateException naming the status
     * for any answer other than 200.
     */
    fun send(path: String, bytes: ByteArray, method: String): String {
        val http = URL(server.origin + path).openConnection() as HttpURLConnection
        http.requestMethod = method; http.doOutput = true
        http.outputStream.use { it.write(bytes) }
        check(http.responseCode == 200) { "stub answered ${http.responseCode}" }
        return http.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** A VLESS URI of the stub proxy for a user it knows. */
    fun node(name: String, extra: String = ""): String {
        // A fresh UUID on each call, so every node is a separate user at the stub.
        val id = java.util.UUID.randomUUID().toString()
        val endpoint = admin("/admin/vless-users", JSONObject().put("uuid", id)).getString("endpoint")
        // extra goes straight after sni=localhost, so it must start with & to add query
        // parameters.
        return "vless://$id@$endpoint?type=tcp&security=tls&sni=localhost$extra#$name"
    }

    /** Makes the default network a Wi-Fi network with internet. */
    fun wifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Clearing the capabilities of every known network first leaves the active network as the
        // only one that reports Wi-Fi with internet.
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, null) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Idles the main looper until the condition holds or 45 s pass. */
    fun await(what: String = "condition", condition: () -> Boolean) {
        // A condition that never holds fails about 45 000 ms after the call with the message
        // naming what.
        val end = System.currentTimeMillis() + 45_000
        while (true) {
            // Idling 100 ms of virtual time runs posted and delayed main-thread tasks, so UI
            // updates land before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The real sleep gives background threads time to post their work.
            Thread.sleep(50)
        }
    }

    /** Stores the given VLESS URIs as separate profiles through a subscription apply. */
    fun profiles(vararg uris: String) {
        // All URIs are parsed as one newline-joined subscription, so one apply stores each as its
        // own profile.
        val plan = VlessSubscriptions.prepare(app, "Узлы", "https://nodes.example/s", VlessSubscriptions.parse(uris.joinToString("\n").toByteArray()))
        LocalConfigurationApply.apply(app, plan)
    }

    /** Binds the device to the stub MDM server without management rights, so probes reach its echo. */
    fun bind() = MdmStore(app).edit { it.put("binding", JSONObject().put("id", "lab").put("epoch", 1).put("endpoint", server.origin)) }

    /** Enrols with the stub MDM server as MdmEnrollActivity does, with the given rights. */
    fun enrol(rights: JSONObject): MdmBinding {
        val code = admin("/admin/mdm/codes", rights).getString("code")
        // No binding exists yet, so the enrol call goes out with an empty id and epoch 0.
        val answer = JSONObject(MdmTransport(app) { "" }.post(MdmBinding("", 0, server.origin), "enroll", JSONObject().put("code", code).toString()))
        // Stores the same fields MdmEnrollActivity does: the active flag, the granted rights, the
        // secret, and a binding whose endpoint is the stub.
        MdmStore(app).edit { it.put("active", true).put("rights", answer.getJSONObject("rights")).put("secret", answer.getString("secret"))
            .put("binding", JSONObject().put("id", answer.getString("bindingId")).put("epoch", answer.getLong("epoch")).put("endpoint", server.origin)) }
        return MdmStore(app).read().binding!!
    }

    /**
     * Pre-order walk: the root comes first, then each child's subtree in child order.
     */
    fun views(root: View): List<View> = if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)
    /**
     * Buttons and edit fields are TextViews as well, so their labels and contents are part of the
     * text.
     */
    fun texts(root: View) = views(root).filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }
    /**
     * Throws NoSuchElementException when no Button has exactly this label, and fails the check
     * when performClick reports that no click listener ran.
     */
    fun click(root: View, label: String) = check(views(root).filterIsInstance<Button>().first { it.text.toString() == label }.performClick())
    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /** Writes an age file with one scrypt recipient, as the age tool does. */
    fun age(plain: ByteArray, password: String): ByteArray {
        val random = SecureRandom(); val b64 = Base64.getEncoder().withoutPadding()
        val salt = ByteArray(16).also(random::nextBytes); val fileKey = ByteArray(16).also(random::nextBytes)
        // The scrypt work factor is 1 shl 10 = 1024, which is why the stanza records log2 as 10;
        // the salt is prefixed with the age scrypt label.
        val key = SCrypt.generate(password.toByteArray(), "age-encryption.org/v1/scrypt".toByteArray() + salt, 1 shl 10, 8, 1, 32)
        // The random file key is wrapped with ChaCha20-Poly1305 under the scrypt key and a 12-byte
        // zero nonce, as age specifies for this stanza.
        val header = "age-encryption.org/v1\n-> scrypt ${b64.encodeToString(salt)} 10\n${b64.encodeToString(seal(key, ByteArray(12), fileKey))}\n---"
        // The header MAC covers the header up to and including "---", keyed by HKDF of the file
        // key with an empty salt and info "header".
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(hkdf(fileKey, ByteArray(0), "header"), "HmacSHA256")) }.doFinal(header.toByteArray())
        // This 16-byte nonce is written in clear after the header and salts the payload key.
        val nonce = ByteArray(16).also(random::nextBytes)
        return ByteArrayOutputStream().apply {
            write("$header ${b64.encodeToString(mac)}\n".toByteArray()); write(nonce)
            // The whole plaintext is sealed as one chunk: eleven zero counter bytes plus a final
            // byte 1 mark it as the last chunk, so plain has to fit in a single 64 KiB age chunk.
            write(seal(hkdf(fileKey, nonce, "payload"), ByteArray(12).also { it[11] = 1 }, plain))
        }.toByteArray()
    }

    /**
     * A one-shot AEAD call; the output is the ciphertext followed by the 16-byte Poly1305 tag.
     */
    private fun seal(key: ByteArray, nonce: ByteArray, data: ByteArray) =
        Cipher.getInstance("ChaCha20-Poly1305").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce)) }.doFinal(data)
    /**
     * HKDF-SHA256 over ikm with the given salt and info, returning 32 bytes.
     */
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String) =
        ByteArray(32).also { HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(ikm, salt, info.toByteArray())) }.generateBytes(it, 0, 32) }
}
